/*
 * Shows a tabbed settings dialog for a Project, with calculation parameters, global parameters,
 * display settings, quantity precision and, only while the project is in auditing, pre-audit
 * precision. createDialogArea builds the tabs and their composites and then seeds their initial
 * selections, and switching tabs resizes the shell and toggles the footer note. On OK, global and
 * project parameter changes run as undoable commands. A progress runnable then writes flags,
 * precision rule lists and the adjust rule into the project, and each relevant change raises
 * needCalc. reCalc then recalculates once, and clearData drops the rule lists and sets the project
 * field to null.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroupManager;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.shell.command.projectfeature.ModifyGlobalParamCommand;
import com.drametia.atom.shell.command.projectfeature.ModifyProjectParamCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds on CommonDialog, whose custom button bar, execute and executeAsMacro are used below to
 * place the footer note and to run parameter commands.
 */
public class PrecisionDialog extends CommonDialog {
	
	/**
	 * The tab titles double as keys: changeTabListener compares the selected item's text with
	 * these constants, so changing a title changes which sizing branch runs.
	 */
	private static final String QTY_TAB = "工程量精度";
	private static final String AUDIT_TAB = "审前精度";
	private static final String CALC_TAB = "计算参数";
	private static final String WHOLE_TAB = "全局参数";
	
	private static final String OTHER_SET_TAB = "显示设置";
	
	/**
	 * Used as the initial size and as the size for most tabs; only the quantity tab widens to
	 * NEW_WIDTH.
	 */
	private static final int DEFAULT_WIDTH = 410;
	private static final int DEFAULT_HEIGHT = 730;
	
	/**
	 * NEW_HEIGHT equals DEFAULT_HEIGHT, so the display settings tab keeps the default height, for
	 * example 410 by 730 before DPI scaling.
	 */
	private static final int NEW_WIDTH = 700;
	private static final int NEW_HEIGHT = 730;
	
	private static String[] calcTypes = new String[] {"合价", "单价", "议价"};
	
	/**
	 * Set before any tab event, so the first selection event that reaches the listener is
	 * swallowed and does not resize the shell.
	 */
	private boolean init = true;
	protected Project project;
	
	private CTabFolder tabFolder;
	private CTabItem qtyTab;
	private CTabItem auditTab;
    private CTabItem calcTab;
    private CTabItem globalTab;
    private CTabItem inputSetTab;
    
    protected PrecisionComposite precisionComposite;
    protected PrecisionComposite auditPreComposite;
    protected UnitPrecisionComposite unitPreComposite;

	
	private Label lblBottom;
	/**
	 * Set only when GD_MATE_PROVIDER flips during OK, and read through isNeedRefreshEquip after
	 * the dialog closes.
	 */
	private boolean needRefreshEquip = false;
	
	/**
	 * Reset at the start of okPressed, seeded by modifyInputSetParams and then only ever raised to
	 * true by later steps; reCalc runs the project calculation only when it is true.
	 */
	private boolean needCalc;

	protected CalcTabComposite calcComposite;
	protected GlobalTabComposite globaComposite;
	protected QtyPrecisionComposite qtyPrecisionComposite;

	
	public PrecisionDialog(Shell shell, Project project) {
		super(shell);
		this.project = project;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The content must exist before initSelection, because initSelection calls into
		// globaComposite and showSettingComposite.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(LayOutUtil.createFillGridLayout());
		this.createContent(container);
		this.initSelection();
		return container;
	}

