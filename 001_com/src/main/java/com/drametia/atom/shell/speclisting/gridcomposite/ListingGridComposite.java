/*
 * Shows the listings, quotas and captions under one cost item in a lazily filled tree grid, and
 * routes the user's edits on them into undoable commands. createGridPart wires data viewers,
 * footers, editing support, label providers, grid events and the pop-up menu, all built around
 * this instance. setGridInput then hands a cost item to setInput, which keeps the selection,
 * scroll position and row heights. Inserts, adds and replaces coming from selection dialogs pass
 * through insertSelection, then the lock and position checks, then doOperation, then
 * selectLastAddItem and the observer updates. The fields costItem, focusItem and curMoveItem are
 * shared state: moveItem sets curMoveItem and notifyExecute consumes it after the command runs.
 * setObserverContainer must run before any method that reaches observerContainer.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.adjust.BatchStdAdjustDialog;
import com.drametia.atom.shell.analysis.AnalysisDialog;
import com.drametia.atom.shell.command.quota.CiteEnterpriseQuotaCommand;
import com.drametia.atom.shell.command.quota.ReplaceEnterpriseQuotaCommand;
import com.drametia.atom.shell.command.speclisting.InsertListingQuotaCommand;
import com.drametia.atom.shell.command.speclisting.MoveCaptionCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceListingQuotaCommand;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.uimemento.ListingGridCompositeUIMemento;
import com.drametia.atom.shell.quota.qflb.BatchSetQFLBDialog;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.quotaconv.NewStandardAdjustDialog;
import com.drametia.atom.shell.quotaconv.StandardAdjustDialog;
import com.drametia.atom.shell.speclisting.ApplyQuotaToSameListingDialog;
import com.drametia.atom.shell.speclisting.ApplyToSameNameQuotaDialog;
import com.drametia.atom.shell.speclisting.AutoAdjustDialog;
import com.drametia.atom.shell.speclisting.AutoAdjustDialogManager;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.ListingGridCompositeUtil;
import com.drametia.atom.shell.speclisting.ListingGridContentProvider;
import com.drametia.atom.shell.speclisting.ListingGridCornerSelectSupport;
import com.drametia.atom.shell.speclisting.ListingGridToolTip;
import com.drametia.atom.shell.speclisting.ListingQuotaFeeTotalDialog;
import com.drametia.atom.shell.speclisting.LockListingAction;
import com.drametia.atom.shell.speclisting.ProjectCalculationUtil;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.atom.shell.speclisting.QuotaGridContentProvider;
import com.drametia.atom.shell.speclisting.QuoteSameListingDialog;
import com.drametia.atom.shell.speclisting.SetListingUnitsDialog;
import com.drametia.atom.shell.speclisting.ZCToolTip;
import com.drametia.atom.shell.speclisting.gridcomposite.dataViewer.DataViewerForListingGrid;
import com.drametia.atom.shell.speclisting.gridcomposite.editingsupport.EditingSuportForListingGrid;
import com.drametia.atom.shell.speclisting.gridcomposite.labelProvider.LabelProviderForListingGrid;
import com.drametia.atom.shell.speclisting.gridcomposite.popmenu.PopMenuForListingGrid;
import com.drametia.atom.shell.speclisting.listingGrid.BaseItemGridRowSelectCheck;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridRowRender;
import com.drametia.atom.shell.speclisting.observable.QuotaRelativeObserverList;
import com.drametia.atom.shell.tagManager.EditTagDialog;
import com.drametia.atom.shell.tagManager.RemoveTagDialog;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.ui.action.SetColorTagAction;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.shell.util.inf.IQuotaCondSetObserverComposite;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaCostTabObserverComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.CloudQuotaModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.grid.intf.ISwitch;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.jface.gridviewer.LazyFillGridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.IGridRowSelectCheck;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Grid composite for a listing/quota tree that also acts as observer, memento source,
 * special-character receiver and command listener. The constructor registers it with the
 * special-character dialog and the command history, so insertSpecialChar and the notify methods
 * are called back from outside. popMenus is assigned only in createGridPart, so setGridInput and
 * setInput must not run before that method.
 */
