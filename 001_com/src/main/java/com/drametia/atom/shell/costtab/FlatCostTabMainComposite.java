/*
 * Shows one cost tab of a cost item as a flat tree grid, with a template combo and toolbar above
 * it and edit buttons below it, and lets the user switch the tab to another template. setCostTab
 * stores the tab and its owning item, rebuilds the TreeNode rows through FlatDataProvider, gets a
 * FlatCostTabCtrl from the tab strategy, and then feeds the grid, the detail observers and the
 * variable proposal provider. Row edits such as add, insert, delete and move are delegated to
 * FlatCostTabCompositeCtrl. Grid columns come from a scheme file read by ColumnGenerator; the
 * rate, expression, audit and ctrlTotal columns then get their own editing rules, and footers show
 * rounded totals. Switching templates builds a new FlatCostTab, carries audit data and control
 * totals across by item code, attaches the tab to its owner and recalculates the project.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.template.TemplateService;
import com.drametia.atom.shell.costtab.action.CustomCostTabService;
import com.drametia.atom.shell.costtab.action.MaintainCostTabTmpAction;
import com.drametia.atom.shell.costtab.action.SaveCostTab2TmpAction;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;
import com.drametia.atom.shell.costtab.rule.ILockRuleMgrSupport;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.costtab.strategy.TabStrategyFactory;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.RemarkCellRender;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridRowRender;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.ui.action.SetColorTagAction;
import com.drametia.atom.shell.ui.celleditor.VariableProposalCellEditor;
import com.drametia.atom.shell.util.grid.flatgrid.FlatContentProvider;
import com.drametia.atom.shell.util.grid.flatgrid.FlatDataProvider;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.atom.shell.util.inf.IQuotaCondSetObserverComposite;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TableComboTextCellEditor;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposalProvider;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

/**
 * Grid panel for one cost tab that is shared by several owner kinds (StepCost, SpecListing, Quota,
 * Project). Most behaviour depends on the current costTab and costItem pair, which only setCostTab
 * and applyCostTab replace.
 */
