/*
 * A panel that shows a cost item's condition set in an editable tree grid for fee rate settings.
 * The constructor builds the grid once: columns from a saved layout scheme, a row filter and a
 * name label that depend on the project's executor, editing support on the value column, and a
 * grey background for value cells that cannot be edited. setCostItem then supplies the item and
 * its condition set, initialises the editing support and resets the column widths. The filter and
 * the name label read the stored costItem, so it must be set before the viewer has rows to draw.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.feerate.FeeRateCompositeGridCtrl;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.util.grid.CondSetContentProvider;
import com.drametia.atom.shell.util.inf.IListingObserverComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.DefaultProgressTool;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * <pre>
 * 条件区域性
 * </pre>
 *
 */
public class CondSetComposite extends HComposite implements IListingObserverComposite {

    // 定额条件集合布局文件名
    private static final String LAYOUT_FILE = "condSetGridScheme.xml";

    // 清单观察者容器引用
    private GrpListingComposite observerContainer;

    // grid treeviewer
    private GridTreeViewer condSetGridTreeViewer;

    /**
     * Handles edits in the value column. The value column's label provider also asks it which
     * cells to grey out.
     */
    private CondSetEditingSupport editingSupport;

    private Grid grid;

    /**
     * Column settings read from the layout scheme. SetWidth assumes that entry i belongs to grid
     * column i.
     */
    private List<ColumnProperty> columnList;

    private ColumnGenerator columnGenerator;

    private FeeRateComposite feeRateComposite;

    private FeeRateCompositeGridCtrl feeRateCompositeGridCtrl;

    private CostItem costItem;

    /**
     * Installed only for items that are not a Project. It is kept so the next SetWidth call can
     * remove it before adding another, which stops listeners from piling up.
     */
    private ControlAdapter resizeListener;

    /**
     * {@inheritDoc}
     *
     * @see IListingObserverComposite#setObserverContainer(GrpListingComposite)
     * @param observerContainer
     */
    @Override
    public void setObserverContainer(GrpListingComposite observerContainer) {
        this.observerContainer = observerContainer;
    }

    public GridTreeViewer getCondSetGridTreeViewer() {
        return condSetGridTreeViewer;
    }

    /**
     * 条件区域性构造方法 Constructor for condSetComposite.
     *
     * @param parent
     * @param style
     * @param feeRateComposite
     */
    public CondSetComposite(Composite parent, int style, FeeRateComposite feeRateComposite) {
        super(parent, style);
        this.feeRateComposite = feeRateComposite;
        setLayout(LayOutUtil.createFillGridLayout());
        // region 初始化定额条件集合GridTreeViewer
        initCondSetGridTreeViewer(this);
        // endregion
    }