public class ListingGridComposite extends BaseGridComposite implements
        IQuotaConvertRelativeComposite, IQuotaCondSetObserverComposite,
        IQuotaCostTabObserverComposite, ISelectionDialogReceiver, ISwitch,
        SpecialCharObserver, IUIBackup, IGridTreeViewerProvider,
        ICommandListener {

    /**
     * 定额合计脚注渲染
     */
    private static final String NAME_FOORTER_FORMAT_QUOTACALC = "合计(定额{0}项)";

    /**
     * 清单、定额合计脚渲染
     */
    private static final String NAME_FOORTER_FORMAT_LISTINGCALC = "合计(清单{0}项，定额{1}项)";

    // 可切换的列
    private String[] switchColumnList = new String[] { "编码", "工程量" };

    /**
     * Same object as the inherited gridTreeViewer; createGridTreeViewer assigns both, so either
     * reference reaches the same viewer.
     */
    protected LazyFillGridTreeViewer listingGridTreeViewer;

    /**
     * Created once per composite when the instance is built; showAutoAdjustDialog uses it to look
     * up auto adjustments by quota definition and code.
     */
    private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

    // 行选择校验
    private BaseItemGridRowSelectCheck gridRowSelectCheck;
    /**
     * 当前工程
     */
    private Project curProject;

    /**
     * Current grid input, set by setGridInput. The footer providers read this field each time they
     * paint, so footers follow a new input without being rebuilt.
     */
    protected CostItem costItem;

    // 当前聚焦的定额或者清单
    private Object focusItem = null;

    /**
     * Pricing type captured on each setGridInput; the name footer picks the quota-only or the
     * listing-and-quota format by comparing it with the quota pricing label.
     */
    private String calcType;

    // 父容器
    private GrpListingComposite observerContainer;

    /**
     * Item being moved by moveItem; notifyExecute uses it to refresh and refocus the moved row,
     * then sets it back to null.
     */
    private BaseItem curMoveItem;

    /**
     * Data viewers from DataViewerForListingGrid, kept apart from ctrlDataViewers, which is filled
     * from the column generator.
     */
    private Map<Class<?>, AbstractDataViewer> dataViewers;

    /**
     * Column viewers captured in createGridPart so addAcion can hand them to
     * CostControlExecuteAction.
     */
    private List<GridViewerColumn> gridViewerColumns;

    /**
     * 构造器
     */
    public ListingGridComposite(Composite parent, String gridSchema, int style) {
        // The base constructor builds the grid; the calls below depend on the grid and on the
        // active project existing at construction time.
        super(parent, gridSchema, SWT.NONE);
        // Registration makes the special-character dialog call insertSpecialChar on this
        // composite.
        SpecialCharDialog.getInstance().registerObserver(this);
        // curProject stays null when there is no active project helper; the methods that fall back
        // to the active project cover that case.
        initCurProject();
        // Paired with the removal in the dispose listener below, so a disposed grid is no longer
        // notified of executed, undone or redone commands.
        CommandHistoryManager.getInstance().addListener(this);
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                CommandHistoryManager.getInstance().removeListener(curProject,
                        ListingGridComposite.this);
            }
        });
        // Each mouse-down stores the current selection under the current input's id, so setInput
        // can restore it when that cost item is shown again.
        this.addMouseListener(new MouseAdapter() {

            /**
             * 当前选中cell信息
             */
            public void mouseDown(MouseEvent e) {
                remberSelInfo(costItem);
            }
        });

        // Lets the color tag action act on this grid.
        SetColorTagAction.bindGrid(grid);
    }

    /**
     * Reads the project from the active project helper; nothing is changed when no helper is
     * active.
     */
    private void initCurProject() {
        ProjectHelper ph = ProjectHelperManager.getInstance()
                .getActiveProjectHelper();
        if (ph == null) {
            return;
        }
        this.curProject = ph.getProject();
    }

    /**
     * Clears the project, the input and every remembered selection, so no stale selection is
     * restored later by id.
     */
    private void clean() {
        this.curProject = null;
        this.costItem = null;
        selectInfoMap.clear();
    }

    /**
     * 创建Grid
     *
     * @param parent
     */
    public void createGridPart(Composite parent) {
        // The base call creates the grid and the column generator, which every step below relies
        // on.
        super.createGridPart(parent);
        final DataViewerForListingGrid dataViewerUtil
                = new DataViewerForListingGrid(this);

        // ctrlDataViewers is a new map filled by putAll, so removing an entry from it later in
        // addAcion leaves the column generator's own map unchanged.
        ctrlDataViewers = new HashMap<Class<?>, AbstractDataViewer>();
        dataViewers = dataViewerUtil.getDataViewers();
        ctrlDataViewers.putAll(columnGenerator.getDataViewers());

        //添加多选列
        MultiSelectBaseItemGridBuilder.buildGrid(listingGridTreeViewer, "选");

        // Multi-row selection defaults to true when the global parameter is absent.
        boolean multySelectModel = GlobalParams.getParams()
                .getBoolParam("GRID_MULTY_SELECTION_STYLE", true);
        grid.setRowMutliSelection(multySelectModel);
        // In single-selection mode the check-box column added just above is hidden rather than
        // removed.
        if (!multySelectModel) {
            (columnGenerator.getColumnViewers().get("selected"))
                    .getColumn().setVisible(false);
        }
        // The cast expects the row select check installed on the grid to be a
        // BaseItemGridRowSelectCheck; setExecGridRowCheck reuses this field.
        gridRowSelectCheck = (BaseItemGridRowSelectCheck) grid.getGridRowSelectCheck();
        grid.setGridCornerSelectSupport(new ListingGridCornerSelectSupport(this));


        // Footers are attached before the editing and label customizations; each footer looks up
        // its column by field name.
        this.buildGridFooter();

        // Must be read before addAcion, which passes this list to CostControlExecuteAction.
        gridViewerColumns = columnGenerator.getGridViewerColumnList();

        customizeEditingSupport();

        customizeLabelProvider();

        buildGridEvent();

        // From here on setGridInput and setInput can call popMenus.switchMenuStatus.
        popMenus = new PopMenuForListingGrid(this);

        this.addAcion();

        buildZCTooltip(grid);

		grid.setColumnHeaderMovable(true);
    }

    /**
     * Subclasses the lazy tree viewer so that row expansion follows the BaseItem model's own
     * expanded flag instead of the viewer's state.
     */
    protected void createGridTreeViewer(Composite parent) {
        listingGridTreeViewer = new LazyFillGridTreeViewer(this,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER) {
            // True only while internalRefresh runs, so setExpanded can tell refresh-driven
            // expansion from user-driven expansion.
            private boolean enterRefresh = false;

            @Override
            protected void internalRefresh(Object element) {
                enterRefresh = true;
                super.internalRefresh(element);
                enterRefresh = false;
            }

            @Override
            protected void setExpanded(Item item, boolean expand) {
                // During a refresh a row holding a BaseItem takes its expanded state from
                // BaseItem.isExpanded and ignores the requested value; other rows and calls
                // outside a refresh use the normal behaviour.
                if (enterRefresh) {
                    GridItem gItem = ((GridItem) item);
                    Object gData = gItem.getData();
                    if (gData instanceof BaseItem) {
                        gItem.setExpanded(((BaseItem) gData).isExpanded());
                        return;
                    }
                }
                super.setExpanded(item, expand);
            }

            // Creates the row, binds its data and paints it; a BaseItem marked expanded is opened
            // at once with one level of children filled in, while other rows only get their
            // expander updated.
            protected void createTreeItem(Widget parent, Object element, int index) {
                Item item = newItem(parent, SWT.NONE, index);
                doItemDataChange(item, element);

                updateItem(item, element);
                if (element instanceof BaseItem && item instanceof GridItem) {
                    GridItem gItem = ((GridItem) item);
                    BaseItem bData = (BaseItem) element;
                    if (bData.isExpanded()) {
                        gItem.setExpanded(true);
                        internalExpandToLevel(gItem, 1);
                    } else {
                        updatePlus(item, element);
                    }
                } else {
                    updatePlus(item, element);
                }
            }
        };
        // The base class works through gridTreeViewer, so it must point at the same subclassed
        // viewer.
        this.gridTreeViewer = listingGridTreeViewer;
    }

    /**
     * Runs after the base viewer exists; adds the row header renderer, the custom tool tip and the
     * theme's item height.
     */
    protected void buildGridTreeViewer(Composite parent) {
        super.buildGridTreeViewer(parent);
        this.setRowHeader();
        this.customToolTip();
        grid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());
    }

    /**
     * 构建ZC工具提示效果
     */
    private void buildZCTooltip(Grid grid) {
        // The tool tip covers the columns named in AZ_SPEC_COLUMNS; that static array is
        // initialized before any instance exists, whatever its place in the file.
        new ZCToolTip(grid, AZ_SPEC_COLUMNS);
    }

    /**
     * Registers the viewer, the control data viewers, the column viewers and the column properties
     * with the audit, control price and listing lock actions, then syncs their lock and visibility
     * state with the project.
     */
    protected void addAcion() {
        CostAuditExecuteAction.addGridTreeViewer(listingGridTreeViewer);
        CostControlExecuteAction.addGridTreeViewer(listingGridTreeViewer);
        CostControlExecuteAction.addDataViewer(listingGridTreeViewer, ctrlDataViewers);
        CostControlExecuteAction.addGridViewerColumn(gridViewerColumns,
                listingGridTreeViewer);
        CostControlExecuteAction.addColumnProperty(columnGenerator.getColumnList(),
                listingGridTreeViewer);

        // Quota is dropped from ctrlDataViewers only after the map has been handed to
        // CostControlExecuteAction.addDataViewer.
        ctrlDataViewers.remove(Quota.class);
        // Unlike initCurProject, this line needs an active project helper; with none it fails.
        Project project = ProjectHelperManager.getInstance()
                .getActiveProjectHelper().getProject();
        CostControlExecuteAction.changeLockState(project
                .isControlPriceEditable());
        CostControlExecuteAction.changeVisible(project.isInModel());

        // 添加清单锁定执行类设置
        LockListingAction.addGridTreeViewer(listingGridTreeViewer);
        LockListingAction.changeLockState();
    }

    /**
     * The created instance is not kept, so whatever wiring it does has to happen in its
     * constructor; the same holds for the two helpers below.
     */
    private void buildGridEvent() {
        new GridEventForListingGrid(this);
    }


    protected void customizeLabelProvider() {
        new LabelProviderForListingGrid(this);
    }

    protected void customizeEditingSupport() {
        new EditingSuportForListingGrid(this);
    }


    public ColumnGenerator getGenerator() {
        return columnGenerator;
    }

    /**
     * Shows a message and returns null, not an empty list, when no quota is selected, so callers
     * must check for null.
     */
    public List<Quota> getFilterSelectQuota() {
        List<Quota> items = QuotaAssistantUtil.getSelectQuota(listingGridTreeViewer, true);
        if (CollectionUtil.isEmpty(items)) {
            DialogAssistant.openInfomation("请选择要进行批量设置的定额。");
            return null;
        }
        return TypeCastUtil.filterAndCastToType(items, Quota.class);
    }

    public Map<Class<?>, AbstractDataViewer> getDataViewers() {
        return dataViewers;
    }

    /**
     * Copy of the column generator's data viewers used by the control price action, with Quota
     * removed in addAcion.
     */
    private Map<Class<?>, AbstractDataViewer> ctrlDataViewers;


    /**
     * Static cache shared by all instances: maps an editing support class name to the first
     * declared method named setValue found on it, so the reflective lookup in insertSpecialChar
     * happens once per class.
     */
    private static Map<String, Method> editingSupportSetValue = new HashMap<String, Method>();

    /**
     * 设置输入时记录的非默认行高
     */
    private HashMap<Object, Integer> rowHeightCache;

    /**
     * 记住非默认高度的行高
     */
    private void remberRowHeight() {
        // Only rows whose height differs from the grid's default item height are recorded, keyed
        // by the row's data object, since the row widgets are rebuilt when the input is set.
        rowHeightCache = new HashMap<Object, Integer>(grid.getItemCount());
        for (GridItem gItem : grid.getItems()) {
            if (gItem.getHeight() != grid.getItemHeight()) {
                rowHeightCache.put(gItem.getData(), gItem.getHeight());
            }
        }
    }

    /**
     * 恢复记住的行高
     */
    public void resumeRowHeight() {
        // Rows are matched by their data through HashMap lookup; rows with no entry keep the
        // default height. The cache is dropped afterwards, so a second call does nothing until
        // remberRowHeight runs again.
        if (CollectionUtil.isMapEmpty(rowHeightCache)) {
            return;
        }
        for (GridItem gItem : grid.getItems()) {
            if (rowHeightCache.containsKey(gItem.getData())) {
                gItem.setHeight(rowHeightCache.get(gItem.getData()));
            }
        }
        rowHeightCache = null;
    }

    /**
     * Order matters: calcType, costItem and focusItem are reset first, so the footers, the menus
     * and setInput see the new item; row heights are saved just before setInput and restored just
     * after it.
     */
    public void setGridInput(CostItem costItem, ViewContentProvider contentProvider) {
        calcType = ProjectCalculationUtil.getProjectCalctype();

        this.costItem = costItem;
        focusItem = null;

        handleSpecColumnVisible();
        IContentProvider oldContentProvider = listingGridTreeViewer.getContentProvider();
        
    	// The content provider is swapped only when its class changes; if the class is the same,
    	// the instance passed in is ignored and the current one is kept.
    	if (oldContentProvider == null || 
    			oldContentProvider.getClass()!=contentProvider.getClass()) {
    		grid.deselectAll();
        	listingGridTreeViewer.setContentProvider(contentProvider);
		}

        setListingFeature();

        // 设置换算和费用分摊列是否换行
        modifyFallAndAdjust();
        // 更新menu启用
        popMenus.switchMenuStatus(costItem);
        //记住行高
        remberRowHeight();
        setInput(costItem);
        //恢复行高
        resumeRowHeight();
    }

    /**
     * Remembered selection per cost item id, so that switching back to an item restores its
     * selection; one entry per id, overwritten on each mouse-down.
     */
    private Map<Long, Tuple<Point, Object>> selectInfoMap
            = new HashMap<Long, Tuple<Point, Object>>();

    /**
     * Overwrites any earlier entry for this id with the grid's current selection; cOwner must not
     * be null.
     */
    private Tuple<Point, Object> remberSelInfo(CostItem cOwner) {
        Tuple<Point, Object> remInfo = GridUtil.rememberSelection(grid);
        this.selectInfoMap.put(cOwner.getId(), remInfo);
        return remInfo;
    }

    /**
     * data must be a CostItem because of the cast. The selection stored for its id is used when
     * present; otherwise the grid's current selection is stored under that id first.
     */
    public void setInput(Object data) {

        //记住选择
        Tuple<Point, Object> remInfo = null;
        CostItem cOwner = (CostItem) data;
        remInfo = this.selectInfoMap.get(cOwner.getId());
        if (remInfo == null) {
            remInfo = remberSelInfo(cOwner);
        }

        grid.deselectAll();

        //保持垂直滚动位置
        int selection = -1;
        ScrollBar verticalBar = grid.getVerticalBar();
        if (verticalBar != null) {
            selection = verticalBar.getSelection();
        }
        // Compared by identity: the scroll position is put back below only when the same input
        // object is set again, for example on a refresh of the current item.
        boolean inputChange = (this.gridTreeViewer.getInput() != data);


        this.gridTreeViewer.setInput(data);

        //恢复选择
        if (remInfo != null) {
            // The tuple is passed with its right part first and its left part second, the reverse
            // of its declared order.
            GridUtil.resumeSelection(grid, remInfo.right(), remInfo.left());
        }
        //定位焦点行
        Point focusCell = grid.getFocusCell();
        // When the focus cell is on a row after the first, that row is scrolled into view and its
        // data becomes focusItem.
        if (focusCell != null && focusCell.y >0) {
        	GridItem item = grid.getItem(focusCell.y);
        	grid.showItem(item);
        	this.focusItem = item.getData();
		}

        //保持垂直滚动位置
        if (!inputChange && selection >= 0) {
            ScrollBar newVBar = grid.getVerticalBar();
            newVBar.setSelection(selection);
        }
        // 更新menu启用
        popMenus.switchMenuStatus(costItem);
    }

    /**
     * 处理特殊列的显示
     */
    public void handleSpecColumnVisible() {
        // costItem must be set. The ygType column is shown only when the owning SpecListing's
        // merged conditions hold a unit project type that contains either of the two keywords;
        // with no SpecListing owner or no such condition, its visibility is left unchanged.
        this.setQFLBColumnVisible(costItem);
        this.setBGJColumnVisible(costItem);
        SpecListing specListing = costItem
                .getOwnerByClass(SpecListing.class);

        if (specListing != null) {
            // A throwaway CondSet is filled with every condition set collected from the spec
            // listing, then queried by name.
            CondSet cs = new CondSet("", "");
            specListing.getAllCondSet(cs);
            Cond cond = cs.getCond("单位工程类别");
            if (cond != null) {
                final String value = cond.getValue();
                grid.setColumnVisibleByField(!StringUtil.isStringEmptyOrNull(value) &&
                                (value.contains("土建") ||
                        value.contains("装饰")),
                                new String[] { "ygType" });
            }
        }
    }

    private String preLstFeatureType;

    /**
     * 切换清单时重新刷新行，处理清单多行显示
     */
    public void refreshWhenSwitch() {
        // Skips the rebuild when the stored feature type matches the global one or when there is
        // no input; otherwise it reruns setGridInput with the current content provider, which
        // therefore stays in place.
        if (StringUtil.sameStr(preLstFeatureType, GlobalParamsUtils.getListingFeatureType())) {
            return;
        } else if (costItem == null) {
            return;
        }
        this.setGridInput(costItem, (ViewContentProvider) this.listingGridTreeViewer.getContentProvider());
    }

    /**
     * 显示自定义工具提示的主材、设备单价列
     */
    private static String[] AZ_SPEC_COLUMNS = new String[] { "主材单价",
            "设备单价" };

    /**
     * 调整换算和费用分摊列的自动换行
     */
    public void modifyFallAndAdjust() {
        // Needs curProject. A null style counts as single-line; any other value turns word wrap on
        // for both columns. Missing columns come back null and are skipped by setColumnWordWrap.
        GridViewerColumn adjustColumn = columnGenerator
                .getColumnViewers().get("adjustNameList");
        GridViewerColumn fallEffectColumn = columnGenerator
                .getColumnViewers().get("fallEffectItems");
        String style = this.curProject.getFallAdjustStyle();
        if (style == null) {
            style = "单行显示";
        }

        // 设置换算和费用分摊列是否换行
        this.setColumnWordWrap(
                !"单行显示".equals(style),
                adjustColumn, fallEffectColumn);
    }

    /**
     * An empty or null array does nothing, and null entries are skipped, so callers can pass
     * columns that may be absent.
     */
    private void setColumnWordWrap(boolean wrap,
                                   GridViewerColumn... columnViewers) {
        if (CollectionUtil.isEmpty(columnViewers)) {
            return;
        }
        for (GridViewerColumn gridViewerColumn : columnViewers) {
            if (gridViewerColumn != null) {
                GridColumn column = gridViewerColumn.getColumn();
                column.setWordWrap(wrap);
            }
        }
    }

    /**
     * Only acts when the root is a Project; the first column whose header text matches, ignoring
     * case, is shown or hidden by the INSERT_BGJ project parameter and the search stops there.
     */
    private void setBGJColumnVisible(CostItem costItem) {
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        // 自动插入包干价参数
        boolean inBGJ = project.getProjectParam().getBoolParam(
                "INSERT_BGJ");
        GridColumn[] columns = getGrid().getColumns();
        if (CollectionUtil.isEmpty(columns)) {
            return;
        }
        for (GridColumn gc : columns) {
            if ("包干价类别"
                    .equalsIgnoreCase(gc.getText())) {
                gc.setVisible(inBGJ);
                break;
            }
        }
    }

    /**
     * Hides the fee category column for cost items that CostQuotaUtil reports as using the 16 or
     * 17 cost quota, and shows it otherwise; only the first matching header is changed.
     */
    private void setQFLBColumnVisible(CostItem costItem) {
        boolean is16CostQuota = CostQuotaUtil.is16Or17CostQuota(costItem);
        GridColumn[] columns = getGrid().getColumns();
        if (CollectionUtil.isEmpty(columns)) {
            return;
        }
        for (GridColumn gc : columns) {
            if ("取费类别"
                    .equalsIgnoreCase(gc.getText())) {
                gc.setVisible(!is16CostQuota);
                break;
            }
        }
    }

    /**
     * 获取grid
     */
    public Grid getGrid() {
        return grid;
    }

    public void setListingFeature() {
        // This local shadows the field of the same name, so the field is not updated here.
        String preLstFeatureType = getGlobalShowPrjFeature();
        boolean multy = "MULTI"
                .equals(preLstFeatureType);
        // Passes no refresh because setGridInput calls setInput right after this.
        setGridStyleByProjectFeature(multy, false);
    }

    /**
     * Multi-line display turns on automatic row height and wraps the name column; with needRefresh
     * the current input is set again so the rows are measured anew.
     */
    private void setGridStyleByProjectFeature(boolean isMutilLineDisplay,
                                              boolean needRefresh) {

        // 设置Grid自动高度
        this.grid.setAutoHeight(isMutilLineDisplay);

        // 设置内容自动换行
        GridColumn col = this.getColByField("name");
        if (col != null) {
            col.setWordWrap(isMutilLineDisplay);
        }

        // 刷新表格
        if (needRefresh) {
            this.setInput(this.costItem);
        }
    }


    public String getGlobalShowPrjFeature() {
        return GlobalParamsUtils.getListingFeatureType();
    }

    public CostItem getCostItem() {
        return this.costItem;
    }


    /**
     * curMoveItem is cleared first so notifyExecute ignores commands run while no move is in
     * progress. Moving a Listing is refused with a direction-specific message while the project's
     * listings are locked.
     */
    public void moveItem(MoveUpAndDownCommand.Direction direction) {
        curMoveItem = null;

        GridItem gridItem = grid.getFocusItem();
        if (gridItem == null) {
            return;
        }

        Object data = gridItem.getData();
        if (data instanceof Listing) {
            Project project = ProjectHelperManager.getInstance()
                    .getActiveProjectHelper().getProject();
            if (project.isListingLock()) {
                final String message = "当前处于清单锁定状态，若要%s清单，请先解除锁定状态。";
                switch (direction) {
                    case UP:
                        openInformation(String.format(message, "上移"));
                        break;
                    case DOWN:
                        openInformation(String.format(message, "下移"));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
        if (!(data instanceof BaseItem)) {
            return;
        }

        // Set before the command runs because notifyExecute reads it during execution; a failed
        // command clears it below.
        curMoveItem = (BaseItem) data;
        // Items owned directly by something that is not a BaseItem are not moved.
        if (!(curMoveItem.getOwner() instanceof BaseItem)) {
            return;
        }

        if (!ListingGridCompositeUtil.canMove(curMoveItem, direction)) {
            return;
        }

        if (isOrderLock(curMoveItem, "移动")) {
            return;
        }

        Result moveResult = this.execute(buildMoveItemCommand(curMoveItem,
                direction));
        if (!moveResult.success()) {
            curMoveItem = null;
            return;
        }
        // Only a successful move marks the active project dirty.
        ProjectViewUtils.getActiveProject().setDirty(true);
    }

    private UndoableCommand buildMoveItemCommand(BaseItem baseItem,
                                                 MoveUpAndDownCommand.Direction direction) {
        // Items that provide a level get the caption move command; all other items get the plain
        // up/down command.
        if (baseItem instanceof IBaseItemLevelProvider) {
            return new MoveCaptionCommand((IBaseItemLevelProvider) baseItem,
                    direction);
        }
        return new MoveUpAndDownCommand(baseItem, direction);
    }

    /**
     * 批量执行标准换算，只选中一个定额时打开单定额换算窗口
     *
     * @param selectQuotas 选中的定额
     */
    public void openBatchStdAdjustDialog(Quota... selectQuotas) {
        // A null or empty array becomes a null list, which the list overload answers with a
        // message.
        List<Quota> quotas = null;
        if (!CollectionUtil.isEmpty(selectQuotas)) {
            quotas = Arrays.asList(selectQuotas);
        }
        openBatchStdAdjustDialog(quotas);
    }

    public void openBatchStdAdjustDialog(List<Quota> selectQuotas) {
        if (CollectionUtil.isEmpty(selectQuotas)) {
            DialogAssistant.openInfomation("请选择要执行肯换的定额。");
            return;
        }

        // adjustQuotas is filled by getQuotaMap as an output argument; its size decides which
        // dialog opens.
        List<Quota> adjustQuotas = new ArrayList<Quota>();
        Map<String, List<Quota>> quotaMap = QuotaAssistantUtil.getQuotaMap(
                adjustQuotas, selectQuotas);
        Map<String, List<StdAdjustDataModel>> initStdAdjustMap =
                QuotaAssistantUtil.initStdAdjustMap(quotaMap);

        if (initStdAdjustMap.isEmpty()) {
            DialogAssistant.openInfomation("选中定额无肯定型换算！");
            return;
        }

        // 如果只选择一个定额，那么需要打开单定额执行换算
        if (adjustQuotas.size() == 1) {
            new StandardAdjustDialog(getShell(), adjustQuotas.get(0)).open();
        } else {
            new BatchStdAdjustDialog(getShell(), quotaMap, initStdAdjustMap,
                    this).open();
        }

        // Observers and the grid are refreshed after the dialog closes, whatever the dialog
        // returned.
        updateObservers();
        refreshData();
    }

    /**
     * 顺序锁定状态判断，插入定额或清单时判断 1.若定额锁定，插入的数据为定额或材料时，返回true 2.若清单锁定，插入的数据为清单时，返回true
     *
     * @param data    移动位置行数据
     * @param element 插入的数据
     * @return true：锁定状态，false：未锁定
     */
    public boolean isOrderLock(OperationType operationType, Object data,
                               Object element) {
        // Only INSERT is checked here, and rows that are still creators are exempt; a listing lock
        // blocks listing and enterprise listing models, a quota lock blocks quota and material
        // models. curProject must be set.
        if (operationType != OperationType.INSERT) {
            return false;
        }

        if (data instanceof GridItemCreator) {
            return false;
        }

        if (curProject.isListingOrderLock()
                && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            showLockInfo("清单", "插入");
            return true;
        }
        if (curProject.isQuotaOrderLock()
                && (element instanceof QuotaDataModel || element instanceof MaterialDataModel)) {
            showLockInfo("定额", "插入");
            return true;
        }

        return false;
    }

    /**
     * 顺序锁定状态判断 1.若定额锁定，对定额的操作返回锁定状态 2.若清单锁定，对清单的操作返回锁定状态
     *
     * @param data
     * @param operation
     * @return true：锁定状态，false：未锁定
     */
    public boolean isOrderLock(Object data, String operation) {
        // Checks an existing item rather than an incoming model: a locked listing order blocks any
        // Listing, a locked quota order blocks any Quota, and the operation word is put into the
        // message.
        if (curProject.isListingOrderLock() && data instanceof Listing) {
            showLockInfo("清单", operation);
            return true;
        }
        if (curProject.isQuotaOrderLock() && data instanceof Quota) {
            showLockInfo("定额", operation);
            return true;
        }

        return false;
    }

    private void showLockInfo(String type, String operation) {
        // The first placeholder receives the locked type and the second the operation that was
        // refused.
        String message = "%s顺序被锁定，请解锁后再%s";
        openInformation(String.format(message, type, operation));
    }

    /**
     * 构建脚注
     */
    protected void buildGridFooter() {
        // Each footer renderer is attached only when a column with that field exists in the
        // current schema.
        grid.setFooterVisible(true);
        GridColumn col = this.getColByField("name");
        if (col != null) {
            col.setFooterRenderer(this.getNameFooterRender());
        }

        col = this.getColByField("total");
        if (col != null) {
            col.setFooterRenderer(this.getTotalFooterRender());
        }

        col = this.getColByField("audit.auditTotal");
        if (col != null) {
            col.setFooterRenderer(this.getAuditTotalFooterRender());
        }

        col = this.getColByField("audit.totalDiff");
        if (col != null) {
            col.setFooterRenderer(this.getTotalDiffFooterRender());
        }

    }

    /**
     * Red footer for the audit difference. GrpListing and Caption use BaseAudit.getTotalDiff when
     * their audit is a BaseAudit and fall back to their plain total otherwise; StepCost uses its
     * own listing audit difference; anything else, including a null costItem, shows "0".
     */
    private ColumnFooterRender getTotalDiffFooterRender() {
        ColumnFooterRender columnFooterRender = new ColumnFooterRender(
                new IColumnFooterProvider() {
                    public String getColumnFooterText() {
                        if (costItem instanceof GrpListing
                                || costItem instanceof Caption) {
                            if (costItem.getAudit() instanceof BaseAudit) {
                                BaseAudit baseAudit = ((BaseAudit) costItem
                                        .getAudit());
                                return FormatUtil.roundDecimal(
                                        baseAudit.getTotalDiff(costItem), 7);
                            }
                            return FormatUtil.roundDecimal(costItem.getTotal(),
                                    7);
                        } else if (costItem instanceof StepCost) {
                            StepCost stepCost = (StepCost) costItem;
                            double totalDiff = stepCost
                                    .getStepCostListingAuditTotalDiff();
                            return FormatUtil.roundDecimal(totalDiff, 7);
                        } else {
                            return "0";
                        }
                    }

                    public int getFooterAlignment() {
                        return SWT.RIGHT;
                    }
                });
        columnFooterRender.setResetForecolor(true);
        columnFooterRender.setForeColor(SWT.COLOR_RED);

        return columnFooterRender;
    }

    /**
     * Total footer: GrpListing and Caption show their total, StepCost its listing total, and any
     * other or null input shows "0".
     */
    private ColumnFooterRender getTotalFooterRender() {
        return new ColumnFooterRender(new IColumnFooterProvider() {
            public String getColumnFooterText() {
                if (costItem instanceof GrpListing
                        || costItem instanceof Caption) {
                    return FormatUtil.roundDecimal(costItem.getTotal(), 7);
                } else if (costItem instanceof StepCost) {
                    StepCost sc = (StepCost) costItem;
                    return FormatUtil
                            .roundDecimal(sc.getStepCostListingTotal(), 7);
                } else {
                    return "0";
                }
            }

            public int getFooterAlignment() {
                return SWT.RIGHT;
            }
        });
    }

    /**
     * Unlike the difference footer, a GrpListing or Caption without a BaseAudit shows "0" rather
     * than its plain total.
     */
    private ColumnFooterRender getAuditTotalFooterRender() {
        return new ColumnFooterRender(new IColumnFooterProvider() {
            public String getColumnFooterText() {
                if (costItem instanceof GrpListing
                        || costItem instanceof Caption) {
                    if (costItem.getAudit() instanceof BaseAudit) {
                        BaseAudit baseAudit = ((BaseAudit) costItem.getAudit());
                        return FormatUtil.roundDecimal(
                                baseAudit.getAuditTotal(), 7);
                    }
                    return "0";
                } else if (costItem instanceof StepCost) {
                    StepCost stepCost = (StepCost) costItem;
                    double stepCostAuditTotal = stepCost
                            .getStepCostListingAuditTotal();
                    return FormatUtil.roundDecimal(stepCostAuditTotal, 7);
                } else {
                    return "0";
                }
            }

            public int getFooterAlignment() {
                return SWT.RIGHT;
            }
        });
    }

    /**
     * Blue, centred count footer; with no input it is blank. MessageFormat formats the counts with
     * grouping, so 3 listings and 1234 quotas under listing pricing give "合计(清单3项，定额1,234项)".
     */
    private ColumnFooterRender getNameFooterRender() {
        ColumnFooterRender columnFooterRender = new ColumnFooterRender(new IColumnFooterProvider() {
            public String getColumnFooterText() {
                if (costItem == null) {
                    return "";
                }
                if ("定额计价".equals(calcType)) {
                    return MessageFormat
                            .format(NAME_FOORTER_FORMAT_QUOTACALC, getQuotaCount());
                } else {
                    return MessageFormat.format(NAME_FOORTER_FORMAT_LISTINGCALC,
                            getListingCount(), getQuotaCount());
                }
            }

            public int getFooterAlignment() {
                return SWT.CENTER;
            }
        }) {
            public void setCustomizeForeground(GC gc) {
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
            }
        };
        // 重置字体颜色
        columnFooterRender.setResetForecolor(true);
        return columnFooterRender;
    }

    /**
     * Only Caption, GrpListing and StepCost inputs report a count; any other input type gives 0.
     */
    private int getQuotaCount() {
        if (costItem == null) {
            return 0;
        }
        if (costItem instanceof Caption) {
            return ((Caption) costItem).getQuotaCount();
        } else if (costItem instanceof GrpListing) {
            return ((GrpListing) costItem).getQuotaCount();
        } else if (costItem instanceof StepCost) {
            return ((StepCost) costItem).getQuotaCount();
        }
        return 0;
    }

    private int getListingCount() {
        if (costItem == null) {
            return 0;
        }
        if (costItem instanceof Caption) {
            return ((Caption) costItem).getListingCount();
        } else if (costItem instanceof GrpListing) {
            return ((GrpListing) costItem).getListingCount();
        } else if (costItem instanceof StepCost) {
            return ((StepCost) costItem).getListingCount();
        }
        return 0;
    }

    /**
     * 设置grid行可否选择
     */
    public void setExecGridRowCheck(IGridRowSelectCheck check) {
        // The check is created and installed lazily. The given check is active only while
        // selectAll runs and is removed right after, so later user selections are not affected by
        // it.
        if (gridRowSelectCheck == null) {
            gridRowSelectCheck = new BaseItemGridRowSelectCheck();
            grid.setGridRowSelectCheck(gridRowSelectCheck);
        }
        gridRowSelectCheck.setExeCheck(check);
        grid.selectAll();
        gridRowSelectCheck.setExeCheck(null);
    }

    /**
     * 计算新增完定额后处理工作
     *
     * @param quota
     */
    public void doAutoPopup(Quota quota) {

        // Observers are updated before the optional standard-adjust pop-up so the content tabs
        // already show the new quota.
        updateObservers();

        // 自动弹出标准换算
        if (isAutoPopupStdAdjust()) {
            popupStdAdjust(quota);
        }
    }

    /**
     * 打开自动换算框
     */
    private void openAutoAdjust(GridItem item, Quota quota,
                                List<AutoAdjustDataModel> adjusts, List<Material> concreteMaterials) {
        // The dialog is placed 2 pixels right of and below the bounds of cell index 2 of the row,
        // offset by the grid's window position; the manager may return no dialog, in which case
        // nothing is wired.
        IOSSupportService service = ServiceFactory
                .createService(IOSSupportService.class);
        Rectangle rect = service.getWindowRect(listingGridTreeViewer.getGrid());
        Rectangle rec = item.getBounds(2);

        if (AutoAdjustDialogManager.canOpenAutoAdjustDialog(adjusts, quota)) {
            AutoAdjustDialog aad = AutoAdjustDialogManager.openDialog(getShell(),
                    adjusts, concreteMaterials, quota,
                    new Point(rect.x + rec.x + 2, rect.y + rec.y + rec.height + 2));
            if (aad != null)
                aad.setListingGridComposite(this);
        }
    }

    /**
     * 自动弹出换算框，企业定额或没有可用换算时不弹出
     *
     * @param quota
     */
    private void popupStdAdjust(Quota quota) {
        // Enterprise quotas and quotas with neither standard nor automatic adjustments get no
        // dialog; after the dialog closes the adjust button state and the grid are refreshed.
        if (quota.isEnterpriseData()) {
            return;
        }
        List<StdAdjustDataModel> stdAdjust = QuotaAssistantUtil.getStdAdjust(quota,null);
        List<AutoAdjustDataModel> autoAdjust = QuotaAssistantUtil.getAutoAdjust(quota);
        if (CollectionUtil.isEmpty(stdAdjust) && CollectionUtil.isEmpty(autoAdjust)) {
            return;
        }

        NewStandardAdjustDialog dialog = new NewStandardAdjustDialog(
                getShell(), quota, autoAdjust, stdAdjust);
        dialog.open();
        doSetBtnAdjustEnable();
        this.refreshData();
    }

    private boolean isAutoPopupStdAdjust() {
    	return CostItemUtil.isAutoPopStdAdjust();
    }

    /**
     * Maps the focus row to the item an action works on: a BaseItem itself, the caption of a
     * listing-under-caption placeholder, or the owner of a creator row; with no focus row it
     * returns null.
     */
    public BaseItem getCurrentFocusItemData() {
        GridItem item = grid.getFocusItem();
        if (item != null) {
            Object itemData = item.getData();
            if (itemData instanceof BaseItem) {
                // 在对象树上操作，获取操作目标
                return (BaseItem) itemData;
            } else if (itemData instanceof ListingUnderCaptionGridItemCreator) {
                // 章节处于清单节点，获取章节
                return ((ListingUnderCaptionGridItemCreator) itemData)
                        .getCaption();
            } else if (itemData instanceof GridItemCreator) {// 待创建的CostItem对象处理，且主定额计价情况下，定额创建，定额操作的对象应当是清单
                GridItemCreator gridItemCreator = (GridItemCreator) itemData;
                BaseItem owner = gridItemCreator.getOwner();
                // In quota pricing a pending quota row is owned by a Listing, as the cast assumes.
                // When the clipboard holds a Caption, a level-1 listing with no children hands the
                // action to its own owner, and any other listing hands it to its logical owner.
                if (CostItemUtil.isQuotaPricingType(owner)
                        && gridItemCreator.getCreateType() == Quota.class) {
                    Class<?> currentClipClassType = ClipBoardManager
                            .getInstance().getCurrentClipClassType();
                    Listing lst = (Listing) owner;
                    if (currentClipClassType == Caption.class) {// 处于章节位置创建或者粘贴至章节节点
                        if (lst.getLevel() == 1 && lst.subSize() == 0) {
                            return (BaseItem) lst.getOwner();
                        } else {
                            return lst.getLogicOwner();
                        }
                    }
                }
                return owner;
            }
        }
        return null;
    }

    /**
     * 更新observers
     */
    public void updateObservers() {
        // Does nothing without a focus cell; otherwise focusItem becomes that cell's element and
        // observerContainer, which must already be set, is told of it.
        ViewerCell selectedCell = listingGridTreeViewer.getColumnViewerEditor()
                .getFocusCell();
        if (selectedCell == null) {
            return;
        }
        focusItem = selectedCell.getElement();
        observerContainer.refreshSelectedTbItem(focusItem);
        this.refreshContentTabData();
    }

    public void doSetBtnAdjustEnable() {
        GridItem item = grid.getFocusItem();
        if (item != null) {
            Object data = item.getData();
            if (data instanceof Quota) {
                Quota quota = (Quota) data;
                String code = quota.getInnerCode();
                // The lookup key joins the quota definition and the inner code with a bar, so
                // definition "A" and inner code "123" look up "A|123" in the standard adjust set.
                code = quota.getQuotaDef() + "|" + code;

                observerContainer.setBtnQAjustEnable(GlobalParams
                        .getStdAdjustSet().contains(code));

                return;
            }
        }
        // Reached when there is no focus row or the row is not a Quota, so the button is disabled.
        observerContainer.setBtnQAjustEnable(false);
    }

    /**
     * 判断焦点位置是否可以粘贴
     */
    public void setPasteEnable() {
        // Enables the paste action by whether the clipboard content can be pasted onto the focus
        // row's data, which may be null.
        Object focusData = getGridFocusData();
        boolean isPasteCanUse = CopyNPasteHandler.canPaste(focusData);
        ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste",
                isPasteCanUse);
    }

    public Object getGridFocusData() {
        Object focusData = null;

        GridItem item = grid.getFocusItem();
        if (item != null) {
            focusData = item.getData();
        }
        return focusData;
    }

    /**
     * 判断选择对象是否可以进行费用分析
     *
     * @return
     */
    public boolean judgeFocusElementCanAnalysis() {
        // True only when the focus item resolves to a Quota; creator rows and listings give false.
        boolean result = true;
        BaseItem currentFocusItem = this.getCurrentFocusItemData();
        if (currentFocusItem == null || !(currentFocusItem instanceof Quota)) {
            result = false;
        }
        return result;
    }

    /**
     * 自动弹出相同清单引用定额对话框
     */
    public void quotaSameListingWithAuto(Listing curListing) {
        // Each guard returns silently: no listing, auto pop-up turned off, no listing with the
        // same code or name, none of them having children, or the quota helper refusing one more
        // quota.
        if (curListing == null) {
            return;
        }
        Project project = curProject;
        if (project == null) {
            project = ProjectHelperManager.getInstance().getActiveProject();
        }
        if (!isAutoPopupSameListing()) {
            return;
        }
        List<Listing> items = getSameCodeOrNameListing(curListing);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        if (!hasChildren(items)) {
            return;
        }

        if (!project.getQuotaHelper().canAddQuotaCount(1)) {
            return;
        }
        QuoteSameListingDialog dialog = new QuoteSameListingDialog(getShell(),
                curListing, items, this);

        int ok = dialog.open();

        // The grid is refreshed only on confirm.
        if (ok == Window.OK) {
            GridUtil.refreshGrid(listingGridTreeViewer);
        }

    }

    /**
     * True as soon as one listing has children; a null or empty list gives false.
     */
    public boolean hasChildren(List<Listing> listings) {
        boolean hasChildren = false;
        if (CollectionUtil.isEmpty(listings)) {
            return hasChildren;
        }

        for (Listing listing : listings) {
            if (listing.hasChildren()) {
                hasChildren = true;
                break;
            }
        }
        return hasChildren;
    }

    /**
     * 获取工程中编号或名称相同的清单
     */
    public List<Listing> getSameCodeOrNameListing(Listing curListing) {
        // Returns null when the project has no listings at all, but an empty list when it has
        // listings and none match. curListing is skipped by identity, its code is compared with
        // equals and must not be null, and names are compared with sameStr.
        Project project = curProject;
        if (project == null) {
            project = ProjectHelperManager.getInstance().getActiveProject();
        }
        List<Listing> listings = project.getChildrenByClass(Listing.class);

        if (CollectionUtil.isEmpty(listings)) {
            return null;
        }

        List<Listing> item = new ArrayList<Listing>();
        for (Listing listing : listings) {
            if (curListing == listing) {
                continue;
            }
            // Either match is enough: a listing with the same code but another name is included.
            if (curListing.getCode().equals(listing.getCode())
                    || StringUtil.sameStr(curListing.getName(),
                    listing.getName())) {
                item.add(listing);
            }
        }
        return item;
    }

    /**
     * 是否自动弹出相同清单引用定额对话框
     */
    private boolean isAutoPopupSameListing() {
        return CostItemUtil.isAutoPopSameListing();
    }

    /**
     * 设置行头图标与序号
     */
    private void setRowHeader() {
        // Shows the row header drawn by ListingGridRowRender.
        grid.setRowHeaderVisible(true);
        grid.setRowHeaderRenderer(new ListingGridRowRender());
    }

    /**
     * 绘制自定义的ToolTip效果
     */
    private void customToolTip() {
        grid.setCustomToolTip(true);

        new ListingGridToolTip(grid, 2, false);
    }

    /**
     * Keeps the column of the current focus cell, or the first visible column when there is none,
     * then refreshes and moves focus to the new item in that column; with a null item only the
     * deselect and refresh happen.
     */
    public void selectLastAddItem(CostItem item) {
        Point focusCell = grid.getFocusCell();
        int focusColumnIndex = 0;
        if (focusCell == null) {
            focusColumnIndex = GridUtil.getFirstVisbleColumn(grid);
        } else {
            focusColumnIndex = focusCell.x;
        }
        grid.deselectAll();
        listingGridTreeViewer.refresh();

        if (item == null) {
            return;
        }

        // The owner of a new quota, or the new listing or caption itself, is expanded two levels
        // so the row exists before findItem searches for it.
        if (item instanceof Quota) {
            if (item.getOwner() instanceof Listing) {
                ((Listing) item.getOwner()).expand(false);
            }
            listingGridTreeViewer.expandToLevel(item.getOwner(), 2);
        } else if (item instanceof Listing) {
            listingGridTreeViewer.expandToLevel(item, 2);
        } else if (item instanceof Caption) {
            listingGridTreeViewer.expandToLevel(item, 2);
        }
        GridItem targetItem = GridUtil.findItem(grid, item);
        if (targetItem == null) {
            return;
        }
        grid.setFocusItem(targetItem);

        int index = grid.indexOf(targetItem);
        grid.selectCell(new Point(focusColumnIndex, index));

        grid.setFocus();
    }

    /**
     * 批量设置取费类别
     *
     * @param selQuotas
     * @param isNeedNotice 为true时根据自动弹出参数决定是否弹出
     */
    public boolean batchSetQFLB(final List<Quota> selQuotas,
                                boolean isNeedNotice) {
        // Offers the fee categories that the project's cost quota allows under all conditions of
        // the current input. It returns false silently when there are no options or, with
        // isNeedNotice, when the auto pop-up parameter is off; true only when the dialog ends with
        // OK.
        if (CollectionUtil.isEmpty(selQuotas)) {
            DialogAssistant.openInfomation("请选择要设置取费类别的定额！");
            return false;
        }
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)) {
            return false;
        }
        Project project = (Project) root;
        CondSet cond = new CondSet(null, null);
        costItem.getAllCondSet(cond);
        Option option = project.getCostQuota().getCondOption("取费类别", cond);
        List<String> qflbList = new ArrayList<String>();
        if (option != null && option.subSize() > 0) {
            option.getNameList(qflbList);
        }

        if (qflbList.isEmpty()) {
            return false;
        }
        if (isNeedNotice && !CostItemUtil.isAutoPopBatchSetQFLB()) {
            return false;
        }
        BatchSetQFLBDialog dialog = new BatchSetQFLBDialog(getShell(), project,
                qflbList, selQuotas, isNeedNotice);
        if (dialog.open() == Window.OK) {
            return true;
        }
        return false;
    }

    /**
     * 获取定额选择数据
     *
     * @param element
     * @return
     */
    public Object getSelectData(Object element) {
        // Returns the focus cell's element when there is one. Without a focus cell on a non-empty
        // grid, listing elements target the last row and other elements the last Listing row; on
        // an empty grid the content provider supplies a creator for costItem, or null.
        ViewerCell selectedCell = listingGridTreeViewer.getColumnViewerEditor()
                .getFocusCell();
        GridItem gridItem = null;
        Object data = null;
        if (selectedCell == null) {
            if (grid.getItemCount() > 0) {
                int rowNum = grid.getItemCount() - 1;

                gridItem = grid.getItem(rowNum);
                if (!(element instanceof ListingDataModel)
                        && !isCiteEnterpriseListing(element)) {
                    // Walks up from the last row; for rows [Caption, Listing, Quota, Quota] it
                    // stops at index 1. When no Listing is found the loop ends with gridItem on
                    // row 0, whose data is used.
                    while (rowNum >= 0) {
                        gridItem = grid.getItem(rowNum);
                        data = gridItem.getData();
                        if (data instanceof Listing) {
                            break;
                        }
                        rowNum--;
                    }
                }
            } else {
                // 当前没有任何数据的情况下，尝试根据模型新建条目
                IContentProvider contentProvider = listingGridTreeViewer
                        .getContentProvider();
                if (costItem == null) {
                    // 什么也不干
                } else if (contentProvider instanceof ListingGridContentProvider) {
                    ListingGridContentProvider provider = (ListingGridContentProvider) contentProvider;
                    data = provider.getCostItemCreator(costItem);
                } else if (contentProvider instanceof QuotaGridContentProvider) {
                    data = ((QuotaGridContentProvider) contentProvider)
                            .getCostItemCreator(costItem);
                }
            }
            if (gridItem != null) {
                data = gridItem.getData();
            }
        } else {
            data = selectedCell.getElement();
        }
        return data;
    }

    /**
     * 获取聚焦的定额
     *
     * @return
     */
    public Quota getFocusQuota() {
        return QuotaAssistantUtil.getFocusQuota(grid);
    }


    /**
     * 获取选择的定额
     *
     * @return
     */
    public List<Quota> getSelectQuotas() {
        return QuotaAssistantUtil.getSelectQuota(listingGridTreeViewer, true);
    }

    /**
     * 清单、定额插入空行
     *
     * @param type 1:清单 2:定额
     */
    public void insertEmpty(int type) {
        // Type 1 inserts an empty listing only under listing calculation; type 2 inserts an empty
        // quota and then gives the new row an empty quota name. Other values do nothing, and
        // exceptions are printed and swallowed.
        if (type == 1) {
            if (!ProjectCalculationUtil.isListingCalculate()) {
                return;
            }
            try {
                ListingDataModel model = new ListingDataModel();
                model.setName("");
                model.setNumber("");
                model.setUnit("");
                insertSelection(model, OperationType.INSERT);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 2) {
            try {
                QuotaDataModel model = new QuotaDataModel();
                model.setName("");
                model.setNumber("");
                int insertSelection = insertSelection(model, OperationType.INSERT);
                // insertSelection returns a row index of 0 or more on success; the instanceof
                // check guards the case where that row is not the new quota.
                if (insertSelection >= 0) {
                    GridItem item = grid.getItem(insertSelection);
                    Object qData = item.getData();
                    if (qData instanceof Quota) {
                        Quota quota = (Quota) qData;
                        quota.setEmptyQuotaName();
                        listingGridTreeViewer.refresh(quota);
                        QuotaDetailDialog.updateQuota(quota);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies name, code, work code, calculation unit, price and inner code from the quota into the
     * model, with a fixed section code.
     */
    public void genQuotaModel(Quota quota, QuotaDataModel qm) {
        qm.setName(quota.getName());
        qm.setNumber(quota.getCode());
        qm.setSectionCode("01");
        qm.setWorkCode(quota.getWorkCode());
        qm.setUnit(quota.getCalcUnit());
        qm.setPrice(quota.getPrice());
        qm.setInnerCode(quota.getInnerCode());
    }



    /**
     * 费用分析
     */
    public void doCostAnalysis() {
        // Runs only for a Quota or Listing focus; the quotas handed to the dialog come from the
        // grid's data item, which must be a CostItem, not from the focus item.
        BaseItem focusItem = this.getCurrentFocusItemData();
        if (focusItem instanceof Quota || focusItem instanceof Listing) {
            CostItem costItem = (CostItem) grid.getData();
            Class<?>[] types = {Quota.class};
            List<BaseItem> baseItems = costItem.getChildItemByClass(types, types);
            List<Quota> quotaList = TypeCastUtil.filterAndCastToType(baseItems, Quota.class);
            AnalysisDialog analysisDialog = new AnalysisDialog(getShell(),
                    (CostItem) focusItem, quotaList);
            analysisDialog.open();
        }
    }

    /**
     * 获取下一个聚焦项
     */
    public GridItem getNextFocusItem() {
        // When focusItem's row no longer exists, for example after a delete, it climbs the owners
        // until one has a row, so a deleted quota falls back to its listing row. The climb stops
        // with null at a GrpListing, a StepCost or the top.
        GridItem item = GridUtil.getItemByData(grid, focusItem);
        if (item == null) {
            // 向上查找离选择对象最近的项
            BaseItem owner = getItemOwner(focusItem);
            while (!(owner instanceof GrpListing)
                    && !(owner instanceof StepCost) && (owner != null)) {
                item = GridUtil.getItemByData(grid, owner);
                if (item == null) {
                    owner = getItemOwner(owner);
                } else {
                    return item;
                }
            }
        }
        return item;
    }

    /**
     * Chooses how to read the owner by the type of the focusItem field, not of the argument; when
     * focusItem is a BaseItem the argument is cast to BaseItem, and when focusItem is neither type
     * the result is null.
     */
    private BaseItem getItemOwner(Object bItem) {
        BaseItem owner = null;
        if (bItem == null) {
            return owner;
        }

        if (focusItem instanceof GridItemCreator) {
            if (bItem instanceof GridItemCreator) {
                owner = ((GridItemCreator) bItem).getOwner();
            } else if (bItem instanceof BaseItem) {
                owner = (BaseItem) ((BaseItem) bItem).getOwner();
            }
        } else if (focusItem instanceof BaseItem) {
            owner = (BaseItem) ((BaseItem) bItem).getOwner();
        }
        return owner;
    }

    @Override
    public void setObserverContainer(GrpListingComposite observerContainer) {
        // Registers this composite with the convert, condition set and cost tab observer lists;
        // updateObservers, doSetBtnAdjustEnable and refreshContentTabData dereference the
        // container without a null check.
        this.observerContainer = observerContainer;

        this.observerContainer.getQuotaConvertObservers().registObserver(this);
        this.observerContainer.getQuotaCondSetObservers().registObserver(this);
        this.observerContainer.getQuotaCostTabObservers().registObserver(this);
    }

    public GrpListingComposite getObserverContainer() {
        return observerContainer;
    }

    public void notifyUndo(Object object, Result result) {
        afterUndoRedo();
    }

    public void notifyRedo(Object object, Result result) {
        afterUndoRedo();
    }

    /**
     * 撤销、重做之后：工程重新计算，刷新表格与撤销/重做按钮
     */
    private void afterUndoRedo() {
        // The project is recalculated before the refresh so the rows and footers show the values
        // after the undo or redo.
        if (curProject != null) {
            curProject.calc();
        }
        refreshData();
        ToolbarStatusHelper.refreshUndoRedoAction();
    }

    public void notifyExecute(Object object, Result result) {
        // Runs on the UI thread through syncExec, so the notifying thread waits until the grid has
        // been refreshed. The undo/redo buttons are refreshed for every command. Only a move started
        // by moveItem sets curMoveItem, so any other executed command returns after that.
        // curMoveItem is cleared at the end so the next unrelated command is ignored.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            public void run() {
                ToolbarStatusHelper.refreshUndoRedoAction();
                if (curMoveItem == null) {
                    return;
                }

                if (curMoveItem instanceof Caption) {
                    ProjectViewUtils.refreshProjectTreeView();
                }

                grid.deselectAll();
                // The viewer's refresh-children flag is forced on for this refresh and restored
                // afterwards, so other refreshes keep their setting.
                boolean refreshChildern = listingGridTreeViewer
                        .isRefreshChildern();
                listingGridTreeViewer.setRefreshChildern(true);

                BaseItem refreshItem = null;
                // Level-providing items refresh their logical owner, except captions, which
                // refresh the whole tree by passing null. Other items refresh their owner's
                // logical owner in quota pricing, and only when that owner provides a level, or
                // their direct owner otherwise.
                if (curMoveItem instanceof IBaseItemLevelProvider) {
                    refreshItem = ((IBaseItemLevelProvider) curMoveItem)
                            .getLogicOwner();
                    if (curMoveItem instanceof Caption) {
                        // caption 位移需要全部刷新
                        refreshItem = null;
                    }
                    listingGridTreeViewer.refresh(refreshItem);
                } else {
                    if (getCurProject().isQuotaPricingType()) {
                        IBaseItem owner = curMoveItem.getOwner();
                        if (owner instanceof IBaseItemLevelProvider) {
                            refreshItem = ((IBaseItemLevelProvider) owner)
                                    .getLogicOwner();
                            listingGridTreeViewer.refresh(refreshItem);
                        }
                    } else {
                        refreshItem = (BaseItem) curMoveItem.getOwner();
                        listingGridTreeViewer.refresh(refreshItem);
                    }
                }
                listingGridTreeViewer.setRefreshChildern(refreshChildern);

                // The moved item's row is looked up again after the refresh; it is scrolled to the
                // top only when not currently painted, then focused and its cell selected.
                GridItem newGridItem = GridUtil.findItem(grid, curMoveItem);
                if (newGridItem != null) {
                    if (!grid.isPaintItem(newGridItem)) {
                        grid.setTopIndex(grid.indexOf(newGridItem));
                    }
                    grid.setFocusItem(newGridItem);
                    grid.deselectAll();
                    grid.selectCell(grid.getFocusCell());
                }

                // Keeps an open quota detail dialog in step with a moved quota.
                if (curMoveItem instanceof Quota) {
                    QuotaDetailDialog.updateQuota((Quota) curMoveItem);
                }
                curMoveItem = null;
            }
        });
    }

    public void notifyClear() {
    }

    /**
     * 查看定额明细
     */
    public void showDetailDialog() {
        // Accepts only a focus row holding a Quota; any other case shows the same prompt.
        GridItem gridItem = this.getGridTreeViewer().getGrid().getFocusItem();
        if (gridItem == null) {
            DialogAssistant.openInfomation("请选择要查看明细的定额");
            return;
        } else {
            Object data = gridItem.getData();
            if (data instanceof Quota) {
                Quota quota = (Quota) data;
                this.openDetailDialog(gridItem, quota);
            } else {
                DialogAssistant.openInfomation("请选择要查看明细的定额");
            }
        }
    }

    /**
     * 打开定额明细对话框
     *
     * @param gridItem
     * @param quota
     */
    private void openDetailDialog(GridItem gridItem, Quota quota) {
        // The dialog comes from QuotaDetailDialog.getInstance for this quota; its x position is
        // the grid's window x plus cell index 4's x plus 2 pixels.
        QuotaDetailDialog dialog = QuotaDetailDialog.getInstance(quota);
        dialog.setObserverContainerControl(getObserverContainer());
        IOSSupportService service = ServiceFactory
                .createService(IOSSupportService.class);
        Rectangle rect = service.getWindowRect(listingGridTreeViewer.getGrid());
        Rectangle rec = gridItem.getBounds(4);
        dialog.setX(rect.x + rec.x + 2);

        dialog.open();
    }

    public Project getCurProject() {
        return this.curProject;
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return columnGenerator;
    }

    // 得到当前备忘录
    public IUIMemento backup() {
        // Captures the viewer state together with this composite for command undo support.
        ListingGridCompositeUIMemento memento = new ListingGridCompositeUIMemento(
                listingGridTreeViewer, this);
        return memento;
    }

    /**
     * Only the grid is observed for special-character input.
     */
    public List<Control> getObserverControl() {
        List<Control> lstControls = new ArrayList<Control>();
        lstControls.add(grid);
        return lstControls;
    }

    /**
     * 插入特殊字符
     *
     * @param control
     * @param specialChar
     */
    public void insertSpecialChar(Control control, String specialChar) {
        // Appends the special character to the focused text cell by calling the column's editing
        // support setValue through reflection, as a normal edit would. Number-like fields and the
        // calc type and fee category columns are skipped, and non-string values are left
        // unchanged.
        List<ColumnProperty> columnList = columnGenerator.getColumnList();
        if (control instanceof Grid
                && SpecialCharUtils.canInsert(grid, columnList)) {
            Point point = grid.getFocusCell();
            // The focus cell's column index is used directly as an index into the column property
            // list.
            ColumnProperty columnProperty = columnList.get(point.x);
            String fieldName = columnProperty.getFieldName();

            if (fieldName.equals("qty") || fieldName.equals("price")
                    || fieldName.equals("calcType")
                    || fieldName.equals("QFLB")) {
                return;
            }

            // 获取值
            GridItem gridItem = grid.getItem(point.y);
            Object element = gridItem.getData();
            AbstractDataViewer abstractDataViewer = columnGenerator
                    .getDataViewers().get(element.getClass());
            Object editValue = abstractDataViewer.getFieldEditValue(element,
                    fieldName);
            if (editValue instanceof String) {// 只针对字符串进行处理
                String text = (String) editValue;
                // For example, an edit value "abc" with the character "#" becomes "abc#".
                text = text + specialChar;
                // 赋值动作，下面模拟编辑支持直接编辑，不需要调用其他
                EditingSupport editingSupportex = (columnGenerator
                        .getColumnViewers().get(fieldName)).getEditingSupportex();
                try {
                    Method method = editingSupportSetValue.get(editingSupportex
                            .getClass().getName());
                    if (method == null) {
                        // getDeclaredMethods returns only methods declared on the editing
                        // support's own class, so an inherited setValue is not found and the
                        // method returns without editing.
                        Method[] methods = editingSupportex.getClass()
                                .getDeclaredMethods();
                        if (methods != null && methods.length > 0) {
                            for (Method methodItem : methods) {
                                if (methodItem.getName().equals("setValue")) {
                                    editingSupportSetValue.put(
                                            editingSupportex.getClass()
                                                    .getName(), methodItem);
                                    method = methodItem;
                                    method.setAccessible(true);
                                    break;
                                }
                            }
                        }
                    }
                    // The project is marked dirty only when the reflective call returns normally;
                    // the exceptions below are printed and swallowed.
                    if (method != null) {
                        method.invoke(editingSupportex, element, text);
                        // 标记底层数据脏
                        ProjectViewUtils.getActiveProject().setDirty(true);
                    } else {
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public List<ColumnProperty> getColumnList() {
        return columnGenerator.getColumnList();
    }

    @Override
    public String[] getSwitchColumnList() {
        return switchColumnList;
    }

    @Override
    public Composite getCurrentComposite() {
        return grid;
    }

    /**
     * Return codes: -1 means refused or cancelled, -2 is an internal marker for not yet handled,
     * and 0 or more is the row index from doOperation, or 0 when the new item has no row. Checks
     * run in order: position, replace lock, order lock, then unit selection.
     */
    public int insertSelection(Object element, OperationType operationType) {
        Object data = getSelectData(element);

        if (!canInsertOrAdd(data, element, operationType)) {
            return -1;
        }

        if (OperationType.REPLACE == operationType
                && !canReplace(data, element)) {
            return -1;
        }

        // 若顺序锁定，进入锁定状态提示
        if (isOrderLock(operationType, data, element)) {
            return -1;
        }

        int result = -2;
        String sysUnit = null;
        // Listings with several possible units go through unit selection, except a replace while
        // listing units are locked, which runs at once with an empty system unit.
        if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
                && ListingUtil.isMultiUnit(element)) {
            // 清单单位锁定时替换直接执行
            if (OperationType.REPLACE == operationType
                    && curProject.isListingUnitLock()) {
                result = doOperation(element, operationType, data, "");
            }

            // Still -2 means the direct replace did not run. A cancelled unit dialog returns -1,
            // so the generic doOperation below is skipped.
            if (result == -2) {
                ListingDataModel dataModel = genListingDataModel(element);
                sysUnit = dataModel.getUnit();
                result = openSetUnitDialog(dataModel, operationType, data,
                        sysUnit);
            }
        }
        // 未处理时直接执行操作
        if (result == -2) {
            result = doOperation(element, operationType, data, "");
        }

        // After a successful listing insert, add or replace, the quotes-from-same-listing dialog
        // may pop up for the selected listing.
        if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
                && result >= 0) {
            openQuoteSameListingDialog();
        }

        return result;
    }

    /**
     * Converts an enterprise listing model into a plain listing model by copying its id,
     * definition, name, number, section code and unit; insertSelection only calls it for those two
     * model types.
     */
    private ListingDataModel genListingDataModel(Object element) {
        if (element instanceof ListingDataModel) {
            return (ListingDataModel) element;
        }
        if (element instanceof EnterpriseListingDataModel) {
            EnterpriseListingDataModel dataModel = (EnterpriseListingDataModel) element;
            ListingDataModel model = new ListingDataModel();
            model.setId(dataModel.getId());
            model.setListingDef(dataModel.getListingDef());
            model.setName(dataModel.getName());
            model.setNumber(dataModel.getNumber());
            model.setSectionCode(dataModel.getSectionCode());
            model.setUnit(dataModel.getUnit());
            return model;
        }
        return null;
    }

    /**
     * Works on a clone so the model in the caller is not changed. A unit stored as a project
     * parameter under the listing number is applied without asking; otherwise the unit dialog must
     * end with OK, or -1 is returned.
     */
    private int openSetUnitDialog(Object element, OperationType operationType,
                                  Object data, String sysUnit) {
        ListingDataModel dataModel = new ListingDataModel();
        dataModel = ((ListingDataModel) element).Clone();
        if (curProject == null) {
            return -1;
        }
        String unit = curProject.getProjectParam().getStringParam(
                dataModel.getNumber());
        if (!StringUtil.isStringEmptyOrNull(unit)) {
            dataModel.setUnit(unit);
            return doOperation(dataModel, operationType, data, sysUnit);
        }
        SetListingUnitsDialog dialog = new SetListingUnitsDialog(getShell(),
                dataModel, curProject);
        if (dialog.open() == Window.OK) {
            return doOperation(dataModel, operationType, data, sysUnit);
        } else {
            return -1;
        }
    }

    /**
     * 当前选中单元格新增清单后，弹出编号相同的清单引用定额对话框。
     */
    private void openQuoteSameListingDialog() {
        // Runs after the insert has selected the new row, so the selected listing is the new one.
        Listing listing = ListingGridUtil.getSelectedListing(grid);
        quoteSameListingWithAuto(listing);
    }

    /**
     * 编号相同的清单引用定额提示
     * @param curListing
     */
    private void quoteSameListingWithAuto(Listing curListing) {
        // Silent checks in order: a listing is given, auto pop-up is on, same code or name
        // listings exist, one of them has children, and one more quota may be added; the grid is
        // refreshed only when the dialog ends with OK.
        if (curListing == null) {
            return;
        }
        Project project = curProject;
        if (project == null) {
            project = ProjectHelperManager.getInstance().getActiveProject();
        }
        if (!isAutoPopupSameListing()) {
            return;
        }
        List<Listing> items = getSameCodeOrNameListing(curListing);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        if (!hasChildren(items)) {
            return;
        }

        if (!project.getQuotaHelper().canAddQuotaCount(1)) {
            return;
        }
        QuoteSameListingDialog dialog = new QuoteSameListingDialog(getShell(),
                curListing, items, this);

        int ok = dialog.open();

        if (ok == Window.OK) {
            GridUtil.refreshGrid(listingGridTreeViewer);
        }

    }

    /**
     * 执行插入或添加动作
     * @param element
     * @param operationType
     * @param data
     * @param sysUnit 系统计算的清单单位
     * @return
     */
    private int doOperation(Object element, OperationType operationType,
                            Object data, String sysUnit) {
        // Runs the undoable command for the operation, then post-processes a new quota: stone type
        // change, fee category pop-up, selection, observers, standard adjust pop-up and the adjust
        // marker. Returns the new row's index, or 0 when no item was created or its row is
        // missing.
        CostItem item = null;
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();

        switch (operationType) {
            case ADD:
                // Adding a material onto a creator row whose owner is not a Listing creates
                // nothing, so item stays null and the method ends by returning 0.
                if (data instanceof GridItemCreator
                        && !(((GridItemCreator) data).getOwner() instanceof Listing)
                        && element instanceof MaterialDataModel) {
                    break;
                }
                if (element instanceof EnterpriseQuotaDataModel) {
                    CiteEnterpriseQuotaCommand addCommand = new CiteEnterpriseQuotaCommand(
                            data, (EnterpriseQuotaDataModel) element,
                            OperateType.ADD, sysUnit);
                    this.execute(addCommand);
                    item = addCommand.getCostItem();
                } else {
                    InsertListingQuotaCommand addCommand = new InsertListingQuotaCommand(
                            data, element, OperateType.ADD, sysUnit);
                    this.execute(addCommand);
                    item = addCommand.getCostItem();
                }

                break;
            case INSERT:
                // Inserting listings is refused while listings are locked; the ADD branch above
                // has no such check.
                if (project.isListingLock()
                        && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
                    openInformation("当前处于清单锁定状态，若要插入清单，请先解除锁定状态。");
                    return -1;
                }

                if (!this.canInsertListingAtCaption(data, element)) {
                    return -1;
                }


                if (element instanceof EnterpriseQuotaDataModel) {
                    CiteEnterpriseQuotaCommand addCommand = new CiteEnterpriseQuotaCommand(
                            data, (EnterpriseQuotaDataModel) element,
                            OperateType.INSERT, sysUnit);
                    this.execute(addCommand);
                    item = addCommand.getCostItem();
                } else {
                    InsertListingQuotaCommand insertCommand = new InsertListingQuotaCommand(
                            data, element, OperateType.INSERT, sysUnit);
                    this.execute(insertCommand);
                    item = insertCommand.getCostItem();
                }
                break;
            case REPLACE:
                if (project.isListingLock()
                        && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
                    DialogAssistant.openInfomation("当前处于清单锁定状态，若要替换清单，请先解除锁定状态。");
                    return -1;
                }

                // A declined or unmatched confirmation returns -1 without running a command.
                if (openReplaceConfirm(data, element)) {
                    if (element instanceof EnterpriseQuotaDataModel) {
                        // When only quotas are put into the project, an enterprise quota replaces
                        // through the generic listing/quota replace command instead of the
                        // enterprise command.
                        if (GlobalParamsUtils.isOnlyPutQuotas()) {
                            ReplaceListingQuotaCommand replaceCommand = new ReplaceListingQuotaCommand(
                                    data, element, sysUnit);
                            this.execute(replaceCommand);
                            item = replaceCommand.getCostItem();
                        } else {
                            ReplaceEnterpriseQuotaCommand command = new ReplaceEnterpriseQuotaCommand(
                                    data, (EnterpriseQuotaDataModel) element,
                                    sysUnit);
                            this.execute(command);
                            item = command.getCostItem();
                        }
                    } else {
                        ReplaceListingQuotaCommand replaceCommand = new ReplaceListingQuotaCommand(
                                data, element, sysUnit);
                        this.execute(replaceCommand);
                        item = replaceCommand.getCostItem();
                    }
                } else {
                    return -1;
                }
                break;
            default:
                break;
        }
        if (item instanceof Quota) {
            StoneAdjustDealer adjustDealer = StoneAdjustDealer.getInstance();
            Quota quota = (Quota) item;
            adjustDealer.doQuotaStoneTypeChange(quota, true);
        }
        // The fee category dialog is offered only for a quota that has a code and is not of the
        // current spec, and only when the auto pop-up parameter allows it.
        if (item instanceof Quota
                && !StringUtil.isStringEmptyOrNull(((Quota) item).getCode())
                && !QuotaDefSingleton.isCurSpec(((Quota) item))) {
            // 设置取费类别
            batchSetQFLB(CollectionUtil.createList(new Quota[] { (Quota) item }), true);
        }


        this.selectLastAddItem(item);

        // 更新观察者
        this.updateObservers();

        // 添加定额后，进行标准换算弹出判断
        if (item instanceof Quota && this.isAutoPopupStdAdjust()) {
            this.popupStdAdjust((Quota) item);
        }

        //初始化标准换算标记
        if (item instanceof Quota) {
            QuotaAdjustUtil.initHasStdAdjust(item);
            doSetBtnAdjustEnable();
        }

        if (item == null) {
            return 0;
        }
        GridItem findItem = GridUtil.findItem(grid, item);
        if (findItem == null) {
            return 0;
        }
        return grid.indexOf(findItem);
    }

    /**
     * 确认是否替换当前清单或定额
     *
     * @param data
     * @param element
     */
    private boolean openReplaceConfirm(Object data, Object element) {
        // Asks only for the combinations shown here; any other pair returns false with no dialog,
        // which doOperation treats as cancelled.
        if (isCiteEnterpriseQuota(element) && data instanceof Quota) {
            return openConfirm("是否替换当前定额？");
        } else if (data instanceof Listing
                && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            return openConfirm("确认替换当前清单？");
        } else if (data instanceof Quota
                && (element instanceof QuotaDataModel
                || element instanceof MaterialDataModel
                || element instanceof Material
                || element instanceof CloudQuotaModel)) {
            return openConfirm("是否替换当前定额？");
        }
        return false;
    }

    /**
     * 判断是否可以在章节下插入清单
     *
     * @param data
     * @param element
     * @return
     */
    public boolean canInsertListingAtCaption(Object data, Object element) {
        // A listing cannot go at a caption that is its owner's first child or at a level-0
        // caption; other data or elements pass.
        if (data instanceof Caption
                && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            Caption caption = (Caption) data;
            BaseItem owner = (BaseItem) caption.getOwner();
            if (owner.indexOf(caption) == 0) {
                DialogAssistant.openInfomation("不能插入清单。");
                return false;
            } else if (caption.getLevel() == 0) {
                DialogAssistant.openInfomation("分部工程不能插入清单。");
                return false;
            }
        }
        return true;
    }

    /**
     * 判断选择元素是否是企业清单。
     *
     * @param element
     * @return
     */
    private boolean isCiteEnterpriseListing(Object element) {
        return element instanceof EnterpriseListingDataModel;
    }

    /**
     * 判断选择元素是否是企业定额且只引用定额。
     *
     * @param element
     * @return
     */
    private boolean isCiteEnterpriseQuota(Object element) {
        // True only for an enterprise quota model while the global setting puts quotas alone.
        if (element instanceof EnterpriseQuotaDataModel
                && GlobalParamsUtils.isOnlyPutQuotas()) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前项是否允许替换
     *
     * @param data
     * @param element
     * @return
     */
    private boolean canReplace(Object data, Object element) {
        // Returns false with no message when a listing is replaced under a listing code lock, or a
        // quota by a quota, material or quota-only enterprise model under a quota code lock.
        if (data instanceof Listing
                && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))
                && curProject.isListingCodeLock()) {
            return false;
        } else if (data instanceof Quota
                && (element instanceof QuotaDataModel
                || element instanceof MaterialDataModel
                || this.isCiteEnterpriseQuota(element))
                && curProject.isQuotaCodeLock()) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否可以添加/插入
     *
     * @param data
     * @param element
     * @return
     */
    public boolean canInsertOrAdd(Object data, Object element,
                                  OperationType operationType) {
        // Decides by the element type and the row it lands on, showing a message whenever it
        // refuses.
        if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
                && operationType == OperationType.INSERT
                && data instanceof Caption) {
            openInformation("不能在章节前插入清单。");
            return false;
        } else if (data instanceof Caption
                && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            Caption caption = (Caption) data;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (CollectionUtil.isEmpty(directChildren)
                    || !(directChildren.get(0) instanceof Caption)) {
                return true;
            }
            openInformation("当前章节包含子章节，不能在章节前添加/插入清单。");
            return false;

            // 在添加或插入清单时，如果焦点对象在gridItemCreator中，我们需要识别将要添加的层次
        } else if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
                && data instanceof GridItemCreator) {
            if (((GridItemCreator) data).getCreateType() == Caption.class) {
                openInformation("尚未输入的章节不能添加清单。");
                return false;
            }
            return true;
        } else if (data instanceof Caption
                && (element instanceof QuotaDataModel
                || element instanceof MaterialDataModel
                || this.isCiteEnterpriseQuota(element))) {
            Caption caption = (Caption) data;
            List<BaseItem> directChildren = caption.getDirectChildren();
            // An empty child list is refused here too, and a caption whose first child is not a
            // caption still allows quotas only under quota pricing.
            if (CollectionUtil.isEmpty(directChildren)
                    || directChildren.get(0) instanceof Caption) {
                openInformation("当前章节包含子章节，不能在章节前添加/插入定额。");
                return false;
            }
            if (CostItemUtil.isQuotaPricingType(caption)) {
                return true;// 定额计价模式下允许
            }
            openInformation("不能在章节行添加/插入定额。");
            return false;
        } else {
            // Remaining cases: elements other than quotas, cloud quotas, quota-only enterprise
            // models and materials always pass. A cloud quota dropped on a caption lands here and
            // is refused as a caption row.
            String elementType = null;
            if (element instanceof QuotaDataModel
                    || element instanceof CloudQuotaModel
                    || this.isCiteEnterpriseQuota(element)) {
                elementType = "定额。";
            } else if (element instanceof MaterialDataModel) {
                elementType = "材料。";
            }

            if (StringUtil.isStringEmptyOrNull(elementType)) {
                return true;
            }

            // 避免重复弹出框
            boolean result = true;
            if (data instanceof GridItemCreator) {
                Class<?> createType = ((GridItemCreator) data).getCreateType();
                if (createType == Listing.class) {
                    openInformation("尚未输入的清单不能添加" + elementType);
                    result = false;
                } else if (createType == Caption.class) {
                    openInformation("尚未输入的章节不能添加" + elementType);
                    result = false;
                }
            } else if (data instanceof Caption) {
                openInformation("不能在章节行添加" + elementType);
                result = false;
            }
            return result;
        }
    }

    /**
     * 刷新内容定额相关数据
     */
    public void refreshCostTabRelativeData() {
        listingGridTreeViewer.refresh();
    }

    /**
     * 刷新内容页签中聚焦定额的数据
     */
    public void refreshContentTabData() {
        // Only a Quota focus item updates the content tab; with no observer list nothing happens.
        QuotaRelativeObserverList observers = observerContainer
                .getQuotaRelativeObservers();
        if (observers == null) {
            return;
        }
        if (focusItem instanceof Quota) {
            observers.updateContentTabObserver((Quota) focusItem);
        }
    }

    /**
     * 刷新拆分换算定额相关数据
     */
    public void refreshCondSetRelativeData() {
        listingGridTreeViewer.refresh();
    }

    /**
     * 刷新数据
     */
    public void refreshData() {
        // Deselects, refreshes, then selects the focus cell again so the selection matches the
        // focus after the rows change.
        grid.deselectAll();
        listingGridTreeViewer.refresh();
        if (grid.getFocusCell() != null) {
            listingGridTreeViewer.getGrid().selectCell(grid.getFocusCell());
        }
    }

    public Object getFocusItem() {
        return this.focusItem;
    }

    /**
     * 弹出自动换算框
     */
    public void showAutoAdjustDialog() {
        // Requires a focus Quota; it is refused when the dialog manager says it cannot open, or
        // when there are no auto adjustments and the quota cannot do multi-material concrete
        // adjustment.
        GridItem gridItem = this.getGridTreeViewer().getGrid().getFocusItem();
        if (gridItem == null) {
            DialogAssistant.openInfomation("请选择要执行自动换算的定额");
            return;
        } else {
            Object data = gridItem.getData();
            if (data instanceof Quota) {
                Quota quota = (Quota) data;
                List<AutoAdjustDataModel> adjusts = quotaService.getAutoAdjust(
                        quota.getQuotaDef(), quota.getCode());
                if (!AutoAdjustDialogManager.canOpenAutoAdjustDialog(adjusts,
                        quota)) {
                    DialogAssistant.openInfomation("选中的定额没有可用自动换算");
                    return;
                }
                if (CollectionUtil.isEmpty(adjusts)
                        && !AutoAdjustDialogManager.isMutliMateCanDoConcrete(quota)) {
                    DialogAssistant.openInfomation("选中的定额没有可用自动换算");
                    return;
                }

                openAutoAdjust(gridItem, quota, adjusts, ConcreteAdjustUtil
                        .getSimpleConcreteMaterial(quota));
            } else {
                DialogAssistant.openInfomation("请选择要执行自动换算的定额");
            }
        }
    }

    /**
     * Pushes the new lock state to the project feature observers and then syncs the lock action.
     */
    public void doListingLock(boolean isListingLock) {
        observerContainer.getProjectFeatureCompositeObservers().updateObservers(
                isListingLock);
        LockListingAction.changeLockState();
    }

    // ------------------- 标签管理 -----------------

    /**
     * 标记管理
     */
    public void signManger() {
        // The grid is refreshed after the dialog closes so changed tags show.
        EditTagDialog dialog = new EditTagDialog(getShell());
        dialog.open();
        listingGridTreeViewer.refresh();
    }

    /**
     * 清空标签
     */
    public void clearSign() {
        // Asks first, then clears the tags of every Caption, Listing and Quota under the project
        // root, not only under the current input, and marks the project dirty.
        boolean confirm = DialogAssistant.openConfirm("确定清空工程所有标记？此操作不可恢复！");
        if (!confirm) {
            return;
        }
        if (costItem == null) {
            return;
        }
        IBaseItem root = costItem.getRoot();
        if (root instanceof Project) {
            List<BaseItem> bItemList = ((Project) root)
                    .getChildItemByClass(new Class[] { Caption.class,
                                    Listing.class, Quota.class },
                            new Class[] { Quota.class });
            if (bItemList != null && !bItemList.isEmpty()) {
                for (BaseItem bItem : bItemList) {
                    bItem.setTagID(null);
                }
            }
        }
        listingGridTreeViewer.refresh();
        ProjectViewUtils.getActiveProject().setDirty(true);
    }

    /**
     * Needs an input whose root is a Project; the dialog works on that project and the grid is
     * refreshed afterwards.
     */
    public void clearPartSign() {
        if (costItem == null) {
            return;
        }
        IBaseItem root = costItem.getRoot();
        if (root instanceof Project) {
            RemoveTagDialog dialog = new RemoveTagDialog(this.getShell(),
                    (Project) root);
            dialog.open();
            listingGridTreeViewer.refresh();
        }
    }

    /**
     * Clears tags only on rows ticked through the multi-select column, with a message when none
     * are ticked.
     */
    public void delSign() {
        List<BaseItem> bItemList = MultiSelectBaseItemGridBuilder
                .getSelectedBaseItems(grid, BaseItem.class);
        if (bItemList != null && !bItemList.isEmpty()) {
            for (BaseItem bItem : bItemList) {
                bItem.setTagID(null);
            }
            listingGridTreeViewer.refresh();
            ProjectViewUtils.getActiveProject().setDirty(true);
        } else {
            DialogAssistant.openInfomation("请选择要删除标记的对象");
        }
    }

    public void doAddSubCaption() {
        CRUDForListingGrid.getInstance().doAddSubCaption(this,
                listingGridTreeViewer, costItem);
    }

    /**
     * Refreshes, then focuses the new caption's row and selects its first visible cell, before
     * updating observers and the project tree.
     */
    public void refreshAfterInsertCaption(Caption caption) {
        grid.deselectAll();
        listingGridTreeViewer.refresh();
        if (caption != null) {
            GridItem targetItem = GridUtil.findItem(grid, caption);
            if (targetItem != null) {
                grid.deselectAll();
                grid.showItem(targetItem);
                grid.setFocusItem(targetItem);
                grid.select(grid.indexOf(targetItem));
                grid.deselectAll();
                int index = grid.indexOf(targetItem);
                grid.selectCell(new Point(GridUtil.getFirstVisbleColumn(grid), index));
            }
        }
        updateObservers();
        ProjectViewUtils.refreshProjectTreeView();
    }

    private PopMenuForListingGrid popMenus;

    public MenuItem getQuoteSameLstItem() {
        return this.popMenus.getQuoteSameLstItem();
    }

    public MenuItem getApplyQuotaToSameLstItem() {
        return this.popMenus.getApplyQuotaToSameLstItem();
    }

    public PopMenuForListingGrid getPopMenus() {
        return popMenus;
    }

    /**
     * The project is marked dirty after tagging, even when no row was selected.
     */
    public void signItem(TagItem item) {
        doTag(item);
        ProjectViewUtils.getActiveProject().setDirty(true);
    }

    /**
     * Every selected BaseItem gets the tag's id; with no selection a message is shown and nothing
     * is refreshed.
     */
    private void doTag(TagItem tag) {
        List<BaseItem> bItemList = MultiSelectBaseItemGridBuilder
                .getSelectedBaseItems(grid, BaseItem.class);
        if (bItemList != null && !bItemList.isEmpty()) {
            for (BaseItem bItem : bItemList) {
                bItem.setTagID(tag.getTagID());
            }
            listingGridTreeViewer.refresh();
        } else {
            DialogAssistant.openInfomation("请选择要标记的对象");
        }
    }

    public void doInsertCaption() {
        CRUDForListingGrid crudUtil = CRUDForListingGrid.getInstance();
        crudUtil.doInsertCaption(listingGridTreeViewer, costItem, this);
    }

    public MenuItem getListingLockMenuItem() {
        return this.popMenus.getListingLockMenuItem();
    }

    public MenuItem getInsertListingMenuItem() {
        return this.popMenus.getInsertListingMenuItem();
    }

    /**
     * 复制
     */
    public void doCopy() {
        new ListingGridCopyAction(this).run();
    }

    /**
     * 剪切
     */
    public void doCut() {
        new ListingGridCutAction(this).run();
    }

    /**
     * 粘贴
     */
    public void doPaste() {
        // The paste action receives the current input along with this composite.
        new ListingGridPasteAction(this, costItem).run();
    }

    /**
     * 插入式粘贴实现
     */
    public void doInsertPaste() {
        new ListingGridInsertPasteAction(this, costItem).run();
    }

    /**
     * 引用相同清单的定额
     */
    public void quoteSameListing() {
        // Returns silently when no more quotas may be added or no listing is selected; observers
        // are updated only when the dialog ends with OK.
        if (!curProject.getQuotaHelper().canAddQuota()) {
            return;
        }

        Listing curListing = ListingGridUtil.getSelectedListing(grid);
        if (curListing == null) {
            return;
        }

        List<Listing> item = this.getSameCodeOrNameListing(curListing);
        if (CollectionUtil.isEmpty(item)) {
            DialogAssistant.openInfomation("工程中不存在相同编号的清单。");
            return;
        }

        if (!hasChildren(item)) {
            DialogAssistant.openInfomation("被引用的清单中无相关定额。");
            return;
        }

        QuoteSameListingDialog dialog = new QuoteSameListingDialog(getShell(),
                curListing, item, this);
        if (dialog.open() == Window.OK) {
            this.updateObservers();
        }
    }

    /**
     * 应用到相同清单
     */
    public void applyQuotaToSameListing() {
        // The selected listing must have children, since its quotas are what gets applied to the
        // listings with the same code or name.
        if (!curProject.getQuotaHelper().canAddQuota()) {
            return;
        }

        Listing curListing = ListingGridUtil.getSelectedListing(grid);
        if (curListing == null) {
            return;
        }

        if (CollectionUtil.isEmpty(curListing.getChildren())) {
            DialogAssistant.openInfomation("被应用的清单无相关定额。");
            return;
        }

        List<Listing> item = this.getSameCodeOrNameListing(curListing);
        if (CollectionUtil.isEmpty(item)) {
            DialogAssistant.openInfomation("工程中不存在相同编号的清单。");
            return;
        }

        ApplyQuotaToSameListingDialog dialog = new ApplyQuotaToSameListingDialog(
                getShell(), item, curListing, this);
        dialog.open();
    }

    /**
     * 应用到相同名称相同单位的定额
     */
    public void applyToSameNameQuota() {
        // getSameNameQuotas does not leave the source out, so the list holds the source itself
        // whenever it belongs to the project.
        Quota quota = this.getFocusQuota();
        if (quota == null) {
            DialogAssistant.openInfomation("请选择被应用的定额。");
            return;
        }

        List<Quota> quotas = this.getSameNameQuotas(quota);
        if (CollectionUtil.isEmpty(quotas)) {
            DialogAssistant.openInfomation("工程中不存在相同名称单位的定额。");
            return;
        }
        ApplyToSameNameQuotaDialog dialog = new ApplyToSameNameQuotaDialog(
                getShell(), quota, quotas);
        if (dialog.open() == Window.OK) {
            this.refreshData();
        }
    }

    /**
     * 获取工程中具有相同名称单位的定额
     *
     * @param srcQuota
     * @return
     */
    public List<Quota> getSameNameQuotas(Quota srcQuota) {
        // Returns null when the project has no quotas, otherwise every quota whose name and
        // calculation unit match the source's, the source included.
        Project project = curProject;
        if (project == null) {
            project = ProjectHelperManager.getInstance().getActiveProject();
        }
        List<Quota> quotas = project.getChildrenByClass(Quota.class);

        if (CollectionUtil.isEmpty(quotas)) {
            return null;
        }

        List<Quota> newQuotas = new ArrayList<Quota>();
        for (Quota quota : quotas) {
            if (StringUtil.sameStr(quota.getName(), srcQuota.getName())
                    && StringUtil.sameStr(quota.getCalcUnit(),
                    srcQuota.getCalcUnit())) {
                newQuotas.add(quota);
            }
        }
        return newQuotas;
    }

    /**
     * 判断选择清单的标准模式
     *
     * @return
     */
    public boolean isFeatureStandardModel() {
        // False when no listing is selected; otherwise reports the selected listing's own flag.
        Listing curListing = ListingGridUtil.getSelectedListing(grid);
        if (curListing == null) {
            return false;
        }
        if (curListing instanceof Listing) {
            if (curListing.isFeatureStandardModel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 费用汇总分析
     */
    public void doFeeTotalDisplay() {
        // Collects listings, including the related listings of selected captions, without repeats,
        // and collects selected quotas.
        List<BaseItem> items = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, BaseItem.class);
        if (items.isEmpty()) {
            DialogAssistant.openInfomation("请选择要进行费用汇总分析的清单或定额");
            return;
        }

        List<Quota> lstQuota = new ArrayList<Quota>();
        List<Listing> lstListing = new ArrayList<Listing>();

        for (BaseItem item : items) {
            if (item instanceof Caption) {
                Caption cap = (Caption) item;
                List<Listing> relatedListings = cap.getRelatedListing();
                for (Listing listing : relatedListings) {
                    if (!lstListing.contains(listing)) {
                        lstListing.add(listing);
                    }
                }
            } else if (item instanceof Listing) {
                Listing listing = (Listing) item;
                if (!lstListing.contains(listing)) {
                    lstListing.add(listing);
                }
            } else if (item instanceof Quota) {
                Quota quota = (Quota) item;
                lstQuota.add(quota);
            }
        }

        // Quotas whose owner is already in the listing list are dropped so their fees are not
        // counted twice; selecting a listing and one of its quotas keeps only the listing.
        if (!CollectionUtil.isEmpty(lstListing)
                && !CollectionUtil.isEmpty(lstQuota)) {
            for (Iterator<Quota> it = lstQuota.iterator(); it.hasNext(); ) {
                Quota next = it.next();
                IBaseItem owner = next.getOwner();
                if (lstListing.contains(owner)) {
                    it.remove();
                }
            }
        }

        // Reached when the selection held only other item types, for example rows that are neither
        // captions, listings nor quotas.
        if (lstQuota.isEmpty() && lstListing.isEmpty()) {
            DialogAssistant.openInfomation("请选择要进行费用汇总分析的清单或定额");
            return;
        }
        ListingQuotaFeeTotalDialog dialog = new ListingQuotaFeeTotalDialog(getShell(),
                lstListing, lstQuota);

        dialog.open();
    }

}
