/*
 * Shows a cost project as a single-column tree with an action toolbar above it and, below it, a
 * bid-score panel and a read-only total-price row. The tree's input is a virtual root whose only
 * child is the project. Selecting a node forwards the selection to the detail view's tabs and runs
 * "SELECTCOSTITEM" for summary-type nodes. The last handled selection, the current tab and a
 * snapshot of the selected node are kept as fields so that repeat events are ignored, tab locks
 * are honoured and a deleted node's neighbour can be reselected. The project's total and bid
 * listeners refresh the bottom panels, and the composite supplies UI mementos for command history.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IProjectControllingChangeListener;
import com.drametia.atom.cost.business.project.IProjectTotalChangeListener;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.material.MaterialToolTipBody;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.CTabItem.intf.TabItemChangeListenerUtils;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.frame.project.ProjectTreeCelllRender;
import com.drametia.atom.shell.frame.project.ProjectTreeGridLabelProvider;
import com.drametia.atom.shell.frame.project.dialog.BidScoreUtil;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.uimemento.ProjectTreeCompositeUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.ProjectUIMementoFetcher;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.qty.dialog.QtyListingEnvExpressionDialog;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.atom.shell.speclisting.ZCToolTip;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class ProjectTreeComposite extends BaseGridComposite implements IUIBackup,IRefreshFuncStatus,IProjectTreeCompositeProvider ,
                                                                       IProjectTotalChangeListener,IProjectControllingChangeListener
{
	// 负责树节点的定制
	private ProjectTreeCompositeCtrl viewCtrl;
	// 右侧的大容器面版
	private ProjectDetailView projectDetailView;
	// view的工具栏
	private ToolBar toolBar;
	// 维护选择状态
	private ISelection lastSelection;
	// 选中的tabItem
	private CTabItem curTabItem;
	// 动作处理
	private ProjectTreeActionHolder actionHolder;
	protected ProjectActionGrp prjActionGrp;
	/**
	 * Snapshot of the node handled most recently, with its owner and position at that time,
	 * rebuilt on every handled selection change. reTargetProjectTreeOnNeed reads it after the node
	 * has gone from the tree.
	 */
	protected ProjectSelectItem selectItem;
	protected ProjectTreeCelllRender prjNameCellRender;
	private Text totalText;
	private BidContentCompiste bidContentCompiste;
	
	/** 虚拟根，工程作为其唯一的孩子 */
	private Project virtualRoot = new Project();
	
	// 虚拟根的第一个孩子即工程项目
	protected Project project = null;
	
	
	/**
	 * Plain holder for the selected node, its owner and its index within that owner; currentIndex
	 * stays 0 when there is no owner.
	 */
	public class ProjectSelectItem {
		public CostItem currentSelectItem;
		public  CostItem selectParent;
		public int currentIndex;
	}
	
	public ProjectTreeCelllRender getPrjNameCellRender() {
		return prjNameCellRender;
	}

	public BidContentCompiste getBidContentCompiste() {
		return bidContentCompiste;
	}

	public Text getTotalText() {
		return totalText;
	}

	/**
	 * prjActionGrp is assigned only in createTopPart, so that method has already run by the time
	 * this constructor dereferences it. This composite registers itself as the project's total and
	 * bid listener, then computes the initial total and score once. The memento fetcher is
	 * registered under the project as its key.
	 */
	public ProjectTreeComposite(Composite parent, int style,ProjectDetailView projectDetailView) {
		super(parent, "GridTreeScheme.xml", style);
		this.projectDetailView = projectDetailView;
		this.prjActionGrp.setProjectDetailView(projectDetailView);
		project = projectDetailView.getProject();
		// 组装为虚拟工程
		virtualRoot.add(project);
		project.addTotalChangeListener(this);
		project.addBidChangeListener(this);
		
		gridTreeViewer.setInput(virtualRoot);
		updateProjectTotal();
		updateProjectBidScore();
		
        CommandHistoryManager.getInstance().registerBackupFetcher(project, new ProjectUIMementoFetcher(this));
		initialTreeExpandStatus();
		
		// 名称列宽度随表格宽度变化
		grid.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// With the header hidden and only the name column shown, the column tracks the
				// grid's client width so that it always fills the view.
				getNameColumn().setWidth(grid.getClientArea().width);
			}
		});

		prjNameCellRender = new ProjectTreeCelllRender();
		getNameColumn().setCellRenderer(prjNameCellRender);
		
		//自定义菜单
		prjActionGrp.buildToolItemPopMenu(this.toolBar);
		
	}
	
	/**
	 * Falls back to column 0 when the column generator has no viewer registered under "name".
	 */
	private GridColumn getNameColumn() {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("name");
		if(gridViewerColumn == null) {
			return grid.getColumn(0);
		}
		return gridViewerColumn.getColumn(); 
	}
	
	
	
	/**
	 * Overridden as empty; this class attaches its grid listeners in addTreeViewerListener
	 * instead.
	 */
	@Override
	protected void registerGridEvent() {
	}

	/**
	 * Actions are created first, then the controller, then the action group that builds the
	 * toolbar from them. The order matters because createGridPart later uses prjActionGrp for
	 * menus and listeners.
	 */
	@Override
	public Control createTopPart(Composite parent) {
		actionHolder = new ProjectTreeActionHolder(this);
		actionHolder.createActions();
		viewCtrl = new ProjectTreeCompositeCtrl(this);
		prjActionGrp = createActionGroup();
		toolBar = prjActionGrp.fillActionToolBars(this,false,SWT.FLAT);
		return toolBar;
	}

	
	protected ProjectActionGrp createActionGroup() {
		return new ProjectActionGrp(this);
	}
	
	/**
	 * The grid shows no header, row header or lines, and mouse-move tracking is turned off, so it
	 * reads as a plain tree.
	 */
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		grid.setHeaderVisible(false);
		grid.setRowHeaderVisible(false);
		grid.setCellSelectionEnabled(true);
		grid.setLinesVisible(false);
		grid.setMouseMoveEnable(false);
	}
	

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		gridTreeViewer.setLabelProvider(new ProjectTreeGridLabelProvider());
		createTreeMenus();
		addTreeViewerListener();
	}
	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ProjectContentProvider());
	}

	/**
	 * 显示视图并选中工程节点
	 */
	public void initTabItems() {
		projectDetailView.showView();
		// The virtual root's item 0 is the project, so the view opens with the project node
		// selected.
		gridTreeViewer.setSelection(new StructuredSelection(virtualRoot.getItem(0)));
	}
	
	private void initialTreeExpandStatus() {
		// Level 3 is counted from the viewer input, which is the virtual root rather than the
		// project itself.
		gridTreeViewer.expandToLevel(3);		
	}
	
	@Override
	public CostItem getFirstSelectItem() {
		// Returns null when nothing is selected. Callers that test node types with instanceof
		// therefore take the no-match branch.
		GridItem item = GridUtil.getFirstSelectItem(gridTreeViewer);
		if(item == null){
			return null;
		}
		return (CostItem)item.getData(); 
	}
	
	@Override
	public List<CostItem> getSelectCostItmes() {
		List<GridItem> treeItems = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		// Returns null rather than an empty list when nothing is selected. Selected rows whose
		// data is not a CostItem are skipped, and the order follows the UI order of the rows.
		if (CollectionUtil.isEmpty(treeItems)) {
			return null;
		}
		List<CostItem> result = new ArrayList<CostItem>();
		for( GridItem ti : treeItems) {
			Object itemData = ti.getData();
			if( itemData instanceof CostItem){
				result.add((CostItem)itemData);
			}
		}
		return result;
	}
	
	/**
	 * Reports whether the point lies on the expand/collapse toggle, as judged by the name column's
	 * renderer. A missing row or point counts as not over it.
	 */
	protected boolean overToggle(Point mousePoint,GridItem mouseItem) {
		if(mouseItem == null) {
			return false;
		}
		if(mousePoint == null) {
			return false;
		}
		GridColumn nameColumn = getNameColumn();
		DefaultCellRenderer cellRenderer = nameColumn.getCellRenderer();
		return cellRenderer.overToggle(mouseItem,mousePoint);
	}
	
	private void addTreeViewerListener() {
		//去掉不能选中CCItem的限制
		Listener[] listeners= grid.getListeners(SWT.MouseDown);
		// Detaching the grid's existing MouseDown listeners and adding them back after the adapter
		// below places that adapter ahead of them in dispatch order.
		if(!CollectionUtil.isEmpty(listeners)) {
			for(Listener listener : listeners) {
				grid.removeListener(SWT.MouseDown, listener);
			}
		}
		//这里 是否需要禁止右键
		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
			}
		});
		if(!CollectionUtil.isEmpty(listeners)) {
			for(Listener listener : listeners) {
				grid.addListener(SWT.MouseDown, listener);
			}
		}
		this.grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Point mousePoint = new Point(e.x,e.y);
				//查看是否在展开按钮上
				GridItem mouseItem = grid.getItem(mousePoint);
				// A double-click on the toggle only expands or collapses the node; it must not
				// also start a rename.
				if(overToggle(mousePoint,mouseItem)) {
					return;
				}
				doDoubleClickModifyName();
			}
		});
		
		this.gridTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ZCToolTip.close();
				
				// The order of checks below decides the outcome. Non-structured or empty
				// selections refresh the action state only, and an empty one also clears
				// lastSelection. A selection equal to the last one is dropped. A locked tab rolls
				// the tree back.
				ISelection selection = event.getSelection();
				// 过滤掉不是树列表激活的选择
				if ( !(selection instanceof StructuredSelection)) {
					prjActionGrp.afterTreeItemSelect();
					return;
				}
				StructuredSelection structuredSelection = (StructuredSelection)selection;
				if (structuredSelection.isEmpty()) {
					prjActionGrp.afterTreeItemSelect();
					lastSelection = null;
					return;
				}

				// 相同的不用切换选内容
				if (selection.equals(lastSelection)) {
					return;
				}
				
				// tabItem不可切换时不允许切换其他内容
				if(lastSelection != null && 
						!projectDetailView.isTabItemChangeable() ) {
					
					// 重新设回
					gridTreeViewer.setSelection(lastSelection);
					// Re-selecting lastSelection fires this listener again, but that event equals
					// lastSelection and stops at the equality check, so there is no loop.
					return;
				}

				prjActionGrp.setCommonActionEnable();
				
				// 切换前，停止取消编辑状态
				TabItemChangeListenerUtils.doBeforeSwitchProjectTreeNode(curTabItem);
				// 树设置成节点切换后的状态
				prjActionGrp.afterTreeItemSelect();
				
				try {
					// 刷新期间冻结重绘
					grid.setRedraw(false);
					
					CostItem costItem = getFirstSelectItem();
					// lastSelection is recorded before treeSelectionChange runs. Any event for the
					// same selection raised during that work then returns early at the equality
					// check.
					lastSelection = selection;
					treeSelectionChange(costItem);
					
				} finally {
					// 恢复选择刷新
					grid.setRedraw(true);
					// The finally block restores redraw and keyboard focus even if
					// treeSelectionChange throws.
					grid.forceFocus();		
				}	
			}

		});
		
		//注册grid树控键事件
		grid.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				doKeyPreee(e);
			}

		});
	}
	
	private void treeSelectionChange(CostItem costItem){
		
		// The comparison uses the previous snapshot, because setSelectItem has not yet replaced
		// it. The quota dialog closes only when a different node is chosen.
		if(selectItem != null && selectItem.currentSelectItem != costItem) {
			//切换新节点时，关闭对话框
			QuotaDetailDialog.getInstance(null).close();
		}
		
		setSelectItem(costItem);
		
		// Only project, subproject, unit, spec-listing, unit-cost spec and caption nodes run
		// "SELECTCOSTITEM"; other nodes get no extra work here.
		if( costItem instanceof Project ||
				costItem instanceof SubProject ||
				costItem instanceof UnitProject ||
				costItem instanceof SpecListing ||
				viewCtrl.isUnitCostSpecNode(costItem) ||
				costItem instanceof Caption) {
			// 从树重新选到这些节点时需要计算合计
			prjActionGrp.runAction("SELECTCOSTITEM");
		}
	}
	
	private void setSelectItem(CostItem costItem) {
		if(costItem != null)  {
			selectItem = new ProjectSelectItem();
			selectItem.currentSelectItem = costItem;
			CostItem owner = (CostItem)costItem.getOwner();
			selectItem.selectParent = owner;
			if(owner != null) {
				// The index is taken now because reTargetProjectTreeOnNeed uses it after the node
				// may have been removed from this owner.
				selectItem.currentIndex = owner.indexOf(costItem);
			}
		}else {
			selectItem = null;
		}
	}
	
	/** 获取选中节点的所有定额子节点 **/
	@Override
	public List<Quota> getSelectQuotas(){
		
		List<Quota> quotas = null;
		CostItem costItem = getFirstSelectItem();
		// Assumes a node is selected. Captions supply their related quotas; any other node
		// supplies its children of class Quota.
		if( costItem instanceof Caption ) {
			Caption caption = (Caption) costItem;
			quotas = caption.getRelatedQuotaChildren();
		}else {
			quotas = costItem.getChildrenByClass(Quota.class);
		}
		return quotas;
	}
	
	public List<Listing> getSelectListings(){
		
		List<Listing> listings = null;
		CostItem costItem = getFirstSelectItem();
		// Same branching as getSelectQuotas, but for Listing nodes.
		if( costItem instanceof Caption ) {
			Caption caption = (Caption)costItem;
			listings = caption.getRelatedListing();
		}else {
			listings = costItem.getChildrenByClass(Listing.class);
		}
		return listings;
	}
	
	@Override
	public Project getProject() {
		return this.project;
	}
	
	public void afterShowOrRefreshView() {
		// 关闭切换窗口
		SelectionDialog.getInstance(null).close();
		QtyListingEnvExpressionDialog.getInstance().close();
	}

	public void refreshCurVisibleTabItem(ISelection selection) {
		projectDetailView.refreshTabItem(selection,projectDetailView.getFocusTabItem());
	}
	
	@Override
	public void refreshCurTabItem() {
		projectDetailView.refreshTabItem(gridTreeViewer.getSelection(),getCurTabItem());
	}

	private void createTreeMenus() {
		// Create menu manager.
		MenuManager menuMgr = new MenuManager();
		// Create context menu.
		Menu menu = menuMgr.createContextMenu(grid);
		prjActionGrp.fillContextMenu(menuMgr);
		grid.setMenu(menu);
	}
	
	
	/**
	 * The quota dialog closes only on a real tab change. The selected node's root project is
	 * registered with MateDestUtil whenever the root is a Project.
	 */
	public void setCurTabItem(CTabItem selectionTabItem) {	
		if(curTabItem != selectionTabItem) {
			QuotaDetailDialog.getInstance(null).close();
		}
			
		curTabItem = selectionTabItem;
		CostItem costItem = getFirstSelectItem();
		if(costItem != null && costItem.getRoot() instanceof Project) {
			//要保持记录
	    	MateDestUtil.regDestFrom((Project)costItem.getRoot());
		}
		
		// Tabs that implement ISelectionTabListener are refreshed in place through tabItemVisible.
		// Any other tab gets a full tree refresh.
		if(selectionTabItem instanceof ISelectionTabListener) {
			tabItemVisible(selectionTabItem);
		}else {
			// 当不是轻量级CTabItem则全部刷新
			try {
				// 清空最后的选择，使之后的选择可以切换
				lastSelection = null;
				// lastSelection was cleared first so that the next selection event, even one equal
				// to the old selection, is not dropped.
				gridTreeViewer.refresh();
			}catch(Exception e) {
			}
		}
	}
	
	/**
	 * Pop-up dialogs and tooltips tied to the old tab are closed before the new tab is refreshed
	 * with the current tree selection and the shared toolbar actions are updated.
	 */
	protected void tabItemVisible(CTabItem selectionTabItem){
		SelectionDialog.getInstance(null).close();
		QtyListingEnvExpressionDialog.getInstance().close();
		MaterialToolTipBody.close(0);
		
		curTabItem = selectionTabItem;

		projectDetailView.refreshTabItem(gridTreeViewer.getSelection(), selectionTabItem);
		ToolbarStatusHelper.refreshCommonAction(selectionTabItem, projectDetailView);
	}
	
	public void refreshWhenSpecListing(CostItem item){
		// 措施类节点执行选中动作，其他节点刷新当前可见的tabItem
		if( item instanceof SpecListing || viewCtrl.isUnitCostSpecNode(item) || item instanceof Caption || 
				(item instanceof UnitProject && project.isUnitCost()) ) {
			// 从树重新选到这些节点时需要计算合计
			prjActionGrp.runAction("SELECTCOSTITEM");
		} else {
			refreshCurVisibleTabItem(new StructuredSelection(item));
		}
	}
	
	/**
	 * Runs only when a snapshot with an owner exists. If the node is still among the project's
	 * items of its class, the selection is left alone. Otherwise the sibling at the old index is
	 * chosen, clamped to the last child: an old index of 4 under an owner now holding 3 children
	 * selects index 2. An owner with no children is selected itself.
	 */
	public void reTargetProjectTreeOnNeed(){
		if(selectItem != null && selectItem.selectParent!= null){
			List<CostItem> children = getProject().getChildrenByClassNCast(selectItem.currentSelectItem.getClass());
			if(children.contains(selectItem.currentSelectItem)){
			   return;
			}
			CostItem selectParent = selectItem.selectParent;
			BaseItem nextSelect = selectParent;
			if(selectParent.hasChildren()){
				int currentIndex = selectItem.currentIndex;
				int size = selectParent.getChildren().size();
				currentIndex = currentIndex<size? currentIndex:(size-1);
				nextSelect = selectParent.getItem(currentIndex);
			}
		      if(nextSelect!=null)
		      {
		    	  // 设置选中
		    	  gridTreeViewer.setSelection(new StructuredSelection(nextSelect));
		    	  
		      }
		}
	}
	
	public void refresh(){
		
		// 视图尚未构建时不刷新
		if(gridTreeViewer == null) {
			return;
		}
		try {
			grid.setRedraw(false);
			// An empty selection yields null, which fails every instanceof test, so nothing runs.
			CostItem costItem = (CostItem)((IStructuredSelection)gridTreeViewer.getSelection()).getFirstElement();
		    // 如果是工程或单位，则重新计算合计
			if( costItem instanceof Project ||
					costItem instanceof SubProject ||
					costItem instanceof UnitProject ||
					costItem instanceof SpecListing ||
					viewCtrl.isUnitCostSpecNode(costItem) ||
					costItem instanceof Caption) {
				// 从树重新选到这些节点时需要计算合计
				prjActionGrp.runAction("SELECTCOSTITEM");
			}

		}finally {
			grid.setRedraw(true);
		}
	}

	public void refresh(CostItem item) {
		if(item == null) {
			return;
		}
		// The view title is refreshed from the root project's name before the tree is refreshed
		// and the given node is expanded.
		IBaseItem root = item.getRoot();
		if(root instanceof Project) {
			projectDetailView.updataPartTitle(((Project)root).getName());
		}
		gridTreeViewer.refresh();
		gridTreeViewer.setExpandedState(item, true);
		
		//项目树总造价显示刷新
		projectDetailView.refreshFlatSumCostCTabItem();
		
		this.prjActionGrp.afterTreeItemSelect();
	}
	
	@Override
	public void selectionChanged(ISelection selection) {
		// Forwards the selection to the current tab only when that tab listens for selections.
		if(curTabItem != null && curTabItem instanceof ISelectionTabListener) {
			((ISelectionTabListener)curTabItem).selectionChanged(selection);
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		viewCtrl = null;
		virtualRoot = null;
		// PrintCons.costItem is a static field, so it is cleared here as well as the instance
		// references.
		PrintCons.costItem = null;
		lastSelection = null;
		actionHolder = null;
		project = null;
		selectItem = null;
	}
	
	public void refreshTree() {
		gridTreeViewer.refresh();
	}

	@Override
	public IUIMemento backup() {
		// The list only carries the memento out of the Runnable. syncExec returns after run has
		// finished, so exactly one element is present when get(0) runs.
		final List<IUIMemento> mementos = new ArrayList<>();
		
		// 在UI线程中生成备份
		grid.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
               ProjectTreeCompositeUIMemento memento = new ProjectTreeCompositeUIMemento(ProjectTreeComposite.this);
               // When the current tab can back itself up, its memento is nested inside the tree's
               // memento so that both are restored together.
               if(ProjectTreeComposite.this.curTabItem instanceof IUIBackup) {
           		  memento.add(((IUIBackup)ProjectTreeComposite.this.curTabItem).backup());
               }
		       mementos.add(memento);
            }
         });
		
		return mementos.get(0);
	}

	public void clearLastSelection() {
		this.lastSelection = null;
	}

	/**
	 * 刷新功能的使用状态 ，调用外部触发刷新之前需要刷新一下动作的状态 ，
	 * 防止初始化的时或其它外部触发未更新状态时出现有的功能不可用
	 */
	@Override
	public void refreshFuncStatus() {
		// Both import actions are switched under the same function name, so one switch setting
		// controls both.
		FunctionSwitcherFactory
		.getFuncSwitch()
		.toggleFunction(prjActionGrp.getAction("IMPORT05TABLE"), "导入单价分析表");
		FunctionSwitcherFactory
		.getFuncSwitch()
		.toggleFunction(prjActionGrp.getAction("IMPORT11TABLE"), "导入单价分析表");
	}

	
	public ProjectTreeCompositeCtrl getViewCtrl() {
		return viewCtrl;
	}

	@Override
	public ProjectDetailView getProjectDetailView() {
		return projectDetailView;
	}
	
	public CTabItem getCurTabItem() {
		return curTabItem;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}
	
	public ProjectActionGrp getProjectAction() {
		return prjActionGrp;
	}

	public ProjectTreeActionHolder getActionHolder() {
		return actionHolder;
	}

	@Override
	public ISelection getSelection() {
		return gridTreeViewer.getSelection();
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// The bid panel is created before the total row, so it sits above it. The row has three
		// columns: a label, a read-only right-aligned total field and a unit label.
		bidContentCompiste = new BidContentCompiste(parent, SWT.NONE);
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("总造价：");
		totalText = WidgetFactory.createText(composite, "", SWT.RIGHT | SWT.BORDER);
		totalText.setEditable(false);
		totalText.setBackground(ResourceManager.getColor(255, 250, 205));
		// The total field alone grabs the spare horizontal space and is indented 28 pixels from
		// the label.
		GridDataFactory.fillDefaults().grab(true,false).indent(28,0).applyTo(totalText);
		HLabel label2 = new HLabel(composite, SWT.NONE);
		label2.setText("元");
		return composite;
	}
	
	
    public void updateProjectTotal() {
        // syncExec runs the update on the UI thread and waits for it. The null and disposed check
        // covers calls made before createBottomPart or after disposal.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (totalText != null && !totalText.isDisposed()) {
                	String total = getTotal();
                	totalText.setText(total);
                }
            }
        });
    }

	/**
	 * Sources are tried in order: the survey item named "总造价" (a null value becomes "0"); then the
	 * project value "ZJHZQY"; then project.getTotal(). The last two are formatted by StringUtil.
	 * Without a project the result is "0".
	 */
	private String getTotal() {
		Project project = getProject();
		if(project!=null) {
			SurveyItem totalItem = project.getSurvey().getItemByName("总造价");
			if(totalItem != null) {
				String total = totalItem.getValue();
				return total == null ? "0":total;
			}
			// 兼容处理
			Double totalQY = project.getValueByName("ZJHZQY"); 
			if(totalQY == null) {
				totalQY = (Double)project.getTotal(); 
			}
			return StringUtil.formatDecimalByDef(totalQY);
		}
		return "0";
	}
	
	
	
    public void updateProjectBidScore() {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (project != null && bidContentCompiste != null && !bidContentCompiste.isDisposed()) {
                	// The bid panel is shown only while the project is in bidding and uses the 17
                	// cost quota; otherwise it is hidden.
                	if(project.isInBiding() && CostQuotaUtil.is17CostQuota(project)) {
                		GridData layoutData = (GridData)bidContentCompiste.getLayoutData();
                		// Clearing exclude as well as making the panel visible lets the layout
                		// give it space again, and layout() reflows the composite.
                		layoutData.exclude = false;
                		bidContentCompiste.setVisible(true);
                		layout();

                		// The score is computed from the same text shown in the total field,
                		// parsed back to a Double. It is stored in the bid model before the
                		// project is handed to the panel.
                		Double totalQY = Double.valueOf(getTotal()); 
                		ProjectBidModel projectBidModel = project.getProjectBidModel();
                		double score = BidScoreUtil.calcScore(totalQY, projectBidModel.getBidStandard(), projectBidModel.getScoreBase());
                		projectBidModel.setBidScore(score);
                		bidContentCompiste.setProject(project);
                		
                	}else {
                		hideBidPart();
                	}	
                }
            }
        });
    }

	public void hideBidPart() {
		//隐藏竞价显示
		GridData layoutData = (GridData)bidContentCompiste.getLayoutData();
		// Setting exclude takes the hidden panel out of the layout, so it leaves no empty gap.
		layoutData.exclude = true;
		bidContentCompiste.setVisible(false);
		layout();
	}
	
    /**
     *  项目树键盘事件监听处理：上移、下移、复制、剪切、粘贴、重命名、删除、汇总费用
     *  
     * @param e
     */
    protected void doKeyPreee(KeyEvent e) {
    	
		// Checks run in order and only the first match runs an action. Ctrl+T triggers "SUMFEE",
		// and unmatched keys do nothing.
		if(EventUtil.isMoveUpKeyEvent(e)){
			prjActionGrp.runAction("MOVEUP");
		}else if(EventUtil.isMoveDownKeyEvent(e)){
			prjActionGrp.runAction("MOVEDOWN");
		}else if(EventUtil.isCopyKeyEvent(e)) {
			prjActionGrp.runAction("COPY");
		}else if(EventUtil.isCutKeyEvent(e)) {
			prjActionGrp.runAction("CUT");
		}else if(EventUtil.isPasteKeyEvent(e)) {
			prjActionGrp.runAction("PASTE");
		}else if(e.keyCode == SWT.F2) {
			prjActionGrp.runAction("MODIFYNAME");
		}else if (e.character == SWT.DEL) {
			prjActionGrp.runAction("DEL");
		}else if(EventUtil.checkEventKey(e,SWT.CTRL,(int)'t')) {
			prjActionGrp.runAction("SUMFEE");
		}
    }
    
    protected void doDoubleClickModifyName() {
    	// 单位为SpecListing等不可以改名,在此处理
		CostItem selectItem = getFirstSelectItem();
    	// Nothing happens without a selection, and unit-cost spec nodes cannot be renamed by
    	// double-click.
    	if(selectItem != null && !viewCtrl.isUnitCostSpecNode(selectItem)) {
    		prjActionGrp.runAction("MODIFYNAME");
    	}
    }


}