    /**
     * 初始化定额条件集合GridTreeViewer
     *
     * @param container
     */
    private void initCondSetGridTreeViewer(Composite container) {
        condSetGridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(condSetGridTreeViewer);
        grid = condSetGridTreeViewer.getGrid();
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        condSetGridTreeViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof Cond) {
                    Cond cond = (Cond) element;
                    String name = cond.getName();
                    // Only this exactly named condition row is ever hidden, and only when the
                    // item's root is a Project whose executor reports has2017LBFTZ; every other
                    // row passes.
                    if("劳保费类别(企业核定类别)".equals(name) && costItem.getRoot() instanceof Project) {
                        // 执行标准含2017劳保费调整时隐藏企业核定类别
                        Project project = (Project) costItem.getRoot();
                        return !project.getExecutor().has2017LBFTZ();
                    }
                }
                return true;
            }
        });

        // region 初始化条件布局
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // The scheme's columns are kept so that SetWidth can restore their saved widths later.
        GridProperty gridProperty = columnPersist.readScheme(LAYOUT_FILE);
        this.columnList = gridProperty.getColumns();
        columnGenerator = new ColumnGenerator(condSetGridTreeViewer, gridProperty);
        // 注册节点类别的显示方法
        columnGenerator.registDataViewer(Cond.class, new EasyDataViewer());
        columnGenerator.generateColumns();
        // endregion
        // region 为值栏位设置编辑器
        editingSupport = new CondSetEditingSupport(this, condSetGridTreeViewer);
        // The scheme must define columns for the fields "value" and "name". Otherwise this lookup
        // returns null and the setter call that follows fails.
        GridViewerColumn valueColumn = columnGenerator.getColumnViewers().get("value");
        valueColumn.setEditingSupport(editingSupport);
        // endregion

        // region 名称显示
        GridViewerColumn nameColumn = columnGenerator.getColumnViewers().get("name");
        // The generated provider is kept so the replacement below can delegate text and background
        // to it, changing only one row's displayed name.
        ColumnLabelProvider oldLabelProvider = (ColumnLabelProvider) nameColumn.getLabelProvider();
        nameColumn.setLabelProvider(new DefaultColumnLabelProvider("name", columnGenerator.getDataViewers()) {
            @Override
            public String getText(Object element) {
                if (element instanceof Cond) {
                    Cond cond = (Cond) element;
                    String name = cond.getName();
                    // 劳保费类别(招标规定) 在含2017劳保费调整时替换显示
                    if("劳保费类别(招标规定)".equals(name) && costItem.getRoot() instanceof Project) {
                        Project project = (Project) costItem.getRoot();
                        if(project.getExecutor().has2017LBFTZ()) {
                            return "劳保费类别";
                        }
                    }
                }
                return oldLabelProvider.getText(element);
            }

            @Override
            public Color getBackground(Object element) {
                return oldLabelProvider.getBackground(element);
            }
        });
        // endregion

        // region 为值栏位设置背景色
        valueColumn
                .setLabelProvider(new DefaultColumnLabelProvider("value", columnGenerator.getDataViewers()) {
                    @Override
                    public Color getBackground(Object element) {
                        // A cell that the editing support refuses takes the theme's
                        // "UNEDITABLE_CELL" background. If that style or its RGB is missing, the
                        // default background from super is used.
                        if (editingSupport != null && !editingSupport.canEdit(element)) {
                            ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName(
                                    "UNEDITABLE_CELL");
                            if (csp != null) {
                                RGB rgb = csp.getBackgroundRGB();
                                if (rgb != null) {
                                    return ResourceManager.getColor(rgb);
                                }
                            }
                        }
                        return super.getBackground(element);
                    }
                });
        // endregion

        condSetGridTreeViewer.setContentProvider(new CondSetContentProvider());

        // 显示网格线
        grid.setLinesVisible(true);
        grid.setHeaderVisible(true);
        // 开启单元格选择功能
        grid.setCellSelectionEnabled(true);

        // The controller is created last because it is handed the viewer and the column generator
        // only after their columns and content provider are in place.
        feeRateCompositeGridCtrl = new FeeRateCompositeGridCtrl(feeRateComposite, condSetGridTreeViewer, columnGenerator);
    }

    public void changeEditStatus(boolean canEdit) {
        // The selection is cleared and the viewer refreshed so that no cell stays selected under
        // the old mode and backgrounds are recomputed against the new edit status. expandAll then
        // shows every row again.
        feeRateCompositeGridCtrl.changeEditStatus(canEdit);
        grid.deselectAll();
        condSetGridTreeViewer.refresh();
        condSetGridTreeViewer.expandAll();
    }

    private void SetWidth(CostItem costItem) {
        // The old resize listener is dropped on every call, so switching from a non-project item
        // to a Project stops the proportional resizing.
        if (resizeListener != null) {
            grid.removeControlListener(resizeListener);
            resizeListener = null;
        }
        // 工程属性，根据方案设定宽度
        if (costItem instanceof Project) {
            // Saved widths are applied by index, so columnList needs at least as many entries as
            // the grid has columns.
            for (int i = 0; i < grid.getColumnCount(); i++) {
                grid.getColumn(i).setWidth(columnList.get(i).getWidth());
            }
        } else {
            // 其他属性 按2:3比例分配宽度
            resizeListener = new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    Grid grid = (Grid) e.widget;
                    // For example, a client width of 503 gives 503 / 5 = 100, so the columns
                    // become 200 and 300 pixels wide and 3 pixels stay unused. The multiplier
                    // array has two entries, so the grid must have at most two columns.
                    int width = grid.getClientArea().width / 5;
                    int columnCount = grid.getColumnCount();
                    int[] multi = new int[] {2, 3};
                    for (int i = 0; i < columnCount; i++) {
                        grid.getColumn(i).setWidth(width * multi[i]);
                    }
                }
            };
            // Adding the listener does not resize anything now. The 2:3 widths are applied only
            // when the next resize event arrives.
            grid.addControlListener(resizeListener);
        }
    }

    /**
     * 设置指定的清单条目
     *
     * @param costItem
     *            清单条目对象
     */
    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
        // A null item empties the grid. Otherwise the item's own condition set is shown.
        if (costItem == null) {
            setCostItem(null, null);
        } else {
            setCostItem(costItem, costItem.getCondSet());
        }
        SetWidth(costItem);
    }

    /**
     * 设置指定的定额条件集合对象
     *
     * @param condSet
     *            定额条件集合对象
     */
    public void setCostItem(CostItem costItem, CondSet condSet) {
        this.costItem = costItem;
        // The selection is cleared before the input changes, so no cell stays selected from the
        // previous item.
        condSetGridTreeViewer.getGrid().deselectAll();
        // If either argument is null, the grid is emptied and the editing support is not
        // re-initialised.
        if (costItem == null || condSet == null) {
            condSetGridTreeViewer.setInput(null);
        } else {
            // The editing support is prepared for the new item before setInput, so it is ready
            // before the new rows can be edited.
            editingSupport.init(costItem, new DefaultProgressTool());
            condSetGridTreeViewer.setInput(condSet);
        }
        SetWidth(costItem);
    }

    public void refresh() {
        // Observers are notified only when a listing container has been set through
        // setObserverContainer.
        if (observerContainer != null) {
            observerContainer.getQuotaCondSetObservers().updateObservers();
        }
        condSetGridTreeViewer.refresh();
    }

    public CondSetEditingSupport getEditingSupport() {
        return editingSupport;
    }

    public FeeRateComposite getFeeRateComposite() {
        return feeRateComposite;
    }

    /**
     * Always returns false, so every request to switch the layout scheme is refused.
     */
    protected boolean changeAreaScheme(String schemeName) {
        // 方案不能切换
        return false;
    }

    public void disableControl() {
        // Turns the grid read-only through WidgetFactory, independent of the edit status set by
        // changeEditStatus.
        WidgetFactory.mkGrid2ReadOnly(new Grid[]{this.grid});
    }
}
