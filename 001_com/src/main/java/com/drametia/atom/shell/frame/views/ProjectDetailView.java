/*
 * Shows one project in an Eclipse workbench view: a project tree on the left of a sash and a tab
 * folder on the right, whose tabs depend on the current "show level". createPartControl must run
 * first; it loads the project from the helper picked by the view's secondary id, then builds the
 * sash, tree, folder and TabItemControlHolder, in that order. A tree selection goes through
 * doPrjTreeSelectChange, which works out a level, remembers the old level's tab name, and calls
 * showView to rebuild the tabs from tabItemsArrangeList and reselect one. Tab content is opened
 * through the holder in doSelectTabItem, and later selections are pushed into open tabs by the
 * refresh methods. Saving, dirty state and the close prompt use ProjectHelperManager through the
 * ISaveablePart2 contract.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.frame.CTabItem.FeeRateCTabItem;
import com.drametia.atom.shell.frame.CTabItem.FlatSumCostCTabItem;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.JJZBBookCTabItem;
import com.drametia.atom.shell.frame.CTabItem.MaterialCTabItem;
import com.drametia.atom.shell.frame.CTabItem.ReportCTabItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemSchemePersistent;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.listener.ProjectViewListener;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.atom.shell.speclisting.ZCToolTip;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.simplesashform.SimpleSashButton;
import com.drametia.basic.ui.widget.util.CTabFolderUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.part.ViewPart;

/**
 * 项目明细编辑
 * 
 */
@SuppressWarnings("restriction")
public class ProjectDetailView extends ViewPart implements ISaveablePart2
{
    /**
     * View id used by getViewID and, together with the secondary id, to hide this view when
     * loading the project fails.
     */
    private static final String ID = "com.drametia.atom.shell.frame.views.ProjectDetailView";

    public static String getViewID()
    {
        return ID;
    }

    /**
     * Builds and caches each tab's content per level; it is created in createProjectUI only after
     * tabFolder exists, so it stays null until the part control has been built successfully.
     */
    private TabItemControlHolder tabItemControlHolder;

    /**
     * Kept in a field so addCustomListener can check by identity whether it is already the first
     * MouseDown listener and avoid adding it twice.
     */
    private CTabFolderCustomListener tabFolderListener = new CTabFolderCustomListener();

    private ProjectTreeComposite projectTreeComposite;

    private CTabFolder tabFolder;

    public CTabFolder getTabFolder()
    {
        return tabFolder;
    }

    /**
     * Tab layouts for every level, loaded from TabItemSchemePersistent for the project. Replacing
     * the list through the setter has no effect on the visible tabs until showView runs again.
     */
    private List<TabItemViewsArrange> tabItemsArrangeList;

    // 各级别上次选中的页签名称
    private Map<String, String> selectionNameMap = new HashMap<String, String>();

    private Composite viewBody;

    /**
     * Set in createProjectUI and cleared in dispose; it is null when the helper holds no project
     * or loading failed, and several public methods dereference it without a check.
     */
    protected Project project;

    public Composite getViewBody()
    {
        return viewBody;
    }

    public Project getProject()
    {
        return project;
    }

    public void setTabItemsArrangeList(List<TabItemViewsArrange> tabItemsArrangeList)
    {
        this.tabItemsArrangeList = tabItemsArrangeList;

    }

    /**
     * Lets the holder rebuild its unit and spec content for the given project, then matches the
     * audit action's visibility to that project's auditing flag.
     */
    public void resetTabItemControl(Project project)
    {
        tabItemControlHolder.resetUnitNSpecComposite(project);
        CostAuditExecuteAction.changeVisible(project.isInAuditing());
    }

    public ProjectTreeComposite getProjectTreeComposite()
    {
        return projectTreeComposite;
    }

    public CTabItem getFocusTabItem()
    {
        return tabFolder.getSelection();
    }

    /**
     * Returns null rather than an empty array before the part control has built the folder.
     */
    public CTabItem[] getTabItems()
    {
        if (tabFolder == null)
        {
            return null;
        }
        return tabFolder.getItems();
    }

    @Override
    public void dispose()
    {
        // After the superclass disposal, the view is unregistered from ProjectViewListener. The
        // global print item is cleared only when its tree root is this project, so a print item
        // that belongs to another open project is kept.
        super.dispose();
        ProjectViewListener.removePart(this);
        if (PrintCons.costItem instanceof CostItem)
        {
            CostItem ci = (CostItem) PrintCons.costItem;
            if (ci.getRoot() == project)
            {
                PrintCons.costItem = null;
            }
        }
        project = null;
    }

