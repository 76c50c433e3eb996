/*
 * Drives a listing/quota pricing editor: a grid of captions, listings and quotas sits above a
 * toolbar, and below them is a tab folder of detail panes and selection panes. Focus changes in
 * the grid go through refreshSelectedTbItem to setQuota, setListing and the selected tab's
 * control. Tab controls are built lazily the first time doTabFolderSelection sees their tab.
 * refreshData picks a content provider by pricing type and adds or removes the listing-only tabs
 * to match. Deletion gathers selected rows, deletes captions and other items through separate
 * undoable commands, resets the grid input and restores a nearby focus.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.speclisting.DeleteCaptionCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.concrete.dialog.ConcreteDialogManager;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.QuotaFlatCostTabMainComposite;
import com.drametia.atom.shell.extensionpoint.BaseComboExtendUtil;
import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.extensionpoint.IComboExtend;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.uimemento.GrpListingViewUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.TabFolderMemento;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.listingconv.query.ListingGuideComposite;
import com.drametia.atom.shell.listingconv.query.ListingGuideCompositeEx;
import com.drametia.atom.shell.listingconv.query.MaterialCompositeAssemble;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.listingconv.query.control.ProjectFeatureCompositeControl;
import com.drametia.atom.shell.listingconv.query.select.SelectBCMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectListingComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectListingCompositeEx;
import com.drametia.atom.shell.listingconv.query.select.SelectMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectQuotaComposite;
import com.drametia.atom.shell.qty.IQtyCalcTableComposite;
import com.drametia.atom.shell.qty.QtyCalcObserverList;
import com.drametia.atom.shell.qty.QtyCalcTableComposite;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.atom.shell.quotaconv.ConvertListComposite;
import com.drametia.atom.shell.quotaconv.QuotaAddDialog;
import com.drametia.atom.shell.quotaconv.WorkNameComposite;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.quotaconv.content.ContentTableCompositeCtrl;
import com.drametia.atom.shell.speclisting.filter.GridFilterManager;
import com.drametia.atom.shell.speclisting.filter.ListingGridFilter;
import com.drametia.atom.shell.speclisting.filter.ListingGridFilterDialog;
import com.drametia.atom.shell.speclisting.filter.ListingGridItemCreatorFilter;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.action.BatchRefZJAction;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridCaptionRowSelectCheck;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridListingRowSelectCheck;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridQuotaRowSelectCheck;
import com.drametia.atom.shell.speclisting.listingcost.ListingCostTabMainComposite;
import com.drametia.atom.shell.speclisting.observable.ListingRelativeObserverList;
import com.drametia.atom.shell.speclisting.observable.ProjectFeatureCompositeObserverList;
import com.drametia.atom.shell.speclisting.observable.QuotaCondSetObserverList;
import com.drametia.atom.shell.speclisting.observable.QuotaConvertObserverList;
import com.drametia.atom.shell.speclisting.observable.QuotaCostTabObserverList;
import com.drametia.atom.shell.speclisting.observable.QuotaRelativeObserverList;
import com.drametia.atom.shell.tabfolder.extend.ITabFolderExtend;
import com.drametia.atom.shell.tabfolder.extend.TabFolderExtendManager;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.shell.util.inf.IListingRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaCondSetObserverComposite;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaCostTabObserverComposite;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.CTabFolderUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Serves as the observer container for its own children. The grid, both cost tab composites, the
 * content table, the convert list and the calc table are each given this instance through
 * setObserverContainer, and its getters expose the shared observer lists.
 */