	protected void createContent(Composite container) {
		// The tab items are created first because each composite below is attached to one with
		// setControl.
		this.createTabFolder(container);
		
        calcComposite = new CalcTabComposite(tabFolder, project);
        calcTab.setControl(calcComposite);
        
	    globaComposite = new GlobalTabComposite(tabFolder, project);
        globalTab.setControl(globaComposite);
        
        showSettingComposite = new ShowSettingComposite(tabFolder, project);
        inputSetTab.setControl(showSettingComposite);
        
        qtyPrecisionComposite = new QtyPrecisionComposite(tabFolder, project);
		qtyTab.setControl(qtyPrecisionComposite);
		
		// The precision composites are taken out of the quantity tab so that the ESC handler and
		// the OK steps can reach their viewers and rule lists directly.
		precisionComposite = qtyPrecisionComposite.getPrecisionComposite();
		unitPreComposite = qtyPrecisionComposite.getUnitPreComposite();
		
		// auditTab exists only when the project is in auditing, so auditPreComposite stays null
		// otherwise, and later code checks it for null.
		if (project.isInAuditing() && auditTab != null) {
			
			AuditPrecisionComposite auditPrecisionComposite = new AuditPrecisionComposite(tabFolder, project);
			auditPreComposite = auditPrecisionComposite.getAuditPreComposite();
			auditTab.setControl(auditPrecisionComposite);
		}

	}
	
