/*
 * Builds the grid for the paste wizard's conflict page. Each top-level MaterialCombineItem pairs
 * two child materials, and the row's own material and tag record which one is used. setGridInput
 * stores the list that the batch radio buttons in the bottom toolbar rewrite all at once.
 * Double-clicking a child row applies that child to its parent alone, and both paths end with a
 * viewer refresh. createGridPart installs renderers, editing support and the mouse listener once
 * the superclass has made the columns. Several superclass selection features are overridden to do
 * nothing.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext.ConflictOption;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineContentProvider;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineDataViewer;
import com.drametia.basic.ui.grid.SelectAbstractGridComposite;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/*
 * 冲突的材料展示框
 */
public class ConflictMaterialComposite extends SelectAbstractGridComposite {
    /**
     * Conflict rows last passed to setGridInput; the batch handler walks this list, and while it
     * is null or empty a batch click changes nothing.
     */
    private List<MaterialCombineItem> conflictMaterials;
    /**
     * Created in createBottomPart; resetToolbar and setDefaultConflictPType dereference it, so the
     * bottom part must exist before they are called.
     */
    private ToolBar tbBatch;

    public ConflictMaterialComposite(Composite parent, int style, String schemeName) {
        super(parent, style, schemeName);
        // The tip label is added after the superclass constructor has built its own parts.
        createTipPart(this);
    }

    public void setDataViewer() {
        this.columnGenerator.registDataViewer(MaterialCombineItem.class, new MaterialCombineDataViewer());
    }

    @Override
    public void createGridPart(Composite parent) {
        // Renderers, editors and the listener go on only after the superclass has built the grid
        // and its columns, since they look columns up through columnGenerator.
        super.createGridPart(parent);
        setCellRender();
        setEdittingSupport();
        addListen2Grid();
    }

