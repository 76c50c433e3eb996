/*
 * Shows the day-work cost items of one cost item in an editable tree grid, with add, replace,
 * insert and delete buttons beneath it. Add, replace and insert open a material selection dialog
 * that calls insertSelection with the chosen element, which DayWorkItemInsertAndReplaceUtil
 * applies relative to the focused row. Deletes come from the button or the Delete key. setCostItem
 * swaps the viewer input and re-expands the tree, and cell edits and deletes notify the owning
 * flat cost tab composite through the data viewer. The composite also watches the special
 * character dialog and writes the chosen character into the focused text cell.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.speclisting.DayWorkItemInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.OtherCostTabDialogCellEditor;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.event.BaseItemGridEventUtil;
import com.drametia.atom.shell.util.grid.dataviewer.DayWorkDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.ItemCreatorDataViewer;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DayWorkGridComposite extends Composite implements ISelectionDialogReceiver, SpecialCharObserver {
    private GridTreeViewer   treeViewDayWork;

    /**
     * The grid behind treeViewDayWork, kept so selection, focus-cell and key handling can reach it
     * directly.
     */
    private Grid             grdDayWork;

    /**
     * Reads and writes cells of DayWorkCostItem rows and forwards change notifications to
     * topFlatCostTabComposite, which is registered with it during grid setup.
     */
    private DayWorkDataViewer dataViewer;

    private FlatCostTabMainComposite topFlatCostTabComposite;

    private CostItem costItem;

    /**
     * Column properties from the grid scheme, in scheme order; insertSpecialChar indexes this list
     * by the focused cell's column number.
     */
    private List<ColumnProperty> columnList;

    /**
     * Name of the column scheme file that ColumnPropertyPersistent reads when the columns are
     * generated.
     */
    private static final String strDayWorkCost = "dayWorkGridScheme.xml";

    /**
     * @return the topFlatCostTabComposite
     */
    public FlatCostTabMainComposite getTopFlatCostTabComposite() {
        return topFlatCostTabComposite;
    }

    /**
     * @param topFlatCostTabComposite
     *            the topFlatCostTabComposite to set
     */
    public void setTopFlatCostTabComposite(FlatCostTabMainComposite topFlatCostTabComposite) {
        this.topFlatCostTabComposite = topFlatCostTabComposite;
    }

    /**
     * @return the costItem
     */
    public CostItem getCostItem() {
        return costItem;
    }

    /**
     * @param costItem
     *            the costItem to set
     */
    public void setCostItem(CostItem costItem) {
        // The selection is cleared before and after the input swap so no cell of the previous cost
        // item stays selected, and expandAll then shows every nested day-work row; the grid must
        // already exist, which the constructor ensures.
        this.treeViewDayWork.getGrid().deselectAll();
        this.costItem = costItem;
        this.treeViewDayWork.getGrid().deselectAll();
        this.treeViewDayWork.setInput(this.costItem);
        this.treeViewDayWork.expandAll();
    }

    public GridTreeViewer getGridTreeViewer() {
        return treeViewDayWork;
    }

    public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
        this.treeViewDayWork = gridTreeViewer;
    }

    public DayWorkGridComposite(Composite parent, int style, FlatCostTabMainComposite topComposite) {
        super(parent, style);
        // Must be assigned before createGridTreeView, because grid setup registers this value as
        // the data viewer's observer and would otherwise register null.
        this.topFlatCostTabComposite = topComposite;
        GridLayout gridLayout = getGridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 1;
        this.setLayout(gridLayout);
        createGridTreeView(this);
        createButtonComposite(this);
        // Registered only after the grid exists, since getObserverControl returns grdDayWork.
        SpecialCharDialog.getInstance().registerObserver(this);
        CostAuditExecuteAction.addGridTreeViewer(treeViewDayWork);
    }

    private void createGridTreeView(Composite parent) {
        Composite cmpSite = new Composite(parent, SWT.NONE);
        cmpSite.setLayout(new FillLayout());
        this.treeViewDayWork = new GridTreeViewer(cmpSite, SWT.BORDER | SWT.V_SCROLL);
        this.grdDayWork = this.treeViewDayWork.getGrid();
        grdDayWork.setHeaderVisible(true);
        grdDayWork.setLinesVisible(true);
        // Cell selection makes the focus cell, not just the row, the anchor for insertSelection
        // and for special character insertion.
        grdDayWork.setCellSelectionEnabled(true);
        grdDayWork.setRowHeaderVisible(true);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        cmpSite.setLayoutData(gridData);
        iniDayWorkGridTreeView();
        addGridEvent(grdDayWork);
    }

    @SuppressWarnings("rawtypes")
    private void iniDayWorkGridTreeView() {
        dataViewer = new DayWorkDataViewer();
        // Change notifications from the cells go to the owning flat cost tab composite.
        dataViewer.addCostTabDetailObserver(topFlatCostTabComposite);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(treeViewDayWork);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(treeViewDayWork);
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // Columns come from the scheme file, and DayWorkCostItem rows and GridItemCreator rows
        // each get their own data viewer for cell values.
        GridProperty gridProperty = columnPersist.readScheme(strDayWorkCost);
        columnList = gridProperty.getColumns();
        ColumnGenerator columnGenerator = new ColumnGenerator(treeViewDayWork, gridProperty);
        columnGenerator.registDataViewer(DayWorkCostItem.class, dataViewer);
        columnGenerator.registDataViewer(GridItemCreator.class, new ItemCreatorDataViewer());
        columnGenerator.generateColumns();

        // Runs after generateColumns because it replaces the editing support on the name column
        // that generation created.
        customizeEditingSupport(columnGenerator);

        this.treeViewDayWork.setContentProvider(new DayWorkCostContentProvider());
    }

    @SuppressWarnings("rawtypes")
    private void customizeEditingSupport(ColumnGenerator generator) {
        (generator.getColumnViewers()
                .get("name")).setEditingSupport(new DefaultEditingSupport(treeViewDayWork, "name", generator.getDataViewers()) {
            // Created on the first edit and reused for every later one in this column, so it is
            // added to the viewer only once.
            private OtherCostTabDialogCellEditor dialogCellEditor;

            @Override
            public void setValue(Object element, Object value) {
                // Null or empty input leaves the row unchanged. For a CostItem, a name equal to
                // the current one ignoring case is also skipped, so renaming "Labor" to "LABOR"
                // does nothing. A CommException from the write abandons the edit without a
                // message.
                if (value == null) {
                    return;
                } else {
                    if ("".equals(value)) {
                        return;
                    } else {
                        if (element instanceof CostItem) {
                            if (!String.valueOf(value).equalsIgnoreCase(((CostItem)element).getName())) {
                                try {
                                    super.setValue(element, value);
                                } catch (CommException e) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            try {
                                super.setValue(element, value);
                            } catch (CommException e) {
                                return;
                            }
                        }

                        // After a value is entered in a creator row whose create type is
                        // DayWorkCostItem or DayWorkCost, the expand state of the whole tree is
                        // rebuilt from the input.
                        if (element instanceof GridItemCreator) {
                            if ((DayWorkCostItem.class == ((GridItemCreator)element).getCreateType())
                            || (DayWorkCost.class == ((GridItemCreator)element).getCreateType())) {
                                BaseItemGridEventUtil.initTreeExpandStatue(treeViewDayWork,
                                        (BaseItem)treeViewDayWork.getInput());
                            }
                        }
                    }
                }
            }

            @Override
            public CellEditor getCellEditor(Object element) {
                if (dialogCellEditor == null) {
                    dialogCellEditor = new OtherCostTabDialogCellEditor(DayWorkGridComposite.this);
                    gridTreeViewer.addNewCellEditor(dialogCellEditor);
                }

                // The dialog editor in ADD mode serves a creator row that creates DayWorkCostItem
                // and a DayWorkCostItem nested under another DayWorkCostItem; every other row gets
                // the editor DefaultEditingSupport chooses.
                if (element instanceof GridItemCreator) {
                    if (DayWorkCostItem.class == ((GridItemCreator)element).getCreateType()) {
                        dialogCellEditor.setOperationType(OperationType.ADD);
                        return dialogCellEditor;
                    }

                } else if (element instanceof DayWorkCostItem) {
                    if (((DayWorkCostItem)element).getOwner() instanceof DayWorkCostItem) {
                        dialogCellEditor.setOperationType(OperationType.ADD);
                        return dialogCellEditor;
                    }
                }

                return super.getCellEditor(element);
            }
        });
    }

    private Composite createButtonComposite(Composite costTabComposite) {
        Composite composite = new Composite(costTabComposite, SWT.NONE);
        // Starts from the shared zero-margin layout and places the buttons in one row, two pixels
        // apart.
        GridLayout gridLayout = getGridLayout();
        gridLayout.numColumns = 6;
        gridLayout.horizontalSpacing = 2;
        composite.setLayout(gridLayout);

        Button btnAdd = new Button(composite, SWT.NONE);
        btnAdd.setText("添加");
        // Add, replace and insert share one listener factory and differ only in the operation type
        // given to the selection dialog.
        btnAdd.addSelectionListener(buildButtonSelection(OperationType.ADD));

        Button btnReplace = new Button(composite, SWT.NONE);
        btnReplace.setText("替换");
        btnReplace.addSelectionListener(buildButtonSelection(OperationType.REPLACE));

        Button btnInsert = new Button(composite, SWT.NONE);
        btnInsert.setText("插入");
        btnInsert.addSelectionListener(buildButtonSelection(OperationType.INSERT));

        Button btnDelete = new Button(composite, SWT.NONE);
        btnDelete.setText("删除");
        // Delete opens no dialog and removes the selected rows after a confirmation.
        btnDelete.addSelectionListener(buildDeleteSelection());
        return composite;

    }

    @Override
    public Composite getCurrentComposite() {
        // Reports the grid itself, not this wrapper composite, as the receiver's composite.
        return grdDayWork;
    }

    @Override
    public int insertSelection(Object element, OperationType operationType) {
        // The operation is anchored on the focused cell. With no focus cell the user is asked to
        // select a row and -1 is returned. A focused row that is neither a DayWorkCostItem nor a
        // GridItemCreator makes the call a no-op that still returns 0.
        ViewerCell selectedCell = this.treeViewDayWork.getColumnViewerEditor().getFocusCell();
        if (selectedCell == null) {
            DialogAssistant.openInfomation("请选择一行后执行该操作");
            return -1;
        }

        final Object data = selectedCell.getElement();
        if ((data instanceof DayWorkCostItem) || (data instanceof GridItemCreator)) {

            // The dialog's operation type selects add, insert or replace; any other type changes
            // no data but still refreshes the grid.
            if (OperationType.ADD == operationType) {
                DayWorkItemInsertAndReplaceUtil.addDataViaDialog(data, element);
            } else {
                if (OperationType.INSERT == operationType) {
                    DayWorkItemInsertAndReplaceUtil.insertDataViaDialog(data, element);
                } else {
                    if (OperationType.REPLACE == operationType) {
                        DayWorkItemInsertAndReplaceUtil.replaceDataViaDialog(data, element);
                    }
                }
            }

            // Deselects and refreshes so the grid shows the changed rows, then rebuilds the expand
            // state from the input item.
            this.grdDayWork.deselectAll();
            treeViewDayWork.refresh();
            if (this.treeViewDayWork.getInput() instanceof BaseItem) {
                BaseItemGridEventUtil.initTreeExpandStatue(treeViewDayWork, (BaseItem)treeViewDayWork.getInput());
            }
        }

        return 0;
    }

    private SelectionAdapter buildButtonSelection(final OperationType type) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each click opens the system material selection dialog for this button's
                // operation and sets this composite as the receiver again, so the chosen element
                // comes back through insertSelection.
                SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL, type);
                dialog.setSelectionDialogReceiver(DayWorkGridComposite.this);
                dialog.open();
            }
        };
    }

    private SelectionAdapter buildDeleteSelection() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteItem();
            }
        };
    }

    private void deleteItem() {
        // Nothing happens when no row is selected or when the first selected row is a creator row;
        // only the first row is checked. The confirmation is asked only after this check passes.
        GridItem[] selectedCells = this.treeViewDayWork.getGrid().getSelection();
        if ((selectedCells.length < 1) || (selectedCells[0].getData() instanceof GridItemCreator)) {
            return;
        }

        // 提示是否确定删除
        if (!DialogAssistant.openConfirm("您确定要删除当前选中行？")) {
            // 选择否 取消删除 return
            return;
        }

        // After removal the tree is refreshed and fully expanded, and the data viewer notifies the
        // cost tab composite with the object named "QT" from the input's owner. That owner is cast
        // to SpecListing, so it must be one.
        CostTabDetailUtil.deleteItem(DayWorkCostItem.class, selectedCells);
        this.treeViewDayWork.getGrid().deselectAll();
        this.treeViewDayWork.refresh();
        this.treeViewDayWork.expandAll();
        if ((this.treeViewDayWork.getInput() != null) && this.treeViewDayWork.getInput() instanceof CostItem) {
            CostItem curItem = (CostItem)this.treeViewDayWork.getInput();
            SpecListing parent = (SpecListing)curItem.getOwner();
            dataViewer.notifyCostTabObserver(parent.getObjectByName("QT"));
        }
    }

    private void addGridEvent(final Grid grid) {
        grid.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // The Delete key in the grid runs the same confirmed deletion as the delete
                // button.
                if (e.character == SWT.DEL) {
                    deleteItem();
                }
            }
        });
    }

    /*
     * =====================================实现特殊字符插入===============
     */

    @Override
    public List<Control> getObserverControl() {
        // Only the grid is watched for special character insertion.
        List<Control> lstControls = new ArrayList<Control>();
        lstControls.add(grdDayWork);
        return lstControls;
    }

    @Override
    public void insertSpecialChar(Control control, String specialChar) {
        // Insertion needs a Grid control and a focus cell that SpecialCharUtils accepts, and the
        // code, qty and price fields are skipped. For example, with the focus in column 1,
        // columnList.get(1) gives that column's field name, and if it is "qty" nothing is
        // inserted. After an insertion the viewer is refreshed and the active project view is
        // marked dirty.
        if ((control instanceof Grid) && SpecialCharUtils.canInsert(grdDayWork, columnList)) {
            Point point = grdDayWork.getFocusCell();
            ColumnProperty columnProperty = columnList.get(point.x);
            String fieldName = columnProperty.getFieldName();
            if (fieldName.equals("code") || fieldName.equals("qty") || fieldName.equals("price"))
                return;
            SpecialCharUtils.insertSpecialChar(grdDayWork, fieldName, dataViewer, specialChar);
            treeViewDayWork.refresh();
            ProjectViewUtils.setActiveDirty(true);
        }
    }

    /*
     * =====================================end===============
     */

    private GridLayout getGridLayout() {
        // Base layout with no vertical margin and no spacing; callers set the column count and any
        // spacing they need.
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.makeColumnsEqualWidth = false;
        return gridLayout;
    }
}