    /**
     * viewBody is null when the project could not be loaded, because createProjectUI then returns
     * null.
     */
    public void createPartControl(Composite parent)
    {
        parent.setLayout(new FillLayout());
        viewBody = createProjectUI(parent);
    }

    protected HSimpleSashForm sashForm;

    /**
     * Order matters here: the project must be loaded before its tab arrangement, and the tree is
     * created before the folder so it becomes the sash's left pane. With weights 2 and 8, the tree
     * gets a fifth of the width. The tree's initTabItems runs only after the folder and holder
     * exist.
     */
    private Composite createProjectUI(Composite parent)
    {
        // 创建容器
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayout(new FillLayout());
        try
        {
            project = initProject();
        }
        catch (RemoteBusinessException e)
        {
            // On a remote failure the message is shown, the helper for this secondary id is set
            // read-only, and the view is hidden. The method then returns null, so the tree, folder
            // and holder fields stay unset.
            DialogAssistant.openInfomation(e.getMessage() + "\n\n点击确定后工程将被关闭。");

            ProjectHelper curHelper = ProjectHelperManager.getInstance().getProjectHelper(getViewSecondaryID());
            curHelper.setReadOnly(true);
            ViewInternalUtil.hideView(ID, getViewSite().getSecondaryId());
            return null;
        }

        tabItemsArrangeList = TabItemSchemePersistent.getViewsArranges(project);

        // 项目树与编辑区分割sashform
        sashForm = new HSimpleSashForm(cmpContainer, SWT.LEFT | SWT.HORIZONTAL);

        // 创建工程树
        projectTreeComposite = createProjectTreePart();

        // The second child of the sash, so it fills the right-hand pane.
        tabFolder = WidgetFactory.createTabFolder(sashForm, SWT.FLAT | SWT.BORDER);

        tabItemControlHolder = new TabItemControlHolder(tabFolder, tabItemsArrangeList);

        // 初始页签属性
        projectTreeComposite.initTabItems();

        addTabFolderListener();

        addPartListener();

        // 设置分割比例
        sashForm.setWeights(new int[] { 2, 8 });

        return cmpContainer;

    }

    /**
     * Protected so a subclass can supply its own tree; it is called after sashForm exists and must
     * use it as the parent.
     */
    protected ProjectTreeComposite createProjectTreePart()
    {
        return new ProjectTreeComposite(sashForm, SWT.NONE, this);
    }

    private void addPartListener()
    {
        // The active page is cast to the internal WorkbenchPage type, which is why the class
        // suppresses restriction warnings. The listeners are registered only when a page is
        // active.
        WorkbenchPage activePage = (WorkbenchPage) PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow().getActivePage();
        if (activePage != null)
        {
            ProjectViewUIListener.addProjectViewListenr(activePage);
            ProjectViewListener.addProjectViewListenr(activePage);
        }
    }