    private void createTipPart(Composite parent) {
        HLabel lblTip = new HLabel(parent, SWT.WRAP);
        lblTip.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lblTip.setForeground(ResourceManager.getColor(0, 0, 255));
        lblTip.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));

        lblTip.setText("说明：只处理材料属性相同但价格不同的材料；材料属性不同的将自动重编码处理。\n" + "名称列可选择处理方式：\n"
                + "  1、重编码剪切板材料，剪切板中的冲突材料生成新的后缀码；\n" + "  2、选取工程材料，使用工程中的材料价格；\n" + "  3、选取剪切板材料，使用剪切板中材料价格；\n"
                + "  4、选择自定义材料，用户可以手动输入新的材料价格。");
    }

    /**
     * The row header always gets the conflict renderer, and each column gets one too; with no
     * columns only the header renderer changes.
     */
    private void setCellRender() {
        this.grid.setRowHeaderRenderer(new ConflictMateRowHeaderRender());
        List<GridViewerColumn> viewerColumns = columnGenerator.getGridViewerColumnList();
        if (CollectionUtil.isEmpty(viewerColumns)) {
            return;
        }
        for (GridViewerColumn viewerColumn : viewerColumns) {
            viewerColumn.getColumn().setCellRenderer(new ConflictMateCellRender());
        }
    }

    public void resetToolbar() {
        // Clears every radio item so a new default can be marked without two items appearing
        // selected.
        ToolItem[] items = tbBatch.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (ToolItem ti : items) {
            ti.setSelection(false);
        }
    }

    private void setEdittingSupport() {
        // The scheme must define columns keyed marketPrice and name; a missing key yields null and
        // the setter call on it fails.
        GridViewerColumn priceColumn = this.columnGenerator.getColumnViewers().get("marketPrice");
        priceColumn.setEditingSupport(new ConflictMatePriceEdittingSupport(this.gridTreeViewer, "marketPrice",
                this.columnGenerator.getDataViewers()));
        priceColumn.setLabelProvider(new ConflictMaterialLabelProvider("marketPrice", this.columnGenerator.getDataViewers()));

        GridViewerColumn gridViewerColumn = this.columnGenerator.getColumnViewers().get("name");
        // 添加折行属性
        gridViewerColumn.getColumn().setWordWrap(true);
        // Name edits go through a dedicated editing support that receives the grid as well as the
        // viewer.
        gridViewerColumn.setEditingSupport(new ConflictMateNameEdittingSupport(this.gridTreeViewer, grid));
        // 修改labelProvider
        gridViewerColumn.setLabelProvider(new ConflictMaterialLabelProvider("name", this.columnGenerator.getDataViewers()));
    }

    public void setContentProvider() {
        this.gridTreeViewer.setContentProvider(new MaterialCombineContentProvider());
    }

    /**
     * 父类功能屏蔽
     */
    @Override
    protected void createSelectEntrance(ToolBar toolBar) {
    }

    /**
     * 父类功能屏蔽
     */
    @Override
    protected void doSelectAll() {
    }

    /**
     * 父类功能屏蔽
     */
    @Override
    protected void doSelectNone() {
    }

    /**
     * 父类功能屏蔽
     */
    @Override
    protected void createAdditionEntrance(ToolBar toolBar) {
    }

    /**
     * Returning null leaves the composite without a top part.
     */
    @Override
    public Control createTopPart(Composite parent) {
        return null;
    }

    /**
     * Builds the listener for one batch radio item; its option is fixed when createBottomPart
     * creates that item.
     */
    private SelectionAdapter doSetConflictMateProcess(final ConflictOption option) {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!(e.widget instanceof ToolItem)) {
                    return;
                }
                // Radio items also fire selection for the item being deselected; this check
                // ignores that event so only the newly chosen option is applied.
                if (!((ToolItem) e.widget).getSelection()) {
                    return;
                }
                if (CollectionUtil.isEmpty(conflictMaterials)) {
                    return;
                }
                for (MaterialCombineItem item : conflictMaterials) {
                    // For each parent row the display code is cleared and the tag set to the
                    // option's ordinal before its material is replaced.
                    item.setDispCode(null);
                    item.setTag(option.ordinal());

                    // Child 0 is read as the project material and child 1 as the clipboard
                    // material; for example SRC copies child 1's material onto the parent row.
                    Material prjMate = ((MaterialCombineItem) item.getItem(0)).getMate();
                    Material clipMate = ((MaterialCombineItem) item.getItem(1)).getMate();
                    switch (option) {
                    case RECODE:
                        item.setMate(CopyNPasteHandler.getPasteMateHandler().genRecodeMate(clipMate));
                        break;
                    case DES:
                        item.setMate(prjMate);
                        break;
                    case SRC:
                        item.setMate(clipMate);
                        break;
                    // Any other option only updates the tag and display code and leaves the
                    // parent's material as it was.
                    default:
                        break;
                    }
                }
                gridTreeViewer.refresh();
            }
        };
    }

    /**
     * The list is kept for the batch handler and also set as viewer input; expandAll shows each
     * pair of children under its conflict row.
     */
    public void setGridInput(List<MaterialCombineItem> items) {
        conflictMaterials = items;
        super.setInput(items);
        gridTreeViewer.expandAll();
    }

    /**
     * Marks the radio item at the option's ordinal after clearing the others; it changes the
     * toolbar only, not the rows.
     */
    public void setDefaultConflictPType(ConflictOption option) {
        resetToolbar();
        ToolItem item = tbBatch.getItem(option.ordinal());
        if (item != null) {
            item.setSelection(true);
        }
    }

    private void addListen2Grid() {
        this.grid.addMouseListener(new MouseAdapter() {

            // A double-click copies the focused child's material to its parent row, then refreshes
            // so the parent shows the new choice.
            public void mouseDoubleClick(MouseEvent e) {
                doSetSelectMateProperty();
                gridTreeViewer.refresh();
            }
        });
    }

    /**
     * Acts only on leaf rows, and only when the focused column's title maps to a column name
     * through columnGenerator.
     */
    private void doSetSelectMateProperty() {
        GridItem focusItem = this.grid.getFocusItem();
        if (focusItem == null) {
            return;
        }
        if (!(focusItem.getData() instanceof MaterialCombineItem)) {
            return;
        }
        MaterialCombineItem item = (MaterialCombineItem) focusItem.getData();
        if (!item.hasChildren()) {
            String title = this.grid.getFocusColumn().getText();
            String findColumnName = this.columnGenerator.findColumnName(title);
            if (StringUtil.isStringEmptyOrNull(findColumnName)) {
                return;
            }
            if (item.getOwner() instanceof MaterialCombineItem) {
                MaterialCombineItem parent = (MaterialCombineItem) item.getOwner();
                // Index 0 marks the parent as DES, any other index as SRC; for example
                // double-clicking the second child sets the parent tag to SRC.ordinal() and its
                // material to that child's material.
                int idx = parent.indexOf(item);
                if (idx == 0) {
                    parent.setTag(ConflictOption.DES.ordinal());
                } else {
                    parent.setTag(ConflictOption.SRC.ordinal());
                }
                parent.setMate(item.getMate());
            }
        }
        return;
    }

    /**
     * Clears row selection and cancels any open editor before refreshing, then expands again so
     * child rows stay visible.
     */
    protected void refresh() {
        this.grid.deselectAll();
        this.gridTreeViewer.cancelEditing();
        this.gridTreeViewer.refresh();
        this.gridTreeViewer.expandAll();
    }

    public Composite createBottomPart(Composite parent) {
        Composite cmpContainer = super.createBottomPart(parent);
        // The batch row sits inside the superclass bottom container: a label and the radio toolbar
        // side by side in two columns with no margins.
        Composite cmpBatch = new HComposite(cmpContainer, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        cmpBatch.setLayout(layout);
        this.createLabel(cmpBatch, "冲突材料批量处理方式：");
        this.tbBatch = new HToolBar(cmpBatch, SWT.FLAT | SWT.RIGHT);
        // Item order here defines the ordinals used by setDefaultConflictPType: RECODE first, then
        // DES, then SRC.
        WidgetFactory.createToolItem(this.tbBatch, "重编码剪切板材料", SWT.RADIO, doSetConflictMateProcess(ConflictOption.RECODE));
        WidgetFactory.createToolItem(this.tbBatch, "选取当前工程材料", SWT.RADIO, doSetConflictMateProcess(ConflictOption.DES));
        WidgetFactory.createToolItem(this.tbBatch, "选取剪切板材料", SWT.RADIO, doSetConflictMateProcess(ConflictOption.SRC));
        return cmpContainer;
    }
}