public class GrpListingComposite extends CommandComposite
        implements IListingRelativeComposite, IRefreshable, IQuotaRelativeComposite, IUIBackup, ICommonActionForView,
        IGridTreeViewerProvider, IRefreshFuncStatus {

    /**
     * Created together with projectFeatureComposite in createProjectFeaturePart, so it stays null
     * until the feature tab is first opened; setListing calls updateCheckState on it only inside
     * the branch that has already checked projectFeatureComposite for null.
     */
    private ProjectFeatureCompositeControl projectFeatureControl;

    /**
     * 项目特征描述观察者列表
     */
    private ListingRelativeObserverList listingRelativeObservers = new ListingRelativeObserverList();
    /**
     * Notified by the adjust-RCJ button after its dialog closes with OK.
     */
    private QuotaConvertObserverList quotaConvertObservers = new QuotaConvertObserverList();

    /**
     * This instance registers itself here in setObserverContainer, and switchToContentTab notifies
     * the list with the quota it receives.
     */
    private QuotaRelativeObserverList quotaRelativeObservers = new QuotaRelativeObserverList();

    // 子目设置监听者集合
    private QuotaCondSetObserverList quotaCondSetObservers = new QuotaCondSetObserverList();
    // 成本构成监听者集合
    private QuotaCostTabObserverList quotaCostTabObservers = new QuotaCostTabObserverList();

    /**
     * createProjectFeaturePart registers the feature composite here when it is first built.
     */
    private ProjectFeatureCompositeObserverList projectFeatureCompositeObservers = new ProjectFeatureCompositeObserverList();


    /**
     * 观察者容器
     */
    private GrpListingComposite observerContainer;

    /**
     * Built in the constructor before the toolbar and the tab folder, because toolbar menus,
     * extension tabs and every selection composite take it as a target or receiver.
     */
    private ListingGridComposite listingGridComposite;

    /**
     * 当前显示的造价对象
     */
    private CostItem costItem;

    /**
     * Lower half of the sash. Identity checks against the CTabItem fields below decide, in
     * doTabFolderSelection, which control to build and refresh.
     */
    protected CTabFolder tabFolder;
    private CTabFolder materialTabFolder;
    private CTabItem projectFeatureTabItem;
    private CTabItem quotaContentTabItem;
    private CTabItem workNameTabItem;
    private CTabItem costComponentTabItem;
    private CTabItem multyExprTabItem;
    private CTabItem listingTabItem;
    private CTabItem listingGuideTabItem;
    private CTabItem quotaTabItem;
    private CTabItem materialTabItem;
    private CTabItem sysMaterialTabItem;
    private CTabItem addMaterialTabItem;

    private CTabItem convertTabItem;
    /**
     * Maps tab text to tab item. It is filled only by setAllTabItem, which runs at the end of
     * switchTableItemVisble, so it stays empty until refreshData first runs. Entries are only ever
     * put, never removed, so a disposed tab keeps its entry until a tab with the same text
     * replaces it; columToTab checks isDisposed for that reason.
     */
    private Map<String, CTabItem> allTabItem = new HashMap<String, CTabItem>();

    private ListingCostTabMainComposite listingCostTabMainComposite;

    private ProjectFeatureComposite projectFeatureComposite;

    private ContentTableComposite contentTableComposite;

    private WorkNameComposite workNameComposite;

    private FlatCostTabMainComposite flatCostTabComposite;

    private QtyCalcTableComposite calcTableComposite;

    // 选择清单组合物
    private SelectListingCompositeEx selListingComposite;

    private ListingGuideComposite listingGuideComposite;

    // 选择定额组合物
    private SelectQuotaComposite selQuotaComposite;

    // 选择系统材料组合物
    private SelectMaterialComposite selSysMateComposite;

    // 选择用户材料组合物
    private SelectBCMaterialComposite selUserMateComposite;

    private ConvertListComposite convertListComposite;
    private MenuItem miSelectAllCaption;
    private MenuItem miSelectAllListing;

    /**
     * Set by getNextFocusBaseItem and read, then reset, by setNextFocus, so the two must run in
     * that order within a single delete.
     */
    private boolean needFocusItemCreator = false;

    private QuotaDBComposite quotaDBComposite;

    private Button btnQAdjust;
    // 相关工程量输入发生变化的观察者
    private QtyCalcObserverList qtyCalcObservers = new QtyCalcObserverList();

    /**
     * Whatever BaseComboExtendUtil.addComboItem returns for this class; doSelectionChange checks
     * it for null before asking it for a short code.
     */
    private IComboExtend comboExtend;

    private HButton adjustQtyByRatio;
    private HButton btnSyncZCMC;
    private HButton btnSyncSBMC;

    private Composite cmpAdjQtyRatio;

    /**
     * Pairs each extension with the tab item it created in the constructor. extendTabCmpMap keeps
     * each extension's control so that switchTableItemVisble can recreate a disposed extension tab
     * with the same control.
     */
    private Tuples<ITabFolderExtend, CTabItem> tabFolderExtendTuples;
    private Map<ITabFolderExtend, Control> extendTabCmpMap = new HashMap<ITabFolderExtend, Control>();

    /**
     * The guide composite embedded in selListingComposite; null until createListingComposite runs
     * when the listing tab is first opened.
     */
    private ListingGuideCompositeEx listingGuideCompositeEx;
    /**
     * refreshData enables it only for projects that do not use quota pricing.
     */
    private Button btnZJ;


    public QuotaDBComposite getQuotaDBComposite() {
        return quotaDBComposite;
    }

    public void setQuotaDBComposite(QuotaDBComposite quotaDBComposite) {
        this.quotaDBComposite = quotaDBComposite;
    }

    public SelectListingComposite getListingComposite() {
        return selListingComposite;
    }

    /**
     * Fixed tab texts resolve to the matching fields and any other text is looked up in the
     * folder. If the resolved item is null, as the listing tabs are in quota-pricing mode, the
     * selection is left unchanged, and doTabFolderSelection then rebuilds and refreshes whatever
     * tab is already selected. A null or blank type returns before anything happens.
     */
    public void activeTabItemSelect(String type, Object data) {
        if (type == null || type.trim().equals("")) {
            return;
        }
        if (type.equals("项目特征描述")) {
            this.setTabFolderSelection(this.projectFeatureTabItem);
        } else if (type.equals("定额含量")) {
            this.setTabFolderSelection(this.quotaContentTabItem);
        } else if (type.equals("工作内容")) {
            this.setTabFolderSelection(this.workNameTabItem);
        } else if (type.equals("工程量计算式")) {
            this.setTabFolderSelection(this.multyExprTabItem);
        } else if (type.equals("费用组成表")) {
            this.setTabFolderSelection(this.costComponentTabItem);
        } else if (type.equals("选择清单")) {
            this.setTabFolderSelection(this.listingTabItem);
        } else if (type.equals("清单指引")) {
            this.setTabFolderSelection(this.listingGuideTabItem);
        } else if (type.equals("选择定额")) {
            this.setTabFolderSelection(this.quotaTabItem);
        } else if (type.equals("选择材料")) {
            this.setTabFolderSelection(this.materialTabItem);
        } else if (type.equals("换算列表")) {
            this.setTabFolderSelection(this.convertTabItem);
        } else {
            CTabItem findCTabItem = CTabFolderUtil.findCTabItem(tabFolder, type);
            this.setTabFolderSelection(findCTabItem);
        }
        doTabFolderSelection();
    }

    /**
     * A Listing picks the listing column-to-tab map; anything else, null included, picks the quota
     * map. For example, a column with no entry in the map resolves to the tab that is already
     * selected, so that tab is simply refreshed.
     */
    public void columToTab(String columnName, Object data) {
        boolean isQuota = true;
        if (data instanceof Listing) {
            isQuota = false;
        }
        // A null or disposed result covers a missing map, a tab name not yet in allTabItem, and
        // listing tabs disposed by quota mode.
        CTabItem relateItem = putColumnAndTab(columnName, isQuota);
        if (relateItem == null || relateItem.isDisposed()) {
            return;
        }
        setTabFolderSelection(relateItem);
        activeSelect(relateItem, data);
        doTabFolderSelection();
    }

    /**
     * Only the listing and quota tabs need extra work when they are reached from a grid column;
     * other tabs are handled by the following doTabFolderSelection.
     */
    private void activeSelect(CTabItem item, Object data) {
        if (item.equals(listingTabItem)) {
            activeSelectListing(data);
        } else if (item.equals(quotaTabItem)) {
            activeSelectQuota(data);
        }
    }

    private void activeSelectListing(Object data) {
        // Null or disposed means the project is in quota-pricing mode, so there is no listing tab
        // to activate.
        if (this.isTabItemDispose(listingTabItem)) {
            return;
        }
        setTabFolderSelection(listingTabItem);
        if (selListingComposite == null) {
            createListingComposite();
        }
        if (selListingComposite != null) {
            boolean isListing = data instanceof Listing;
        }
    }

    private void activeSelectQuota(Object data) {
        // Returns when the quota tab item is null or disposed.
        if (this.isTabItemDispose(quotaTabItem)) {
            return;
        }
        setTabFolderSelection(quotaTabItem);
        if (selQuotaComposite == null) {
            createQuotaComposite();
        }
    }

    /**
     * Runs only when the global boolean LOCAL_QUOTA is set (default false). The combo is switched
     * to the quota's definition first so that the select composite searches the matching library.
     * Non-Quota data, including null, does nothing.
     */
    public void locateQuota(Object data) {
        if (!GlobalParams.getParams().getBoolParam("LOCAL_QUOTA", false)) {
            return;
        }
        if (selQuotaComposite != null && data instanceof Quota) {
            switchDB(((Quota) data).getQuotaDef());
            selQuotaComposite.locateQuota((Quota) data);
        }
    }

    /**
     * Returns early for a null definition, for extended libraries, for definitions with no library
     * name, and when the combo already shows that name, so updateDB runs only on a real change.
     */
    private void switchDB(String quotaDef) {
        if (quotaDef == null) {
            return;
        }
        if (QuotaDefSingleton.isExtendQuotaDB(quotaDef)) {
            return;
        }
        String name = QuotaDefSingleton.getQuotaDBName(quotaDef);
        if (StringUtil.isStringEmptyOrNull(name)) {
            return;
        }
        String current = quotaDBComposite.getSelect();
        if (name.equals(current)) {
            return;
        }
        updateDB(quotaDef, name);
    }

    /**
     * Sets the toolbar combo text and the default definition, then pushes the code to the
     * quota-select and listing-guide composites if they have been created. Subclasses can override
     * it to push the code elsewhere.
     */
    protected void updateDB(String quotaDef, String name) {
        quotaDBComposite.setComboText(name);
        String quotaDefCode = quotaDef;
        QuotaDefSingleton.setDefaultQuotaDef(name);
        if (selQuotaComposite != null) {
            selQuotaComposite.selectQuotaDBByCode(quotaDefCode);
        }

        if (listingGuideComposite != null) {
            listingGuideComposite.setSelectedQuotaDefCode(quotaDefCode);
        }
    }

    /**
     * Null-safe, and it fires no listeners; callers that need the control built must call
     * doTabFolderSelection themselves.
     */
    private void setTabFolderSelection(CTabItem tabItem) {
        if (tabItem == null) {
            return;
        }
        tabFolder.setSelection(tabItem);
    }

    /**
     * The synthetic MouseDown reaches the folder's mouse listener. A fresh Event has button 0, not
     * 3, so the listener takes the doTabFolderSelection branch and the tab's control is built and
     * refreshed.
     */
    private void setTabFolderSelection(int index) {
        tabFolder.setSelection(index);
        tabFolder.notifyListeners(SWT.MouseDown, new Event());
    }

    private boolean isTabItemDispose(CTabItem item) {
        if (item == null || item.isDisposed()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when no map exists, the current selection when the column has no mapping, and
     * otherwise the allTabItem entry, which may be null or disposed.
     */
    private CTabItem putColumnAndTab(String columnName, boolean isQuota) {
        Map<String, String> columnToTab = ConstantListingTabAndColumnName.getColumnToTab(isQuota);
        if (null == columnToTab) {
            return null;
        }
        String tabName = columnToTab.get(columnName);
        if (tabName == null) {
            return tabFolder.getSelection();
        }
        return allTabItem.get(tabName);
    }

    /**
     * Re-adds every current item by its text. Items with the same text overwrite older entries, so
     * recreated tabs replace disposed ones.
     */
    private void setAllTabItem() {
        CTabItem[] allTabItems = tabFolder.getItems();
        for (CTabItem tabItem : allTabItems) {
            allTabItem.put(tabItem.getText(), tabItem);
        }
    }

    public ListingGridComposite getListingGridComposite() {
        return this.listingGridComposite;
    }

    /**
     * The constructor passes this, so the instance observes its own listing and quota lists, and
     * updates published to them come back into setListing and setQuota.
     */
    @Override
    public void setObserverContainer(GrpListingComposite observerContainer) {
        this.observerContainer = observerContainer;
        this.observerContainer.getListingRelativeObservers().registObserver(this);
        this.observerContainer.getQuotaRelativeObservers().registObserver(this);
    }

    public ListingRelativeObserverList getListingRelativeObservers() {
        return listingRelativeObservers;
    }

    public QuotaConvertObserverList getQuotaConvertObservers() {
        return quotaConvertObservers;
    }

    public QuotaRelativeObserverList getQuotaRelativeObservers() {
        return quotaRelativeObservers;
    }

    public QuotaCondSetObserverList getQuotaCondSetObservers() {
        return quotaCondSetObservers;
    }

    public QuotaCostTabObserverList getQuotaCostTabObservers() {
        return quotaCostTabObservers;
    }

    public ProjectFeatureCompositeObserverList getProjectFeatureCompositeObservers() {
        return projectFeatureCompositeObservers;
    }

    /**
     * Needs the select menu built by the constructor. "Select all listings" is disabled for quota
     * pricing, and "select all captions" is enabled only for unit-cost projects when the item is
     * not itself a Caption. If the root is not a Project, the active project is used.
     */
    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
        this.miSelectAllCaption.setEnabled(false);
        this.miSelectAllListing.setEnabled(!CostItemUtil.isQuotaPricingType(costItem));
        IBaseItem prjRoot = costItem.getRoot();
        Project prj = prjRoot instanceof Project ? (Project) prjRoot : ProjectHelperManager.getInstance().getActiveProject();
        if (prj != null && prj.isUnitCost() && !(costItem instanceof Caption)) {
            this.miSelectAllCaption.setEnabled(true);
        }
        // Rebuilds the grid and tabs before a locked tab is selected, so the locked tab exists
        // (listing tabs appear only in listing mode) when it is activated.
        refreshData(costItem);

        if (prj != null) {
            setTabItemSelection(prj);
        }
    }

    private void setTabItemSelection(Project prj) {
        // The grid composite's container is this instance (set in the constructor), so this
        // re-enters activeTabItemSelect here.
        GrpListingComposite observerContainer = listingGridComposite.getObserverContainer();
        IProjectParam projectParam = prj.getProjectParam();
        String lockTabItemName = ((ProjectParam) projectParam).getLockTabItemName();
        if (!StringUtil.isStringEmptyOrNull(lockTabItemName)) {
            observerContainer.activeTabItemSelect(lockTabItemName, null);
        }
    }

    /**
     * The default quota definition is synced from the combo before the grid input changes. If
     * neither the root nor the active project is available, the method returns without touching
     * the grid.
     */
    public void refreshData(CostItem costItem) {
        QuotaDefSingleton.setDefaultQuotaDef(quotaDBComposite.getSelect());
        ViewContentProvider contentProvider = null;
        IBaseItem root = costItem.getRoot();
        Project project = null;
        if (!(root instanceof Project)) {
            project = ProjectHelperManager.getInstance().getActiveProject();
        } else {
            project = (Project) root;
        }
        if (project == null) {
            return;
        }
        // Quota pricing uses the quota content provider and removes the listing-only tabs; every
        // other project uses the listing provider and makes sure those tabs exist.
        if (project.isQuotaPricingType()) {
            contentProvider = new QuotaGridContentProvider();
            this.switchTableItemVisble(project, false);
        } else {
            contentProvider = new ListingGridContentProvider();
            this.switchTableItemVisble(project, true);
        }
        listingGridComposite.setGridInput(costItem, contentProvider);
        // Re-runs doTabFolderSelection, so the selected tab is rebuilt if needed and refreshed
        // from the new grid focus.
        performRefresh();
        btnZJ.setEnabled(!(project == null || project.isQuotaPricingType()));
    }

    /**
     * Listing mode inserts the three listing tabs at fixed indices 0, 6 and 7. For example, with
     * seven built-in tabs and no extension tabs ahead of them, the feature tab goes first, which
     * makes eight, then "select listing" goes after the convert tab and the guide goes right after
     * it, both before the quota tab. A recreated tab is given back the control it had before, if
     * one was ever built.
     */
    private void switchTableItemVisble(Project project, boolean inListingMode) {
        if (inListingMode) {
            if (projectFeatureTabItem == null || projectFeatureTabItem.isDisposed()) {
                projectFeatureTabItem = new CTabItem(tabFolder, SWT.NONE, 0);
                projectFeatureTabItem.setText("项目特征描述");
                if (projectFeatureComposite != null && !projectFeatureComposite.isDisposed()) {
                    projectFeatureTabItem.setControl(projectFeatureComposite);
                }
            }
            if (listingTabItem == null || listingTabItem.isDisposed()) {
                listingTabItem = new CTabItem(tabFolder, SWT.NONE, 6);
                listingTabItem.setText("选择清单");
                if (selListingComposite != null && !selListingComposite.isDisposed()) {
                    listingTabItem.setControl(selListingComposite);
                }
            }
            if (listingGuideTabItem == null || listingGuideTabItem.isDisposed()) {
                listingGuideTabItem = new CTabItem(tabFolder, SWT.NONE, 7);
                listingGuideTabItem.setText("清单指引");
                if (listingGuideComposite != null && !listingGuideComposite.isDisposed()) {
                    listingGuideTabItem.setControl(listingGuideComposite);
                }
            }
        } else {
            // Fields are set to null after dispose, so the identity checks in doTabFolderSelection
            // never match a disposed item. A tab recreated later gets back the control it had
            // before, if one was created.
            if (projectFeatureTabItem != null && !projectFeatureTabItem.isDisposed()) {
                projectFeatureTabItem.dispose();
                projectFeatureTabItem = null;
            }
            if (listingTabItem != null && !listingTabItem.isDisposed()) {
                listingTabItem.dispose();
                listingTabItem = null;
            }
            if (listingGuideTabItem != null && !listingGuideTabItem.isDisposed()) {
                listingGuideTabItem.dispose();
                listingGuideTabItem = null;
            }
        }
        // An unsupported extension loses any tab with its text. A supported one whose tab is
        // missing gets a tab rebuilt with its recorded control, placed by getBefTabItemText.
        Iterator<Tuple<ITabFolderExtend, CTabItem>> iterator = tabFolderExtendTuples.iterator();
        while (iterator.hasNext()) {
            Tuple<ITabFolderExtend, CTabItem> next = iterator.next();
            ITabFolderExtend extend = next.left();
            CTabItem createTabItem = next.right();
            if (!extend.isSupported(project)) {
                CTabItem shownTabItem = CTabFolderUtil.findTabItem(tabFolder, extend.getTabItemText());
                if (shownTabItem != null) {
                    shownTabItem.dispose();
                }
            } else {
                CTabItem findTabItem = CTabFolderUtil.findTabItem(tabFolder, extend.getTabItemText());
                if (findTabItem == null) {
                    // 用已记录的控件重新创建扩展页签
                    Control tabCmp = extendTabCmpMap.get(extend);
                    WidgetFactory.createTabItem(tabFolder, extend.getTabItemText(), extend.getBefTabItemText(), tabCmp);
                }
            }
        }
        // Run last so that the map reflects both the built-in and the extension tabs after they
        // were added or removed.
        setAllTabItem();
    }

    /**
     * 显示清单的工程量计算式，成本构成表，定额含量，工作内容
     *
     * @param listing 清单对象
     */
    @Override
    public void setListing(Listing listing) {
        // A non-null listing is pushed to the guide only when the guide tab is selected. The
        // cost-component tab switches to the listing cost composite, and the calc table and
        // work-name panes are fed the listing. A null listing goes through
        // setListingToListingGuide, which works it out from the guide or the grid focus.
        if (listing != null) {
            if (tabFolder.getSelection().getText().equals("清单指引")) {
                setNewListingToListingGuid(listing);
            }
            if (listingCostTabMainComposite != null) {
                costComponentTabItem.setControl(listingCostTabMainComposite);
            }
            if (listingCostTabMainComposite != null) {
                listingCostTabMainComposite.setListing(listing);
            }
            if (null != calcTableComposite) {
                calcTableComposite.setItem(listing);
            }
            if (null != workNameComposite) {
                workNameComposite.updateWorkContent(listing);
            }
        } else {
            setListingToListingGuide();
        }
        // The feature pane receives the listing even when it is null. The project for its lock
        // state comes from the listing's root, then from costItem's root, then from the active
        // project.
        if (projectFeatureComposite != null) {
            projectFeatureComposite.setListing(listing, listingGridComposite.getGridTreeViewer());
            Project prj = null;
            if (listing != null && listing.getRoot() instanceof Project) {
                prj = (Project) listing.getRoot();//listing为null,返回当前选择工程为项目特征，列清检查参照依据。
            } else {
                if (costItem != null) {
                    if (costItem.getRoot() instanceof Project) {
                        prj = (Project) costItem.getRoot();
                    } else {
                        prj = ProjectViewUtils.getActiveProject();
                    }
                }
            }
            projectFeatureComposite.refreshCompositeStatus(prj.isListingFeatureLock());//刷新组件状态
            projectFeatureControl.updateCheckState();
        }
    }

    /**
     * 显示定额的成本构成表，定额含量，工作内容
     *
     * @param quota 定额对象
     */
    @Override
    public void setQuota(Quota quota) {
        // A non-null quota makes the cost-component tab show the flat cost composite typed "Quota"
        // and feeds the work-name and calc panes; a null quota clears the same panes. The listing
        // guide gets the quota in both cases, if it exists.
        if (quota != null) {
            costComponentTabItem.setControl(flatCostTabComposite);
            if (flatCostTabComposite != null) {
                flatCostTabComposite.setCostTab(quota.getCostTab(), quota);
                flatCostTabComposite.setTabType("Quota");
            }
            if (null != workNameComposite) {
                workNameComposite.updateWorkContent(quota);
            }
            if (null != calcTableComposite) {
                calcTableComposite.setItem(quota);
            }
        } else {//当定额为null时，清空相关信息
            if (flatCostTabComposite != null) {
                flatCostTabComposite.setCostTab(null, null);
                flatCostTabComposite.setTabType("Quota");
            }
            if (null != workNameComposite) {
                workNameComposite.updateWorkContent(null);
            }
            if (null != calcTableComposite) {
                calcTableComposite.setItem(null);
            }
        }
        if (listingGuideComposite != null) {
            listingGuideComposite.setQuota(quota);
        }
    }

    /**
     * Does nothing unless both the guide composite and its tab exist. A quota held by the guide
     * pushes its owning listing. Otherwise the grid's focus cell decides: a Listing goes to the
     * guide; an item creator for Quota shows the flat cost tab and pushes its owner; any other
     * creator, or no focus cell, clears the guide. Other element types leave the guide as it is.
     */
    private void setListingToListingGuide() {
        if (listingGuideComposite != null && listingGuideTabItem != null) {
            Quota quota = listingGuideComposite.getQuota();
            if (quota != null) {
                Listing quotaOwner = (Listing) quota.getOwner();
                setNewListingToListingGuid(quotaOwner);
            } else {
                if (listingCostTabMainComposite != null) {
                    listingCostTabMainComposite.setListing(null);
                }
                costComponentTabItem.setControl(listingCostTabMainComposite);
                GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
                ViewerCell selectedCell = gridTreeViewer.getColumnViewerEditor().getFocusCell();
                if (selectedCell != null) {
                    Object selObj = selectedCell.getElement();
                    if (selObj instanceof Listing) {
                        listingGuideComposite.setListing((Listing) selObj);
                    } else if (selObj instanceof GridItemCreator) {
                        GridItemCreator itemCreator = (GridItemCreator) selectedCell.getElement();
                        if (itemCreator.getCreateType() == Quota.class) {
                            costComponentTabItem.setControl(flatCostTabComposite);
                            Listing creatorOwner = (Listing) itemCreator.getOwner();
                            setNewListingToListingGuid(creatorOwner);
                        } else {
                            listingGuideComposite.setListing(null);
                        }
                    }
                } else {
                    listingGuideComposite.setListing(null);
                }
            }
        }
    }

    /**
     * Reloading is skipped when the code and, ignoring case, the listing definition both match
     * what the guide already shows. For example, old code "A1" with definition "x" and new code
     * "A1" with definition "X" leaves the guide untouched, while new code "A2" reloads it.
     */
    private void setNewListingToListingGuid(Listing newListing) {
        if (listingGuideComposite != null) {
            Listing oldListing = listingGuideComposite.getListing();
            if (newListing == null) {
                listingGuideComposite.setListing(null);
            } else {
                if (oldListing == null || oldListing.getCode() == null || !oldListing.getCode().equals(newListing.getCode())
                        || !StringUtil.sameStrIgnoreCase(oldListing.getListingDef(), newListing.getListingDef())) {
                    listingGuideComposite.setListing(newListing);
                }
            }
        }
    }

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     */
    public GrpListingComposite(Composite parent, int style) {
        // Order matters here. The grid is created first because the toolbar menus and extension
        // tabs take it; setObserverContainer follows the grid; tabs are created without controls;
        // and the selection at index 0 goes through the synthetic mouse event, which builds the
        // first tab's control.
        super(parent, style);
        setLayout(new FillLayout());

        HSimpleSashForm outerSash = new HSimpleSashForm(this, SWT.DOWN | SWT.VERTICAL);

        Composite cmpMainBody = new Composite(outerSash, SWT.NONE);
        cmpMainBody.setLayout(LayOutUtil.createFillGridLayout(1));

        this.listingGridComposite = this.createListingGridComposite(cmpMainBody);
        this.listingGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        this.listingGridComposite.setObserverContainer(this);
        // The Delete key runs the same path as the DELETE common action.
        listingGridComposite.getGridTreeViewer().getGrid().addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.DEL) {
                    listingGridDeleteMgr();
                }
            }
        });

        createBottomToolbar(cmpMainBody);

        setObserverContainer(this);

        tabFolder = WidgetFactory.createTabFolder(outerSash, SWT.FLAT | SWT.BORDER);
        // Button 3 toggles the lock icon on the selected tab; any other button builds or refreshes
        // the selected tab.
        tabFolder.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (e.button == 3) {
                    doTabFolderRightSelection();
                } else {
                    doTabFolderSelection();
                }
            }
        });

        // Only the tabs shared by both pricing modes are created here; the feature, listing and
        // guide tabs are added later by switchTableItemVisble in listing mode.
        workNameTabItem = new CTabItem(tabFolder, SWT.NONE);
        workNameTabItem.setText("工作内容");

        multyExprTabItem = new CTabItem(tabFolder, SWT.NONE);
        multyExprTabItem.setText("工程量计算式");

        quotaContentTabItem = new CTabItem(tabFolder, SWT.NONE);
        quotaContentTabItem.setText("定额含量");

        costComponentTabItem = new CTabItem(tabFolder, SWT.NONE);
        costComponentTabItem.setText("费用组成表");

        convertTabItem = new CTabItem(tabFolder, SWT.NONE);
        convertTabItem.setText("换算列表");

        quotaTabItem = new CTabItem(tabFolder, SWT.NONE);
        quotaTabItem.setText("选择定额");

        materialTabItem = new CTabItem(tabFolder, SWT.NONE);
        materialTabItem.setText("选择材料");

        // Extension tabs are added after the built-in ones. Their controls are recorded so that a
        // tab disposed for an unsupported project can be rebuilt later.
        tabFolderExtendTuples = TabFolderExtendManager.addTabFolderExtend(listingGridComposite, tabFolder);
        for (Iterator iterator = tabFolderExtendTuples.iterator(); iterator.hasNext(); ) {// 记录扩展页签的控件
            Tuple<ITabFolderExtend, CTabItem> extend = (Tuple<ITabFolderExtend, CTabItem>) iterator.next();
            extendTabCmpMap.put(extend.left(), extend.right().getControl());
        }

        // Reads the active project's parameters, so an active project must exist when the
        // composite is built. Listing-only tabs do not exist yet, so a locked name that refers to
        // them gets no icon here.
        initTabItemLockImage();

        // 默认选中第一个页签
        setTabFolderSelection(0);

        // The grid side takes 65 parts and the tab folder 35 parts of the height.
        outerSash.setWeights(new int[]{65, 35});

        // Drops the costItem reference when the widget is disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                clean();
            }
        });
    }

    /**
     * Protected factories such as this one are called lazily from doTabFolderSelection. Each
     * stores its composite in a field that setListing or setQuota reads, so an override must keep
     * that assignment.
     */
    protected ProjectFeatureComposite createProjectFeaturePart() {
        this.projectFeatureComposite = new ProjectFeatureComposite(tabFolder, SWT.NONE);
        projectFeatureControl = new ProjectFeatureCompositeControl(projectFeatureComposite);
        this.projectFeatureCompositeObservers.registObserver(projectFeatureComposite);
        return projectFeatureComposite;
    }

    protected WorkNameComposite createWorkNamePart() {
        workNameComposite = new WorkNameComposite(tabFolder, SWT.NONE);
        return workNameComposite;
    }

    /**
     * The controller is built around the composite and not kept in a field; the composite itself
     * is what callers use.
     */
    protected ContentTableComposite createQuotaContentPart() {
        this.contentTableComposite = new ContentTableComposite(tabFolder, SWT.NONE);
        // 创建控制器
        new ContentTableCompositeCtrl(contentTableComposite);
        this.contentTableComposite.setObserverContainer(this);
        return this.contentTableComposite;
    }

    /**
     * The listing cost composite is built from the named grid scheme template.
     */
    protected ListingCostTabMainComposite createListingCostTabPart() {
        this.listingCostTabMainComposite = new ListingCostTabMainComposite(tabFolder, SWT.NONE,
                "listingCostTabTemplateGridScheme.xml");
        return listingCostTabMainComposite;
    }

    /**
     * Built together with the listing cost composite when the cost-component tab is first opened;
     * setQuota and setListing then swap between the two as the tab's control.
     */
    protected FlatCostTabMainComposite createQuotaCostTabPart() {
        this.flatCostTabComposite = new QuotaFlatCostTabMainComposite(tabFolder, Quota.class, SWT.NONE);
        this.flatCostTabComposite.setObserverContainer(this);
        return this.flatCostTabComposite;
    }

    protected ConvertListComposite createConvertListPart() {
        convertListComposite = new ConvertListComposite(tabFolder);
        convertListComposite.setObserverContainer(this);

        return convertListComposite;
    }

    /**
     * Selections made in the guide go to the grid. The starting definition code depends on
     * isOldCostQuota, which is true when there is no active project.
     */
    protected ListingGuideComposite createListingGruidPart() {
        listingGuideComposite = new ListingGuideComposite(tabFolder, SWT.NONE);
        listingGuideComposite.setSelectionDialogReceiver(this.listingGridComposite);
        listingGuideComposite
                .setSelectedQuotaDefCode(QuotaDefSingleton.getDefaultQuotaDefCodeInstance(isOldCostQuota()));
        return listingGuideComposite;
    }

    protected QtyCalcTableComposite createMutityFomulaPart() {
        calcTableComposite = new QtyCalcTableComposite(tabFolder, SWT.NONE);
        calcTableComposite.setObserverContainer(this);
        return calcTableComposite;
    }

    /**
     * The grid is built from the named audit grid scheme.
     */
    protected ListingGridComposite createListingGridComposite(Composite cmpMainBody) {
        listingGridComposite = new ListingGridComposite(cmpMainBody, "auditListingGridScheme.xml", SWT.NONE);
        return listingGridComposite;
    }

    /**
     * All toolbar controls sit in one row of a 20-column layout, in call order. Counting the four
     * filter buttons, the quota library combo and the sync container, there are 17 controls, so
     * the row fits.
     */
    protected Composite createBottomToolbar(Composite cmpMainBody) {
        Composite cmpToolBar = new Composite(cmpMainBody, SWT.NONE);
        cmpToolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        GridLayout layout = new GridLayout(20, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 2;
        cmpToolBar.setLayout(layout);

        // Select 按钮
        createSelectBtn(cmpToolBar);

        // DeSelect 按钮
        createDeSelectBtn(cmpToolBar);

        // 插入
        this.createInsertBtn(cmpToolBar);

        // 子目明细
        this.createDetailBtn(cmpToolBar);

        // 标准换算
        createAdjustButton(cmpToolBar);

        // 自动换算
        this.createAutoAdjBtn(cmpToolBar);

        // 砼换算
        this.createConcreteAdjBtn(cmpToolBar);

        // 叠加
        this.createOverLayBtn(cmpToolBar);

        // 调整人材机
        this.createAdjustRCJBtn(cmpToolBar);

        // 组价
        this.createListingZJBtn(cmpToolBar);

        // 锁定列
        this.createLockNameBtn(cmpToolBar);
        // 过滤
        this.createFilterBtn(cmpToolBar);

        // 定额库选择
        this.createQuotaDBCmp(cmpToolBar);
        // 同步工程量
        cmpAdjQtyRatio = this.createAdjQtyRatio(cmpToolBar);

        return cmpToolBar;
    }

    /**
     * Each check box writes straight to a static flag in CostItemUtil and starts from that flag's
     * current value; resetAdjQtyByRatio re-reads all three flags.
     */
    protected Composite createAdjQtyRatio(Composite cmpToolBar) {
        Composite cmpContainer = new Composite(cmpToolBar, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        cmpContainer.setLayout(layout);

        adjustQtyByRatio = WidgetFactory.createCheckButton(cmpContainer, "同步工程量", CostItemUtil.isAllowAdjustQtyByRatio(),
                new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        CostItemUtil.setAllowAdjustQtyByRatio(adjustQtyByRatio.getSelection());
                    }
                });
        btnSyncZCMC = WidgetFactory.createCheckButton(cmpContainer, "同步主材名称", CostItemUtil.isRenameZC(), new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CostItemUtil.setRenameZC(btnSyncZCMC.getSelection());
            }
        });
        btnSyncSBMC = WidgetFactory.createCheckButton(cmpContainer, "同步设备名称", CostItemUtil.isRenameSB(), new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CostItemUtil.setRenameSB(btnSyncSBMC.getSelection());
            }
        });
        return cmpContainer;
    }

    /**
     * Only the quantity-sync check box is hidden when the project does not calculate by listing;
     * the name-sync boxes stay visible. The toolbar is laid out again because the visibility
     * change alters its width.
     */
    public void resetAdjQtyByRatio() {
        boolean visible = ProjectCalculationUtil.isListingCalculate();
        adjustQtyByRatio.setVisible(visible);
        adjustQtyByRatio.setSelection(CostItemUtil.isAllowAdjustQtyByRatio());
        btnSyncZCMC.setSelection(CostItemUtil.isRenameZC());
        btnSyncSBMC.setSelection(CostItemUtil.isRenameSB());

        cmpAdjQtyRatio.getParent().layout(true);
    }

    /**
     * The popup opens at the button's lower-right corner in display coordinates. The fixed items
     * are added first and extension items after them.
     */
    private Button createListingZJBtn(Composite cmpToolBar) {
        btnZJ = new Button(cmpToolBar, SWT.RIGHT_TO_LEFT);
        btnZJ.setText("复用组价");
        final Menu selectMenu = new Menu(getShell());
        btnZJ.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectMenu.setLocation(btnZJ.toDisplay(btnZJ.getBounds().width, btnZJ.getBounds().height));
                selectMenu.setVisible(true);
            }
        });
        buildListingZJMenu(selectMenu);

        // 构建相关菜单
        BaseUIFuncExtendUtil.buildGridPopMenu(selectMenu, listingGridComposite,
                GrpListingComposite.class.getName());
        removeMenuOnDispose(selectMenu);
        return btnZJ;
    }

    /**
     * Each item hands the work to the grid composite; this class holds no state for these
     * operations.
     */
    private void buildListingZJMenu(Menu selectMenu) {
        MenuItem quoteSameLstItem = new MenuItem(selectMenu, SWT.None);
        quoteSameLstItem.setText("引用相同清单组价(&G)");
        quoteSameLstItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.quoteSameListing();
            }
        });

        MenuItem applyQuotaToSameLstItem = new MenuItem(selectMenu, SWT.None);
        applyQuotaToSameLstItem.setText("应用组价到相同清单(&T)");
        applyQuotaToSameLstItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.applyQuotaToSameListing();
            }
        });

        MenuItem miSameNameQuota = new MenuItem(selectMenu, SWT.None);
        miSameNameQuota.setText("应用定额到相同名称单位的定额(&D)");
        miSameNameQuota.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.applyToSameNameQuota();
            }
        });

        // The action supplies the item text as well as the behaviour.
        BatchRefZJAction actBRefZJ = new BatchRefZJAction(listingGridComposite);
        MenuItem batchRefZJItem = new MenuItem(selectMenu, SWT.None);
        batchRefZJItem.setText(actBRefZJ.getText());
        batchRefZJItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                actBRefZJ.run();
            }
        });
    }

    private void createDetailBtn(Composite cmpToolBar) {
        WidgetFactory.createButton(cmpToolBar, "子目明细", SWT.RIGHT_TO_LEFT, null, buildDetailListener());
    }

    /**
     * Shows the grid composite's detail dialog.
     */
    private SelectionListener buildDetailListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.showDetailDialog();
            }
        };
    }

    /**
     * Replaces the combo's selection handling. The code is looked up from the selected name; if
     * none is known and an extension exists, the extension supplies a short code and its status.
     * The default definition is set, a notice appears for libraries that are not available, and
     * the code is pushed to the quota select, both guides and the shared SelectionDialog.
     */
    private QuotaDBComposite createQuotaDBCmp(Composite cmpToolBar) {
        quotaDBComposite = new QuotaDBComposite(cmpToolBar, SWT.NONE) {
            public void doSelectionChange() {
                String selectDB = getTableCombo().getText();
                String quotaDefCode = QuotaDefSingleton.getQuotaDBCode(selectDB);
                if (comboExtend != null) {
                    if (StringUtil.isStringEmptyOrNull(quotaDefCode)) {
                        quotaDefCode = comboExtend.getShortName(selectDB);
                        comboExtend.setStatus(selectDB);
                    }
                }
                QuotaDefSingleton.setDefaultQuotaDef(selectDB);
                if (QuotaDefSingleton.isUnAvailableQuotaDB(selectDB)) {
                    String msg = String.format(
                            "您切换到未购买专业【%s】，未购买专业允许使用的定额上限为20条，如果您希望继续使用，请联系销售人员购买。", selectDB);
                    Notifier.notifyInfo(ShellUtils.getActiveShell(), msg);
                }

                if (selQuotaComposite != null) {
                    selQuotaComposite.setQuotaDBs(quotaDefCode);
                }

                if (listingGuideComposite != null) {
                    listingGuideComposite.setSelectedQuotaDefCode(quotaDefCode);
                }

                if (listingGuideCompositeEx != null) {
                    listingGuideCompositeEx.setSelectedQuotaDefCode(quotaDefCode);
                }

                SelectionDialog.setSelectedQuotaDefCode(quotaDefCode);
            }
        };
        // Filled with every known quota spec; the extension can then add its own items.
        quotaDBComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());

        comboExtend = BaseComboExtendUtil
                .addComboItem(quotaDBComposite, GrpListingComposite.class.getName());
        return quotaDBComposite;
    }

    /**
     * The grid is refreshed only when the filter dialog returns OK. The project is taken from
     * costItem's root.
     */
    private void createFilterBtn(Composite cmpToolBar) {
        WidgetFactory.createButton(cmpToolBar, "过滤", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Project project = (Project) costItem.getRoot();
                GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
                ListingGridFilterDialog dialog = new ListingGridFilterDialog(getShell(), project,
                        gridTreeViewer);
                if (dialog.open() != Window.OK) {
                    return;
                }
                GridUtil.refreshGrid(gridTreeViewer);
            }
        });

        WidgetFactory.createButton(cmpToolBar, "取消过滤", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
                // Removes only this view's filter. Item creator filters are switched back to
                // showing creator rows.
                GridFilterManager.removeFilter(gridTreeViewer, ListingGridFilter.class, "GRPLISTING_FILTER");
                ViewerFilter[] oldFilters = gridTreeViewer.getFilters();
                for (ViewerFilter oldFilter : oldFilters) {
                    if (oldFilter instanceof ListingGridItemCreatorFilter) {
                        ((ListingGridItemCreatorFilter) oldFilter).setFilterItemCreator(true);
                    }
                }
                // The refresh makes the viewer reapply the filters that remain.
                GridUtil.refreshGrid(gridTreeViewer);
            }
        });

        // Expands the grid down to quota rows.
        WidgetFactory.createButton(cmpToolBar, "展开", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getPopMenus().expand2Level(Quota.class);
            }
        });

        WidgetFactory.createButton(cmpToolBar, "折叠", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Collapses from the grid composite's own cost item, not from this class's
                // costItem field.
                CostItem costItem = listingGridComposite.getCostItem();
                listingGridComposite.getPopMenus().collapseI2Level(costItem, Listing.class);
            }
        });
    }

    /**
     * Whatever the dialog result, a calc table on the selected tab is re-fed the focused grid
     * element afterwards, so it is redrawn with the current column locks.
     */
    private Button createLockNameBtn(Composite cmpToolBar) {
        Button btnLockName = new Button(cmpToolBar, SWT.RIGHT_TO_LEFT);
        btnLockName.setText("锁定列");
        btnLockName.setImage(ResourceManager.getImage(HSimpleSashForm.class, "icons/sashButtonBottom.png"));

        btnLockName.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                LockingColumnDialog dialog = new LockingColumnDialog(getShell(),
                        (Project) costItem.getRoot(), projectFeatureComposite);
                dialog.open();
                Control selection = getSelectTabItem();
                if (selection instanceof IQtyCalcTableComposite) {
                    IQtyCalcTableComposite qtyCalcTable = (IQtyCalcTableComposite) selection;
                    Object focItem = null;
                    ViewerCell selectedCell = listingGridComposite.getGridTreeViewer().getColumnViewerEditor()
                            .getFocusCell();
                    if (selectedCell != null) {
                        focItem = selectedCell.getElement();
                    }
                    qtyCalcTable.setItem(focItem);
                }

            }
        });
        return btnLockName;
    }

    private Button createAutoAdjBtn(Composite cmpToolBar) {
        Button autoAdjustButton = new Button(cmpToolBar, SWT.NONE);
        autoAdjustButton.setText("自动换算");

        autoAdjustButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.showAutoAdjustDialog();
            }
        });
        return autoAdjustButton;
    }

    /**
     * A quota must be the focused row; a missing focus row and any other row type both show the
     * same notice.
     */
    private Button createOverLayBtn(Composite cmpToolBar) {
        Button overlayButton = new Button(cmpToolBar, SWT.NONE);
        overlayButton.setText("叠加");
        overlayButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                GridItem gridItem = listingGridComposite.getGridTreeViewer().getGrid().getFocusItem();
                if (gridItem == null) {
                    DialogAssistant.openInfomation("请选择要执行叠加的定额");
                    return;
                }
                Object data = gridItem.getData();
                if (data instanceof Quota) {
                    Quota quota = (Quota) data;

                    QuotaAddDialog dialog = new QuotaAddDialog(GrpListingComposite.this, listingGridComposite,
                            quota);
                    dialog.open();
                } else {
                    DialogAssistant.openInfomation("请选择要执行叠加的定额");
                }
            }
        });
        return overlayButton;
    }

    /**
     * Quota convert observers are notified only when the dialog returns OK.
     */
    private Button createAdjustRCJBtn(Composite cmpToolBar) {
        Button adjustRCPButton = new Button(cmpToolBar, SWT.NONE);
        adjustRCPButton.setText("调整人材机");
        adjustRCPButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Quota quota = listingGridComposite.getFocusQuota();
                if (quota == null) {
                    DialogAssistant.openInfomation("请选择要执行调整人材机的定额。");
                    return;
                }
                AdjustRCJDialog dialog = new AdjustRCJDialog(listingGridComposite.getShell(), quota);
                int rCode = dialog.open();
                if (rCode == Window.OK) {
                    getQuotaConvertObservers().updateObservers();
                }
            }
        });
        return adjustRCPButton;
    }

    /**
     * The focused quota must contain concrete material. While the dialog returns 32, the focused
     * quota is read again and used only if it also has concrete material; otherwise the previous
     * quota is kept for the next dialog.
     */
    private Button createConcreteAdjBtn(Composite cmpToolBar) {
        Button btnConcrete = new Button(cmpToolBar, SWT.NONE);
        btnConcrete.setText("砼换算");

        btnConcrete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Quota quota = listingGridComposite.getFocusQuota();
                if (quota != null) {
                    boolean hasConcreteMaterial = ConcreteAssistant.hasConcreteMaterial(quota);
                    if (!hasConcreteMaterial) {
                        DialogAssistant.openInfomation("当前选择的定额不包含砼材料，无法进行砼换算。");
                        return;
                    }
                    CommonDialog dialog = ConcreteDialogManager.createConcreteDialog(getShell(), quota,
                            listingGridComposite);
                    int openResult = dialog.open();
                    while (openResult == 32) {// 切换了定额,需要重新创建对话框
                        Quota focuoQuota = listingGridComposite.getFocusQuota();
                        if (focuoQuota != null && ConcreteAssistant.hasConcreteMaterial(focuoQuota)) {//定额含砼材料可执行
                            quota = focuoQuota;
                        }
                        dialog = ConcreteDialogManager.createConcreteDialog(getShell(), quota,
                                listingGridComposite);
                        openResult = dialog.open();
                    }
                } else {
                    DialogAssistant.openInfomation("请选择定额后，执行砼换算。");
                }
            }
        });
        return btnConcrete;
    }

    /**
     * With a focused quota the batch adjust dialog opens for that quota; otherwise the no-argument
     * form opens.
     */
    private Button createAdjustButton(Composite cmpToolBar) {
        btnQAdjust = new Button(cmpToolBar, SWT.NONE);

        btnQAdjust.setText("肯换");
        btnQAdjust.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Quota focusQuota = listingGridComposite.getFocusQuota();
                if (focusQuota != null) {
                    listingGridComposite.openBatchStdAdjustDialog(focusQuota);
                } else {
                    listingGridComposite.openBatchStdAdjustDialog();
                }
            }
        });
        return btnQAdjust;
    }

    private Button createInsertBtn(Composite cmpToolBar) {
        Button btnIns = new Button(cmpToolBar, SWT.NONE);
        btnIns.setText("插入");

        btnIns.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                insertbySelectItem();
            }
        });
        return btnIns;
    }

    /**
     * 根据选择类型插入
     */
    protected void insertbySelectItem() {
        // Captions insert a caption, listings pass 1 to insertEmpty and quotas pass 2. Item
        // creators are mapped the same way by their create type.
        Object focusItem = this.listingGridComposite.getFocusItem();
        if (focusItem == null) {
            this.openInformation("请选择要插入的位置");
        }
        if (focusItem instanceof Caption) {
            listingGridComposite.doInsertCaption();
        } else if (focusItem instanceof Listing) {
            listingGridComposite.insertEmpty(1);
        } else if (focusItem instanceof Quota) {
            listingGridComposite.insertEmpty(2);
        } else if (focusItem instanceof GridItemCreator) {
            Class<?> createType = ((GridItemCreator) focusItem).getCreateType();
            if (Listing.class.equals(createType)) {
                listingGridComposite.insertEmpty(1);
            } else if (Quota.class.equals(createType)) {
                listingGridComposite.insertEmpty(2);
            } else if (Caption.class.equals(createType)) {
                listingGridComposite.doInsertCaption();
            }
        }
    }

    private Button createExpandBtn(Composite cmpToolBar) {
        return WidgetFactory.createButton(cmpToolBar, "展开", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getGridTreeViewer().getGrid().deselectAll();
                expandItem(true);
                listingGridComposite.getGridTreeViewer().expandAll();
            }
        });
    }

    /**
     * Clears only the grid's row selection; the items' selected flags are left as they are.
     */
    private Button createDeSelectBtn(Composite cmpToolBar) {
        /* De-Select按钮 */
        Button btnDeslect = new Button(cmpToolBar, SWT.RIGHT_TO_LEFT);
        btnDeslect.setText("全不选");

        // 全不选
        btnDeslect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getGridTreeViewer().getGrid().deselectRowSelection();
            }
        });
        return btnDeslect;
    }

    /**
     * Same popup placement as the reuse-pricing button.
     */
    private Button createSelectBtn(Composite cmpToolBar) {
        Button btnSelect = new Button(cmpToolBar, SWT.RIGHT_TO_LEFT);
        btnSelect.setText("选择");
        final Menu selectMenu = new Menu(getShell());
        btnSelect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectMenu.setLocation(btnSelect.toDisplay(btnSelect.getBounds().width, btnSelect.getBounds().height));
                selectMenu.setVisible(true);
            }
        });
        buildSelectMenu(selectMenu);
        removeMenuOnDispose(selectMenu);
        return btnSelect;
    }

    /**
     * The caption and listing items are fields because setCostItem toggles whether they are
     * enabled, so this menu must be built before setCostItem is first called.
     */
    private void buildSelectMenu(Menu selectMenu) {

        MenuItem miSelectAll = new MenuItem(selectMenu, SWT.NONE);
        miSelectAll.setText("全选");
        miSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // 全选
                setAllSelection(true);
                // setAllSelection marks the model flags, the refresh lets the viewer read them
                // again, and selectAll then matches the grid's row selection.
                listingGridComposite.getGridTreeViewer().refresh();
                Grid grid = listingGridComposite.getGridTreeViewer().getGrid();
                grid.selectAll();
            }

        });

        MenuItem miReverseSelectAll = new MenuItem(selectMenu, SWT.NONE);
        miReverseSelectAll.setText("反选");
        miReverseSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // 反选
                reverseAllSelection();
                listingGridComposite.getGridTreeViewer().refresh();
            }
        });

        new MenuItem(selectMenu, SWT.SEPARATOR);

        // Each "select all of a type" item clears the grid's selection, clears every model flag
        // (setAllSelection(false) ignores filters), marks the chosen type, and installs the
        // matching row-select check on the grid.
        miSelectAllCaption = new MenuItem(selectMenu, SWT.NONE);
        miSelectAllCaption.setText("选择所有专业分部");
        miSelectAllCaption.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getGridTreeViewer().getGrid().deselectRowSelection();
                setAllSelection(false);
                selectItem(Caption.class);
                listingGridComposite.setExecGridRowCheck(new ListingGridCaptionRowSelectCheck());
            }
        });

        miSelectAllListing = new MenuItem(selectMenu, SWT.NONE);
        miSelectAllListing.setText("选择所有清单");
        miSelectAllListing.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getGridTreeViewer().getGrid().deselectRowSelection();
                setAllSelection(false);
                selectItem(Listing.class);
                listingGridComposite.setExecGridRowCheck(new ListingGridListingRowSelectCheck());
            }
        });

        MenuItem miSelectAllQutota = new MenuItem(selectMenu, SWT.NONE);
        miSelectAllQutota.setText("选择所有定额");
        miSelectAllQutota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getGridTreeViewer().getGrid().deselectRowSelection();
                setAllSelection(false);
                selectItem(Quota.class);
                listingGridComposite.setExecGridRowCheck(new ListingGridQuotaRowSelectCheck());
            }
        });
    }

    /**
     * With a ListingGridFilter active, only visible rows whose data is an instance of the class
     * are marked; isInstance lets subclasses count. Without one, the model is walked and the class
     * must match exactly. For a Caption cost item, listing children also pass their own children
     * to setQuotaSelect(true).
     */
    private void selectItem(Class<?> selectCls) {
        GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
        ViewerFilter[] filters = gridTreeViewer.getFilters();
        if (!CollectionUtil.isEmpty(filters)) {
            boolean hasListingGridFilter = false;
            for (ViewerFilter viewerFilter : filters) {
                if (viewerFilter instanceof ListingGridFilter) {
                    hasListingGridFilter = true;
                    break;
                }
            }
            // Returns after the visible rows so that rows hidden by the filter keep their flags.
            if (hasListingGridFilter) {
                for (GridItem gItem : gridTreeViewer.getGrid().getItems()) {
                    if (gItem.isVisible()) {
                        Object gData = gItem.getData();
                        if (gData instanceof BaseItem && selectCls.isInstance(gData)) {
                            ((BaseItem) gData).setSelected(true);
                        }
                    }
                }
                return;
            }
        }

        if (costItem == null) {
            return;
        }

        if (costItem instanceof Caption) {
            List<BaseItem> relatedChildren = costItem.getRelatedChildren();

            if (CollectionUtil.isEmpty(relatedChildren)) {
                return;
            }

            for (BaseItem baseItem : relatedChildren) {
                if (baseItem.getClass() == selectCls) {
                    baseItem.setSelected(true);
                } else if (baseItem instanceof Listing) {
                    setQuotaSelect((Listing) baseItem, true);
                }
            }
        } else {
            List<BaseItem> children = costItem.getChildItemByClass(new Class[]{Caption.class, Listing.class, Quota.class},
                    new Class[]{Quota.class});

            if (CollectionUtil.isEmpty(children)) {
                return;
            }

            for (BaseItem baseItem : children) {
                if (baseItem.getClass() == selectCls) {
                    baseItem.setSelected(true);
                }
            }
        }
    }

    /**
     * In row multi-selection mode the model flags are flipped: for a Caption, its related children
     * and each listing's direct children; otherwise the flattened children. In other modes the
     * grid's selection is flipped over visible rows, with nothing selected meaning select all. For
     * example, visible rows 0 to 3 with row 1 selected end with rows 0, 2 and 3 selected.
     */
    public void reverseAllSelection() {
        Grid grid = listingGridComposite.getGrid();
        if (grid.isRowMutliSelection()) {
            grid.deselectAllCells();

            if (costItem == null) {
                return;
            }

            if (costItem instanceof Caption) {
                List<BaseItem> relatedChildren = costItem.getRelatedChildren();

                if (CollectionUtil.isEmpty(relatedChildren)) {
                    return;
                }

                for (BaseItem baseItem : relatedChildren) {
                    baseItem.setSelected(!baseItem.isSelected());

                    if (baseItem instanceof Listing) {
                        reverseQuotaSelect((Listing) baseItem);
                    }
                }
            } else {
                List<BaseItem> children = costItem.getChildItemByClass(new Class[]{Caption.class, Listing.class,
                        Quota.class}, new Class[]{Quota.class});

                if (CollectionUtil.isEmpty(children)) {
                    return;
                }

                for (BaseItem baseItem : children) {
                    baseItem.setSelected(!baseItem.isSelected());
                }
            }
        } else {
            int[] selectionIndices = grid.getSelectionIndices();
            if (selectionIndices == null || selectionIndices.length == 0) {
                grid.selectAll();
            } else {

                grid.clearFocus();
                // The indices are copied into a list so that contains can test each row.
                List<Integer> indexs = new ArrayList<Integer>();
                for (int sIndex : selectionIndices) {
                    indexs.add(sIndex);
                }
                for (int i = 0; i < grid.getItems().length; i++) {
                    GridItem gItem = grid.getItem(i);
                    if (gItem.isVisible()) {
                        if (indexs.contains(i)) {
                            grid.deselect(i);
                        } else {
                            grid.select(i);
                        }
                    }
                }
            }
        }

    }

    /**
     * The filtered branch marks every visible row's BaseItem; the model branch sets every item it
     * walks to the given value, and for listings under a Caption also their direct children.
     */
    public void setAllSelection(boolean select) {
        // 有过滤器的情况。
        // 如果select为false,是选择专业、分部、清单的操作，这种情况是针对底层数据(costItem)的，与过滤器没有关系，直接进入下面的代码。
        if (select) {
            GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
            ViewerFilter[] filters = gridTreeViewer.getFilters();
            if (!CollectionUtil.isEmpty(filters)) {
                boolean hasListingGridFilter = false;
                for (ViewerFilter viewerFilter : filters) {
                    if (viewerFilter instanceof ListingGridFilter) {
                        hasListingGridFilter = true;
                        break;
                    }
                }
                if (hasListingGridFilter) {
                    for (GridItem gItem : gridTreeViewer.getGrid().getItems()) {
                        if (gItem.isVisible()) {
                            Object gData = gItem.getData();
                            if (gData instanceof BaseItem) {
                                ((BaseItem) gData).setSelected(true);
                            }
                        }
                    }
                    return;
                }
            }
        }

        if (costItem == null) {
            return;
        }

        if (costItem instanceof Caption) {
            List<BaseItem> relatedChildren = costItem.getRelatedChildren();

            if (CollectionUtil.isEmpty(relatedChildren)) {
                return;
            }

            for (BaseItem baseItem : relatedChildren) {
                baseItem.setSelected(select);

                if (baseItem instanceof Listing) {
                    setQuotaSelect((Listing) baseItem, select);
                }
            }
        } else {
            List<BaseItem> children = costItem.getChildItemByClass(new Class[]{Caption.class, Listing.class, Quota.class},
                    new Class[]{Quota.class});

            if (CollectionUtil.isEmpty(children)) {
                return;
            }

            for (BaseItem baseItem : children) {
                baseItem.setSelected(select);
            }
        }
    }

    /**
     * Flips only direct children; a listing without children is left as it is.
     */
    private void reverseQuotaSelect(Listing listing) {
        if (!listing.hasChildren()) {
            return;
        }
        List<BaseItem> child = listing.getChildren();
        for (BaseItem item : child) {
            item.setSelected(!item.isSelected());
        }
    }

    /**
     * Sets only direct children; a listing without children is left as it is.
     */
    private void setQuotaSelect(Listing listing, boolean select) {
        if (!listing.hasChildren()) {
            return;
        }
        List<BaseItem> child = listing.getChildren();
        for (BaseItem item : child) {
            item.setSelected(select);
        }
    }

    /**
     * A focus row is required, and its data must be a BaseItem or an item creator. Quotas and
     * creators that create quotas open the dialog in QUOTA mode; everything else stays in LISTING
     * mode. The grid composite is set as receiver before each open.
     */
    public void openSelDialog(OperationType operationType) {
        GridItem gridItem = listingGridComposite.getGridTreeViewer().getGrid().getFocusItem();
        if (gridItem == null) {
            DialogAssistant.openInfomation("请选择要操作的行");
            return;
        }
        Object data = gridItem.getData();

        SelectionDialog.SelectionType selectionType = SelectionDialog.SelectionType.LISTING;

        if (!(data instanceof BaseItem) && !(data instanceof GridItemCreator)) {
            return;
        }

        // 默认就是清单类型
        if (data instanceof Quota || (data instanceof GridItemCreator && Quota.class == ((GridItemCreator) data).getCreateType())) {
            selectionType = SelectionDialog.SelectionType.QUOTA;
        }

        SelectionDialog dialog = SelectionDialog.getInstance(selectionType, operationType);
        dialog.setSelectionDialogReceiver(listingGridComposite);
        dialog.open();
    }

    private void clean() {
        costItem = null;
    }

    /**
     * Looks a tab up by text through allTabItem and prepares and refreshes it without changing
     * which tab is selected. Unknown names are ignored.
     */
    public void doTabFolderSelection(String tabName) {
        CTabItem cTabItem = this.allTabItem.get(tabName);
        if (cTabItem == null) {
            return;
        }
        doTabFolderSelection(cTabItem);
    }

    /*
     * 处理Tab页面的打开和切换方法
     */
    public void doTabFolderSelection() {
        // Both performRefresh and the folder's left-click listener come through here.
        CTabItem ctiSelection = tabFolder.getSelection();
        this.doTabFolderSelection(ctiSelection);
    }

    /**
     * Right-click toggles the shared icon on the selected tab and stores its text under
     * LOCK_CTABITEM, or clears both when the tab already has an image. Every other tab loses its
     * image, so at most one tab shows it. For example, right-clicking tab B while A is marked
     * moves the icon from A to B.
     */
    private void doTabFolderRightSelection() {
        CTabItem ctiSelection = tabFolder.getSelection();
        Image image = ctiSelection.getImage();
        IBaseItem root = costItem.getRoot();
        Project project = (Project) root;
        IProjectParam projectParam = project.getProjectParam();
        if (image == null) {
            ctiSelection.setImage(ShareIcons.getIcons("回形针.png"));
            projectParam.setStringParam("LOCK_CTABITEM", ctiSelection.getText());
        } else {
            ctiSelection.setImage(null);
            projectParam.setStringParam("LOCK_CTABITEM", null);
        }
        for (CTabItem cTabItem : tabFolder.getItems()) {
            if (cTabItem != ctiSelection) {
                cTabItem.setImage(null);
            }
        }
    }

    /**
     * Marks the tab whose text matches the project's lock tab name; none is marked when the name
     * is empty.
     */
    private void initTabItemLockImage() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        IProjectParam projectParam = project.getProjectParam();
        String lockTabItemName = ((ProjectParam) projectParam).getLockTabItemName();
        if (StringUtil.isStringEmptyOrNull(lockTabItemName)) {
            return;
        }
        for (CTabItem cTabItem : tabFolder.getItems()) {
            if (lockTabItemName.equals(cTabItem.getText())) {
                cTabItem.setImage(ShareIcons.getIcons("回形针.png"));
            }
        }
    }

    /**
     * Matches the tab by identity with the fields. Fields of disposed listing tabs are null, so
     * those never match. The tab's control is built on first use, the tab-specific refresh runs,
     * and the panes are then refreshed from the grid's focus cell or, failing that, its first
     * selected row.
     */
    private void doTabFolderSelection(CTabItem ctiSelection) {
        if (ctiSelection == null) {
            return;
        }
        if (projectFeatureTabItem == ctiSelection) {
            if (projectFeatureTabItem.getControl() == null) {
                projectFeatureTabItem.setControl(this.createProjectFeaturePart());
            }
        } else if (workNameTabItem == ctiSelection) {
            if (workNameTabItem.getControl() == null) {
                workNameTabItem.setControl(this.createWorkNamePart());
            }
        } else if (multyExprTabItem == ctiSelection) {
            if (multyExprTabItem.getControl() == null) {
                multyExprTabItem.setControl(this.createMutityFomulaPart());
            }
        } else if (costComponentTabItem == ctiSelection) {
            // Both cost composites are built together the first time. The tab is set to the flat
            // cost composite here, and a focused listing swaps it to the listing cost composite in
            // the refresh that follows.
            if (costComponentTabItem.getControl() == null) {
                this.flatCostTabComposite = this.createQuotaCostTabPart();
                this.listingCostTabMainComposite = this.createListingCostTabPart();
            }
            costComponentTabItem.setControl(this.flatCostTabComposite);
        } else if (listingTabItem == ctiSelection) {
            if (listingTabItem.getControl() == null) {
                listingTabItem.setControl(this.createListingComposite());
            }
            // The listing library list comes from the project helper and the first entry is
            // selected; focus goes back to the grid so that typing stays there.
            IListingService.ListingDBDef[] defListingType = ProjectHelperManager
                    .getListingDBs().toArray(new IListingService.ListingDBDef[0]);
            selListingComposite.setListingDBs(0, defListingType);
            listingGridComposite.getGrid().setFocus();

            if (listingGuideCompositeEx != null) {
                GridItem gi = listingGridComposite.getGrid().getFocusItem();

                if (gi != null && gi.getData() != null) {
                    Object data = gi.getData();
                    if (data instanceof Listing) {
                        listingGuideCompositeEx.setListing((Listing) data);
                    } else if (data instanceof Quota) {
                        listingGuideCompositeEx.setQuota((Quota) data);
                    }
                }
            }
        } else if (this.quotaTabItem == ctiSelection) {
            if (quotaTabItem.getControl() == null) {
                quotaTabItem.setControl(this.createQuotaComposite());
            }
            // A focused quota row is located in the quota selector, subject to the LOCAL_QUOTA
            // check in locateQuota.
            GridItem gi = listingGridComposite.getGrid().getFocusItem();
            if (gi != null && gi.getData() != null) {
                Object data = gi.getData();
                if (data instanceof Quota) {
                    locateQuota(data);
                }
            }
            listingGridComposite.getGrid().setFocus();
        } else if (this.materialTabItem == ctiSelection) {
            if (materialTabItem.getControl() == null) {
                materialTabItem.setControl(this.createMaterialComposite());
            }

            // 系统材料设置补充库
            MateDest mateDest = MateDestUtil.current('S');
            selSysMateComposite.setMateDes(mateDest);
            // 系统材料变动，触发相关材料页面回调刷新。
            MaterialCompositeAssemble.setSelSysMateInfoProvider(selSysMateComposite);

            // 用户材料设置补充库
            MateDest userMateDest = MateDestUtil.current('C');
            selUserMateComposite.setMateDes(userMateDest);
            materialTabFolder.notifyListeners(SWT.Selection, new Event());

            listingGridComposite.getGrid().setFocus();
        } else if (this.listingGuideTabItem == ctiSelection) {
            if (listingGuideTabItem.getControl() == null) {
                listingGuideTabItem.setControl(this.createListingGruidPart());
            }

            // 当前单元格的值给清单指引
            GridItem gi = listingGridComposite.getGrid().getFocusItem();
            if (gi != null && gi.getData() != null) {
                Object data = gi.getData();
                if (data instanceof Listing) {
                    listingGuideComposite.setListing((Listing) data);
                } else if (data instanceof Quota) {
                    listingGuideComposite.setQuota((Quota) data);
                }
            }
        } else if (this.quotaContentTabItem == ctiSelection) {
            if (quotaContentTabItem.getControl() == null) {
                quotaContentTabItem.setControl(this.createQuotaContentPart());
            }
            // Resets the content table's apply-range selector on every visit.
            ContentTableComposite composite = (ContentTableComposite) quotaContentTabItem.getControl();
            composite.initApplyRangeSelect();
        } else if (this.convertTabItem == ctiSelection) {
            if (convertTabItem.getControl() == null) {
                convertTabItem.setControl(this.createConvertListPart());
            }
            // The convert list reloads on every visit.
            convertListComposite.refreshData();
        }
        ColorUtils.setControlBackground(tabFolder);
        // 检查当前的Grid的焦点项
        ViewerCell selectedCell = listingGridComposite.getGridTreeViewer().getColumnViewerEditor().getFocusCell();
        if (selectedCell != null) {
            refreshSelectedTbItem(selectedCell.getElement());
        } else {
            GridItem[] selItems = listingGridComposite.getGridTreeViewer().getGrid().getSelection();
            // 列表无数据时，可能没有selection。
            if (!CollectionUtil.isEmpty(selItems)) {
                refreshSelectedTbItem(selItems[0].getData());
            }
        }
    }

    /**
     * Locating runs synchronously. The embedded guide is wired to the grid and seeded with the
     * default definition code, just like the standalone guide.
     */
    private SelectListingCompositeEx createListingComposite() {
        OptionParams optionParams = new OptionParams(true, true, true);
        selListingComposite = new SelectListingCompositeEx(tabFolder, optionParams);
        selListingComposite.setAsynLocatObject(false);
        selListingComposite.setSelectionReceiver(this.listingGridComposite);

        selListingComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        listingGuideCompositeEx = selListingComposite.getListingGuideComposite();
        listingGuideCompositeEx.setSelectionDialogReceiver(this.listingGridComposite);
        listingGuideCompositeEx
                .setSelectedQuotaDefCode(QuotaDefSingleton.getDefaultQuotaDefCodeInstance(isOldCostQuota()));
        return selListingComposite;
    }

    /**
     * The anonymous subclass returns null for its own library combo, so the library for this
     * selector comes from the toolbar combo through doSelectionChange and updateDB.
     */
    private SelectQuotaComposite createQuotaComposite() {
        OptionParams optionParams = new OptionParams(true, true, true);
        selQuotaComposite = new SelectQuotaComposite(tabFolder, optionParams) {
            protected QuotaDBComposite createQuotaDBCombPart(Composite parent) {
                return null;
            }
        };
        selQuotaComposite.setAsynLocatObject(false);
        selQuotaComposite.setSelectionReceiver(listingGridComposite);
        selQuotaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        selQuotaComposite.selectQuotaDBByCode(QuotaDefSingleton.getDefaultQuotaDefCodeInstance(isOldCostQuota()));

        return selQuotaComposite;
    }

    /**
     * The nested folder's listener re-queries a material pane when it becomes selected. Both panes
     * are built before the system pane is selected.
     */
    private CTabFolder createMaterialComposite() {
        materialTabFolder = WidgetFactory.createTabFolder(tabFolder, SWT.FLAT | SWT.BORDER);
        materialTabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (sysMaterialTabItem == materialTabFolder.getSelection()) {
                    // 添充材料的修改有反映到系统材料的时候，系统材料需要进行重新查询
                    MateDest mateDest = MateDestUtil.current('S');
                    selSysMateComposite.setMateDes(mateDest);
                } else if (addMaterialTabItem == materialTabFolder.getSelection()) {
                    // 系统材料进行了相关的操作时，补充材料需要进行重新查询回来
                    selUserMateComposite.reQuery();
                }
            }
        });
        createSysMaterialComposite();
        createAddMaterialComposite();
        materialTabFolder.setSelection(sysMaterialTabItem);
        return materialTabFolder;
    }

    /**
     * The system material pane sends its selections to the grid composite.
     */
    private void createSysMaterialComposite() {
        sysMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
        sysMaterialTabItem.setText("系统材料");

        // 系统材料选择
        OptionParams optionParams = new OptionParams(true, true, true);
        selSysMateComposite = new SelectMaterialComposite(materialTabFolder, optionParams);
        selSysMateComposite.setAsynLocatObject(false);
        selSysMateComposite.setSelectionReceiver(listingGridComposite);
        sysMaterialTabItem.setControl(selSysMateComposite);
    }

    /**
     * The supplementary pane is queried once here; the inner folder's listener and
     * refreshBCMaterialDB re-query it later.
     */
    private void createAddMaterialComposite() {
        this.addMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
        addMaterialTabItem.setText("补充材料");

        // 用户材料库选择
        OptionParams optionParams = new OptionParams(true, true, true);
        selUserMateComposite = new SelectBCMaterialComposite(materialTabFolder, optionParams);
        selUserMateComposite.setAsynLocatObject(false);
        // 首次查询
        selUserMateComposite.reQuery();
        selUserMateComposite.setSelectionReceiver(listingGridComposite);
        addMaterialTabItem.setControl(selUserMateComposite);
    }

    /**
     * 切换到定额含量页签
     */
    public void switchToContentTab(Quota quota) {
        if (tabFolder == null || tabFolder.isDisposed()) {
            return;
        }
        // The tab is found by text and selected by index, so the synthetic mouse event builds its
        // control. The quota observers, this instance among them, are notified afterwards.
        String text = "定额含量";
        if (tabFolder.getItemCount() > 0) {
            CTabItem[] items = tabFolder.getItems();
            for (int i = 0; i < items.length; i++) {
                CTabItem item = items[i];
                if (text.equals(item.getText())) {
                    this.setTabFolderSelection(i);
                    break;
                }
            }
        }

        this.getQuotaRelativeObservers().updateObservers(quota);
    }

    /**
     * 切换到第一个页签并通知清单相关观察者
     */
    public void switchToFeatureTab(Listing listing) {
        if (tabFolder == null || tabFolder.isDisposed()) {
            return;
        }
        // Index 0 is the feature tab only after listing mode has inserted it; otherwise it is the
        // first remaining tab.
        this.setTabFolderSelection(0);
        this.getListingRelativeObservers().updateObservers(listing);
    }

    /**
     * Multi-selected items are skipped when their owner was already added, so a listing selected
     * above its quotas stands for them. For example, [L1, Q1 owned by L1, Q2 owned by L2] gives
     * [L1, Q2]. With no multi-selection, the focus row is used if it is a listing, quota or
     * caption; otherwise the list is empty.
     */
    private List<BaseItem> getSelectdItems() {
        List<BaseItem> selectItems = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(
                listingGridComposite.getGrid(), BaseItem.class);

        List<BaseItem> result = new ArrayList<BaseItem>();
        if (!selectItems.isEmpty()) {
            for (BaseItem item : selectItems) {
                if (!result.contains(item.getOwner())) {
                    result.add(item);
                }
            }
            return result;
        }

        GridItem gridItem = listingGridComposite.getGrid().getFocusItem();

        if (gridItem != null
                && (gridItem.getData() instanceof Listing || gridItem.getData() instanceof Quota || gridItem
                .getData() instanceof Caption)) {
            result.add((BaseItem) gridItem.getData());
        }
        return result;
    }

    /**
     * Zero rows shows a notice; otherwise the user must confirm with the row count in the message.
     */
    private boolean deleteValidate(int checkCount) {
        if (checkCount == 0) {
            DialogAssistant.openInfomation("请选择要操作的行");
            return false;
        }
        if (DialogAssistant.openConfirm(String.format("确认要删除选中的%d条数据？", checkCount))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A single selected listing in a locked project stops the whole delete. The next focus is
     * computed before deleting, while the items are still attached. The grid input is then reset,
     * the project tree is refreshed for unit cost, focus is restored to the saved column,
     * observers are notified and the tabs are refreshed.
     */
    public boolean listingGridDeleteMgr() {
        List<BaseItem> selectedItems = getSelectdItems();
        int checkedCount = selectedItems.size();
        Project project = CostAuditExecuteAction.getCurrentProject();

        for (int i = checkedCount - 1; i >= 0; i--) {
            BaseItem item = selectedItems.get(i);
            if (project.isListingLock() && item instanceof Listing) {
                DialogAssistant.openInfomation("当前处于清单锁定状态，若要删除清单，请先解除锁定状态。");
                return false;
            }
        }

        if (deleteValidate(checkedCount)) {
            BaseItem nextFocusBaseItem = getNextFocusBaseItem(selectedItems);

            delete(selectedItems);

            GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
            Point focusCell = gridTreeViewer.getGrid().getFocusCell();
            gridTreeViewer.getGrid().deselectAll();
            gridTreeViewer.setInput(this.costItem);

            // 单位成本时，删除后主动刷新视图树。
            if (CostItemUtil.isUnitCost(this.costItem)) {
                ProjectViewUtils.refreshProjectTreeView();
            }

            setNextFocus(nextFocusBaseItem, focusCell);

            listingGridComposite.updateObservers();

            ViewerCell selectedCell = listingGridComposite.getGridTreeViewer().getColumnViewerEditor()
                    .getFocusCell();
            if (selectedCell != null) {
                refreshSelectedTbItem(selectedCell.getElement());
            } else {
                refreshSelectedTbItem(null);
            }
            return true;
        }
        return false;
    }

    /**
     * filterCaptions removes captions from the list in place, and buildDelChildren drops items
     * that the caption delete will already remove. Captions are deleted first, then the rest, as
     * two separate undoable commands. Nothing is deleted when costItem is null.
     */
    private void delete(List<BaseItem> selectedItems) {
        // 专业分部单独用删除专业分部命令处理
        List<Caption> captions = filterCaptions(selectedItems);
        selectedItems = this.buildDelChildren(selectedItems, captions);
        UndoableCommand captionDeleteCommand = null;
        if (!CollectionUtil.isEmpty(captions)) {
            captionDeleteCommand = new DeleteCaptionCommand(captions, true);
        }
        if (this.costItem != null) {
            this.exeDeleCommand(captionDeleteCommand, selectedItems, this.costItem);
        }
    }

    /**
     * An item is dropped when it is one of a deleted caption's related children or one of the
     * quotas beneath them. For example, caption C holding listing L with quota Q, and a selection
     * [L, Q, X], leaves [X].
     */
    private List<BaseItem> buildDelChildren(List<BaseItem> selectedItems, List<Caption> captions) {
        if (CollectionUtil.isEmpty(captions)) {
            return selectedItems;
        }

        List<BaseItem> deleteItems = new ArrayList<BaseItem>();

        for (BaseItem item : selectedItems) {
            for (Caption caption : captions) {
                List<BaseItem> children = caption.getRelatedChildren();
                if (!CollectionUtil.isEmpty(children)) {
                    List<BaseItem> subItems = new ArrayList<BaseItem>();
                    for (BaseItem baseItem : children) {
                        List<BaseItem> quotaChildren = baseItem.getChildItemByClass(new Class[]{Quota.class},
                                new Class[]{Quota.class});
                        if (!CollectionUtil.isEmpty(quotaChildren)) {
                            subItems.addAll(quotaChildren);
                        }
                    }
                    children.addAll(subItems);
                    if (children.contains(item) && !deleteItems.contains(item)) {
                        deleteItems.add(item);
                    }
                }
            }
        }

        if (!CollectionUtil.isEmpty(deleteItems)) {
            for (BaseItem baseItem : deleteItems) {
                selectedItems.remove(baseItem);
            }
            return selectedItems;
        }

        return selectedItems;
    }

    /**
     * Commands go through the inherited execute, so each delete can be undone; the second command
     * is skipped when no non-caption items remain.
     */
    private void exeDeleCommand(UndoableCommand captionDeleteCommand, List<BaseItem> selectedItems, CostItem item) {
        if (captionDeleteCommand != null) {
            this.execute(captionDeleteCommand);
        }
        if (!CollectionUtil.isEmpty(selectedItems)) {
            UndoableCommand command = new CostItemDeleteCommand<BaseItem>(selectedItems, item);
            this.execute(command);
        }
    }

    /**
     * Returns null for an empty list, which delete and buildDelChildren treat as no captions.
     */
    private List<Caption> filterCaptions(List<BaseItem> selectedItems) {
        if (CollectionUtil.isEmpty(selectedItems)) {
            return null;
        }
        List<Caption> captions = new ArrayList<Caption>();
        Iterator<BaseItem> it = selectedItems.iterator();
        while (it.hasNext()) {
            BaseItem item = it.next();
            if (item instanceof Caption) {
                captions.add((Caption) item);
                it.remove();
            }
        }
        return captions;
    }

    /**
     * The focus target's grid row is found. When needFocusItemCreator is set, its last child row
     * is used instead; with no target, the grid's last row is used. The old focus column index is
     * reused when the grid still has that column, and then the cell is selected and scrolled into
     * view.
     */
    private void setNextFocus(BaseItem nextFocusBaseItem, Point oldFocusCell) {
        GridItem nextFocusGridItem = null;
        Grid grid = listingGridComposite.getGridTreeViewer().getGrid();
        if (nextFocusBaseItem != null) {
            nextFocusGridItem = GridUtil.findItem(grid, nextFocusBaseItem);
            if (needFocusItemCreator && nextFocusGridItem != null) {
                GridItem[] child = nextFocusGridItem.getItems();
                if (child != null && child.length > 0) {
                    nextFocusGridItem = child[child.length - 1];
                }
            }
        } else {
            if (grid.getItemCount() > 0) {
                nextFocusGridItem = grid.getItem(grid.getItemCount() - 1);
            }
        }
        if (nextFocusGridItem != null) {
            grid.setFocusItem(nextFocusGridItem);
            if (oldFocusCell != null && oldFocusCell.x >= 0) {
                GridColumn column = grid.getColumn(oldFocusCell.x);
                if (column != null) {
                    grid.setFocusColumn(column);
                } else {
                    if (grid.getColumnCount() > 0) {
                        grid.setFocusColumn(grid.getColumn(0));
                    }
                }
            }
            Point focusCell = grid.getFocusCell();
            grid.selectCell(focusCell);
            grid.showItem(nextFocusGridItem);
        }
        // Reset so that the next delete starts clean.
        needFocusItemCreator = false;
    }

    /**
     * Only the first selected item decides. A listing moves to the next listing, then to the
     * previous one, then to its logical owner, skipping selected ones; captions do the same with
     * captions. A quota goes to a sibling or its owner, moving up to the logical owner unless the
     * project uses listing calculation, and a listing result asks setNextFocus for the creator
     * row.
     */
    private BaseItem getNextFocusBaseItem(List<BaseItem> selectedItems) {
        if (CollectionUtil.isEmpty(selectedItems)) {
            return null;
        }
        BaseItem nextFocusBaseItem = null;
        needFocusItemCreator = false;
        Object object = selectedItems.get(0);

        if (object instanceof GridItemCreator) {
            BaseItem baseItem = ((GridItemCreator) object).getOwner();
            if (baseItem instanceof Listing) {
                Listing listing = (Listing) baseItem;
                nextFocusBaseItem = getNextFocusBaseItem(selectedItems, listing);
            } else {
                needFocusItemCreator = true;
            }
        } else if (object instanceof Listing) {
            Listing listing = (Listing) object;
            nextFocusBaseItem = CalcUtil.getNextListing(listing);
            if (nextFocusBaseItem == null || selectedItems.contains(nextFocusBaseItem)) {
                nextFocusBaseItem = CalcUtil.getPreListing(listing);
            }
            if (nextFocusBaseItem == null || selectedItems.contains(nextFocusBaseItem)) {
                nextFocusBaseItem = listing.getLogicOwner();
            }
        } else if (object instanceof Quota) {
            Quota quota = (Quota) object;
            nextFocusBaseItem = getNextFocusBaseItem(selectedItems, quota);
            if (nextFocusBaseItem instanceof Listing) {
                Project project = ProjectViewUtils.getActiveProject();
                if (!project.isListingCalcType()) {
                    nextFocusBaseItem = ((Listing) nextFocusBaseItem).getLogicOwner();
                }
            }
            needFocusItemCreator = nextFocusBaseItem instanceof Listing;
        } else if (object instanceof Caption) {
            Caption caption = (Caption) object;
            nextFocusBaseItem = caption.getNextCaption();
            if (nextFocusBaseItem == null || selectedItems.contains(nextFocusBaseItem)) {
                nextFocusBaseItem = caption.getPreviousCaption();
            }
            if (nextFocusBaseItem == null || selectedItems.contains(nextFocusBaseItem)) {
                nextFocusBaseItem = caption.getLogicOwner();
            }
        }
        return nextFocusBaseItem;
    }

    /**
     * If the owner is also being deleted, the search moves up a level. A last child looks
     * backwards for an unselected sibling; any other child looks forwards. A sole child, or no
     * free sibling, gives the owner. For example, children [A, B, C] with B and C deleted and C
     * current give A.
     */
    private BaseItem getNextFocusBaseItem(List<BaseItem> selectedItems, BaseItem curItem) {
        BaseItem ownerItem = (BaseItem) curItem.getOwner();
        if (selectedItems.contains(ownerItem)) {
            if (ownerItem.getOwner() instanceof BaseItem) {
                return getNextFocusBaseItem(selectedItems, (BaseItem) ownerItem.getOwner());
            } else {
                return null;
            }
        }
        int currentIndex = ownerItem.indexOf(curItem);
        if (currentIndex == ownerItem.subSize() - 1) {// 当前是最后一条
            if (ownerItem.subSize() == 1) {
                return ownerItem;
            }

            BaseItem nextFocusBaseItem = null;
            for (int i = currentIndex - 1; i >= 0; i--) {
                nextFocusBaseItem = ownerItem.getItem(i);
                if (!selectedItems.contains(nextFocusBaseItem)) {
                    return nextFocusBaseItem;
                }
            }
            return ownerItem;
        } else {
            BaseItem nextFocusBaseItem = null;
            for (int i = currentIndex + 1; i < ownerItem.subSize(); i++) {
                nextFocusBaseItem = ownerItem.getItem(i);
                if (!selectedItems.contains(nextFocusBaseItem)) {
                    return nextFocusBaseItem;
                }
            }
            return ownerItem;
        }
    }

    public ContentTableComposite getContentComposite() {
        return this.contentTableComposite;
    }

    /**
     * 添充材料的修改有反映到系统材料的时候，系统材料需要进行重新查询
     */
    public void refreshSysMaterialComposite() {
        // Re-queries only while the material tab is selected; later visits to the tab reset the
        // pane anyway.
        if (this.materialTabItem == tabFolder.getSelection()) {
            selSysMateComposite.reQuery();
        }
    }

    /**
     * Does nothing until the feature pane has been built.
     */
    public void initProjectFeatureText(boolean isListingNameLock) {
        if (projectFeatureComposite != null) {
            projectFeatureComposite.refreshCompositeStatus(isListingNameLock);
        }
    }

    /**
     * Captures the grid state, the tab folder state and, when it supports backup, the selected
     * tab's control, in that order.
     */
    @Override
    public IUIMemento backup() {
        GrpListingViewUIMemento memento = new GrpListingViewUIMemento(this);
        memento.add(listingGridComposite.backup());
        memento.add(new TabFolderMemento(tabFolder));
        Control control = tabFolder.getSelection().getControl();
        if (control instanceof IUIBackup) {
            memento.add(((IUIBackup) control).backup());
        }
        return memento;
    }

    /**
     * Ignored once the grid is gone. INSERT on a caption, or on a creator for captions, inserts a
     * caption directly; every other row opens the selection dialog in INSERT mode, and ADD always
     * opens it in ADD mode.
     */
    @Override
    public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
        if (listingGridComposite == null || listingGridComposite.isDisposed()) {
            return;
        }
        if (commonActionIdEnum.equals(CommonActionIdEnum.UP)) {
            listingGridComposite.moveItem(MoveUpAndDownCommand.Direction.UP);
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.DOWN)) {
            listingGridComposite.moveItem(MoveUpAndDownCommand.Direction.DOWN);
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.DELETE)) {
            listingGridDeleteMgr();
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.ADD)) {
            openSelDialog(OperationType.ADD);
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.INSERT)) {
            Object focusItem = listingGridComposite.getFocusItem();
            if (focusItem instanceof Caption || ((focusItem instanceof GridItemCreator)
                    && ((GridItemCreator) focusItem).getCreateType() == Caption.class)) {
                listingGridComposite.doInsertCaption();
            } else {
                openSelDialog(OperationType.INSERT);
            }
        }
    }

    @Override
    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
        return CommonActionUtils.buildActionStatusMap(true);
    }

    public CostItem getCostItem() {
        return costItem;
    }

    public void setBtnQAjustEnable(boolean enabled) {
        btnQAdjust.setEnabled(enabled);
    }

    /**
     * 展开收起
     *
     * @param expand
     */
    private void expandItem(boolean expand) {
        if (expand) {
            costItem.expand(false);
        } else {
            costItem.collapse(false);
        }
        List<BaseItem> items = costItem.getChildItemByClass(new Class[]{Caption.class, Listing.class},
                new Class[]{Listing.class});
        if (this.costItem instanceof Caption) {
            items = costItem.getRelatedChildren();
            if (!CollectionUtil.isEmpty(items)) {
                List<BaseItem> quotas = new ArrayList<BaseItem>();
                for (BaseItem baseItem : items) {
                    if (baseItem instanceof Listing) {
                        List<BaseItem> children = baseItem.getChildren();
                        if (!CollectionUtil.isEmpty(children)) {
                            quotas.addAll(children);
                        }
                    }
                }
                items.addAll(quotas);
            }
        }

        if (!CollectionUtil.isEmpty(items)) {
            for (BaseItem baseItem : items) {
                if (expand) {
                    baseItem.expand(false);
                } else {
                    baseItem.collapse(false);
                }
            }
        }
    }

    public QtyCalcObserverList getQtyCalcObservers() {
        return qtyCalcObservers;
    }

    /**
     * Replaces the list object, so observers registered on the old list are no longer reached
     * through this getter.
     */
    public void setQtyCalcObservers(QtyCalcObserverList qtyCalcObservers) {
        this.qtyCalcObservers = qtyCalcObservers;
    }

    /**
     * Returns the selected tab's control, or null when no tab is selected.
     */
    public Control getSelectTabItem() {
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem != null) {
            return tabItem.getControl();
        } else {
            return null;
        }
    }

    public CTabItem getCurSelectTabItem() {
        return tabFolder.getSelection();
    }

    /**
     * Routes the focused element to every pane. Anything that is not a quota or listing, null
     * included, clears both sides. setQuota runs before setListing, so with a listing focused the
     * cost-component tab ends on the listing cost composite. The selected control is then
     * refreshed through whichever observer interfaces it implements.
     */
    public void refreshSelectedTbItem(Object focusItem) {
        Control selection = this.getSelectTabItem();

        Listing listing = null;
        Quota quota = null;

        if (focusItem instanceof Quota) {
            quota = (Quota) focusItem;
        } else if (focusItem instanceof Listing) {
            listing = (Listing) focusItem;
        }
        setQuota(quota);
        setListing(listing);
        // Locating runs only while the quota selector is the visible tab; locateQuota itself
        // ignores a null quota.
        if (selection instanceof SelectQuotaComposite) {
            locateQuota(quota);
        }

        if (selection instanceof IQuotaRelativeComposite) {
            IQuotaRelativeComposite quotaRelative = (IQuotaRelativeComposite) selection;
            quotaRelative.setQuota(quota);
        }

        if (selection instanceof IListingRelativeComposite) {
            IListingRelativeComposite listingRelative = (IListingRelativeComposite) selection;
            listingRelative.setListing(listing);
        }

        if (selection instanceof IQtyCalcTableComposite) {
            IQtyCalcTableComposite qtyCalcTable = (IQtyCalcTableComposite) selection;
            qtyCalcTable.setItem(focusItem);
        }

        if (selection instanceof IQuotaConvertRelativeComposite) {
            IQuotaConvertRelativeComposite quotaConvRelativeComposite = (IQuotaConvertRelativeComposite) selection;
            quotaConvRelativeComposite.refreshData();
        }

        if (selection instanceof IQuotaCondSetObserverComposite) {
            IQuotaCondSetObserverComposite quotaCondSetObserverComposite = (IQuotaCondSetObserverComposite) selection;
            quotaCondSetObserverComposite.refreshCondSetRelativeData();
        }

        if (selection instanceof IQuotaCostTabObserverComposite) {
            IQuotaCostTabObserverComposite quotaCostTabObserverComposite = (IQuotaCostTabObserverComposite) selection;
            quotaCostTabObserverComposite.refreshCostTabRelativeData();
        }

        // The detail dialog is told about the focused quota, or null, on every refresh.
        QuotaDetailDialog.updateQuota(quota);

    }

    public SelectQuotaComposite getQuotaComposite() {
        return selQuotaComposite;
    }

    /**
     * Does nothing until the material tab has been opened.
     */
    public void refreshBCMaterialDB() {
        if (selUserMateComposite == null) {
            return;
        }
        // 系统材料进行了相关的操作时，补充材料需要进行重新查询回来
        selUserMateComposite.reQuery();

    }

    /**
     * Does nothing until the quota tab has been opened.
     */
    public void refreshBCQuotaDB() {
        if (selQuotaComposite == null) {
            return;
        }
        selQuotaComposite.reQuery();
    }

    @Override
    public void performRefresh() {
        this.doTabFolderSelection();
    }

    /**
     * Counts as old when there is no active project, which affects the default definition code
     * given to new selectors.
     */
    private boolean isOldCostQuota() {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            return true;
        }
        return !project.is17CostQuota();
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        return listingGridComposite.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return listingGridComposite.getColumnGenerator();
    }

    /**
     * Each recorded extension refreshes its own function status; nothing happens when no
     * extensions were added.
     */
    public void refreshExtendFuncStatus() {
        if (CollectionUtil.isMapEmpty(extendTabCmpMap)) {
            return;
        }

        Set<Map.Entry<ITabFolderExtend, Control>> tabEntrySet = extendTabCmpMap.entrySet();
        for (Map.Entry<ITabFolderExtend, Control> tabExtend : tabEntrySet) {
            ITabFolderExtend key = tabExtend.getKey();
            if (key != null) {
                key.refreshFuncStatus();
            }
        }
    }


    /**
     * Extensions are refreshed first, then the quota selector is re-queried, the usable specs are
     * recomputed and the project's unused libraries are refreshed. The combo is then reloaded, and
     * the name captured before setInput is selected again so that the user's choice survives the
     * reload.
     */
    @Override
    public void refreshFuncStatus() {
        ListingGridComposite listingGridComposite = this.getListingGridComposite();
        if (listingGridComposite == null) {
            return;
        }

        refreshExtendFuncStatus();

        SelectQuotaComposite quotaComposite = this.getQuotaComposite();
        if (quotaComposite != null) {
            quotaComposite.reQuery();
        }

        QuotaDefSingleton.refreshCanUseSpecs();

        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project != null) {
            project.getQuotaHelper().refreshUnuseQuotaDB(project);
        }

        QuotaDBComposite dbComposite = this.getQuotaDBComposite();
        String curSpecName = dbComposite.getSelect();//获取当前选中子目
        dbComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());
        // 刷新子目下拉框
        dbComposite.refreshTableComboStatus(QuotaDefSingleton.getAllQuotaSpecs());
        //重新刷新当前选中子目
        dbComposite.selectItem(curSpecName);
    }
}