public class FlatCostTabMainComposite extends CommandComposite implements IQuotaConvertRelativeComposite, IQuotaCondSetObserverComposite, ICostTabDetailObserverComposite,
		SpecialCharObserver,IGridTreeViewerProvider,IBaseExpressionComp,ILockRuleMgrSupport {
	/** 费用定额 */
	protected CostTab costTab;
	/** 费用定额挂载的节点 */
	protected CostItem costItem;
	/**
	 * Created in createGridTreeViewer during construction; setCostTab and updateCostTab still
	 * check it for null before use.
	 */
	protected GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * Row model built from costTab's children, one TreeNode per FlatCalcCostItem; it is rebuilt
	 * whenever the tab changes and is shared with treeNodeCtrl and the viewer input.
	 */
	private List<TreeNode> treeNodeList;

	/** 控制器 */
	protected FlatCostTabCompositeCtrl compositeCtrl;
	/** 费用定额控制器 */
	private FlatCostTabCtrl costTabCtrl;
	/**
	 * Rebuilt in setCostTab over the same treeNodeList, so it always wraps the rows currently
	 * shown.
	 */
	private TreeNodeControler treeNodeCtrl;

	// 变量提示器
	private VariableContentProposalProvider costTabVarProvider;
	/**
	 * Data viewer registered for TreeNode rows before columns are generated; setCostTab hands it
	 * the current FlatCostTabCtrl.
	 */
	protected CalcCostItemDataViewer calcCostItemDataViewer;
	/**
	 * Chosen once in the constructor from the using class; it supplies the tab controller and
	 * performs refreshData.
	 */
	private ITabStrategy tabStrategy;
	/** 费用定额明细的观察器，用于刷新费用定额表格 */
	private List<ICostTabDetailObserverComposite> tabDetailObserver = new ArrayList<>();

	/** 字段与cellViewer对应集合 */
	private List<GridViewerColumn> gridViewerColumns;

	/** 字段与columnProperty对应集合 */
	private List<ColumnProperty> columnPropertyList;

	/** grid对应的dataviewers */
	private Map<Class<?>, AbstractDataViewer> dataViewers;
	
	/** 定额模板名称 */
	protected Combo cmbTemplate;
	
	/** 费用定额类型 StepCost 措施项目费（成本用） GF 规费 QT 其他项目费 */
	protected String tabType;
	
	/**
	 * Column definitions from the grid scheme, indexed by the focus cell's column number in
	 * insertSpecialChar.
	 */
	private List<ColumnProperty> columnList;
	
	/**
	 * Toolbar beside the template combo; setTabType copies its enabled state onto the combo.
	 */
	private ToolBar tbCostTab;
	
	// 费用模板表格的列配置文件
	protected String GRID_SCHEME = "auditCostTabTableScheme.xml";
	
	/**
	 * Builds every grid column from the scheme and holds the field-name-to-column map used by the
	 * column customisations and footers.
	 */
	protected ColumnGenerator columnGenerator;
	
	/**
	 * Popup for the Add button, shown only for StepCost tabs whose item passes is13CostQuota.
	 */
	private Menu addMenu;
	
	/**
	 * Popup for the Add button, shown only for StepCost tabs whose item passes is16CostQuota.
	 */
	private Menu add16Menu;
	
	/**
	 * Lazily cached project; only getProject sets it, so once found it stays the same even if
	 * setCostTab later changes costItem.
	 */
	private Project curProject = null;

	/**
	 * Top strip holding the template label, combo and toolbar; bottom strip holding the edit
	 * buttons.
	 */
	protected Composite cmpTop;
	protected Composite cmpBottom;
	
	/**
	 * Delete-key listener built by the controller and attached to the grid, exposed so other code
	 * can reach the same listener.
	 */
	private KeyListener keyListener;
	/**
	 * Resolves the project in order: the cached value, then the root of costItem if that root is a
	 * Project, then the active project from the view. The first value found is cached.
	 */
	public Project getProject() {
		if (curProject != null) {
			return curProject;
		}
		if (costItem != null) {
			IBaseItem root = costItem.getRoot();
			if (root instanceof Project) {
				curProject = (Project) root;
				return curProject;
			}
		}
		curProject = ProjectViewUtils.getActiveProject();
		return curProject;
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return this.dataViewers;
	}

	public List<ColumnProperty> getColumnPropertyList() {
		return columnPropertyList;
	}

	public void setColumnPropertyList(List<ColumnProperty> columnPropertyList) {
		this.columnPropertyList = columnPropertyList;
	}

	public List<GridViewerColumn> getGridViewerColumns() {
		return gridViewerColumns;
	}

	public void setGridViewerColumns(List<GridViewerColumn> gridViewerColumns) {
		this.gridViewerColumns = gridViewerColumns;
	}

	public FlatCostTabCtrl getCostTabCtrl() {
		return costTabCtrl;
	}

	public TreeNodeControler getTreeNodeCtrl() {
		return treeNodeCtrl;
	}

	public CostTab getCostTab() {
		return costTab;
	}

	/**
	 * Edit hook for flat rows; it returns true for every item and can be overridden.
	 */
	public boolean flatCalcItemCanEdit(FlatCalcCostItem calcCostItem) {
		return true;
	}

	/**
	 * Swaps only the tab and keeps the current costItem as owner, as used by updateCostTab.
	 */
	private void setCostTab(CostTab caseCostTab) {
		setCostTab(caseCostTab, costItem);
	}

	public String getTabType() {
		return tabType;
	}

	/**
	 * Same value as getTabType; getNewCostTab uses it to load user templates.
	 */
	public String getCustomTabType() {
		return this.tabType;
	}

	/**
	 * Order matters: the tab and item are stored first because buildTreeNodeList reads costTab,
	 * and the controller is created before the data viewer receives it. Footer visibility is reset
	 * here, so footers show only when costItem is a SpecListing, whatever buildGridFooter set. The
	 * variable provider is created on the first call and re-pointed at the new tab on later calls.
	 */
	public void setCostTab(CostTab costTab, CostItem costItem) {
		setGridFooterVisible(costItem instanceof SpecListing);
		this.costTab = costTab;
		this.costItem = costItem;
		treeNodeList = buildTreeNodeList();
		costTabCtrl = tabStrategy.getCostTabCtrl(costItem, costTab);
		treeNodeCtrl = new TreeNodeControler(treeNodeList);
		calcCostItemDataViewer.setCostTabCtrl(costTabCtrl);
		if (gridTreeViewer != null) {
			// Selection is cleared before the new input so that no stale grid items stay selected
			// against rows that no longer exist.
			gridTreeViewer.getGrid().deselectAll();
			gridTreeViewer.setInput(treeNodeList);
			gridTreeViewer.expandAll();
		}

		// Observers get the owning item itself; notifyDetailObserver forwards it only if it is
		// null or one of the listed types.
		notifyDetailObserver(costItem);
		if (costTabVarProvider == null) {
			costTabVarProvider = new VariableContentProposalProvider(costTab);
		} else {
			costTabVarProvider.setVariableEnv(costTab);
		}
		updateTabCombo();
	}

	/**
	 * Delegates to the strategy, which decides how this composite reloads its data.
	 */
	@Override
	public void refreshData() {
		tabStrategy.refresh(this);
	}

	@Override
	public void refreshCondSetRelativeData() {
		refreshData();
	}

	public List<TreeNode> getTreeNodeList() {
		return treeNodeList;
	}

	/**
	 * Passes a null using class to the protected constructor, so the default strategy and default
	 * GRID_SCHEME are used.
	 */
	public FlatCostTabMainComposite(Composite parent, int style) {
		this(parent, null, style);
	}

	/**
	 * GRID_SCHEME is replaced before iniCostTabCtrl runs, because the controller receives the
	 * scheme name; the field initializer has already run by this point, after super.
	 */
	public FlatCostTabMainComposite(Composite parent, String schemeName) {
		super(parent, SWT.NONE);
		GRID_SCHEME = schemeName;
		tabStrategy = TabStrategyFactory.getStrategy(null);
		iniCostTabCtrl();
		createUIMainPart();
		// The grid's popup menu exists only after createUIMainPart, so it is registered for
		// disposal here.
		removeMenuOnDispose(grid.getMenu());
	}
	
	public String getGridSchema(){
		return this.GRID_SCHEME;
	}

	/**
	 * Keeps the default scheme file and picks the strategy by the given class; construction order
	 * is strategy, controller, then UI.
	 */
	protected FlatCostTabMainComposite(Composite parent, Class<?> usingClass, int style) {
		super(parent, style);

		tabStrategy = TabStrategyFactory.getStrategy(usingClass);
		iniCostTabCtrl();
		createUIMainPart();
		removeMenuOnDispose(grid.getMenu());
	}

	/**
	 * Needs GRID_SCHEME to be final for this instance before it is called; the constructors call
	 * it before building the UI because the button and key listeners come from this controller.
	 */
	public void iniCostTabCtrl() {
		compositeCtrl = new FlatCostTabCompositeCtrl(this,GRID_SCHEME);
	}

	/**
	 * Builds, top to bottom, the template strip, the grid and the button strip in a single-column
	 * layout with no margins. The popup menu is built after the grid exists.
	 */
	protected void createUIMainPart() {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		// 定额模板
		cmpTop = createTopComposite(this);
		// 形成表格
		fillCostTabComposite(this);
		// 创建工具
		cmpBottom = createButtonComposite(this);

		// 创建右键菜单
		compositeCtrl.buildPopupMenu();

		addAcion();
		// Registers with the special-character dialog, which later calls getObserverControl and
		// insertSpecialChar.
		SpecialCharDialog.getInstance().registerObserver(this);

		SetColorTagAction.bindGrid(grid);
	}

	protected void setGridFooterVisible(boolean isVisible) {
		grid.setFooterVisible(isVisible);
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

	/**
	 * Creates the grid viewer in a fill container and configures the grid. handleGridViewer then
	 * generates the columns and the initial input, and a selection listener reports which cost
	 * item a row stands for.
	 */
	private void fillCostTabComposite(Composite composite) {
		Composite cmpContainer = new Composite(composite, SWT.NONE);
		cmpContainer.setLayout(new FillLayout());

		// 创建grid tree view
		createGridTreeViewer(cmpContainer);
		grid = gridTreeViewer.getGrid();
		gridTreeViewer.setFilters(FlatCostTabViewerFilters.getAllFilters());
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);
		grid.setRowHeaderRenderer(new ListingGridRowRender());
		grid.setItemHeaderWidth(25);
		customToolTip();
		this.keyListener = this.compositeCtrl.buildGridDelKeyListener();
		gridTreeViewer.getGrid().addKeyListener(keyListener);
		handleGridViewer();
		// Maps the focused row to the cost item whose detail should be shown. With no focus row
		// the tab owner is used. Rows of a SpecListing-owned tab are matched by code: for example,
		// a row with code JRGHJ yields the listing's DayWorkCost. Any other row leaves selectItem
		// null, and observers are still told with null.
		grid.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				CostItem selectItem = null;
				if (costTab == null) {
					return;
				}
				if (grid.getFocusItem() == null) {
					selectItem = (CostItem) costTab.getOwner();
				} else {
					Object data = grid.getFocusItem().getData();
					if (data != null && data instanceof TreeNode && ((TreeNode) data).getData() != null) {
						// Assumes every row's data is a FlatCalcCostItem, matching how
						// buildTreeNodeList fills the rows.
						FlatCalcCostItem item = (FlatCalcCostItem) ((TreeNode) data).getData();
						if (costTab.getOwner() instanceof SpecListing) {
							if ("ZLJEHJ".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getInterimCost();
							} else if ("JRGHJ".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getDayWorkCost();
							} else if ("ZCBFWFHJ".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getContractorCost();
							} else if ("RGDJXMDQJC".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getRGPriceDiffSum();
							} else if ("RGDJXMJC".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getXMRGPriceDiffSum();
							} else if ("ZYGCZGJHJ".equals(item.getCode())) {
								selectItem = ((SpecListing) costTab.getOwner()).getZYGCZGCost();
							}
						}
					}
				}
				notifyDetailObserver(selectItem);
			}
		});
		cmpContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * 创建GridTreeViewer
	 *
	 * @param cmpContainer
	 */
	protected void createGridTreeViewer(Composite cmpContainer) {
		this.gridTreeViewer = new GridTreeViewer(cmpContainer, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
	}

	/**
	 * Three columns: label, template combo (fixed 250 pixels wide, 8 visible items) and toolbar.
	 * Choosing an entry runs doSwitchCostTab.
	 */
	protected Composite createTopComposite(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		cmpContainer.setLayout(layout);

		Label label = new Label(cmpContainer, SWT.NONE);
		label.setText("费用模板");
		cmbTemplate = new Combo(cmpContainer, SWT.NONE);
		cmbTemplate.setLayoutData(new GridData(250, SWT.DEFAULT));
		cmbTemplate.setVisibleItemCount(8);
		cmbTemplate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSwitchCostTab();
			}
		});
		tbCostTab = new ToolBar(cmpContainer, SWT.FLAT | SWT.RIGHT);
		createToolBarItem(tbCostTab);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}
	
	/**
	 * The manager is filled and then updated with force so that the toolbar items are actually
	 * created.
	 */
	private void createToolBarItem(ToolBar toolBar){
		ToolBarManager tbMgr = new ToolBarManager(toolBar);
		addToolBarAction(tbMgr);
		tbMgr.update(true);
	}
	
	/**
	 * Adds the save-to-template and maintain-template actions; subclasses can override this to
	 * change the toolbar.
	 */
	protected void addToolBarAction(ToolBarManager tbMgr){
		SaveCostTab2TmpAction saveAction = new SaveCostTab2TmpAction(this);
		addAction2Manager(tbMgr, saveAction);
		MaintainCostTabTmpAction maintainAction = new MaintainCostTabTmpAction(this);
		addAction2Manager(tbMgr, maintainAction);
	}
	
	/**
	 * MODE_FORCE_TEXT makes the toolbar item show the action's text even when the action has an
	 * image.
	 */
	protected void addAction2Manager(ToolBarManager tbMgr,Action action){
		ActionContributionItem actCi = actGrp.createActionContributionItem(action);
		actCi.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbMgr.add(actCi);
	}

	/**
	 * Six-column row of add, add child, insert, delete, move up and move down; controls that
	 * subclasses add in createOtherBtn wrap onto a new row.
	 */
	protected Composite createButtonComposite(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 2;
		cmpContainer.setLayout(gridLayout);

		createAddBtn(cmpContainer);

		createAddSub(cmpContainer);

		createInsertButton(cmpContainer);

		Button btnDel = new Button(cmpContainer, SWT.NONE);
		btnDel.setText("删除");
		btnDel.addSelectionListener(compositeCtrl.buildDeleteSelectionListener());

		Button btnMoveUp = new Button(cmpContainer, SWT.NONE);
		btnMoveUp.setText("上移");
		btnMoveUp.addSelectionListener(compositeCtrl.buildMoveUpSelectionListener());

		Button btnMovedown = new Button(cmpContainer, SWT.NONE);
		btnMovedown.setText("下移");
		btnMovedown.addSelectionListener(compositeCtrl.buildMoveDownSelectionListener());

		createOtherBtn(cmpContainer);

		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpContainer.pack();
		return cmpContainer;
	}

	protected void createInsertButton(Composite cmpContainer) {
		Button btnInsert = new Button(cmpContainer, SWT.NONE);
		btnInsert.setText("插入");
		btnInsert.addSelectionListener(compositeCtrl.buildInsertSelectionListener());
	}

	protected void createAddSub(Composite cmpContainer) {
		Button btnAddChildren = new Button(cmpContainer, SWT.NONE);
		btnAddChildren.setText("添加子项");
		btnAddChildren.addSelectionListener(compositeCtrl.buildAddChildSelectionListener());
	}

	/**
	 * Empty hook for subclasses to append buttons to the bottom strip.
	 */
	protected void createOtherBtn(Composite cmpContainer) {
	}

	/**
	 * Both add menus are created here but filled by buildAddMenu and shown by buildAddListener
	 * depending on the quota type.
	 */
	protected void createAddBtn(Composite cmpContainer) {
		Button btnAdd = new Button(cmpContainer, SWT.NONE);
		btnAdd.setText("添加");
		addMenu = new Menu(getShell());
		add16Menu = new Menu(getShell());
		btnAdd.addSelectionListener(buildAddListener());
		
		buildAddMenu();
	}
	
	/**
	 * The first menu offers a preset item (name, code YCJKF, unit) and a plain add. The second
	 * offers copying items from the interim-cost tab and a plain add. Both menus are disposed with
	 * this composite.
	 */
	private void buildAddMenu(){
		MenuItem miAddYCJKF = new MenuItem(addMenu, SWT.NONE);
		miAddYCJKF.setText("添加远程监控费");
		miAddYCJKF.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compositeCtrl.doAdd("远程监控费", "YCJKF", "项", true, false);
			}
		});
		MenuItem miAdd = new MenuItem(addMenu, SWT.NONE);
		miAdd.setText("添加费用项");
		miAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compositeCtrl.doAdd();
			}
		});
		removeMenuOnDispose(addMenu);
		
		MenuItem miAddZlje = new MenuItem(add16Menu, SWT.NONE);
		miAddZlje.setText("添加暂列金额子项");
		miAddZlje.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddZJLEItems();
			}
		});
		miAdd = new MenuItem(add16Menu, SWT.NONE);
		miAdd.setText("添加费用项");
		miAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compositeCtrl.doAdd();
			}
		});
		removeMenuOnDispose(add16Menu);
	}
	
	/**
	 * Copies the children of the listing's interim-cost tab whose names are in a fixed list of
	 * four into the current tab, then recalculates costItem and refreshes the grid. Nothing
	 * happens when there is no current tab or the source tab is missing or empty.
	 */
	protected void doAddZJLEItems() {
		CostTab zljeCostTab = getZLJECostTab();
		if (costTab == null || zljeCostTab == null || !zljeCostTab.hasChildren()) {
			return;
		}
		// 需要添加的暂列金额子项名称
		List<String> list = new ArrayList<String>(4);
		list.add("远程监控系统租赁费");
		list.add("优质工程增加费");
		list.add("缩短定额工期增加费");
		list.add("发包人检测费");

		// Only CalcCostItem children are matched, and by exact name; a name that appears twice in
		// the source tab is copied twice.
		for (BaseItem baseItem : zljeCostTab.getChildren()) {
			if (baseItem instanceof CalcCostItem) {
				CalcCostItem item = (CalcCostItem) baseItem;
				if (list.contains(item.getName())) {
					addCalcCostItem(item);
				}
			}
		}
		CostItemUtil.calc(costItem);
		GridUtil.refreshGrid(gridTreeViewer);
	}

	/**
	 * Adds one copied item either as a sibling of the focused row or, with no focus, at the top
	 * level. The expression's CS.HJ reference is rewritten into the three-term sum before the item
	 * is stored.
	 */
	private void addCalcCostItem(CalcCostItem calcItem) {
		TreeNode selectNode = this.compositeCtrl.getGridFocusNode();
		// Default serial number uses the tab-level code; it is replaced below when the focused row
		// has a calc-item parent.
		String sno = compositeCtrl.genCostTabDetailCode(this.costTab);
		String expression = StringUtil.null2String0(calcItem.getBaseExpression()).replaceAll("CS.HJ", "CS.CSQDHJ+AQWMSGF+QTZJCSF");
		
		if (selectNode != null) {
			//挂载到焦点节点的父节点下
			TreeNode parentNode = selectNode.getParent();
			if (parentNode != null && parentNode.getData() instanceof CalcCostItem) {
				CalcCostItem data = (CalcCostItem) parentNode.getData();
				// Nested serial is parent sno, a dot, then the next code under that parent; for
				// example, parent sno "2" and next code "3" give "2.3".
				sno = data.getSno()+"."+compositeCtrl.genCostTabDetailCode(data);
			}

			// A focused top-level row has a null parent, so the node is added at the top level
			// with the tab-level serial number.
			FlatCalcCostItem newItem = compositeCtrl.addChildNode(parentNode, null, null, null, sno);
			newItem.assign(calcItem);
			newItem.setSno(sno);
			newItem.setBaseExpression(expression);
		} else {
			//费用定额挂载
			FlatCalcCostItem newItem = new FlatCalcCostItem();
			newItem.assign(calcItem);
			newItem.setBaseExpression(expression);
			compositeCtrl.addCalcCostItem(null, newItem);
			newItem.setSno(sno);
			TreeNode treeNode = new TreeNode(newItem);
			compositeCtrl.addElement(null, treeNode);
		}

	}
	
	/**
	 * Finds the interim-cost tab of the SpecListing that owns costItem; it returns null if there
	 * is no item or no listing above it.
	 */
	private CostTab getZLJECostTab() {
		if (costItem == null) {
			return null;
		}
		SpecListing spec = costItem.getOwnerByClass(SpecListing.class);
		if (spec != null) {
			return spec.getInterimCost();
		}
		return null;
	}

	/**
	 * Button handler. For StepCost tabs it shows the menu matching the quota type at the button's
	 * bottom-right corner (toDisplay of the button's width and height); otherwise it adds a row
	 * directly through the controller.
	 */
	protected SelectionListener buildAddListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					if (CostQuotaUtil.is13CostQuota(costItem) && costTab != null && costTab.getOwner() instanceof StepCost) {
						addMenu.setLocation(button.toDisplay(button.getBounds().width, button.getBounds().height));
						addMenu.setVisible(true);
					}else if(CostQuotaUtil.is16CostQuota(costItem) && costTab != null && costTab.getOwner() instanceof StepCost){
						add16Menu.setLocation(button.toDisplay(button.getBounds().width, button.getBounds().height));
						add16Menu.setVisible(true);
					} else {
						compositeCtrl.doAdd();
					}
				}
			}
		};
	}

	/**
	 * Turns off the grid's built-in tooltip and attaches the custom cost-tab tooltip.
	 */
	protected void customToolTip() {
		grid.setCustomToolTip(true);
		new FlatCosTabToolTip(this.grid, 2, false);
	}

	/**
	 * Column setup. The data viewer must be registered before generateColumns so the generated
	 * columns use it; the column lists and the viewer map are read only afterwards. Per-field
	 * editors and renderers are then attached, and the content provider is set before the first
	 * input.
	 */
	protected void handleGridViewer() {

		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
		
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = getGridProperty(columnPersist);
		columnList = gridProperty.getColumns();
		columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);

		initCostItemDataViewer();
		columnGenerator.registDataViewer(TreeNode.class, calcCostItemDataViewer);
		columnGenerator.generateColumns();
		grid.setColumnHeaderMovable(true);
		dataViewers = columnGenerator.getDataViewers();
		setGridViewerColumns(columnGenerator.getGridViewerColumnList());
		setColumnPropertyList(columnGenerator.getColumnPropertyList());
		
		buildNameColumn();
		
		// The rate column exists only if the scheme defines it, so each customisation below checks
		// for null.
		GridViewerColumn rateCol = columnGenerator.getColumnViewers().get("rate");
		if (rateCol != null) {
			rateCol.setLabelProvider(new CostTabLabelProvider("rate", columnGenerator.getDataViewers()));
			// A rate cell is read-only when the project locks AQWMSGF and this is that row, or
			// when the item is a reverse-rate fee and the project uses a reverse style. Otherwise
			// the default rule decides.
			rateCol.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "rate", columnGenerator.getDataViewers()){
				@Override
				public boolean canEdit(Object element) {
					if (element == null) {
						return false;
					}
					if (!(element instanceof TreeNode)) {
						return false;
					}
					TreeNode tNode = (TreeNode) element;

					if (!(tNode.getData() instanceof FlatCalcCostItem)) {
						return false;
					}
					FlatCalcCostItem costItem = (FlatCalcCostItem) tNode.getData();
					if (getProject().isAQWMSGFLock() && StringUtil.sameStr("AQWMSGF",costItem.getCode() )) {
						return false;
					}
					
					if (costItem.isReverseRateFee(getCurProject().getProjectParam()) && 
							SystemParam.isOneOfReverseStyle(getCurProject().getReverseRateStyle())) {
						return false;
					}
					return super.canEdit(element);
				}
			});
		}
		GridViewerColumn expressColumn = columnGenerator.getColumnViewers().get("baseExpression.expr");
		if (expressColumn != null) {
			// One expression editor per column, created on first use and reused; the element and
			// owner composite are set on every call because the same instance serves every row.
			expressColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "baseExpression.expr", columnGenerator.getDataViewers()) {

				private BaseExpressionCellEditor baseExpDialogCellEditor;

				@Override
				public CellEditor getCellEditor(Object element) {
					if (baseExpDialogCellEditor == null) {
						baseExpDialogCellEditor = new BaseExpressionCellEditor(grid, costTabVarProvider, null);
						gridTreeViewer.addNewCellEditor(baseExpDialogCellEditor);
						
					}
					baseExpDialogCellEditor.setElement(element);
					baseExpDialogCellEditor.setCostTabComposite(FlatCostTabMainComposite.this);
					return baseExpDialogCellEditor;
				}

			});
		}
		
		GridViewerColumn auditColumn = columnGenerator.getColumnViewers().get("audit.auditBaseExpr");
		if (auditColumn != null) {
			// Audit expressions use a variable-proposal editor over the tab's variables, with
			// proposal values hidden.
			auditColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "audit.auditBaseExpr", columnGenerator.getDataViewers()) {

				private VariableProposalCellEditor variableProposalCellEditor;

				@Override
				public CellEditor getCellEditor(Object element) {
					if (variableProposalCellEditor == null) {
						variableProposalCellEditor = new VariableProposalCellEditor(grid, costTabVarProvider, null);
						gridTreeViewer.addNewCellEditor(variableProposalCellEditor);
					}
					costTabVarProvider.setShowValue(false);
					return variableProposalCellEditor;
				}

			});
		}

		// Tag cells use a two-column combo (tag and description) when the project's tag manager
		// has tag rows; otherwise the default editor is used.
		columnGenerator.setEditingSupport("audit.tag", new DefaultEditingSupport(gridTreeViewer, "audit.tag", columnGenerator.getDataViewers()) {

			private TableComboTextCellEditor comboxEditor = null;
			
			@Override
			public boolean canEdit(Object element) {
				return element instanceof TreeNode;
			}

			@Override
			public CellEditor getCellEditor(Object element) {
				if (!(element instanceof TreeNode)) {
					return super.getCellEditor(element);
				}
				Project project = getProject();
				AuditAnalizer auditAnalizer = project.getAuditAnalizer();
				AuditTagManager tagMgr = auditAnalizer.getTagMgr();
				String[][] auditTagInfo = tagMgr.getAuditTagInfo();
				if (auditTagInfo == null || auditTagInfo.length == 0) {
					return super.getCellEditor(element);
				}
				if (comboxEditor == null) {
					comboxEditor = new TableComboTextCellEditor(grid, new String[] { "标记", "说明" }, 2) {

						@Override
						public void activate(ColumnViewerEditorActivationEvent activationEvent) {
						}
					};
					gridTreeViewer.addNewCellEditor(comboxEditor);
				}
				// Items are set on every edit so that tag changes in the project appear; the
				// current tag is preselected only for BaseAudit audits.
				comboxEditor.setItems(auditTagInfo);
				CostItem costItem = (CostItem) ((TreeNode) element).getData();
				IAudit audit = costItem.getAudit();
				if ( audit instanceof BaseAudit) {
					comboxEditor.setValue(((BaseAudit) audit).getTag());
				}
				return comboxEditor;
			}
		});
		
		setCtrlTotalViewerColumn();
		// Footers are added after the columns exist, because buildGridFooter looks the columns up
		// by field name.
		buildGridFooter();
		gridTreeViewer.setContentProvider(new FlatContentProvider());
		treeNodeList = buildTreeNodeList();
		gridTreeViewer.setInput(treeNodeList);
		gridTreeViewer.expandAll();
	}
	
	/**
	 * Reads the column scheme named by GRID_SCHEME; subclasses can supply another source.
	 */
	protected GridProperty getGridProperty(ColumnPropertyPersistent columnPersist) {
		return columnPersist.readScheme(GRID_SCHEME);
	}

	/**
	 * Gives the name column the remark renderer.
	 */
	protected void buildNameColumn() {
		GridViewerColumn nameColumn = columnGenerator.getColumnViewers().get("name");
		nameColumn.getColumn().setCellRenderer(new RemarkCellRender());
	}

	/**
	 * Makes ctrlTotal editable and drawn as a regular cell only for reverse-rate fee rows; other
	 * flat rows are read-only and drawn with the uneditable style.
	 */
	private void setCtrlTotalViewerColumn() {
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		if (columnViewers == null || columnViewers.isEmpty()) {
			return;
		}

		final GridViewerColumn viewerColumn = columnViewers.get("ctrlTotal");
		if (viewerColumn == null) {
			return;
		}
		viewerColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, "ctrlTotal", columnGenerator.getDataViewers()) {

			@Override
			public boolean canEdit(Object element) {
				if (element instanceof TreeNode) {
					TreeNode tNode = (TreeNode) element;
					Object data = tNode.getData();
					if (data instanceof FlatCalcCostItem) {
						FlatCalcCostItem costItem = (FlatCalcCostItem) data;
						// For FlatCalcCostItem rows the reverse-rate check alone decides; other
						// rows fall back to the default rule.
						return costItem.isReverseRateFee(getCurProject().getProjectParam());
					}
				}
				return super.canEdit(element);
			}

			@Override
			public void setValue(Object element, Object value) {
				if (element instanceof TreeNode) {
					TreeNode tNode = (TreeNode) element;
					Object data = tNode.getData();
					if (data instanceof FlatCalcCostItem) {
						FlatCalcCostItem calcCostItem = (FlatCalcCostItem) data;
						// A typed string is evaluated by CalcObj and other values are taken as
						// Double before the value is written to ctrlTotal.
						double calcValue = getDoubleValue(value, calcCostItem);
						// 反算费率项同时设置控制价
						if (calcCostItem.isReverseRateFee(getCurProject().getProjectParam())) {
							getDataViewer(TreeNode.class).setFieldValue(element, "ctrlTotal", Double.valueOf(calcValue));
						}
					}
				}
				super.setValue(element, value);
			}
		});

		viewerColumn.setLabelProvider(new DefaultColumnLabelProvider("ctrlTotal", columnGenerator.getDataViewers()) {
			@Override
			public Color getBackground(Object element) {
				// The theme's own background has priority; the cell styles below apply only when
				// it returns null.
				IGridUIService gridUIProvider = ThemeManager.getGridUIProvider();
				Color result = gridUIProvider.getBackground(element);
				if (result != null) {
					return result;
				}
				if(element instanceof TreeNode){
					TreeNode tNode = (TreeNode)element;
					Object data = tNode.getData();
					if(data instanceof FlatCalcCostItem){
						FlatCalcCostItem calcCostItem = (FlatCalcCostItem)data;
						ColumnStyleProperty styleByName = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
						if(calcCostItem.isReverseRateFee(getCurProject().getProjectParam())){
							styleByName = ThemeManager.getGridUIProvider().getStyleByName("REGULAR_CELL");
							return ResourceManager.getColor(styleByName.getBackgroundRGB());
						}
						return ResourceManager.getColor(styleByName.getBackgroundRGB());
					}
				}
				return super.getBackground(element);
			}

		});

	}

	/**
	 * Overridable so subclasses can supply their own data viewer; it must run before columns are
	 * generated.
	 */
	protected void initCostItemDataViewer() {
		calcCostItemDataViewer = new CalcCostItemDataViewer(this);
	}

	/**
	 * Collects the BaseItem behind each selected row. It returns null when the tab has no children
	 * or no selected row holds a BaseItem, never an empty array.
	 */
	protected BaseItem[] getSelectedItems() {
		BaseItem[] result = null;
		if(costTab.subSize() == 0){
			return null;
		}
		List<BaseItem> list = new ArrayList<>();
		GridItem[] items = gridTreeViewer.getGrid().getSelection();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) items[i].getData();
				if (treeNode.getData() instanceof BaseItem) {
					list.add((BaseItem) treeNode.getData());
				}
			}
		}
		if (!list.isEmpty()) {
			result = new BaseItem[list.size()];
			return list.toArray(result);
		}
		return result;
	}

	/**
	 * Every child of the tab is cast to FlatCalcCostItem. When there is no tab, or the tab is
	 * empty, a null list is passed to FlatDataProvider.
	 */
	protected List<TreeNode> buildTreeNodeList() {
		List<TreeNode> result = null;
		List<FlatCalcCostItem> list = null;
		if (costTab != null && costTab.subSize() > 0) {

			list = new ArrayList<>();
			for (BaseItem item : costTab.getChildren()) {
				FlatCalcCostItem flatItem = (FlatCalcCostItem) item;
				list.add(flatItem);
			}
		}

		result = new FlatDataProvider().getRowList((List) list);

		return result;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public void addCostTabDetailObserver(ICostTabDetailObserverComposite observer) {
		this.tabDetailObserver.add(observer);
	}

	/**
	 * Forwards only null, DayWorkCost, CostTab, RGPriceDiffSum or SpecListing items to every
	 * registered observer, in registration order; other items are dropped.
	 */
	public void notifyDetailObserver(CostItem item) {
		if (item == null || item instanceof DayWorkCost || item instanceof CostTab || item instanceof RGPriceDiffSum
				|| item instanceof SpecListing) {
			for (ICostTabDetailObserverComposite observer : tabDetailObserver) {
				observer.updateCostTabDetail(item);
			}
		}
	}

	@Override
	public void updateCostTabDetail(Object detail) {
	}

	/**
	 * If the same tab instance comes back, the grid is only refreshed; a different tab triggers a
	 * full setCostTab against the current costItem.
	 */
	@Override
	public void updateCostTab(Object costTab) {
		if (costTab instanceof CostTab) {
			if (costTab == this.costTab && gridTreeViewer != null) {
				gridTreeViewer.refresh();
			} else {
				setCostTab((CostTab) costTab);
			}
		}
	}

	/**
	 * Registers the grid with the audit and cost-control actions; audit columns start visible only
	 * if the active project is being audited.
	 */
	private void addAcion() {
		CostAuditExecuteAction.addGridTreeViewer(this.gridTreeViewer);
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		CostAuditExecuteAction.changeGridVisible(this.gridTreeViewer, project.isInAuditing());
		
		CostControlExecuteAction.addGridTreeViewer(this.gridTreeViewer);
		
	}

	/**
	 * 设置费用定额类型字符串
	 * @param tabType
	 * <ul>
	 * 	<li>"StepCost"：措施项目费（成本用）</li>
	 * 	<li>"GF"： 规费</li>
	 * 	<li>"QT"： 其他项目费</li>
	 * 	<li>"Quota"：定额</li>
	 * </ul>
	 * 
	 */
	public void setTabType(String tabType) {
		// With no tab the combo is disabled and tabType is left unchanged; otherwise the combo
		// follows the toolbar's enabled state and the name list is rebuilt for the new type.
		if (costTab == null) {
			cmbTemplate.setEnabled(false);
		}else {
			cmbTemplate.setEnabled(tbCostTab.isEnabled());
			this.tabType = tabType;

			cmbTemplate.setText(costTab.getName());
			cmbTemplate.setToolTipText(costTab.getName());
	
			genCostTabTemplateNameList(tabType);
		}
	}

	
	/**
	 * Selects the tab's name if it is a combo entry, otherwise shows it as free text. A
	 * user-template tab whose entry carries the prefix therefore shows the bare name as text.
	 */
	public void updateTabCombo(){
		if(costTab != null){
			String name  = costTab.getName();
			int index  = -1;
			if(name != null){
				index = this.cmbTemplate.indexOf(name);
			}
			if(index >=0 ){
				this.cmbTemplate.select(index);
			} else {
				if (name != null) {
					this.cmbTemplate.setText(name);
				} else {
					HyLogUtil.logError(costTab.getClass(), "CostTab's name is Empty");
				}
			}
		}
	}

	/**
	 * Footers are added only when the composite has a great-grandparent that is not a
	 * GrpListingComposite; setCostTab later resets visibility by owner type.
	 */
	protected void buildGridFooter() {
		if (getParent() == null || getParent().getParent() == null || getParent().getParent().getParent() == null) {
			return;
		}
		GridColumn col = null;
		if (!(getParent().getParent().getParent() instanceof GrpListingComposite)) {
			gridTreeViewer.getGrid().setFooterVisible(true);
			col = getColByField("name");
			if (col != null) {
				col.setFooterRenderer(getNameFooterRender());
			}
			col = getColByField("total");
			if (col != null) {
				col.setFooterRenderer(getTotalFooterRender());
			}
			col = getColByField("audit.auditTotal");
			if (col != null) {
				col.setFooterRenderer(getAuditTotalFooterRender());
			}
			col = getColByField("audit.totalDiff");
			if (col != null) {
				col.setFooterRenderer(getTotalDiffFooterRender());
			}
		}
	}

	/**
	 * Footer label chosen by tabType for StepCost, QT, GF and SpecListing; any other or null type
	 * shows an empty string.
	 */
	private ColumnFooterRender getNameFooterRender() {
		return new ColumnFooterRender(new IColumnFooterProvider() {

			public String getColumnFooterText() {
				if (getTabType() == null) {
					return ""; 
				}
				if (getTabType().equals("StepCost")) {
					return "措施项目费合计";
				} else if (getTabType().equals("QT")) {
					return "其他项目费合计";
				} else if (getTabType().equals("GF")) {
					return "规费合计";
				} else if (getTabType().equals("SpecListing")) {
					return "造价汇总合计";
				}
				return "";
			}

			public int getFooterAlignment() {
				return SWT.CENTER;
			}
		});
	}

	private ColumnFooterRender getTotalFooterRender() {
		return new ColumnFooterRender(new IColumnFooterProvider() {

			public String getColumnFooterText() {
				if (costTab != null) {
					// Default precision is -2; an owner that implements ICostTabPrecisionCtrl
					// supplies the project's precision for this tab code instead.
					int totalDec = -2;
					if(costTab.getOwner() instanceof ICostTabPrecisionCtrl){
						ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)costTab.getOwner();
						IProjectParam projParam = getProject().getProjectParam();
						totalDec = iPc.getCostTabTotalPrecision(projParam, costTab.getCode(), "", true);
					}
					double tempTotal = FuncMath.roundFloatTo(costTab.getTotal(),totalDec);
					return StringUtil.formatDecimalByDef(tempTotal);
				}
				return "0";
			}

			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
	}

	/**
	 * Audit total comes from a BaseAudit on the tab, or else from the Quota owner's tab audit for
	 * this tab code; it shows "0" when neither applies.
	 */
	private ColumnFooterRender getAuditTotalFooterRender() {
		return new ColumnFooterRender(new IColumnFooterProvider() {

			public String getColumnFooterText() {
				if (costTab != null) {
					int totalDec = -2;
					if(costTab.getOwner() instanceof ICostTabPrecisionCtrl){
						ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)costTab.getOwner();
						IProjectParam projParam = getProject().getProjectParam();
						totalDec = iPc.getAuditCostTabTotalPrecision(projParam, costTab.getCode(), "", true);
					}
					if (costTab.getAudit() instanceof BaseAudit) {
						BaseAudit baseAudit = ((BaseAudit) costTab.getAudit());
						double tempAuditTotal = FuncMath.roundFloatTo(baseAudit.getAuditTotal(),totalDec);
						return StringUtil.formatDecimalByDef(tempAuditTotal);
					} else if (costTab.getOwner() instanceof Quota) {
						Quota quota = (Quota) costTab.getOwner();
						if (quota.getAudit() instanceof QuotaAudit) {
							QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
							NormalCalcCostItemAudit normalCalcCostItemAudit = quotaAudit.getTabAudit().getAudit(costTab.getCode());
							double tempAuditTotal = FuncMath.roundFloatTo(normalCalcCostItemAudit.getAuditTotal(),totalDec);
							return StringUtil.formatDecimalByDef(tempAuditTotal);
						}
					}
				}
				return "0";
			}

			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
	}

	/**
	 * Difference footer tries the tab's BaseAudit, then the Quota owner's audit for this tab code,
	 * then the quota total, then the tab total; it shows "0" only when there is no tab.
	 */
	private ColumnFooterRender getTotalDiffFooterRender() {
		ColumnFooterRender columnFooterRender = new ColumnFooterRender(new IColumnFooterProvider() {

			public String getColumnFooterText() {
				if (costTab != null) {
					int totalDec = -2;
					if(costTab.getOwner() instanceof ICostTabPrecisionCtrl){
						ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)costTab.getOwner();
						IProjectParam projParam = getProject().getProjectParam();
						totalDec = iPc.getAuditCostTabTotalPrecision(projParam, costTab.getCode(), "", true);
					}
					if (costTab.getAudit() instanceof BaseAudit) {
						BaseAudit baseAudit = ((BaseAudit) costTab.getAudit());
						double tempAuditTotal = FuncMath.roundFloatTo(baseAudit.getTotalDiff(costTab),totalDec);
						return StringUtil.formatDecimalByDef(tempAuditTotal);
					} else if (costTab.getOwner() instanceof Quota) {
						Quota quota = (Quota) costTab.getOwner();
						if (quota.getAudit() instanceof QuotaAudit) {
							QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
							NormalCalcCostItemAudit normalCalcCostItemAudit = quotaAudit.getTabAudit().getAudit(costTab.getCode());
							double tempAuditTotal = FuncMath.roundFloatTo(normalCalcCostItemAudit.getTotalDiff(costTab),totalDec);
							return StringUtil.formatDecimalByDef(tempAuditTotal);
						}
						double tempAuditTotal = FuncMath.roundFloatTo(quota.getTotal(),totalDec);
						return StringUtil.formatDecimalByDef(tempAuditTotal);
					}
					double tempAuditTotal = FuncMath.roundFloatTo(costTab.getTotal(),totalDec);
					return StringUtil.formatDecimalByDef(tempAuditTotal);
				}
				return "0";
			}

			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
		columnFooterRender.setResetForecolor(true);
		columnFooterRender.setForeColor(3);
		return columnFooterRender;
	}

	/**
	 * Returns null when the scheme has no column for the field, which lets the footer setup skip
	 * it.
	 */
	private GridColumn getColByField(String fieldName) {
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get(fieldName);
		if (gridViewerColumn == null) {
			return null;
		}
		return gridViewerColumn.getColumn();
	}

	/**
	 * Only the grid accepts special characters from the dialog.
	 */
	public List<Control> getObserverControl() {
		List<Control> lstControls = new ArrayList<>();
		lstControls.add(grid);
		return lstControls;
	}

	/**
	 * Inserts into the focused cell's field through the data viewer, then refreshes and marks the
	 * project dirty. The sno and rate fields are refused, as are cells that SpecialCharUtils
	 * rejects.
	 */
	public void insertSpecialChar(Control control, String specialChar) {
		if (control instanceof Grid) {
			if (!SpecialCharUtils.canInsert(grid, columnList)) {
				return;
			}
			Point point = grid.getFocusCell();
			ColumnProperty columnProperty = columnList.get(point.x);
			String fieldName = columnProperty.getFieldName();
			if (fieldName.equals("sno") || fieldName.equals("rate")) {
				return;
			}

			SpecialCharUtils.insertSpecialChar(grid, fieldName, calcCostItemDataViewer, specialChar);
			gridTreeViewer.refresh();
			ProjectViewUtils.setActiveDirty(true);
		}

	}

	/**
	 * Rebuilds the combo list while keeping the text the user saw. If the old text was empty, the
	 * tab's name is shown. The list is refilled only when there is a costItem; otherwise it stays
	 * empty.
	 */
	public void genCostTabTemplateNameList(String tabType) {
		String oldTBName = this.cmbTemplate.getText();
		this.cmbTemplate.removeAll();
		if (costItem != null) {
			List<String> costTabTemplateNames = getCostTabNames(getProject(), tabType);
			if (costTabTemplateNames != null) {
				String[] items = costTabTemplateNames.toArray(new String[0]);
				this.cmbTemplate.setItems(items);
			} else {
				this.cmbTemplate.setItems(new String[0]);
			}
		}

		if (StringUtil.isStringEmptyOrNull(oldTBName) && this.costTab != null) {
			oldTBName = this.costTab.getName();
		}
		this.cmbTemplate.setText(oldTBName);
	}

	/**
	 * Quota tabs list names from TemplateService and other types list those from
	 * CustomCostTabService. User templates for the type are appended with CUSTOM_TAB_PREFIX; for
	 * example, user template "A" becomes the prefix followed by "A".
	 */
	protected List<String> getCostTabNames(Project project, String type) {
		List<String> costTabTemplateNames = new ArrayList<>();
		if ("Quota".equals(type)) {
			costTabTemplateNames.addAll(getQuotaTemplateNames(project.getCostQuota(), project.getProjectParam()));
		} else {
			costTabTemplateNames.addAll(CustomCostTabService.getCostTabTemplateNames(project.getCostQuota(), this.tabType));
		}
		// 添加用户模板
		List<String> customTabNames = CustomCostTabService.getCustomCostTabNames(this.tabType);
		if (!customTabNames.isEmpty()) {
			for (String tab : customTabNames) {
				costTabTemplateNames.add(CUSTOM_TAB_PREFIX + tab);
			}
			return costTabTemplateNames;
		}
		return costTabTemplateNames;
	}

	private List<String> getQuotaTemplateNames(CostQuota costQuota, IProjectParam param) {
		return TemplateService.getCostTabTemplateNames(costQuota, param);
	}

	/**
	 * Choosing the current tab again, compared without the prefix, only restores the text.
	 * Otherwise the user confirms (a result of 0 applies the new template) or the previous entry
	 * is reselected, trying the plain name and then the prefixed one; -1 clears the selection when
	 * neither is found.
	 */
	public void doSwitchCostTab() {
		if (costTab != null && ((costTab.getName()).equals(getCostTabName(cmbTemplate.getText())))) {
			cmbTemplate.setText(getCostTabName(costTab.getName()));
			return;
		}
		if (DialogAssistant.showConfirm("是否切换费用模板？") == 0) {
			applyNewCostTab(cmbTemplate.getText());
		} else {
			int ctIndex = cmbTemplate.indexOf(costTab.getName());
			if (ctIndex < 0) {
				ctIndex = cmbTemplate.indexOf(CUSTOM_TAB_PREFIX + costTab.getName());
			}
			cmbTemplate.select(ctIndex);
		}
	}

	/**
	 * Order matters: Quota audits are synced first, then the new tab is built from the old one
	 * (getNewCostTab reads costTab), attached to the owner, and only then shown with setCostTab.
	 */
	public void applyNewCostTab(String costTabName) {
		FlatCostTabHandler handler = new FlatCostTabHandler();
		FlatCostTab newCostTab = null;
		Set<String> modifiedItems = null;
		if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			IAudit audit = quota.getAudit();
			if (audit instanceof QuotaAudit) {
				QuotaAudit quotaAudit = (QuotaAudit) audit;
				// Codes whose audit data changed during the sync; their audits are dropped on the
				// new items below.
				modifiedItems = quotaAudit.getTabAudit().syncAuditData(costTab);
			}
		}

		newCostTab = getNewCostTab(costTabName);
		// The merged list replaces the new tab's children, so the tab is cleared and refilled in
		// the list's order.
		List<BaseItem> newCostTabItems = handler.insertNotNullAuditItems(newCostTab.getChildren(), costTab.getChildren());
		newCostTab.clear();
		for (BaseItem item : newCostTabItems) {
			CalcCostItem calcItem = (CalcCostItem) item;
			if (modifiedItems != null && modifiedItems.contains(calcItem.getCode())) {
				calcItem.setAudit(null);
			}
			newCostTab.add(item);
		}
		
		// 模板名不在下拉列表中时视为用户模板，保留用户费率
		boolean isUserCostTab = (cmbTemplate.indexOf(getCostTabName(costTabName)) < 0);
		applyNewCostTab(newCostTab, isUserCostTab);
		setCostTab(newCostTab, costItem);
		cmbTemplate.setText(newCostTab.getName());
	    if (costTab != null) {
			cmbTemplate.setToolTipText(costTab.getName());
		} else {
			cmbTemplate.setToolTipText("");
		}
	}

	/**
	 * Takes the owner from the current tab, so it must run before costTab is replaced.
	 */
	protected void applyNewCostTab(FlatCostTab newCostTab, boolean isRemainUserRate){
		IBaseItem baseItem = costTab.getOwner();
		applyCostTab(baseItem, newCostTab, isRemainUserRate);
	}

	/**
	 * Attaches the new tab to one of four owner types; any other owner returns without changing
	 * costTab. Rate expressions are then cleared and reapplied from the quota, audits are
	 * notified, and the whole project is recalculated.
	 */
	private void applyCostTab(IBaseItem owner, FlatCostTab newCostTab, boolean isRemainUserRate) {
		if (owner instanceof StepCost) {
			StepCost stepCost = (StepCost) owner;
			stepCost.setCostTab(newCostTab);
		} else if (owner instanceof SpecListing) {
			SpecListing specListing = (SpecListing) owner;
			specListing.setCostTab(newCostTab);
		} else if (owner instanceof Quota) {
			Quota quota = (Quota) owner;
			quota.setCostTab(newCostTab);
		} else if (owner instanceof Project) {
			Project project = (Project) owner;
			project.setCostTab(newCostTab);
		} else {
			return;
		}

		costTab = newCostTab;
		CostQuota costQuota = getProject().getCostQuota();
		costTab.clearRateExpr();
		if (owner instanceof CostItem) {
			RateApplyDealer.getRateApply().applyToCostTab(costQuota, (CostItem) owner, newCostTab, isRemainUserRate);
		}
		newCostTab.calcAuditNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
		getProject().calc();
	}

	/**
	 * 获得原费用模板名称 过滤类似" {用户模板} "标记
	 */
	protected String getCostTabName(String tabName) {
		// Example: the prefix followed by "Road" returns "Road"; names without the prefix, and
		// empty or null names, are returned unchanged.
		if (StringUtil.isStringEmptyOrNull(tabName)) {
			return tabName;
		}
		if (tabName.startsWith(CUSTOM_TAB_PREFIX)) {
			return tabName.substring(CUSTOM_TAB_PREFIX.length());
		}
		return tabName;
	}

	/**
	 * Copies the named template (a user template when the prefix is present, otherwise a quota
	 * template of this tabType) into a new FlatCostTab. For owners other than Quota, each old
	 * item's audit and control total move to new items with the same code, and the tab's own audit
	 * always moves.
	 */
	public FlatCostTab getNewCostTab(String costTabName) {
		FlatCostTab newCostTab = new FlatCostTab();
		CostTab findCT = null;
		
		if (costTabName.startsWith(CUSTOM_TAB_PREFIX)) {
			String ctName = costTabName.substring(CUSTOM_TAB_PREFIX.length());
			findCT = CustomCostTabService.loadCustomCostTab(getCustomTabType(), ctName);
		} else {
			findCT = getProject().getCostQuota().getCostTabByName(this.tabType, costTabName);
		}
		
		
		newCostTab.assign(findCT);
		List<BaseItem> newCostTabChildren = newCostTab.getChildren();
		List<BaseItem> oldCostTabChildren = costTab.getChildren();
		if (costTab.getOwner() instanceof Quota || oldCostTabChildren == null || oldCostTabChildren.size() == 0) {
			// 如果为定额的费用定额，以新定额的费用定额为标准
		} else {
			// 如果集合有则赋值
			if (newCostTabChildren != null) {
				// Every pair is compared, and the old audit is nulled once taken. If two new items
				// share a code with one old item, the first gets the audit and the second gets
				// null, while both get the control total.
				for (int i = 0; i < newCostTabChildren.size(); i++) {
					for (int j = 0; j < oldCostTabChildren.size(); j++) {
						if (newCostTabChildren.get(i) instanceof FlatCalcCostItem && oldCostTabChildren.get(j) instanceof FlatCalcCostItem) {
							FlatCalcCostItem newItem = (FlatCalcCostItem) newCostTabChildren.get(i);
							FlatCalcCostItem oldItem = (FlatCalcCostItem) oldCostTabChildren.get(j);
							if (newItem.getCode().equals(oldItem.getCode())) {
								IAudit audit = oldItem.getAudit();
								oldItem.setAudit(null);
								newItem.setAudit(audit);
								newItem.setCtrlTotal(oldItem.getCtrlTotal());
							}

						}
					}

				}

			}
		}
		newCostTab.setAudit(costTab.getAudit());
		costTab.setAudit(null);
		return newCostTab;
	}

	@Override
	public void setObserverContainer(GrpListingComposite observerContainer) {

	}

	/**
	 * This composite has no observer container; the setter ignores its argument and the getter
	 * always returns null.
	 */
	public GrpListingComposite getObserverContainer() {
		return null;
	}

	/**
	 * Maps the shared up, down, delete, add and insert commands to the controller; any other
	 * command is ignored.
	 */
	public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
		if (compositeCtrl == null) {
			return;
		}
		if (commonActionIdEnum.equals(CommonActionIdEnum.UP)) {
			this.compositeCtrl.doMoveUp();
		} else if (commonActionIdEnum.equals(CommonActionIdEnum.DOWN)) {
			this.compositeCtrl.doMoveDown();
		} else if (commonActionIdEnum.equals(CommonActionIdEnum.DELETE)) {
			this.compositeCtrl.doDelete();
		} else if (commonActionIdEnum.equals(CommonActionIdEnum.ADD)) {
			this.compositeCtrl.doAdd();
		} else if (commonActionIdEnum.equals(CommonActionIdEnum.INSERT)) {
			this.compositeCtrl.doInsert(false);
		} 
	}




	@Override
	public ColumnGenerator getColumnGenerator() {
		return columnGenerator;
	}

	



	@Override
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	@Override
	public Grid getGrid() {
		return gridTreeViewer.getGrid();
	}

	@Override
	public String getCostTabType() {
		return getTabType();
	}

	/**
	 * Stores the new expression, recalculates the whole project and reloads the grid; it always
	 * reports success.
	 */
	@Override
	public boolean applyExpression(FlatCalcCostItem costItem, String newExp) {
		costItem.setBaseExpression(newExp);
		getProject().calc();
		refreshData();
		return true;
	}

	@Override
	public boolean checkComposite() {
		return !this.isDisposed();
	}
	
	/**
	 * Strings are evaluated as expressions by CalcObj with no variable context; any other value is
	 * cast to Double.
	 */
	private double getDoubleValue(Object value,FlatCalcCostItem costItem){
		Double calcValue = null;
		if (value instanceof String) {
			CalcObj calcObj = CalcObj.getCalcObjInstance();
			calcValue = calcObj.calc((String)value, null);
		} else {
			calcValue = (Double) value;
		}
		return calcValue;
	}
	
	/**
	 * Same lookup as getProject but with no caching, so it follows the current costItem.
	 */
	private Project getCurProject(){
		if (costItem == null) {
			return ProjectViewUtils.getActiveProject();
		}
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			return (Project)root;
		}
		return ProjectViewUtils.getActiveProject();
	}

	public Combo getCmbTemplate() {
		return cmbTemplate;
	}

	public Composite getCmpBottom() {
		return cmpBottom;
	}
	
	public Composite getCmpTop() {
		return cmpTop;
	}
	
	/**
	 * Marks user-template entries in the combo; it is added in getCostTabNames and stripped in
	 * getCostTabName and getNewCostTab.
	 */
	public static final String CUSTOM_TAB_PREFIX = "{用户模板}";

	/**
	 * Hands this composite to the lock manager; the last argument is false when entering a lock
	 * and true when leaving it.
	 */
	@Override
	public void enterLock(LockRuleManager.LockRuleType lockType) {
		LockRuleManager.getMgr().procCostTabComposite(this, lockType, false);
	}

	@Override
	public void exitLock(LockRuleManager.LockRuleType lockType) {
		LockRuleManager.getMgr().procCostTabComposite(this, lockType, true);
	}
	
}