	/**
	 * Accepts null so the ESC handler can pass the audit viewer even when no audit tab was built.
	 */
	private boolean isCellEditorActivate(GridTreeViewer treeViewer) {
		if (treeViewer != null
				&& treeViewer.isCellEditorActive()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化选中状态
	 */
	private void initSelection() {
		this.globaComposite.initSelection();
		
		this.showSettingComposite.initSelection();
		
		// 第一次打开修改一个值，防止初始就是第一个值
		String type = project.getFallAdjustStyle();
		if (StringUtil.isStringEmptyOrNull(type)) {
			// This write goes straight to the project parameter, outside any undoable command, as
			// soon as the dialog opens.
			project.getProjectParam().setStringParam("FALL_ADJUST_STYLE", "单行显示");
		}
	}

	/**
	 * 创建 tab 窗口
	 * @param container
	 */
	private void createTabFolder(Composite container) {
		tabFolder = new CTabFolder(container, SWT.BORDER);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		GridData gdTabFolder = new GridData(GridData.FILL_BOTH);
		gdTabFolder.heightHint = 200; //默认全顶
		tabFolder.setLayoutData(gdTabFolder);
		// The listener is registered before the items exist; any selection event it receives
		// before the user switches tabs is the one the init flag absorbs.
		tabFolder.addSelectionListener(changeTabListener());
		
		calcTab = new CTabItem(tabFolder, SWT.NONE);
		calcTab.setText(CALC_TAB);
		
		globalTab = new CTabItem(tabFolder, SWT.NONE);
		globalTab.setText(WHOLE_TAB);
		
		inputSetTab = new CTabItem(tabFolder, SWT.NONE);
		inputSetTab.setText(OTHER_SET_TAB);
		
		
		qtyTab = new CTabItem(tabFolder, SWT.NONE);
		qtyTab.setText(QTY_TAB);
		
		// Tabs appear in creation order: calculation, global, display, quantity, then audit only
		// when auditing.
		if (project.isInAuditing()) {
			auditTab = new CTabItem(tabFolder, SWT.NONE);
			auditTab.setText(AUDIT_TAB);
		}
	}

	/**
	 * 界面切换
	 * 
	 * @return
	 */
	private SelectionAdapter changeTabListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Events without a CTabItem are ignored and do not clear the init flag.
				if (!(e.item instanceof CTabItem)) {
					return;
				}
				if (init) {
					init = false;
					return;
				}
				CTabItem item = (CTabItem) e.item;
				String name = item.getText();
				// Starts from the default size and adjusts per tab; for example the quantity tab
				// yields 700 by 730 with the footer note shown, while the calculation tab yields
				// 410 by 730 with it hidden.
				int width = DEFAULT_WIDTH;
				int height = DEFAULT_HEIGHT;
				if (QTY_TAB.equals(name)) {
					width = NEW_WIDTH;
					lblBottom.setVisible(true);
				} else if (AUDIT_TAB.equals(name)) {
					lblBottom.setVisible(true);
				}else if(CALC_TAB.equals(name)) {
					lblBottom.setVisible(false);
				} else if (WHOLE_TAB.equals(name)) {
					lblBottom.setVisible(false);
				} else if (OTHER_SET_TAB.equals(name)) {
					lblBottom.setVisible(false);
					height = NEW_HEIGHT;
				}
				Point size = new Point(width, height);
				// The size is scaled for the display DPI before it is applied, whereas
				// getInitialSize returns the unscaled default.
				size = DPIScaleUtils.scaleShellSize(size);
				getShell().setSize(size);
			}
		};
	}

	@Override
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite cmpContainer = super.createLeftCustomButtonBar(parent);
		GridLayout layout = (GridLayout) cmpContainer.getLayout();
		layout.numColumns = 1;
		// The footer note explains that precision values are decimal places from 0 to 7; it starts
		// hidden and is shown only on the quantity and audit tabs.
		lblBottom = new HLabel(cmpContainer, SWT.NONE);
		lblBottom.setText(" 说明：设定的精度值指保留到的小数位数（允许0-7位）。");
		lblBottom.setVisible(false);
		return cmpContainer;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Delegating to createCustomButtonBar makes the left custom bar, and with it lblBottom,
		// part of the button area.
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is the default button, so Enter in a grid cell does not press OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("参数设置");
		newShell.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Only ESC matters here; when a cell editor is active in any precision grid, doit
				// is set to false so that ESC ends the edit without closing the dialog.
				if (e.character != SWT.ESC) {
					return;
				}
				GridTreeViewer preGridTreeviewer = PrecisionDialog.this.precisionComposite.getGridTreeViewer();
				GridTreeViewer unitGridTreeviewer = PrecisionDialog.this.unitPreComposite.getGridTreeViewer();
				GridTreeViewer auditPreGridTreeViewer = PrecisionDialog.this.auditPreComposite == null ? null : PrecisionDialog.this.auditPreComposite.getGridTreeViewer();
				if (isCellEditorActivate(preGridTreeviewer) 
						|| isCellEditorActivate(unitGridTreeviewer)
						|| isCellEditorActivate(auditPreGridTreeViewer)) {
					e.doit = false;
				}
			}
		});
	}
	
	private boolean paramChanged(IProjectParam param, String key, boolean curVal) {
		// XOR is true only when the stored value differs; for example curVal true with stored
		// false gives true, and true with true gives false.
		return curVal ^ param.getBoolParam(key);
	}
	
	protected ShowSettingComposite showSettingComposite;

	@Override
	protected void okPressed() {
		needCalc = false;
		ProgressDialog dialog = new ProgressDialog(null, "设置精度");
		
		
		// All widget values are read here on the UI thread, because the runnable below is forked
		// and must not touch SWT widgets. A null calcJG means IS_CALC_JG is left unchanged.
		final boolean bcpSum = calcComposite.bcpSum();
		final boolean priceFlag = calcComposite.isPriceInclude();
		final boolean contentFlag = calcComposite.isContentSum();
		final boolean statYjdeFlag = calcComposite.isYJDESum();
		final boolean statYjdeGrsnFlag = calcComposite.isYJDEQtySum();
		final boolean displayStdAdjustName = this.showSettingComposite.isShowAjust();
		final boolean gdMateProvider = calcComposite.GDMateProvider();
		final boolean lbf = calcComposite.isLBFType();
		final Boolean calcJG = calcComposite.getCalcJGStatus();
		
		// Each composite applies its state before its parameters are collected into the maps for
		// the commands.
		globaComposite.apply();
		this.showSettingComposite.apply();
		final UndoableCommand modifyProjectCommand = modifyInputSetParams();
		Map<String, Object> params = new HashMap<>();
		globaComposite.collectGlobalParam(params);
		this.showSettingComposite.collectGlobalParam(params);
		// There are four cases: nothing to do, only global params as one command, only project
		// params as one command, or both combined into one macro so a single undo reverts them
		// together.
		if (modifyProjectCommand == null) {
			if (!params.isEmpty()) {
				super.execute(new ModifyGlobalParamCommand(params));
			}
		} else {
			if (!params.isEmpty()) {
				super.executeAsMacro("参数设置", new UndoableCommand[] {
						new ModifyGlobalParamCommand(params),
						modifyProjectCommand
				});
			} else {
				super.execute(modifyProjectCommand);
			}
		}
		
		final String rule = calcComposite.getRule();
		try {
			// The work runs forked, so it cannot be cancelled; -1 in beginTask gives an
			// indeterminate progress bar.
			dialog.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在设置", -1);
					CalcUtil.regenListingGSno(project);
					CalcUtil.regenListingSno(project);
					IProjectParam prjParam = project.getProjectParam();
					// Each check reads the stored value before the setter overwrites it, so
					// swapping the two lines would never detect a change. Once needCalc is true
					// the || skips the check, but the value is still written.
					needCalc = needCalc || paramChanged(prjParam, "bcpSumByContent", bcpSum);
					prjParam.setBoolParam("bcpSumByContent", bcpSum);
					needCalc = needCalc || paramChanged(prjParam, "bcpPriceIncludeJG", priceFlag);
					prjParam.setBoolParam("bcpPriceIncludeJG", priceFlag);
					needCalc = needCalc || paramChanged(prjParam, "bcpContentSumIfJG", contentFlag);
					prjParam.setBoolParam("bcpContentSumIfJG", contentFlag);
					needCalc = needCalc || paramChanged(prjParam, "statiticsYjde", statYjdeFlag);
					prjParam.setBoolParam("statiticsYjde", statYjdeFlag);
					needCalc = needCalc || paramChanged(prjParam, "statiticsYjdeGRSN", statYjdeGrsnFlag);
					prjParam.setBoolParam("statiticsYjdeGRSN", statYjdeGrsnFlag);
					// This display flag is stored without affecting needCalc.
					prjParam.setBoolParam("定额名称显示肯换", displayStdAdjustName);
					if (calcJG != null) {
						needCalc = needCalc || paramChanged(prjParam, "IS_CALC_JG", calcJG);
						prjParam.setBoolParam("IS_CALC_JG", calcJG);
					}
					dealGDMateProvider(gdMateProvider, prjParam);
					dealSLLBF(lbf, prjParam);
					showSettingComposite.dealMateCodeShow();
					ChangePrecisionHelper helper = new ChangePrecisionHelper(project);
					if (project.isInAuditing()) {
						performChangeInAudit(helper);
					} else {
						performChange(helper);
					}
					// When the helper reports a precision change, every quantity is recalculated
					// before the overall calculation.
					if (helper.isChange()) {
						needCalc = true;
						project.reCalcAllQty();
					}
					// A missing adjustHandleRule counts as the given default; any different
					// selection is stored, adjustments are redone and a calculation is forced.
					if (!rule.equals(prjParam.getStringParam("adjustHandleRule", "先换算后降效"))) {
						needCalc = true;
						prjParam.setStringParam("adjustHandleRule", rule);
						CostItemUtil.redoAdjust(project);
					}
					
					// reCalc has to run before clearData, which sets project to null.
					reCalc();
					clearData();
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.okPressed();
	}

	// 广东参数处理 关闭时将材料、设备及材料分类组的C、D供应方改为B
	private void dealGDMateProvider(boolean gdMateProvider, IProjectParam prjParam) {
		// Acts only when the flag flips. Turning it on changes no providers but still forces a
		// calculation and an equipment refresh.
		boolean boolParam = prjParam.getBoolParam("GD_MATE_PROVIDER");
		if (boolParam != gdMateProvider) {
			needCalc = true;
			prjParam.setBoolParam("GD_MATE_PROVIDER", gdMateProvider);
			this.needRefreshEquip = true;
			if (!gdMateProvider) {
				// 广东关闭的时候需要处理材料供应说明和材料分类组说明
				// 材料设备分类清单处理
				changeMateProv();
				changeEquipmentProv();
				changeMateGroup();
			}
		}
	}

	// 广东 设置是否显示四列，并处理增加费
	private void dealSLLBF(boolean lbf, IProjectParam prjParam) {
		// On a change, the add-fee handling is called with the inverse of the new flag, so
		// enabling the four-column display passes false.
		boolean boolParam = prjParam.getBoolParam("SHOW_FOUR_LBF");
		if(boolParam != lbf) {
			needCalc = true;
			prjParam.setBoolParam("SHOW_FOUR_LBF", lbf);
			CostTabExtendHandle.getInstance().dealAddFee(project, !lbf);
		}
	}
	
	// 广东参数处理 材料分类说明处理 取消C、D列
	private void changeMateGroup() {
		MaterialGroupManager groupManager = project.getMaterialGroupManager();
		List<MaterialGroup> groupList = groupManager.getMaterialGroupList();
		
		// A null or empty group list leaves everything unchanged.
		if(CollectionUtil.isEmpty(groupList)) {
			return;
		}
	
		for (MaterialGroup materialGroup : groupList) {
			// Only ClassGroup entries carry a party type; other group kinds are skipped.
			if(materialGroup instanceof ClassGroup) {
				ClassGroup group = (ClassGroup) materialGroup;
				MateProvider partyType = group.getPartyType();
				if(partyType == MateProvider.PARTY_C || partyType == MateProvider.PARTY_D) {
					group.setPartyType(MateProvider.PARTY_B);
				}	
			}
		}
	}

	// 广东参数处理 设备取费说明处理 取消C、D列
	private void changeEquipmentProv() {
		EquipmentList equipmentList = project.getEquipmentList();
		List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
		
		// Equipment whose provider is C or D is moved to B; all other providers stay as they are.
		if(CollectionUtil.isEmpty(userEquipments)) {
			return;
		}
		
		for (UserEquipment userEquipment : userEquipments) {
			MateProvider mateProv = userEquipment.getProvider();
			if(mateProv == MateProvider.PARTY_C || mateProv == MateProvider.PARTY_D) {
				userEquipment.setProvider(MateProvider.PARTY_B);
			}
		}
	}

	// 广东参数处理 材料取费说明处理 取消C、D列
	private void changeMateProv() {
		MaterialList materialList = project.getMaterialList();
		// Only children of class Material are visited, and each C or D provider becomes B.
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		
		if(CollectionUtil.isEmpty(mates)) {
			return;
		}
		
		for (Material material : mates) {
			MateProvider mateProv = material.getMateProv();
			if(mateProv == MateProvider.PARTY_C || mateProv == MateProvider.PARTY_D) {
				material.setMateProv(MateProvider.PARTY_B);
			}
		}
	}

	private UndoableCommand modifyInputSetParams() {
		Map<String, Object> params = new HashMap<>();
		// The calculation tab's return value becomes the starting needCalc for the whole OK run;
		// the other composites add params without affecting it.
		needCalc = calcComposite.collectProjectParam(params);
		globaComposite.collectProjectParam(params);
		this.showSettingComposite.collectProjectParam(params);
		// Returns null when no composite reported a project parameter, so okPressed builds no
		// project command.
		if (params.size() == 0) {
			return null;
		}
		return new ModifyProjectParamCommand(params);
	}

	// 清除对规则列表和工程的引用
	private void clearData() {
		// After this runs project is null, which is why performChange and performChangeInAudit
		// return early on a null project.
		precisionComposite.setRuleList(null);
		if (auditPreComposite != null) {
			auditPreComposite.setRuleList(null);
		}
		unitPreComposite.setUnitRuleList(null);
		project = null;
	}

	private void performChangeInAudit(ChangePrecisionHelper helper) {
		if (this.project == null) {
			return;
		}
		// In auditing, the audit rules are applied first and then the same steps as a normal
		// project.
		this.performChange2Audit(helper);
		this.performChange2Other(helper);
	}

	private void performChange(ChangePrecisionHelper helper) {
		if (this.project == null) {
			return;
		}
		performChange2Other(helper);
	}

	/**
	 * 参数修改时的后处理
	 */
	private void performChange2Other(ChangePrecisionHelper helper) {
		// The composite's list is copied into a new RuleList, so the project stores its own
		// instance and not the one the grid edits.
		RuleList preRuleList = precisionComposite.getRuleList();
		if (preRuleList != null) {
			RuleList rules = new RuleList();
			rules.assign(preRuleList);
			helper.isQtyPreRuleListChange(rules);
			boolean ruleChange = !RuleUtil.isRuleListEqule(rules, project.getPrecisionRules());
			if (ruleChange) {
				project.setPrecisionRules(rules);
				needCalc = true;
			}
		}
		RuleList unitRuleList = unitPreComposite.getUnitRuleList();
		if (unitRuleList != null) {
			// Unit rules are compared only when the helper reports a change; the original list is
			// compared but the copy is stored.
			if (helper.isUnitPreRuleListChange(unitRuleList)) {
				RuleList rules = new RuleList();
				rules.assign(unitRuleList);
				boolean ruleChange = !RuleUtil.isRuleListEqule(unitRuleList, project.getUnitPrecisionRules());
				if (ruleChange) {
					project.setUnitPrecisionRules(rules);
					needCalc = true;
				}
			}
		}
		
		IProjectParam projectParam = project.getProjectParam();
		boolean listingUsedUnitPre = qtyPrecisionComposite.isListingUsedUnitPre();
		boolean quotaUsedUnitPre = qtyPrecisionComposite.isQuotaUsedUnitPre();
		// A change in the unit-precision usage flags forces a calculation.
		if (helper.isListingQtyUsedChange(listingUsedUnitPre)) {
			projectParam.setListingUsedUnitPre(listingUsedUnitPre);
			needCalc = true;
		}

		if (helper.isQuotaQtyUsedChange(quotaUsedUnitPre)) {
			projectParam.setQuotaUsedUnitPre(quotaUsedUnitPre);
			needCalc = true;
		}
		boolean listingQtyWithZero = qtyPrecisionComposite.isListingQtyWithZero();
		boolean quotaQtyWithZero = qtyPrecisionComposite.isQuotaQtyWithZero();
		// The zero-display flags are written only when they differ from the stored value (missing
		// means false) and never force a calculation.
		if (listingQtyWithZero != projectParam.getBoolParam("LISTING_QTY_WITH_ZERO", false)) {
			projectParam.setBoolParam("LISTING_QTY_WITH_ZERO", listingQtyWithZero);
		}
		if (quotaQtyWithZero != projectParam.getBoolParam("QUOTA_QTY_WITH_ZERO", false)) {
			projectParam.setBoolParam("QUOTA_QTY_WITH_ZERO", quotaQtyWithZero);
		}
	

	}

	private void performChange2Audit(ChangePrecisionHelper helper) {
		if (auditPreComposite == null) {
			return;
		}
		RuleList auditRuleList = auditPreComposite.getRuleList();
		if (auditRuleList == null) {
			return;
		}
		RuleList rules = new RuleList();
		rules.assign(auditRuleList);
		// Pre-audit rules follow the same copy, compare and store pattern, and a difference forces
		// a calculation.
		boolean ruleChange = !RuleUtil.isRuleListEqule(project.getAuditPreRules(), rules);
		if (ruleChange) {
			project.setAuditPreRules(rules);
			needCalc = true;
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * 参数按钮确定后计算
	 */
	private void reCalc() {
		// When needed, it sends the calculation notice (plus the audit notice when auditing),
		// recalculates material market prices if a material list exists, then runs the full
		// project calculation.
		if (needCalc) {
			project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
			if (project.isInAuditing()) {
				project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
			}
			MaterialList materialList = project.getMaterialList();
			if (materialList != null) {
				materialList.recalcMarketPrice();
			}
			project.calc();
			
		}
	}
	
	/**
	 * Meant to be read by the caller after the dialog has closed, to decide whether equipment
	 * views need refreshing.
	 */
	public boolean isNeedRefreshEquip() {
		return this.needRefreshEquip;
	}
	
	

}
