/*
 * Lets the user adjust a project's total toward a target price in an AdjustCostComposite, then
 * keep or roll back the result. Setting the project records each cost item's starting total,
 * copies the bid model, and snapshots material lock flags and selected fee rates into static
 * fields. Cancel or closing the window replays those snapshots through restore, recalculates the
 * project and puts the copied bid model back. OK validates and asks for confirmation, then drops
 * per-item backup values so they cannot be rolled back, and returns locks to their snapshot state.
 * Because the snapshots are static, the public static restore methods act on whichever dialog
 * stored them last.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AdjustBidPriceDialog extends CommonDialog {

	private Project project;
	private AdjustCostComposite costComposite;
	/**
	 * Button ids handled in buttonPressed; createButtonBar returns null, so the dialog builds no
	 * standard button bar of its own.
	 */
	private static final int PREVIEW_ID = 100;
	private static final int BACKUP_ID = 101;
	
	/**
	 * Lock flags per material taken by backupLockingMate when the project is set; restoreLock
	 * writes them back on cancel, on close and on OK.
	 */
	private static Map<Material, Boolean> backupLockQtyMates;
	private static Map<Material, Boolean> backupLockPriceMates;
	/**
	 * Lock flags captured separately by the static backupCurrentLockingMate; only restore with
	 * needRestoreCurLock set writes them back, and it does so after the earlier snapshot, so these
	 * values win.
	 */
	private static Map<Material, Boolean> backupCurLockQtyMates;
	private static Map<Material, Boolean> backupCurLockPriceMates;
	
	/**
	 * Set by okPressed, and true only when the user confirmed despite a main material or listing
	 * price below its minimum control price.
	 */
	private boolean needCheckPrj = false;
	
	/**
	 * Rates keyed first by fee name, then by the quota or spec listing that owns the fee table;
	 * e.g. a quota whose management-fee line has rate 8 is stored under the management-fee name
	 * with value 8.
	 */
	private static Map<String, Map<CostItem, Double>> backupFeeRates;
	/**
	 * Quotas that used the template fee table at snapshot time; restoreQuotaFeeRate puts these
	 * back on the template instead of writing rates.
	 */
	private static Set<Quota> backupTemplateQuotas;
	/**
	 * Copy of the bid model made when the project is set; cancel and close install this copy as
	 * the project's model.
	 */
	private static ProjectBidModel backupBidModel;
	
	/**
	 * 招标模型是否需要重新计算
	 */
	private boolean needResetStandard = false;
	
	public AdjustBidPriceDialog(Shell parentShell, Project project) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL|SWT.MAX|SWT.RESIZE);
		this.project = project;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createDefautlGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMainPart(composite);
		setProject(project);
		return composite;
	}
	
	private void createMainPart(Composite parent) {
		createTabPart(parent);
	}
	
	protected void doBackup(){
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper projectHelper = manager.getActiveProjectHelper();
		projectHelper.backupProjectFile();
	}
	
	private void createTabPart(Composite parent){
		// The composite's OK action goes through this dialog's okPressed so validation and
		// confirmations still run; a bid-model change is only flagged here, for the caller to read
		// through isNeedResetStandard.
		costComposite = new AdjustCostComposite(parent){
			
			@Override
			protected void doOKPressed() {
				AdjustBidPriceDialog.this.okPressed();
			}

			@Override
			protected void resetBidModelStatus() {
				AdjustBidPriceDialog.this.needResetStandard = true;
			}
		};
		costComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	/**
	 * Records the starting totals before anything changes so the composite has them to compare
	 * against, then takes the snapshots that cancel and close depend on; this must run before any
	 * restore call reads the static fields.
	 */
	public void setProject(Project project){
		this.project = project;
		double srcTotal = project.getTotal();
		Map<Long, Double> srcValueMap = genSrcValue();
		costComposite.setProject(project, srcValueMap);
		costComposite.setSrcTotal(srcTotal);		
		initTargetTotal();
		
		backupBidModel();
		//备份锁定状态
		backupLockingMate();
		//备份费率
		backupFeeRate();
	}
	
	/**
	 * Prefills the target with the bid model's standard; a zero standard returns early and leaves
	 * the target field as the composite set it.
	 */
	private void initTargetTotal(){
		ProjectBidModel projectBidModel = project.getProjectBidModel();
		double bidStandard = projectBidModel.getBidStandard();
		if(NumberUtil.doubleIsZero(bidStandard)){
			return;
		}
		costComposite.setTargetTotal(StringUtil.formatDoubleValue(bidStandard));
	}

	/**
	 * Copies field by field into a new model instead of keeping the reference, so later edits to
	 * the live model leave the backup unchanged; any field not copied here keeps the new model's
	 * default.
	 */
	private void backupBidModel() {
		backupBidModel = new ProjectBidModel();
		
		ProjectBidModel oldProjectBidModel = project.getProjectBidModel();
		backupBidModel.setaValue(oldProjectBidModel.getaValue());
		backupBidModel.setBidScore(oldProjectBidModel.getBidScore());
		backupBidModel.setBidStandard(oldProjectBidModel.getBidStandard());
		backupBidModel.setbValue(oldProjectBidModel.getbValue());
		
		backupBidModel.setCalcType(oldProjectBidModel.getCalcType());
		backupBidModel.setCalcCategory(oldProjectBidModel.getCalcCategory());
		backupBidModel.setcValue((oldProjectBidModel.getcValue()));
		backupBidModel.setJgcl(oldProjectBidModel.getJgcl());
		backupBidModel.setkValue(oldProjectBidModel.getkValue());
		backupBidModel.setScoreBase(oldProjectBidModel.getScoreBase());
		backupBidModel.setZlje(oldProjectBidModel.getZlje());
		backupBidModel.setZygc(oldProjectBidModel.getZygc());
	}
	
	/**
	 * Replaces both fee snapshots from scratch so rates taken for an earlier project are not mixed
	 * in.
	 */
	private void backupFeeRate() {
		backupFeeRates = new HashMap<>();
		backupTemplateQuotas = new HashSet<>();
		
		backupQuotaFeeRate();
		backupSpeclistingFeeRate();
	}

	/**
	 * Covers only spec listings whose object named "CS" is a StepCost with a fee table; from each,
	 * the rate of the "other lump-sum measure fee" line is stored.
	 */
	private void backupSpeclistingFeeRate() {
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		for(SpecListing specListing : speclistings) {
			IScript object = specListing.getObjectByName("CS");
			if(object instanceof StepCost) {
				CostTab costTab = ((StepCost)object).getCostTab();
				if(costTab!=null) {
					FlatCostTab flatCostTab = (FlatCostTab)costTab;
					addFeeRate(specListing,flatCostTab,"其他总价措施费");
				}
			}
		}
	}
	
	/**
	 * Template-tab quotas are only remembered as such and their rates are not stored; every other
	 * quota with a fee table has its management fee, risk fee and profit rates stored.
	 */
	private void backupQuotaFeeRate() {
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for(Quota quota : quotas) {
			if(quota.isTemplateTab()) {
				backupTemplateQuotas.add(quota);
			} else {
				CostTab costTab = quota.getCostTab();
				if(costTab!=null) {
					FlatCostTab flatCostTab = (FlatCostTab)costTab;
					addFeeRate(quota, flatCostTab, "企业管理费");
					addFeeRate(quota, flatCostTab, "风险费");
					addFeeRate(quota, flatCostTab, "利润");
				}
			}
		}
	}
	
	/**
	 * Stores nothing when the fee table has no line with this name; the inner map for a name is
	 * created the first time that name is stored.
	 */
	private void addFeeRate(CostItem costItem, FlatCostTab flatCostTab, String name) {
		CalcCostItem item = flatCostTab.getItemByName(name);
		if(item!=null) {
			Map<CostItem, Double> feeRates = backupFeeRates.get(name);
			if(feeRates==null) {
				feeRates = new HashMap<>();
				backupFeeRates.put(name, feeRates);
			}
			feeRates.put(costItem, item.getRate());
		}
	}

	/**
	 * 备份当前锁定材料的状态
	 * @param project
	 */
	public static void backupCurrentLockingMate(Project project) {
		MaterialList materialList = project.getMaterialList();
		// With no material list or no materials this returns before replacing the maps, so a
		// previous capture stays in effect.
		if(materialList==null) {
			return;
		}
		List<Material> children = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		backupCurLockPriceMates = new HashMap<>();
		backupCurLockQtyMates = new HashMap<>();
		for(Material material : children) {
			backupCurLockPriceMates.put(material, material.isLocked());
			backupCurLockQtyMates.put(material, material.isQtyLocked());
		}
	}
	
	private void backupLockingMate(){
		MaterialList materialList = project.getMaterialList();
		if(materialList==null) {
			return;
		}
		List<Material> children = materialList.getChildrenByClass(Material.class);
		// Same early returns as the static capture: with no materials, the lock maps from an
		// earlier snapshot stay in place.
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		backupLockPriceMates = new HashMap<>();
		backupLockQtyMates = new HashMap<>();
		for(Material material : children) {
			backupLockPriceMates.put(material, material.isLocked());
			backupLockQtyMates.put(material, material.isQtyLocked());
		}
	}
	
	/**
	 * Order matters: locks from the snapshot taken when the project was set are written first,
	 * then content coefficients and market prices are rolled back, then the current-lock snapshot,
	 * if asked for, overrides those locks, then fee rates; recalculation runs last so totals
	 * reflect every restored input.
	 */
	public static void restore(Project project, boolean needCalc, boolean needRestoreFee, boolean needRestoreCurLock) {
		restoreLock();
		
		restoreContentCoef(project);
		restoreMaterialPrice(project);
		
		if(needRestoreCurLock) {
			restoreCurrentLock();
		}
		if(needRestoreFee) {
			restoreFeeRate(project);
		}
		
		if(needCalc) {
			// Only when needCalc is set: sends a DOWNMSG_TYPE notification from the project,
			// recomputes the material list's market prices, then recalculates the project.
			project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
			project.getMaterialList().recalcMarketPrice();
			project.calc();
		}
	}
	
	public static void restoreFeeRate(Project project) {
		restoreQuotaFeeRate(project);
		restoreSpeclistingFeeRate(project);
	}
	
	public static void restoreSpeclistingFeeRate(Project project) {
		List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
		if(CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		// Writes the stored rate back for each listing that still has the fee line; a listing with
		// no stored rate is left as it is.
		for(SpecListing specListing : speclistings) {
			IScript object = specListing.getObjectByName("CS");
			if(object instanceof StepCost) {
				CostTab costTab = ((StepCost)object).getCostTab();
				if(costTab!=null) {
					FlatCostTab flatCostTab = (FlatCostTab)costTab;
					CalcCostItem item = flatCostTab.getItemByName("其他总价措施费");
					if(item !=null ) {
						Map<CostItem, Double> value = backupFeeRates.get("其他总价措施费");
						if(value!=null) {
							Double srcRate = value.get(specListing);
							if(srcRate!=null) {
								item.setRate(srcRate);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Quotas that were template-based at snapshot time go back to the template; the rest are
	 * restored only if they are not template-based now, trying each fee name in the snapshot and
	 * skipping names with no stored rate for that quota.
	 */
	public static void restoreQuotaFeeRate(Project project) {
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		FlatCostTabHandler handler = new FlatCostTabHandler();
		for(Quota quota : quotas) {
			if(backupTemplateQuotas.contains(quota)) {
				//备份时使用费率模板的子目恢复为模板
				handler.useTemplateCostTab(quota);
			} else {
				if(!quota.isTemplateTab()) {
					CostTab costTab = quota.getCostTab();
					if(costTab!=null) {
						FlatCostTab flatCostTab = (FlatCostTab)costTab;
						Set<Entry<String, Map<CostItem, Double>>> entrySet = backupFeeRates.entrySet();
						for(Entry<String, Map<CostItem, Double>> entry : entrySet) {
							CalcCostItem item = flatCostTab.getItemByName(entry.getKey());
							if(item!=null) {
								Map<CostItem, Double> value = entry.getValue();
								if(value!=null) {
									Double srcRate = value.get(quota);
									if(srcRate!=null) {
										item.setRate(srcRate);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each material with a backup market price gets it back as its market price, and the backup is
	 * cleared so a second restore changes nothing; materials without a backup are skipped.
	 */
	private static void restoreMaterialPrice(Project project) {
		MaterialList materialList = project.getMaterialList();
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(mates)) {
			return;
		}
		for(Material mate : mates) {
			Double backupMarketPrice = mate.getBackupMarketPrice();
			if(backupMarketPrice!=null) {
				mate.setMarketPrice(backupMarketPrice);
				mate.setBackupMarketPrice(null);
			}
		}
	}

	/**
	 * Same rule for contents: a stored backup coefficient becomes the adjust coefficient again and
	 * is then cleared; null means the content was not adjusted.
	 */
	private static void restoreContentCoef(Project project) {
		List<Content> contents = project.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)) {
			return;
		}
		for(Content content : contents) {
			Double coef = content.getBackupAdjustCoef();
			if(coef!=null) {
				content.setAdjustCoef(coef);
				content.setBackupAdjustCoef(null);
			}
		}
	}
	
	private Map<Long, Double> genSrcValue() {
		Map<Long, Double> srcValueMap = new HashMap<>();
		putValue(project, srcValueMap);
		return srcValueMap;
	}

	/**
	 * Walks the cost tree depth first, recording id to total for the project and for each CostItem
	 * below it, but stops at Content so neither a content item nor anything under it is recorded;
	 * e.g. project, unit project, listing, content yields three entries.
	 */
	private void putValue(CostItem costItem, Map<Long, Double> srcValueMap) {
		if(costItem instanceof Content) {
			return;
		}
		srcValueMap.put(costItem.getId(), costItem.getTotal());
		List<BaseItem> children = costItem.getChildren();
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		for(BaseItem baseItem : children) {
			if(!(baseItem instanceof CostItem)) {
				continue;
			}
			putValue((CostItem)baseItem, srcValueMap);
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog without the standard OK and Cancel buttons.
		return null;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId==PREVIEW_ID) {
			if(!costComposite.isValidTargetValue()) {
				DialogAssistant.openInfomation("请输入有效的目标造价！");
				return;				
			}
			costComposite.doCalc();
		} else if(buttonId==BACKUP_ID) {
			doBackup();
		}
		// The base handling runs for every id, including the two custom ones.
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void cancelPressed() {
		// Rolls back locks, coefficients, market prices and fee rates and recalculates, but leaves
		// the current-lock snapshot unused; the bid model copy then replaces the project's model.
		restore(project, true, true, false);
		project.setProjectBidModel(backupBidModel);
		super.cancelPressed();
	}
	
	@Override
	protected void handleShellCloseEvent() {
		// Closing the window by its frame rolls back exactly as cancel does.
		restore(project, true, true, false);
		project.setProjectBidModel(backupBidModel);
		super.handleShellCloseEvent();
	}
	
	public static void restoreCurrentLock() {
		if(backupCurLockPriceMates!=null) {
			Set<Entry<Material, Boolean>> entrySet = backupCurLockPriceMates.entrySet();
			for(Entry<Material, Boolean> entry : entrySet) {
				Material key = entry.getKey();
				key.setLocked(entry.getValue());
			}
		}
		if(backupCurLockQtyMates!=null) {
			Set<Entry<Material, Boolean>> entrySet = backupCurLockQtyMates.entrySet();
			for(Entry<Material, Boolean> entry : entrySet) {
				Material key = entry.getKey();
				key.setQtyLocked(entry.getValue());;
			}
		}
	}
	
	private static void restoreLock() {
		if(backupLockPriceMates!=null) {
			Set<Entry<Material, Boolean>> entrySet = backupLockPriceMates.entrySet();
			for(Entry<Material, Boolean> entry : entrySet) {
				Material key = entry.getKey();
				key.setLocked(entry.getValue());
			}
		}
		if(backupLockQtyMates!=null) {
			Set<Entry<Material, Boolean>> entrySet = backupLockQtyMates.entrySet();
			for(Entry<Material, Boolean> entry : entrySet) {
				Material key = entry.getKey();
				key.setQtyLocked(entry.getValue());;
			}
		}
	}

	@Override
	protected Point getInitialSize() {
		// Size used when the window is not maximized; initializeBounds maximizes it right after.
		return new Point(1300, 800);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("一键调价");
		super.configureShell(newShell);
	}
	
	@Override
	protected void okPressed() {
		// Same target check as preview, followed by a bid-membership permission check before any
		// confirmation is shown.
		if(!costComposite.isValidTargetValue()) {
			DialogAssistant.openInfomation("请输入有效的目标造价！");
			return;				
		}
		if(!FunctionSwitcherFactory.getFuncSwitch().canUseBidFuc()) {
			DialogAssistant.openInfomation("该功能仅限投标会员使用！");
			return;
		}
		
		
		// Records whether either low-control warning was accepted; declining any warning returns
		// with nothing committed.
		boolean lowCtrl = false;
		if(costComposite.hasLowCtrlMainMate()) {
			if(!DialogAssistant.openConfirm("调价后，主要材料价格低于最低控制价，确定要调？")) {
				return;				
			}
			lowCtrl = true;
		}
		if(costComposite.hasLowCtrlListing()) {
			if(!DialogAssistant.openConfirm("清单价格低于最低控制价，确定要调？")) {
				return;				
			}
			lowCtrl = true;
		}
		
		// Last confirmation before the adjustment becomes permanent.
		if(!DialogAssistant.openConfirm("调价后工程造价不可恢复，确定调价？")) {
			return;
		}
		
		// Recalculates only when the composite reports it is needed, and before the backups are
		// cleared.
		if(costComposite.isNeedCalc()) {
			costComposite.doCalc();
		}
		
		// Must come after the calculation: once the backup values are cleared, a later restore can
		// no longer roll this adjustment back.
		clearBackupData();
		this.needCheckPrj = lowCtrl;
		super.okPressed();
	}

	private void clearBackupData() {
		//清空调价材料备份数据
		clearMaterialBackup(this.project);
		clearContentBackup(this.project);
		
		//恢复锁定状态
		restoreLock();
	}
	
	/**
	 * Unlike restoreMaterialPrice, this only drops the backup and keeps the adjusted market price.
	 */
	private static void clearMaterialBackup(Project project) {
		MaterialList materialList = project.getMaterialList();
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(mates)) {
			return;
		}
		for(Material mate : mates) {
			Double backupMarketPrice = mate.getBackupMarketPrice();
			if(backupMarketPrice!=null) {
				mate.setBackupMarketPrice(null);
			}
		}
	}

	/**
	 * Unlike restoreContentCoef, this only drops the backup and keeps the adjusted coefficient.
	 */
	private static void clearContentBackup(Project project) {
		List<Content> contents = project.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)) {
			return;
		}
		for(Content content : contents) {
			Double coef = content.getBackupAdjustCoef();
			if(coef!=null) {
				content.setBackupAdjustCoef(null);
			}
		}
	}
	
	public boolean isNeedCheckPrj() {
		return needCheckPrj;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Maximizes after the base class has set the initial bounds.
		getShell().setMaximized(true);
	}

	public boolean isNeedResetStandard() {
		return this.needResetStandard;
	}
}
