/*
 * Shows and edits the FBJ cost table of the project item being edited, in a flat grid. A combo
 * picks a system template or a prefixed user template. The top toolbar saves, manages, restores
 * and applies templates, and the bottom toolbar hands row edits to FBJCostTabGridCtrl. A template
 * switch loads a table through FBJCostTabManager, copies it into the SpecListing's own FBJCostTab,
 * recalculates the project and rebuilds the rows in setFBJGridInput. Mutating actions end with
 * project calc, a grid refresh and fbjProvider.refreshPrjGridTreeViewer. When the project is in
 * auditing, the context menu adds actions that copy values between the live and audit sides.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage.MsgType;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat.FormatType;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.FBJCostTabAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.expr.ExpressionDialog.ExprType;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;
import com.drametia.atom.shell.costtab.strategy.TabStrategyFactory;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.atom.shell.fbj.FBJActionUtil;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.project.CommonApplayDialog;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.ui.action.ProjectFBJAnalyseAction;
import com.drametia.atom.shell.util.grid.flatgrid.FlatContentProvider;
import com.drametia.atom.shell.util.grid.flatgrid.FlatDataProvider;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FBJCostTabGridComposite extends BaseGridComposite implements
		IQuotaConvertRelativeComposite {

	
	/**
	 * Marks user template names in the combo, so a user template "A" is listed as "{用户模板}A".
	 * switchCostTab strips the prefix to tell user templates from system ones, and
	 * refreshComposite matches either form.
	 */
	public static final String CUSTOM_TAB_PREFIX = "{用户模板}";

	/**
	 * Filled in createTopPart. getAllFBJNames lists these names after the clear entry, and
	 * isSystemTemp uses them to decide which store a name is loaded from.
	 */
	private List<String> sysFBJCostTabNames;
	/**
	 * Assigned only in setDataViewer; the constructor dereferences it right after super, so it
	 * must already be set by then.
	 */
	private FBJCostTabDataViewer dataViewer;
	private Combo              cmbCostTab;
	//top toolbar
	private ToolBar            topToolBar;
	
	private ToolItem tiSaveAs;
	private ToolItem tiMgrFBJTemps;
	private ToolItem tiApply;
	private ToolItem tiRestore;
	private ToolItem tiRestoreRate;
	//bottom toolbar
	private ToolBar bottomToolBar;
	
	private ToolItem tiAdd;
	private ToolItem tiAddSub;
	private ToolItem tiInsert;
	private ToolItem tiDel;
	private ToolItem tiUp;
	private ToolItem tiDown;

	/**
	 * This class assigns it only in unifyFBJ2Other, where it becomes the source SpecListing.
	 * setFBJGridInput also passes it to the tab strategy, so it is null there until an apply has
	 * run.
	 */
	protected CostItem     costItem;
	/**
	 * The table currently shown, recorded by setFBJGridInput; getSelectedItems returns null while
	 * it is null or has no children.
	 */
	private FBJCostTab fbjCostTab;
	private ITabStrategy tabStrategy;
	/**
	 * Rebuilt only when setFBJGridInput gets a non-empty table; a null or empty input leaves the
	 * previous value in place.
	 */
	private FlatCostTabCtrl costTabCtrl;
	private TreeNodeControler treeNodeCtrl;
	
	private FBJCostTabGridCtrl gridCtrl;
	private IFBJProvider fbjProvider;
	
	/**
	 * Read once from the project at construction. When true, the editable level is a UnitProject
	 * and its first SpecListing child; otherwise it is a SpecListing itself.
	 */
	private boolean isUnit;
	
	private String         schemeName;
	
	/**
	 * Order matters: cmbCostTab, the tool items and dataViewer are used right after super returns,
	 * so they must already exist. buildPopMenu checks isInAuditing only here, so the audit entries
	 * reflect the audit state at construction.
	 */
	public FBJCostTabGridComposite(Composite parent, IFBJProvider fbjProvider, String schemeName) {
		super(parent, schemeName, SWT.NONE);
		this.schemeName = schemeName;
		this.fbjProvider = fbjProvider;
		this.isUnit = fbjProvider.getProject().isUnitCost();
		this.dataViewer.setDialog(this.fbjProvider);
		this.tabStrategy = TabStrategyFactory
				.getStrategy(SpecListing.class);
		this.initGridCtrl();
		this.addListener();
		this.buildPopMenu();
	}

	/**
	 * Built once: audit entries come first when the project is in auditing, then the four
	 * expression-format entries, then the grid settings entry.
	 */
	private void buildPopMenu() {		
		Menu menu = new Menu(grid);
	
		if(fbjProvider.getProject().isInAuditing()){
			createAuditMenuItem(menu);
		}
		createBaseExpressMenuItem(menu);
		MenuItem menuItem = new MenuItem(menu , SWT.NONE);
		menuItem.setText("表格设置");
		menuItem.setImage(ShareIcons.getIcons("GridSetting.png"));
		menuItem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridGroupConfigDialog dialog = new GridGroupConfigDialog(
						Display.getCurrent().getActiveShell(), gridTreeViewer, schemeName);
				dialog.open();
			}
		});
		grid.setMenu(menu);
		
	}
	
	protected void createBaseExpressMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu , SWT.NONE);
		menuItem.setText("表达式显示为行号");
		menuItem.addSelectionListener(buildExprSelectionListener(FormatType.ROWNO));
		
		//表达式显示为序号
		MenuItem menuItem1 = new MenuItem(menu , SWT.NONE);
		menuItem1.setText("表达式显示为序号");
		menuItem1.addSelectionListener(buildExprSelectionListener(FormatType.SNO));
		
		//表达式显示为名称
		MenuItem menuItem2 = new MenuItem(menu , SWT.NONE);
		menuItem2.setText("表达式显示为名称");
		menuItem2.addSelectionListener(buildExprSelectionListener(FormatType.NAME));
		
		//表达式显示为费用代码
		MenuItem menuItem3 = new MenuItem(menu , SWT.NONE);
		menuItem3.setText("表达式显示为费用代码");
		menuItem3.addSelectionListener(buildExprSelectionListener(FormatType.CODE));

	}
	
	/**
	 * One listener per format, so each menu item captures its own FormatType value.
	 */
	SelectionListener buildExprSelectionListener(final FormatType formatType) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				formatExpression(formatType);
			}
		};
	}

	/**
	 * Stores the format in the ExprFormatTypeCtrl singleton and in GlobalParams, then clears the
	 * selection and refreshes so expression cells are drawn again in the new format.
	 */
	public void formatExpression(FormatType formatType) {
		ExprFormatTypeCtrl typeCtrl = ExprFormatTypeCtrl.getInstance();
		typeCtrl.setType(formatType);
		updateProjectParam(formatType);
		getGridTreeViewer().getGrid().deselectAll();
		getGridTreeViewer().refresh();
	}
	
	private void updateProjectParam(FormatType formatType) {
		// Saves the enum constant's name, e.g. "ROWNO" for FormatType.ROWNO.
		GlobalParams.getParams().setProperty("COSTTAB_FORMAT_TYPE", formatType.name());
	}
	
	/**
	 * Four entries, in this order: live values to audit, audit values to live, clear audit values,
	 * and recalculate audit.
	 */
	private void createAuditMenuItem(Menu menu) {
		
		
		MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
		menuItem1.setText("预转审(审后转为审前)");
		menuItem1.addSelectionListener(buildCurToAuditListener());
		
		
		MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
		menuItem2.setText("审转预(审前转为审后)");
		menuItem2.addSelectionListener(buildAuditToCurListener());
		
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("清空审前量");
		menuItem.addSelectionListener(buildClearAuditListener());
		
		MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
		menuItem3.setText("审前重算");
		menuItem3.addSelectionListener(buildReCalcAuditListener());
	}
	
	private SelectionListener buildReCalcAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doReCalcAudit();
			}
		};
	}
	
	private SelectionListener buildCurToAuditListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCurToAudit();
			}
		};
	}
	
	private SelectionListener buildAuditToCurListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAuditToCur();
			}
		};

	}
	
	private SelectionListener buildClearAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doClearAudit();
			}
		};

	}

	/**
	 * Works on the whole current table, not the selection. It pushes audit recalculation up and
	 * then down from the table, runs a full project calc and refreshes both this grid and the
	 * project tree. It does nothing when no table is current.
	 */
	protected void doReCalcAudit() {
		CostTab ct = fbjProvider.getCurrentFBJCostTab();
		if(ct != null){
			ct.calcAuditNotify(ct, MsgType.UPMSG_TYPE);
			ct.calcAuditNotify(ct, MsgType.DOWNMSG_TYPE);
			fbjProvider.getProject().calc();
			GridUtil.refreshGrid(gridTreeViewer);
			fbjProvider.refreshPrjGridTreeViewer();
		}
	}

	/**
	 * An empty selection shows a message and a declined confirm stops. Otherwise each selected
	 * CalcCostItem gets its audit expression emptied and its audit base value, rate and total
	 * zeroed, and the change is notified upward. Rows of other types are skipped.
	 */
	protected void doClearAudit() {
		BaseItem[] selectItems = getSelectedItems();
		if(selectItems == null || selectItems.length == 0){
			DialogAssistant.openInfomation("请选择要清空审前量的项目");
			return;
		}
		if(!DialogAssistant.openConfirm("确定要清空所选择的项目的审前量？")){
			return;
		}
		for(BaseItem bItem : selectItems ){
			if(bItem instanceof CalcCostItem ){
				// getCalcAuditItem creates missing audit objects first, so the setters below do
				// not hit a null audit.
				NormalCalcCostItemAudit audit = getCalcAuditItem((CalcCostItem) bItem);
				audit.setAuditBaseExpr("");
				audit.setAuditBaseValue(0);
				audit.setAuditRate(0);
				audit.setAuditTotal(0);	
				calcAuditNotify((CalcCostItem) bItem);
			}
		}
		fbjProvider.getProject().calc();
		GridUtil.refreshGrid(gridTreeViewer);
		fbjProvider.refreshPrjGridTreeViewer();
	}

	/**
	 * Only the audit expression and the audit rate are copied back into the live item, unlike
	 * doCurToAudit, which also copies the base value and the total. calcNotify then propagates the
	 * change upward before the project calc.
	 */
	protected void doAuditToCur() {
		BaseItem[] selectItems = getSelectedItems();
		if(selectItems == null || selectItems.length == 0){
			DialogAssistant.openInfomation("请选择要进行审转预的项目");
			return;
		}
		if(!DialogAssistant.openConfirm("确定要将所选择的项目的审前量转换为审后量？")){
			return;
		}
		for(BaseItem bItem : selectItems ){
			if(bItem instanceof CalcCostItem ){
				CalcCostItem calcItem = (CalcCostItem) bItem;
				NormalCalcCostItemAudit  audit = getCalcAuditItem(calcItem);
				calcItem.setBaseExpression(audit.getAuditBaseExpr());
				calcItem.setRate(audit.getAuditRate());
				calcNotify(calcItem);
			}
		}
		fbjProvider.getProject().calc();
		GridUtil.refreshGrid(gridTreeViewer);
		fbjProvider.refreshPrjGridTreeViewer();
	}

	/**
	 * Takes a snapshot of each selected CalcCostItem's live expression, rate, evaluated base value
	 * and total into its audit object.
	 */
	protected void doCurToAudit() {
		BaseItem[] selectItems = getSelectedItems();
		if(selectItems == null || selectItems.length == 0){
			DialogAssistant.openInfomation("请选择要进行预转审的项目");
			return;
		}
		if(!DialogAssistant.openConfirm("确定要将所选择的项目的审后量转换为审前量？")){
			return;
		}
		for(BaseItem bItem : selectItems ){
			if(bItem instanceof CalcCostItem ){
				CalcCostItem calcItem = (CalcCostItem) bItem;
				NormalCalcCostItemAudit audit = getCalcAuditItem(calcItem);
				audit.setAuditBaseExpr(calcItem.getBaseExpression());
				audit.setAuditRate(calcItem.getRate());
				// Copies the base value as evaluated at this moment, not the expression result of
				// any later recalculation.
				audit.setAuditBaseValue(calcItem.getBase().getValue());
				audit.setAuditTotal(calcItem.getTotal());
				calcAuditNotify(calcItem);
			}
		}
		fbjProvider.getProject().calc();
		GridUtil.refreshGrid(gridTreeViewer);
		fbjProvider.refreshPrjGridTreeViewer();
	}
	
	/**
	 * Both notify hooks send UPMSG_TYPE only. A whole-table downward pass happens only in
	 * doReCalcAudit.
	 */
	protected void calcAuditNotify(CalcCostItem costItem) {
		costItem.calcAuditNotify(costItem, MsgType.UPMSG_TYPE);
	}
	
	protected void calcNotify(CalcCostItem costItem) {
		costItem.calcNotify(costItem, MsgType.UPMSG_TYPE);
	}

	/**
	 * Builds the item's audit object, and its owner table's audit object, when either is missing,
	 * using the false flag. The cast throws ClassCastException if the attached audit is of another
	 * type.
	 */
	protected NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) { 
		if(costItem.getAudit() == null){
			CostAuditManager.getInstance().buildAuditItem(costItem, false);
		} 
		CostTab ct = costItem.getOwnerCostTab();
		if(ct != null && ct.getAudit() == null){
			CostAuditManager.getInstance().buildAuditItem(ct, false);
		}
		return (NormalCalcCostItemAudit) costItem.getAudit();
	}

	private void initGridCtrl() {
		this.gridCtrl = new FBJCostTabGridCtrl(this);
	}
	
	/**
	 * Key shortcuts mirror the bottom toolbar. The project tree is refreshed after a delete only
	 * when doDelete returns true.
	 */
	private void addListener() {
		this.grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// SWT reports the Delete key as the character 0x7F.
				if('\u007f' == e.character) {
					if(gridCtrl.doDelete()){
						FBJCostTabGridComposite.this.fbjProvider.refreshPrjGridTreeViewer();
					}
				}else if(EventUtil.isMoveUpKeyEvent(e)){
					gridCtrl.doMoveUp();
				}else if(EventUtil.isMoveDownKeyEvent(e)){
					gridCtrl.doMoveDown();
				}
			}
		});
		// Choosing a combo entry applies it at once through switchCostTab.
		this.cmbCostTab.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			switchCostTab();
    		}
    	});
    	this.tiSaveAs.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			saveUserFBJTemp();
    		}
    	});
    	this.tiMgrFBJTemps.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			managerUserFBJTemps();
    		}
    	});
    	this.tiApply.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			unifyFBJ2Other();
    		}
    	});
    	this.tiRestore.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			restore();
    		}
    	});
    	this.tiRestoreRate.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			restoreRate();
    		}
    	});
    	this.tiAdd.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			gridCtrl.doAdd();
    		}
    	});
    	this.tiAddSub.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			gridCtrl.doAddChild();
    		}
    	});
    	this.tiInsert.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			gridCtrl.doInsert();
    		}
    	});
    	this.tiDel.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			if(gridCtrl.doDelete()){
    				fbjProvider.refreshPrjGridTreeViewer();
    			}
    		}
    	});
    	this.tiUp.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			gridCtrl.doMoveUp();
    		}
    	});
    	this.tiDown.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e) {
    			gridCtrl.doMoveDown();
    		}
    	});
	}
	
	/**
	 * Reloads the current table's template by its own name, after a confirm. It stops when there
	 * is no table, the owner is not a SpecListing, or the template no longer exists. Audit objects
	 * are saved by item code before the table is cleared and reattached to the new items with the
	 * same code. For example, an item with code "A" keeps its audit values across the restore, and
	 * a code absent before gets a fresh audit. If two items share a code, the later one's audit
	 * wins in the map.
	 */
	private void restore() {
		if(!openConfirm("确定还原当前发包价模板？")){
			return;
		}
		FBJCostTab fbjCostTab = fbjProvider.getCurrentFBJCostTab();
		if(fbjCostTab == null){
			return;
		}
		IBaseItem owner = fbjCostTab.getOwner();
		if(!(owner instanceof SpecListing)){
			return;
		}
		String name = fbjCostTab.getName();
		// A name found in sysFBJCostTabNames loads from the system store; any other name loads as
		// a user template.
		FBJCostTab defaultFBJCostTab = FBJCostTabManager.loadSysFBJCostTab(name, isSystemTemp(name));
		if(defaultFBJCostTab == null){
			openInformation("模板不存在，无法还原！");
			return;
		}
		Map<String, BaseAudit> auditMap = new HashMap<String,BaseAudit>();
		if(fbjCostTab.hasChildren()){
			for(BaseItem item : fbjCostTab.getChildren()){
				if(item instanceof CalcCostItem){
					CalcCostItem cItem = (CalcCostItem) item;
					auditMap.put(cItem.getCode(), (BaseAudit) cItem.getAudit());
				}
			}
		}
		// Clearing and assigning replaces the child items with copies from the template, which is
		// why the audits are reattached by code below.
		fbjCostTab.clear();
		fbjCostTab.assign(defaultFBJCostTab);
		// Default rates come from the owning SpecListing, and are then pushed down through the
		// table.
		ProjectFBJAnalyseAction.setFBJCostTabDefaultRate((SpecListing) owner, fbjCostTab);
		fbjCostTab.calcNotify(fbjCostTab, MsgType.DOWNMSG_TYPE);

		if(fbjCostTab.hasChildren()){
			for(BaseItem item : fbjCostTab.getChildren()){
				if(item instanceof CalcCostItem){
					CalcCostItem cItem = (CalcCostItem) item;
					BaseAudit baseAudit = auditMap.get(cItem.getCode());
					if(baseAudit == null){
						// The true flag builds a new audit object for an item that had none before
						// the restore.
						CostAuditManager.getInstance().buildAuditItem(cItem, true);
						baseAudit = (BaseAudit) cItem.getAudit();
					}else{
						cItem.setAudit(baseAudit);
					}
				}
			}
		}
		fbjProvider.getProject().calc();
		setFBJGridInput(fbjCostTab);
		fbjProvider.refreshPrjGridTreeViewer();
	}

	/**
	 * Returns false for an empty system list or an empty name; otherwise it is an exact membership
	 * test.
	 */
	private boolean isSystemTemp(String name) {
		if(CollectionUtil.isEmpty(sysFBJCostTabNames)){
			return false;
		}
		if(StringUtil.isStringEmptyOrNull(name)){
			return false;
		}
		return sysFBJCostTabNames.contains(name);
	}

	/**
	 * In unit mode the source is the UnitProject's first SpecListing child; otherwise the current
	 * item must be a SpecListing. A negative result from the dialog means it was cancelled or the
	 * source had no table. Otherwise the count is reported, with the noun in the message depending
	 * on isUnit.
	 */
	private void unifyFBJ2Other() {

		CostItem currentItem = this.fbjProvider.getCurrentItem();
		if(isUnit && currentItem instanceof UnitProject){
			costItem = currentItem.getChildrenByClass(SpecListing.class).get(0);
		}else if(currentItem instanceof SpecListing){
			costItem = (SpecListing) currentItem; 
		}
		if(costItem == null){
			return;
		}
		int result = openApplay2OtherDialog((SpecListing) costItem);
		if(result < 0){
			return;
		}
		fbjProvider.getProject().calc();
		fbjProvider.refreshPrjGridTreeViewer();
		String info = String.format("发包价已成功应用到%d个%s", result, isUnit ? "单位工程" : "分部工程");
		Notifier.notifyInfo(ShellUtils.getActiveShell(), info);
	}

	/**
	 * Returns -1 when the dialog is cancelled or the source has no FBJ table. It asks at most once
	 * whether to reset rates. Each selected SpecListing, or each SpecListing child of another
	 * selected item, gets the source table, and the source itself is skipped. For example,
	 * choosing a UnitProject that holds the source and three other listings returns 3. A listing
	 * reached through two selections is applied and counted twice.
	 */
	private int openApplay2OtherDialog(SpecListing curSpecListing) {

		CommonApplayDialog applyDialog = new CommonApplayDialog(getShell(), curSpecListing, "发包价");
		if(applyDialog.open() != Dialog.OK){
			return -1;
		}
		
		List<CostItem> selectItems = applyDialog.getSelectCostItems();
		FBJCostTab fbjCostTab = curSpecListing.getFbjCostTab();
		if(fbjCostTab == null){
			return -1;
		}
		List<BaseItem> children = fbjCostTab.getChildren();
		boolean needRestoreRate = false;
		if(!CollectionUtil.isEmpty(children)){
			boolean found = false;
			for(BaseItem baseItem : children){
				if(baseItem instanceof CalcCostItem ){
					if(FBJCostTabManager.hasPrjRateExpr(((CalcCostItem) baseItem).getCode())){
						// Only items whose code has a project rate expression and whose default
						// rate is not 100 trigger the question.
						if( ! NumberUtil.sameDouble(((CalcCostItem) baseItem).getDefaultRate(), 100)){
							found = true;
							break;
						}
					}
				}
			}
			
			if(found){
				// A yes answer makes switchFBJCostTab apply each target's own default rates; a no
				// answer keeps the template's rates.
				needRestoreRate = openQuestion("模版中存在费用项需要取工程费率，选择“是”更新为工程费率，选择“否”保留当前费率。");
			}
		}
		int count = 0;
		for(CostItem selectItem : selectItems ){
			if(selectItem == curSpecListing){
				continue;
			}
			if(selectItem instanceof SpecListing){
				// The same source table is passed for every target; switchFBJCostTab copies it
				// into the target's own table object through assign.
				switchFBJCostTab((SpecListing) selectItem, fbjCostTab, needRestoreRate);
				count ++;
			}else{
				List<SpecListing> specListings = selectItem.getChildrenByClass(SpecListing.class);
				if(CollectionUtil.isEmpty(specListings)){
					continue;
				}
				for(SpecListing specListing : specListings){
					if(specListing == curSpecListing){
						continue;
					}
					switchFBJCostTab(specListing, fbjCostTab, needRestoreRate);
					count++;
				}
			}
		}
		return count;
	}

	private void managerUserFBJTemps() {
		CustomFBJMgrDialog dialog = new CustomFBJMgrDialog(getShell(), this);
		dialog.open();
	}

	/**
	 * The save action returns the new name, or an empty value when nothing was saved. The combo is
	 * then reloaded with the prefixed name selected, and switchCostTab applies it to the current
	 * listing. If the saved name equals the current table's name, switchCostTab returns without
	 * changes.
	 */
	private void saveUserFBJTemp() {
		FBJCostTab curCostTab = fbjProvider.getCurrentFBJCostTab();
		if(curCostTab == null){
			return;
		}
		SaveCustomFBJCostTabAction action = new SaveCustomFBJCostTabAction();
		String newName = action.saveCustomFBJCostTab(curCostTab);
		if(StringUtil.isStringEmptyOrNull(newName)){
			return;
		}
		resetCmbCostTabItems(CUSTOM_TAB_PREFIX + newName);
		switchCostTab();
	}
	
	/**
	 * Re-queries the user template names on every call. The combo is created without READ_ONLY, so
	 * setText shows the given text even when it is not in the list.
	 */
	public void resetCmbCostTabItems(String selectionName) {
		String[] allFBJNames = getAllFBJNames();
		cmbCostTab.removeAll();
		cmbCostTab.setItems(allFBJNames);
		cmbCostTab.setText(selectionName);
	}
	/**
	 * Acts only on selected FBJCalcCostItem rows and sets them to the default rates of the table's
	 * owning SpecListing. It stops quietly when no such row is selected, when there is no table,
	 * or when the owner is not a SpecListing.
	 */
	private void restoreRate() {
		BaseItem[] selectedItems = getSelectedItems();
		if(selectedItems == null || selectedItems.length == 0){
			openInformation("请选择需要还原的费用项！");
			return;
		}
		if(!openConfirm("确定还原当前选中费用项的费率？")){
			return;
		}
		List<FBJCalcCostItem> fbjCalcCostItems = new ArrayList<FBJCalcCostItem>();
		for(BaseItem baseItem : selectedItems){
			if(baseItem instanceof FBJCalcCostItem){
				fbjCalcCostItems.add((FBJCalcCostItem) baseItem);
			}
		}
		if(CollectionUtil.isEmpty(fbjCalcCostItems)){
			return;
		}
		FBJCostTab fbjCostTab = fbjProvider.getCurrentFBJCostTab();
		if(fbjCostTab == null){
			return;
		}
		IBaseItem owner = fbjCostTab.getOwner();
		if(!(owner instanceof SpecListing)){
			return;
		}
		SpecListing specListing = (SpecListing) owner;
		ProjectFBJAnalyseAction.setFBJItemsDefaultRate(specListing, fbjCalcCostItems);
		fbjProvider.getProject().calc();
		GridUtil.refreshGrid(gridTreeViewer);
		fbjProvider.refreshPrjGridTreeViewer();
	}
	
	/**
	 * Lays out three columns: label, combo and toolbar. The system names are loaded before the
	 * combo items because getAllFBJNames reads that field.
	 */
	@Override
	public Control createTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblInfo = new Label(composite, SWT.NONE);
		lblInfo.setText("当前模板");
		
		this.cmbCostTab = new Combo(composite, SWT.BORDER);
		this.sysFBJCostTabNames = FBJCostTabManager.getFBJCostTabNames(true);
		this.cmbCostTab.setItems(getAllFBJNames());
		this.createTopToolBarArea(composite);
		return composite;
	}
	
	/**
	 * Order: the clear entry, then the system names, then the prefixed user names. For example,
	 * system ["S1"] and user ["U1"] give ["清空发包价", "S1", "{用户模板}U1"].
	 */
	private String[] getAllFBJNames() {
		List<String> result = new ArrayList<String>();
		result.add("清空发包价");
		if(!CollectionUtil.isEmpty(sysFBJCostTabNames)){
			result.addAll(sysFBJCostTabNames);
		}
		//用户模板
		List<String> userNames = FBJCostTabManager.getFBJCostTabNames(false);
		if(!CollectionUtil.isEmpty(userNames)){
			for(String name : userNames){
				result.add(CUSTOM_TAB_PREFIX + name);
			}
		}
		return result.toArray(new String[0]);
	}
	
	private void createTopToolBarArea(Composite parent) {
		this.topToolBar = new HToolBar(parent, SWT.FLAT | SWT.RIGHT);
		
		this.tiSaveAs = new ToolItem(topToolBar, SWT.NONE);
		this.tiSaveAs.setToolTipText("保存为用户模板");
		this.tiSaveAs.setText("保存");
		this.tiSaveAs.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/保存16.png"));

		this.tiMgrFBJTemps = new ToolItem(topToolBar, SWT.NONE);
		this.tiMgrFBJTemps.setText("管理");
		this.tiMgrFBJTemps.setToolTipText("管理用户模板");
		this.tiMgrFBJTemps.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/configure.png"));

		this.tiApply = new ToolItem(topToolBar, SWT.NONE);
		this.tiApply.setText("统一发包价");
		this.tiApply.setToolTipText("将当前发包价应用到其他层次上");
		this.tiApply.setImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/arrow-curve.png"));
		
		this.tiRestore = new ToolItem(topToolBar, SWT.NONE);
		this.tiRestore.setText("还原");
		this.tiRestore.setToolTipText("还原默认发包价");
		this.tiRestore.setImage(ShareIcons.getIcons("还原.png"));
		
		this.tiRestoreRate = new ToolItem(topToolBar, SWT.NONE);
		this.tiRestoreRate.setText("还原默认费率");
		this.tiRestoreRate.setToolTipText("还原默认费率");
		this.tiRestoreRate.setImage(ShareIcons.getIcons("还原.png"));
	}
	
	/**
	 * Gives the two expression columns an FBJExprCellEditor each, for base or budget expressions.
	 * The editor is created on first use and registered with the viewer. Then, for every row, the
	 * same instance is reused, with setElement pointing it at the row being edited.
	 */
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		
		columnGenerator.setEditingSupport("baseExpression.expr", new DefaultEditingSupport(gridTreeViewer, "baseExpression.expr", columnGenerator.getDataViewers()){
			
			private FBJExprCellEditor cellEditor;
			@Override
			public CellEditor getCellEditor(Object element) {
				if(cellEditor == null){
					cellEditor = new FBJExprCellEditor(grid, FBJCostTabGridComposite.this, ExprType.BASE);
					gridTreeViewer.addNewCellEditor(cellEditor);
				}
				cellEditor.setElement(element);
				return cellEditor;
			}
		});
		columnGenerator.setEditingSupport("budgetExpr.expr", new DefaultEditingSupport(gridTreeViewer, "budgetExpr.expr", columnGenerator.getDataViewers()){
			
			private FBJExprCellEditor cellEditor;
			@Override
			public CellEditor getCellEditor(Object element) {
				if(cellEditor == null){
					cellEditor = new FBJExprCellEditor(grid, FBJCostTabGridComposite.this, ExprType.BUDGET);
					gridTreeViewer.addNewCellEditor(cellEditor);
				}
				cellEditor.setElement(element);
				return cellEditor;
			}
		});
	}
	
	/**
	 * Wraps setFieldValue so that a change to a field whose name starts with "audit." also
	 * refreshes the project tree, unless the base viewer reports RefreshType.NONE.
	 */
	public void setDataViewer() {
		this.dataViewer = new FBJCostTabDataViewer(){

			@Override
			public RefreshType setFieldValue(Object data, String fieldName, Object newValue) {
				RefreshType rType = super.setFieldValue(data, fieldName, newValue);
				if(fieldName.startsWith("audit.") && rType != RefreshType.NONE){
					fbjProvider.refreshPrjGridTreeViewer();
				}
				return rType;
			}
		};
		columnGenerator.registDataViewer(TreeNode.class, this.dataViewer);
	}
	
	/**
	 * The rows are a flat list of TreeNodes built by FlatDataProvider, so a flat content provider
	 * is used.
	 */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new FlatContentProvider());
	}
	
	/**
	 * Creates the row editing buttons; their listeners are attached in addListener.
	 */
	@Override
	public Composite createBottomPart(Composite parent) {
		this.bottomToolBar = new HToolBar(parent, SWT.FLAT | SWT.RIGHT);
		this.bottomToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.tiAdd = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiAdd.setText("添加");
		this.tiAdd.setImage(ShareIcons.getIcons("添加.png"));

		this.tiAddSub = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiAddSub.setText("添加子项");
		this.tiAddSub.setImage(ShareIcons.getIcons("添加.png"));
		
		this.tiInsert = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiInsert.setText("插入");
		this.tiInsert.setImage(ShareIcons.getIcons("InsertSelect.png"));

		this.tiDel = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiDel.setText("删除");
		this.tiDel.setImage(ShareIcons.getIcons("delete.gif"));
		
		this.tiUp = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiUp.setText("上移");
		this.tiUp.setImage(ShareIcons.getIcons("上移.png"));

		this.tiDown = new ToolItem(bottomToolBar, SWT.NONE);
		this.tiDown.setText("下移");
		this.tiDown.setImage(ShareIcons.getIcons("下移.png"));
		
		return bottomToolBar;
	}

	/**
	 * Strips the user prefix to choose the template store. It returns unchanged when the bare name
	 * equals the current table's name, so a system "A" and a user "A" cannot be switched between.
	 * The clear entry or an empty name clears the table. Otherwise the template is loaded, and
	 * needRestoreRate is true only for system templates, so user templates keep their saved rates.
	 */
	private void switchCostTab() {
		
		SpecListing speclListing = getSpeclListing(fbjProvider.getCurrentItem());
		if(speclListing == null){
			return;
		}
		String name = cmbCostTab.getText();
		boolean isSystem = true;
		if(name.startsWith(CUSTOM_TAB_PREFIX)){
			name = name.substring(CUSTOM_TAB_PREFIX.length());
			isSystem = false;
		}
		FBJCostTab oldFBJ = speclListing.getFbjCostTab();
		String oldFBJName = oldFBJ == null ? null : oldFBJ.getName();
		if(StringUtil.sameStr(oldFBJName, name)){
			return;
		}
		if(StringUtil.isStringEmptyOrNull(name) || "清空发包价".equals(name)) {
			FBJActionUtil.clearFBJ(speclListing);
		}else{
			switchFBJCostTab(speclListing,FBJCostTabManager.loadSysFBJCostTab(name, isSystem), isSystem);
		}
		fbjProvider.getProject().calc();
		setFBJGridInput(speclListing.getFbjCostTab());
		fbjProvider.refreshPrjGridTreeViewer();
	}
	/**
	 * Non-unit mode accepts only a SpecListing; unit mode maps a UnitProject to its first
	 * SpecListing child. Anything else gives null.
	 */
	private SpecListing getSpeclListing(CostItem item) {
		if(item == null){
			return null;
		}
		if(!isUnit){
			return (item instanceof SpecListing) ? (SpecListing)item : null;
		}
		if(item instanceof UnitProject){
			List<SpecListing> children = item.getChildrenByClass(SpecListing.class);
			return children.get(0);
		}
		return null;
	}

	/**
	 * Reuses the listing's existing table object, or creates and attaches a new one. The K value
	 * is carried over from the old table, or becomes 0 for a new one. The audit K value is read
	 * from the table's audit when it is a FBJCostTabAudit, else 0. Steps run in order: assign, set
	 * K, optionally reset rates, upward notify, project calc, then the audit rebuild when
	 * auditing.
	 */
	private void switchFBJCostTab(SpecListing specListing,FBJCostTab newCostTab, boolean needRestoreRate) {
		FBJCostTab origFBJCostTab = specListing.getFbjCostTab();
		double origKValue = 0;
		double auditOrinKvalue = 0;
		if(origFBJCostTab == null){
			origFBJCostTab = new FBJCostTab();
			origFBJCostTab.assign(newCostTab);
			specListing.setFbjCostTab(origFBJCostTab);
		}else{
			origKValue = origFBJCostTab.getKValue();
			origFBJCostTab.clear();
			origFBJCostTab.assign(newCostTab);			
			IAudit audit = origFBJCostTab.getAudit();
			if(audit instanceof FBJCostTabAudit){
				auditOrinKvalue = ((FBJCostTabAudit) audit).getAuditKValue();
			}
		}
		// Runs in both branches, so a newly created table gets K 0 instead of the template's
		// value; an existing table with K 1.2 keeps 1.2.
		origFBJCostTab.setKValue(origKValue);
		if(needRestoreRate){
			ProjectFBJAnalyseAction.setFBJCostTabDefaultRate(specListing, origFBJCostTab);
		}
		origFBJCostTab.calcNotify(origFBJCostTab, MsgType.UPMSG_TYPE);
		fbjProvider.getProject().calc();
		// rebuild the audit data and keep the audited K value while auditing
		if(fbjProvider.getProject().isInAuditing()){
			CostAuditManager.getInstance().buildAuditItem(origFBJCostTab, true);
			((FBJCostTabAudit)origFBJCostTab.getAudit()).setAuditKValue(auditOrinKvalue);
			origFBJCostTab.calcAuditNotify(origFBJCostTab, MsgType.UPMSG_TYPE);
			origFBJCostTab.calcAuditNotify(origFBJCostTab, MsgType.DOWNMSG_TYPE);
		}
	}

	/**
	 * A null or childless table clears the grid input. Every child is cast to FBJCalcCostItem, so
	 * a child of another type throws ClassCastException. The rows, the tree node controller and
	 * the cost tab controller are rebuilt together. The controller comes from the SpecListing
	 * strategy set in the constructor and the costItem field.
	 */
	public void setFBJGridInput(FBJCostTab fbjCostTab) {
		this.fbjCostTab = fbjCostTab;
		grid.deselectAll();
		if(fbjCostTab == null || fbjCostTab.subSize() <= 0){
			this.gridTreeViewer.setInput(null);
			return;
		}
		List<FBJCalcCostItem> list = new ArrayList<FBJCalcCostItem>();
		for(BaseItem item : fbjCostTab.getChildren()){
			FBJCalcCostItem flatItem = (FBJCalcCostItem) item;
			list.add(flatItem);
		}
		// The raw List cast lets the typed list be passed to getRowList.
		List<TreeNode> rowList = new FlatDataProvider().getRowList((List) list);
		this.costTabCtrl = this.tabStrategy.getCostTabCtrl(this.costItem, this.fbjCostTab);
		this.treeNodeCtrl = new TreeNodeControler(rowList);
		this.gridTreeViewer.setInput(rowList);
		this.gridTreeViewer.expandAll();
	}

	/**
	 * Enables the combo and both toolbars only when the current item is at the editable level. The
	 * first combo entry matching the name, bare or prefixed, is selected. System names come first,
	 * so a system entry wins over a user entry of the same name. No match leaves the combo text
	 * unchanged.
	 */
	public void refreshComposite(CostItem currentItem, String fbjCostTabName, boolean isUnitCost) {
		boolean flag = false;
		if(isUnitCost){
			flag = (currentItem instanceof UnitProject);
		}else{
			flag = (currentItem instanceof SpecListing);
		}
		String[] items = cmbCostTab.getItems();
		for(String name : items){
			if(StringUtil.sameStr(fbjCostTabName, name) || 
					StringUtil.sameStr(CUSTOM_TAB_PREFIX + fbjCostTabName, name)){
				cmbCostTab.setText(name);
				break;
			}
		}
		cmbCostTab.setEnabled(flag); 
		topToolBar.setEnabled(flag);
        bottomToolBar.setEnabled(flag); 
	}

	@Override
	public void setObserverContainer(GrpListingComposite observerContainer) {
	}

	/**
	 * Redraws this grid and the project tree without recalculating.
	 */
	@Override
	public void refreshData() {
		this.gridTreeViewer.refresh();
		fbjProvider.refreshPrjGridTreeViewer();
	}

	public Combo getCmbCostTab() {
		return cmbCostTab;
	}

	/**
	 * Returns null, not an empty array, when there is no table, the table is empty or no selected
	 * row holds a BaseItem, so callers check both null and length. Each selected grid row is
	 * unwrapped from its TreeNode.
	 */
	protected BaseItem[] getSelectedItems() {
		if(fbjCostTab == null || fbjCostTab.subSize() == 0){
			return null;
		}
		BaseItem result[] = null;
		List<BaseItem> list = new ArrayList<BaseItem>();
		GridItem[] items = this.gridTreeViewer.getGrid().getSelection();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) items[i].getData();
				if(treeNode.getData() instanceof BaseItem){
					list.add((BaseItem)treeNode.getData());
				}
			}
		}
		if (!list.isEmpty()) {
			result = new BaseItem[list.size()];
			return list.toArray(result);
		} else
			return result;
	}

	public FBJCostTab getFbjCostTab() {
		return fbjCostTab;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public FlatCostTabCtrl getCostTabCtrl() {
		return costTabCtrl;
	}

	public TreeNodeControler getTreeNodeCtrl() {
		return treeNodeCtrl;
	}

	
}