    private void addTabFolderListener()
    {
        // Puts tabFolderListener ahead of every MouseDown listener the folder already has.
        addCustomListener(SWT.MouseDown);
        tabFolder.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Every user tab switch goes through doSelectTabItem to open the tab's content.
                doSelectTabItem();
            }

        });

        // Each listener fetched for event type 31 is then removed as an SWT.Traverse listener, so
        // the folder no longer runs it on traversal events.
        Listener[] listeners = tabFolder.getListeners(31);

        for (Listener listener : listeners)
        {
            tabFolder.removeListener(SWT.Traverse, listener);
        }

    }

    /**
     * Reorders the listeners so the custom one is called first. Example: existing [A, B] are both
     * removed and then re-added as [custom, A, B]. If the custom listener is already first the
     * method returns at once, so repeated calls add no duplicates. A null listener array is
     * treated as empty.
     */
    private void addCustomListener(int eventType)
    {
        Listener[] listeners = tabFolder.getListeners(eventType);

        if (listeners != null && listeners.length > 0)
        {
            if (listeners[0] == tabFolderListener)
            {
                return;
            }
        }
        if (CollectionUtil.isEmpty(listeners))
        {
            listeners = new Listener[0];
        }
        List<Listener> toAdd = new ArrayList<Listener>();
        toAdd.add(tabFolderListener);
        for (Listener listener : listeners)
        {
            tabFolder.removeListener(eventType, listener);
            toAdd.add(listener);
        }

        for (Listener listener : toAdd)
        {
            tabFolder.addListener(eventType, listener);
        }
    }

    /**
     * 显示当前选中页签的内容
     */
    private void doSelectTabItem()
    {
        // With no tabs there is nothing to open; this happens after showView when the level has no
        // tab list.
        if (tabFolder.getItemCount() <= 0)
        {
            return;
        }

        // Skips opening when the tree's selected item belongs to a different project than this
        // view's.
        if (!canRefreshView())
        {
            return;
        }

        CTabItem selectionTabItem = tabFolder.getSelection();
        // Read before the content is shown, because showing it fills the cache. It is used twice:
        // the progress dialog is offered only for tabs that are not yet cached, and the audit and
        // lock states are applied only to content built in this call.
        boolean isCached = tabItemControlHolder.isCacheContainer(selectionTabItem, curShowLevel);

        if (needProgressShow(selectionTabItem, curShowLevel) && !isCached)
        {
            doNotifyOpenSelTabItemEx(selectionTabItem);
        }
        else
        {
            openSelTabItem(selectionTabItem);
        }

        if (!isCached)
        {
            // 控制审计触发控件
            Control control = selectionTabItem.getControl();
            // Audit and model action visibility follow the project's flags on the freshly built
            // control.
            CostAuditExecuteAction.changeVisible(control, project.isInAuditing());
            CostControlExecuteAction.changeVisible(control, project.isInModel());
            // Each lock flag locks its own rule type on the control; a project with both flags
            // gets both the AQWM and QT lock states.
            if (project.isAQWMSGFLock())
            {
                CostControlExecuteAction.changeUIControlLockState(
                    control,
                    LockRuleManager.LockRuleType.AQWM, true);
            }

            if (project.isZLJNZGJLock())
            {
                CostControlExecuteAction.changeUIControlLockState(
                    control,
                    LockRuleManager.LockRuleType.QT, true);
            }

        }
        // Report tabs are previewed on every selection, including cached ones.
        if (selectionTabItem instanceof ReportCTabItem)
        {
            ((ReportCTabItem) selectionTabItem).preview();
        }
        ZCToolTip.close();
    }

    /**
     * 等待页签
     */
    private final List busyCTabItems = CollectionUtil.createList(GrpListingCTabItem.class,
        MaterialCTabItem.class, JJZBBookCTabItem.class);

    // 打开耗时页签时是否显示进度
    private boolean busySwitch = false;

    /**
     * The switch is false by default, so no progress dialog is shown until it is turned on.
     */
    public void setBusySwitch(boolean busySwitch)
    {
        this.busySwitch = busySwitch;
    }

    /**
     * 当前页签是耗时操作页面，需要进度提示
     * 
     * @param cItem
     * @return boolean
     */
    private boolean needProgressShow(final CTabItem cItem, String level)
    {
        // The exact runtime class is compared, so subclasses of the listed tab classes are not
        // treated as busy.
        if (busySwitch && busyCTabItems.contains(cItem.getClass()))
        {
            return true;
        }
        return false;
    }

    /**
     * 选择页签，显示内容
     */
    private void openSelTabItem(CTabItem selectionTabItem)
    {
        // The holder builds or reuses the content for the current level; the tree is then told
        // which tab is current.
        tabItemControlHolder.showCtabItem(project, selectionTabItem, curShowLevel);

        projectTreeComposite.setCurTabItem(selectionTabItem);

    }

    /**
     * 显示进度，再显示内容
     */
    private void doNotifyOpenSelTabItemEx(final CTabItem selectionTabItem)
    {
        // A tab that already holds a control is left as it is here.
        if (selectionTabItem.getControl() != null)
        {
            return;
        }
        // The opening work runs inside an unknown-step progress dialog. syncExec makes
        // openSelTabItem run on the display thread whichever thread calls the runnable, because
        // SWT widgets may only be created there.
        WidgetFactory.runUnknownStepProgress(
            tabFolder.getShell(), "初始化界面",
            new IRunnableWithProgress() {

            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                InterruptedException
            {
                monitor.beginTask("正在初始化界面……", IProgressMonitor.UNKNOWN);
                Display.getDefault().syncExec(new Runnable() {
                    public void run()
                    {
                        openSelTabItem(selectionTabItem);
                    }
                });
            }
        });
    }

    /**
     * 判断当前项目内对象是否需要更新视图
     */
    private boolean canRefreshView()
    {
        // Returns true when there is no helper, no selected tree item, or the item's root is not a
        // Project, and also when the root is this helper's project. It returns false only for an
        // item rooted in a different Project.
        ProjectHelperManager manager = ProjectHelperManager.getInstance();
        ProjectHelper helper = manager.getProjectHelper(project);

        CostItem costItem = getSelectedItem();
        if (helper == null || costItem == null)
        {
            return true;
        }

        if (!(costItem.getRoot() instanceof Project))
        {
            return true;
        }

        if (helper.getProject() == costItem.getRoot())
        {
            return true;
        }

        return false;
    }

    /**
     * 根据页签视图级别，记录选中页签
     * 
     * @param cItem
     * @param selPrjType
     * @return void
     */
    public void setPrjSelIndexMap(CostItem cItem, String selPrjType)
    {
        // Converts the item and type to a level first, so a contracted item is stored under its
        // "PS" level.
        String showlv = genShowLevel(cItem, selPrjType);
        setPrjSelIndexMap(showlv);
    }

    // 记录指定级别当前选中的页签名称
    private void setPrjSelIndexMap(String currentLevel)
    {
        // The tab is remembered by its text, so it is found again only if a tab with the same text
        // exists after the rebuild; with no selection nothing is stored.
        CTabItem selection = tabFolder.getSelection();
        if (selection != null)
        {
            selectionNameMap.put(currentLevel, selection.getText());
        }
    }

    /**
     * Adds the "PS" prefix when the progress settlement service reports a contract for the item.
     * Example: type "X" with a contracted item gives "PSX". With a null item or no service
     * available, the type is returned unchanged.
     */
    public String genShowLevel(CostItem cItem, String selPrjType)
    {
        if (cItem == null)
        {
            return selPrjType;
        }
        IProgressSettlementService service =
            ServiceFactory.createService(IProgressSettlementService.class);

        if (service == null)
        {
            return selPrjType;
        }
        else if (service.hasContract(cItem))
        {
            selPrjType = "PS" + selPrjType;
        }

        return selPrjType;
    }

    /**
     * 当前显示级别
     */
    private String curShowLevel = "";

    /**
     * 根据cItem 切换当前项目级别，更新视图及页签集合
     */
    public boolean doPrjTreeSelectChange(CostItem cItem, String selPrjType)
    {

        // Example: while level A shows tab "T", a switch to level B stores A→"T" first, then sets
        // the level to B and rebuilds. Returning to A later reselects "T". It returns true only
        // when the level actually changed and the tabs were rebuilt; on the very first switch the
        // old level is "".
        String newShowLevel = genShowLevel(cItem, selPrjType);

        if (!StringUtil.sameStr(curShowLevel, genShowLevel(cItem, selPrjType)))
        {
            // 设置工程树页签和页签选择页面对应
            setPrjSelIndexMap(curShowLevel);

            // 重置当前级别
            curShowLevel = newShowLevel;
            // 页签切换
            showView();
            return true;

        }
        return false;
    }

    /**
     * 刷新视图
     */
    public void showView()
    {

        // Selection listeners are detached while tabs are disposed, created and selected, so
        // intermediate selection changes do not open content. doSelectTabItem(level, name) opens
        // the chosen tab directly instead, and the listeners are restored at the end.
        Listener[] listeners = EventUtil.reomveListener(tabFolder, SWT.Selection);

        // Every level change discards all tabs and creates the new level's set from scratch.
        disposeTabItems();

        List<TabItemModel> tabItems = getTabItemsByLevel(tabItemsArrangeList, curShowLevel);
        // A level without tabs leaves the folder empty.
        if (!CollectionUtil.isEmpty(tabItems))
        {
            doCreateTabItems(tabItems, curShowLevel);
            doSelectTabItem(curShowLevel, getDefaultTabItemIndex(tabItems));
            ColorUtils.setControlBackground(tabFolder);
        }

        EventUtil.resumeListener(tabFolder, listeners, SWT.Selection);

    }

    /**
     * Returns the name of the first model flagged as the default page, or null when none is
     * flagged.
     */
    private String getDefaultTabItemIndex(List<TabItemModel> tabItems)
    {
        if (CollectionUtil.isEmpty(tabItems))
        {
            return null;
        }
        for (int i = 0; i < tabItems.size(); i++)
        {
            TabItemModel tabItemModel = tabItems.get(i);
            if (tabItemModel.isDefaultPage())
            {
                return tabItemModel.getName();
            }
        }
        return null;
    }

    /**
     * 选中该级别上次选中的页签，没有则选中默认页签
     * 
     * @param currentLevel
     * @param name
     */
    private void doSelectTabItem(String currentLevel, String name)
    {

        // Order of choice: the name remembered for this level, otherwise the default tab name,
        // otherwise the first tab. If a remembered name exists but no tab carries it, the default
        // is not tried and the first tab is used.
        if (tabFolder.getItemCount() == 0)
        {
            return;
        }

        CTabItem cItem = null;

        if (selectionNameMap.containsKey(currentLevel))
        {
            String preTabName = selectionNameMap.get(currentLevel);
            cItem = CTabFolderUtil.findCTabItem(tabFolder, preTabName);

        }
        else
        {
            if (!StringUtil.isStringEmptyOrNull(name))
            {
                cItem = CTabFolderUtil.findCTabItem(tabFolder, name);
            }
        }

        selectTabItem(cItem == null ? tabFolder.getItem(0) : cItem);

    }

    /**
     * 
     * @param cTabItem
     */
    public void selectTabItem(CTabItem cTabItem)
    {
        // A null item selects index 0. Reselecting the current item returns without reopening.
        // Content is opened here by calling doSelectTabItem, not by the folder's selection
        // listener.
        if (cTabItem == null)
        {
            tabFolder.setSelection(0);
        }
        else
        {
            if (cTabItem == tabFolder.getSelection())
            {
                return;
            }

            tabFolder.setSelection(cTabItem);
        }

        doSelectTabItem();
    }

    private void doCreateTabItems(List<TabItemModel> tabItems, String currentLevel)
    {
        for (TabItemModel tabItemModel : tabItems)
        {
            // Each model names a tab class that must have a public constructor taking (CTabFolder,
            // TabItemModel, String). The instance is not kept; the new tabs are later reached
            // through tabFolder.getItems().
            TabItemModel.CreateCls createClass = tabItemModel.getTabItemClass();
            String name = createClass.getName();
            // 该版本不创建备案特征页签
            if (ApplicationInfo.isTBVersion && StringUtil.sameStr("备案特征", tabItemModel.getName()))
            {
                continue;
            }

            ClassUtil.newInstance(
                this.getClass().getClassLoader(), name, new Class[] { CTabFolder.class,
                    TabItemModel.class, String.class }, new Object[] { tabFolder, tabItemModel,
                    currentLevel });

        }

    }

    /**
     * 根据视图级别获取页签集合
     * 
     * @param viewsArrange
     * @param currentLevel
     * @return List<TabItemModel>
     */
    private List<TabItemModel> getTabItemsByLevel(List<TabItemViewsArrange> viewsArrange,
        String currentLevel)
    {
        // The first arrangement whose level equals the current one wins. getLevel is called on
        // every arrangement up to that match, so each of them must have a non-null level. With no
        // match, an empty list is returned.
        List<TabItemModel> result = new ArrayList<TabItemModel>();

        if (CollectionUtil.isEmpty(viewsArrange))
        {
            return result;
        }

        for (TabItemViewsArrange tabItemViewsArrange : viewsArrange)
        {
            if (tabItemViewsArrange.getLevel().equals(currentLevel))
            {
                result = tabItemViewsArrange.getTabItems();
                break;
            }
        }
        return result;
    }

    private void disposeTabItems()
    {

        // Only the tab items are disposed here; the holder's cache is not touched.
        CTabItem[] items = tabFolder.getItems();
        for (CTabItem cTabItem : items)
        {
            cTabItem.dispose();
        }
    }

    @Deprecated
    private int getViewSecondaryID()
    {
        // A secondary id that is not an integer maps to -1 before the helper lookup.
        String secondaryId = getViewSite().getSecondaryId();

        if (NumberUtil.isInt(secondaryId))
        {
            return Integer.valueOf(secondaryId);
        }
        return -1;
    }

    private Project initProject() throws RemoteBusinessException
    {
        Project project = null;
        // A helper must exist for the secondary id, since it is dereferenced at once. When it
        // holds no project, null is returned before any listener is added.
        ProjectHelper ph =
            ProjectHelperManager.getInstance().getProjectHelper(getViewSecondaryID());
        if (ph.getProject() == null)
        {
            return project;
        }
        project = ph.getProject();
        ProjectDataModel pdm = ph.getCurPrjDataModel();
        // Both survey items must exist, because getValue is called on them without a check.
        SurveyItem sItemCode = project.getSurvey().getItemByName("工程编号");
        SurveyItem sItemName = project.getSurvey().getItemByName("工程名称");

        String sCode = sItemCode.getValue();
        String sName = sItemName.getValue();

        if (sCode == null)
        {
            sCode = "";
        }

        if (sName == null)
        {
            sName = "";
        }

        // Null code and name on the data model are replaced with empty strings.
        if (pdm.getCode() == null)
        {
            pdm.setCode("");
        }

        if (pdm.getName() == null)
        {
            pdm.setName("");
        }

        // 监听工程修改状态
        addProjectDirtyListener(project);

        return project;
    }

    private void addProjectDirtyListener(Project project)
    {
        if (project == null)
        {
            return;
        }
        // One shared dirty listener instance serves every project.
        project.addDirtyListener(ProjectDirtyListener.getInstance());
    }

    public void setFocus()
    {
    }

    public boolean isTabItemChangeable()
    {
        // Tabs may change freely when the current level has no fee-rate tab or that tab is hidden;
        // otherwise the user may be asked first.
        FeeRateComposite feeRateComposite = getFeeRateComposite();
        if (feeRateComposite == null || !feeRateComposite.isVisible())
        {
            return true;
        }

        return isApplyChangeFeeRate(feeRateComposite);
    }

    private boolean isApplyChangeFeeRate(FeeRateComposite feeRateComposite)
    {
        boolean isDirty = feeRateComposite.checkDirty();
        boolean isNewDLQF = feeRateComposite.isNewDLQF();
        // 0：是，1：否，其他：取消
        int result = 1;
        // A dialog appears only when the new-DLQF flag and the dirty flag differ. When both are
        // true or both false, result stays 1 and the switch is allowed. An answer of 0 applies the
        // change and allows the switch, 1 allows it without applying, and any other answer blocks
        // it.
        if (isNewDLQF && !isDirty)
        {
            result = DialogAssistant.openQuestionWithCancel("当前分部取费设置与单位取费设置相同，是否要应用独立取费？");
        }
        else if (!isNewDLQF && isDirty)
        {
            result = DialogAssistant.openQuestionWithCancel("当前页面的取费设置尚未应用，是否应用修改?");
        }

        if (result == 0)
        {
            feeRateComposite.applyChange();
        }
        if (result != 0 && result != 1)
        {
            return false;
        }
        return true;
    }

    private FeeRateComposite getFeeRateComposite()
    {
        FeeRateCTabItem feeRateCTabItem = getFeeRateCTabItem(curShowLevel);
        return feeRateCTabItem == null ? null : feeRateCTabItem.getFeeRateComposite();
    }

    /**
     * 获取指定级别的取费页签
     * 
     * @param currentLevel
     * @return FeeRateCTabItem
     */
    private FeeRateCTabItem getFeeRateCTabItem(String currentLevel)
    {
        // Returns null for an empty level, as before the first level switch when the level is "".
        // Only a fee-rate tab built for this exact level matches.
        CTabItem[] items = tabFolder.getItems();
        if (CollectionUtil.isEmpty(items) || StringUtil.isStringEmptyOrNull(currentLevel))
        {
            return null;
        }

        FeeRateCTabItem result = null;
        for (CTabItem cTabItem : items)
        {
            if (cTabItem instanceof FeeRateCTabItem)
            {
                FeeRateCTabItem feeRateCTabItem = (FeeRateCTabItem) cTabItem;
                if (currentLevel.equals(feeRateCTabItem.getCurrentLevel()))
                {
                    result = feeRateCTabItem;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 判断取费页签是否修改 <br>
     * 
     * @return boolean
     */
    public boolean isFeeTabItemDirty()
    {
        // A hidden fee-rate tab never counts as dirty.
        FeeRateComposite feeRateComposite = getFeeRateComposite();
        if (feeRateComposite == null || !feeRateComposite.isVisible())
        {
            return false;
        }
        else if (feeRateComposite.checkDirty())
        {
            return true;
        }

        return false;
    }

    public void updataPartTitle(String partName)
    {
        // Example: "ABCDEFG" becomes "ABCDE...". An empty name falls back to the project name, but
        // the tooltip still gets the original partName.
        String showTitle = partName;
        // 名称为空时使用工程名
        if (StringUtil.isStringEmptyOrNull(partName))
        {
            showTitle = project.getName();
        }

        // 当过长的时候截取
        if (showTitle != null && showTitle.length() > 5)
        {
            showTitle = showTitle.subSequence(0, 5) + "...";
        }
        // 设置视图标题
        setPartName(showTitle);

        // 显示额外的title提示
        setTitleToolTip(partName);

    }

    public ISelection getUnitCostSelection(ISelection selection)
    {
        // Changes the selection only for unit-cost projects, and only when a UnitProject with
        // children is selected. The selection must be a StructuredSelection because of the cast.
        if (project == null || !project.isUnitCost())
        {
            return selection;
        }
        StructuredSelection treeSelection = (StructuredSelection) selection;
        Object firstElement = treeSelection.getFirstElement();
        if (firstElement instanceof UnitProject)
        {
            // The first child becomes the target, and a path is built upward through its owners.
            // Example: child C owned by B owned by project P gives the path [P, B, C]. If the
            // owner chain ends without a Project, the path has no project root.
            List<BaseItem> children = ((UnitProject) firstElement).getChildren();
            if (!CollectionUtil.isEmpty(children))
            {
                BaseItem baseItem = children.get(0);
                List<Object> path = new ArrayList<Object>();
                path.add(0, baseItem);
                IBaseItem parent = baseItem.getOwner();
                while (parent != null && !(parent instanceof Project))
                {
                    path.add(0, parent);
                    parent = parent.getOwner();
                }
                if (parent != null)
                {
                    path.add(0, parent);
                }
                TreePath treePath = new TreePath(path.toArray());
                return new TreeSelection(treePath);

            }
            return selection;
        }

        return selection;
    }

    /**
     * 刷新视图中所有选项卡，页签需实现IViewNeedRefresh接口
     */
    public void refreshAllTabItems()
    {
        if (tabFolder == null)
        {
            return;
        }
        // Only tabs whose content has been built and which implement IViewNeedRefresh are
        // refreshed.
        CTabItem[] items = tabFolder.getItems();
        if (CollectionUtil.isEmpty(items))
        {
            return;
        }
        for (CTabItem cTabItem : items)
        {
            Control control = cTabItem.getControl();
            if (control != null && cTabItem instanceof IViewNeedRefresh)
            {
                ((IViewNeedRefresh) cTabItem).refreshView();
            }
        }
    }

    public void refreshAllTabItems(ISelection selection, boolean exceptReportTab)
    {
        if (tabFolder == null)
        {
            return;
        }
        CTabItem[] items = tabFolder.getItems();
        if (CollectionUtil.isEmpty(items))
        {
            return;
        }
        // Fee-rate and JJZBBook tabs get the raw selection and must implement
        // ISelectionTabListener because of the cast. Other listener tabs get the unit-cost
        // selection instead. The focused tab is refreshed last, with the selection its type would
        // get, and tabs without built content are skipped.
        ISelection newSelection = getUnitCostSelection(selection);
        CTabItem focusTabItem = getFocusTabItem();
        CTabItem lastRefreshitem = null;
        ISelection refreshSelection = null;

        for (CTabItem cTabItem : items)
        {
            if (exceptReportTab && cTabItem instanceof ReportCTabItem)
            {
                continue;
            }
            Control control = cTabItem.getControl();

            if (control == null)
            {
                continue;
            }
            if (cTabItem instanceof FeeRateCTabItem || cTabItem instanceof JJZBBookCTabItem)
            {
                if (cTabItem == focusTabItem)
                {
                    lastRefreshitem = cTabItem;
                    refreshSelection = selection;
                }
                else
                {
                    ((ISelectionTabListener) cTabItem).selectionChanged(selection);
                }
            }
            else if (cTabItem instanceof ISelectionTabListener)
            {
                if (cTabItem == focusTabItem)
                {
                    lastRefreshitem = cTabItem;
                    refreshSelection = newSelection;
                }
                else
                {
                    ((ISelectionTabListener) cTabItem).selectionChanged(newSelection);
                }
            }
        }
        // 当前页签最后刷新
        if (lastRefreshitem instanceof ISelectionTabListener)
        {
            ((ISelectionTabListener) lastRefreshitem).selectionChanged(refreshSelection);
        }
    }

    public void refreshTabItem(ISelection selection, CTabItem selectionTabItem)
    {
        // Skips tabs that are disposed or have no live content.
        if (selectionTabItem == null || selectionTabItem.isDisposed()
            || selectionTabItem.getControl() == null || selectionTabItem.getControl().isDisposed())
        {
            return;
        }

        // Unlike refreshAllTabItems, Material tabs here also get the raw selection rather than the
        // unit-cost one.
        if (selectionTabItem instanceof FeeRateCTabItem
            || selectionTabItem instanceof JJZBBookCTabItem
            || selectionTabItem instanceof MaterialCTabItem)
        {
            ((ISelectionTabListener) selectionTabItem).selectionChanged(selection);

        }
        else if (selectionTabItem instanceof ISelectionTabListener)
        {
            ISelection newSelection = getUnitCostSelection(selection);

            ((ISelectionTabListener) selectionTabItem).selectionChanged(newSelection);
        }
    }

    /**
     * 计算汇总表，刷新
     * 
     * @return void
     */
    public void refreshFlatSumCostCTabItem()
    {
        if (tabFolder == null)
        {
            return;
        }
        // Only summary tabs whose content has been built are recomputed.
        CTabItem[] items = tabFolder.getItems();
        if (CollectionUtil.isEmpty(items))
        {
            return;
        }
        for (CTabItem cTabItem : items)
        {
            Control control = cTabItem.getControl();
            if (control != null && cTabItem instanceof FlatSumCostCTabItem)
            {
                ((FlatSumCostCTabItem) cTabItem).refleshSubcostTab();
            }
        }
    }

    /**
     * 获取工程树中第一个选中项
     */
    public CostItem getSelectedItem()
    {
        // Needs the tree, so it fails if the part control never built it.
        return projectTreeComposite.getFirstSelectItem();
    }

    public void doSave(IProgressMonitor monitor)
    {
        // Saves through the manager, then refreshes the file entry from the data model of the
        // helper that holds this project, so that helper must exist.
        ProjectHelperManager instance = ProjectHelperManager.getInstance();
        instance.saveProject(project);
        WorkbenchMutualUtil.refreshFile(
            instance.getProjectHelper(project).getCurPrjDataModel(),
            ApplicationInfo.ApplicationType);
    }

    public void doSaveAs()
    {
    }

    public boolean isDirty()
    {
        // A read-only helper is never reported dirty, so the workbench offers no save for it.
        ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(project);
        if (projectHelper == null)
        {
            return false;
        }
        if (projectHelper.isDirty() && !projectHelper.isReadOnly())
        {
            return true;
        }
        return false;
    }

    /**
     * 通知工作台修改状态已变
     */
    public void fireDirtyChanged()
    {
        // The workbench reacts to PROP_DIRTY by asking isDirty again and updating the dirty
        // marker.
        firePropertyChange(PROP_DIRTY);
    }

    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public boolean isSaveOnCloseNeeded()
    {
        return true;
    }

    public int promptToSaveOnClose()
    {
        // Close type 0 returns YES without a dialog, so the workbench saves on close. A missing
        // helper returns CANCEL, which stops the close.
        int type = GlobalParamsUtils.getCloseProjectType();
        if (type == 0)
        {
            return ISaveablePart2.YES;
        }
        ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(project);
        if (projectHelper == null)
        {
            return ISaveablePart2.CANCEL;
        }
        ProjectDataModel prjModel = projectHelper.getCurPrjDataModel();

        SavePrjConfirmDialog saveDialog =
            new SavePrjConfirmDialog(getSite().getShell(), prjModel.getPath(), "是否保存当前打开的工程？");

        int open = saveDialog.open();

        // A YES answer turns into CANCEL when AccessControlHandler.controlSave() returns true, so
        // the view stays open unsaved.
        if (open == ISaveablePart2.YES && AccessControlHandler.controlSave())
        {
            open = ISaveablePart2.CANCEL;
        }
        // The clipboard is cleared only when the close goes ahead (YES or NO) and the clipboard
        // holds this project's content.
        if (open == ISaveablePart2.YES || open == ISaveablePart2.NO)
        {
            ClipBoardManager instance = ClipBoardManager.getInstance();
            if (instance.isCurrentProject(project))
            {
                instance.clear();
            }
        }
        return open;
    }

    /**
     * 按需重新定位工程树
     */
    public void retargetItemOnNeed()
    {
        projectTreeComposite.reTargetProjectTreeOnNeed();
    }

    /**
     * 更新工程树工具按钮状态
     */
    public void refreshProjectTreeToolbar()
    {
        // The tree is null when loading the project failed, so this call is guarded.
        if (projectTreeComposite == null)
        {
            return;
        }
        projectTreeComposite.getProjectAction().setCommonActionEnable();
    }

    /**
     * 隐藏工程树
     */
    public void hideProjectTree()
    {
        // The first sash button belongs to the tree pane. The pane is collapsed only if it is
        // expanded, and then the button's click handling runs.
        SimpleSashButton[] sashButtons = sashForm.getSashButtons();
        SimpleSashButton simpleSashButton = sashButtons[0];
        if (!simpleSashButton.isCollapsed())
        {
            sashForm.doCollapsePart(simpleSashButton);
            simpleSashButton.doSashButtonClick();
        }

    }

    /**
     * 显示工程树
     */
    public void resumeProjectTree()
    {
        SimpleSashButton[] sashButtons = sashForm.getSashButtons();
        SimpleSashButton simpleSashButton = sashButtons[0];
        // The reverse of hideProjectTree: the pane is restored only if it is collapsed.
        if (simpleSashButton.isCollapsed())
        {
            sashForm.doRusume(simpleSashButton);
            simpleSashButton.doSashButtonClick();
        }
    }

    public TabItemControlHolder getTabItemControlHolder()
    {
        return tabItemControlHolder;
    }

    /**
     * 
     * 创建所有主控件 <br>
     * 
     * @return void
     */
    public void createAllContainerComposite()
    {
        // Passes every level's arrangement, so content containers are created for all levels, not
        // only the current one.
        tabItemControlHolder.createAllContainerComposite(tabItemsArrangeList);
    }

    /**
     * 
     * 清除各级别记录的选中页签 <br>
     * 
     * @return void
     */
    public void clearSelectionMap()
    {
        // After clearing, each level falls back to its default tab, or the first tab, on its next
        // showView.
        selectionNameMap.clear();
    }
}
