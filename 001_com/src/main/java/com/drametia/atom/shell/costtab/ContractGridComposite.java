/*
 * Shows the contractor cost items of one CostItem in a tree grid, with a delete button below it.
 * The constructor builds the grid and its columns first, then the button row, then registers the
 * composite with the special-character dialog. Columns come from a persisted XML scheme, and rows
 * are read through data viewers registered per element class. setCostItem supplies the input after
 * construction. Deleting a row, by button or by the Delete key, refreshes and re-expands the tree.
 * It then passes the owning SpecListing's "QT" object to the cost tab observer.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.event.BaseItemGridEventUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ContractDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.ItemCreatorDataViewer;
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

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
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

public class ContractGridComposite extends Composite implements SpecialCharObserver {
    private GridTreeViewer treeViewContract;
    private Grid grdContract;
    private CostItem costItem;
    private ContractDataViewer contractDataViewer;
    /**
     * Scheme file name handed to ColumnPropertyPersistent.readScheme when the columns are
     * generated.
     */
    private final String strContractorCost = "contractorCostGridScheme.xml";
    private FlatCostTabMainComposite topFlatCostTabComposite;
    /**
     * Column properties read from the scheme; insertSpecialChar indexes this list by the focus
     * cell's column number.
     */
    private List<ColumnProperty> columnList;

    public FlatCostTabMainComposite getTopFlatCostTabComposite() {
        return topFlatCostTabComposite;
    }

    public void setTopFlatCostTabComposite(FlatCostTabMainComposite topFlatCostTabComposite) {
        this.topFlatCostTabComposite = topFlatCostTabComposite;
    }

    public CostItem getCostItem() {
        return costItem;
    }

    /**
     * The selection is cleared before the new input is set, so rows selected under the previous
     * cost item are not kept; the input is then expanded into rows by ContractCostContentProvider.
     */
    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
        treeViewContract.getGrid().deselectAll();
        treeViewContract.setInput(costItem);
    }

    public GridTreeViewer getTreeViewContract() {
        return treeViewContract;
    }

    /**
     * Only the reference is replaced; the columns, listeners and shortcut registration made in the
     * constructor stay on the original viewer.
     */
    public void setTreeViewContract(GridTreeViewer treeViewContract) {
        this.treeViewContract = treeViewContract;
    }

    public Grid getGrdContract() {
        return grdContract;
    }

    public void setGrdContract(Grid grdContract) {
        this.grdContract = grdContract;
    }

    /**
     * Create the composite.
     * 
     * @param parent
     * @param style
     */
    public ContractGridComposite(Composite parent, int style, FlatCostTabMainComposite topComposite) {
        super(parent, style);
        // Assigned before createGridTreeView because iniContractorGridTreeView registers this
        // value as an observer on the data viewer.
        this.topFlatCostTabComposite = topComposite;

        GridLayout gridLayout = getGridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 1;
        this.setLayout(gridLayout);

        // The grid is created before the button composite, so in the one-column layout the grid
        // sits above the delete button.
        this.createGridTreeView(this);
        this.createButtonComposite(this);

        // Registration lets the dialog ask getObserverControl for the target control and call
        // insertSpecialChar.
        SpecialCharDialog.getInstance().registerObserver(this);

        // 将表格注册到快捷键搜索管理
        CostAuditExecuteAction.addGridTreeViewer(treeViewContract);
    }

    private void createGridTreeView(Composite parent) {
        Composite cmpSite = new Composite(parent, SWT.NONE);
        // 布局模型
        cmpSite.setLayout(new FillLayout());

        treeViewContract = new GridTreeViewer(cmpSite, SWT.BORDER | SWT.V_SCROLL);
        grdContract = treeViewContract.getGrid();
        grdContract.setHeaderVisible(true);
        grdContract.setLinesVisible(true);
        grdContract.setCellSelectionEnabled(true);
        grdContract.setRowHeaderVisible(true);

        // FILL_BOTH lets the grid area take the spare width and height of this composite.
        cmpSite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Columns and the content provider are set up before the key listener is attached.
        this.iniContractorGridTreeView();
        this.addGridEvent(grdContract);
    }

    private void customizeEditingSupport(ColumnGenerator generator) {
        GridViewerColumn nameColumn = generator.getColumnViewers().get("name");
        // Replaces the name column's editing support so that empty or unchanged names are ignored
        // and creator rows can re-expand the tree.
        nameColumn.setEditingSupport(new DefaultEditingSupport(treeViewContract, "name", generator.getDataViewers()) {
            @Override
            public void setValue(Object element, Object value) {
                // 值为空或未改变时不处理
                if(value==null||"".equals(value)){
                    return;
                }
                // The comparison ignores case, so renaming "Abc" to "ABC" counts as unchanged and
                // is not written.
                if (element instanceof CostItem) {
                    if (String.valueOf(value).equalsIgnoreCase(((CostItem) element).getName()))
                        return;
                }
                // If the underlying write throws CommException, the method returns and the tree
                // expansion below is skipped.
                try {
                    super.setValue(element, value);
                } catch (CommException e) {
                    return;
                }
                // After a name is entered in a GridItemCreator row whose create type is
                // FlatCostTab, the expand state of the whole tree is rebuilt from the current
                // input.
                if (element instanceof GridItemCreator) {
                    if (FlatCostTab.class == ((GridItemCreator) element).getCreateType()) {
                        BaseItemGridEventUtil.initTreeExpandStatue(treeViewContract, (BaseItem) treeViewContract.getInput());
                    }
                }
            }
        });
    }

    private void iniContractorGridTreeView() {
        // Each composite owns its own data viewer; the top composite registered here receives the
        // notification sent after a delete.
        contractDataViewer = new ContractDataViewer();
        contractDataViewer.addCostTabDetailObserver(topFlatCostTabComposite);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(this.treeViewContract);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(this.treeViewContract);

        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(strContractorCost);
        columnList = gridProperty.getColumns();
        ColumnGenerator columnGenerator = new ColumnGenerator(this.treeViewContract, gridProperty);
        // ContractorCostItem rows are read through contractDataViewer and creator rows through
        // ItemCreatorDataViewer. Both are registered before the editing customisation, which reads
        // getDataViewers().
        columnGenerator.registDataViewer(ContractorCostItem.class, contractDataViewer);
        columnGenerator.registDataViewer(GridItemCreator.class, new ItemCreatorDataViewer());
        columnGenerator.generateColumns();
        // Runs after generateColumns because it looks up the generated "name" column viewer.
        this.customizeEditingSupport(columnGenerator);

        treeViewContract.setContentProvider(new ContractCostContentProvider());
    }

    private Composite createButtonComposite(Composite costTabComposite) {
        Composite composite = new Composite(costTabComposite, SWT.NONE);
        GridLayout gridLayout = getGridLayout();
        gridLayout.numColumns = 1;
        composite.setLayout(gridLayout);

        Button btnDelete = new Button(composite, SWT.NONE);
        btnDelete.setText("删除");
        // 添加删除按钮事件
        btnDelete.addSelectionListener(buildDeleteSelection());

        return composite;
    }

    /**
     * Only widgetSelected acts; a default selection just calls the superclass.
     */
    private SelectionAdapter buildDeleteSelection() {
        return new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                super.widgetDefaultSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteItem();
            }
        };
    }

    private void addGridEvent(Grid grid) {
        grid.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Reacts on key release of the Delete character, so the key and the button both go
                // through deleteItem.
                if (e.character == SWT.DEL) {
                    deleteItem();
                }
            }
        });
    }

    private void deleteItem() {
        GridItem[] items = treeViewContract.getGrid().getSelection();
        // Nothing happens with an empty selection or when the first selected row is a creator row.
        // Only the first row is tested; any other non-contractor rows are skipped later by the
        // exact class match in CostTabDetailUtil.
        if ((items.length == 0) || (items[0].getData() instanceof GridItemCreator))
            return;

        if (!DialogAssistant.openConfirm("您确定要删除当前选中行？")) {
            return;
        }

        // Removes only rows whose data is exactly ContractorCostItem and recalculates the project
        // for each.
        CostTabDetailUtil.deleteItem(ContractorCostItem.class, items);
        // The selection is cleared before refresh because the selected items may no longer exist.
        treeViewContract.getGrid().deselectAll();
        treeViewContract.refresh();
        // 刷新树时，执行展开，不然会全部折叠。
        treeViewContract.expandAll();

        if ((treeViewContract.getInput() != null) && (treeViewContract.getInput() instanceof CostItem)) {
            // 删除后通知QT费用项更新显示
            CostItem curItem = (CostItem) treeViewContract.getInput();
            // The input's owner is cast to SpecListing, so this step needs the input cost item to
            // be owned by a SpecListing.
            SpecListing parent = (SpecListing) curItem.getOwner();
            contractDataViewer.notifyCostTabObserver(parent.getObjectByName("QT"));
        }
    }

    @Override
    public List<Control> getObserverControl() {
        // Only this grid is reported, so the dialog inserts characters only into grdContract.
        List<Control> lstControls = new ArrayList<Control>();
        lstControls.add(grdContract);
        return lstControls;
    }

    @Override
    public void insertSpecialChar(Control control, String specialChar) {
        if ((control instanceof Grid) && SpecialCharUtils.canInsert(grdContract,columnList)) {
            // The focus cell's x is the column index, so focus in the third column reads
            // columnList.get(2).
            Point point = grdContract.getFocusCell();
            ColumnProperty columnProperty = columnList.get(point.x);
            String fieldName = columnProperty.getFieldName();
            // Code, value and rate columns never receive special characters.
            if (fieldName.equals("code") || fieldName.equals("value") || fieldName.equals("rate")) {
                return;
            }
            SpecialCharUtils.insertSpecialChar(grdContract, fieldName, contractDataViewer, specialChar);
            // The refresh shows the inserted text, and the active project view is then marked
            // modified.
            treeViewContract.refresh();

            ProjectViewUtils.setActiveDirty(true);
        }
    }

    /**
     * Builds a layout with no vertical margin and no spacing; callers set the column count and,
     * where needed, the width margin.
     */
    private GridLayout getGridLayout() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.makeColumnsEqualWidth = false;

        return gridLayout;
    }
}
