/*
 * Prepares audit objects across a project tree and then recalculates the project. A singleton
 * holds a map from item class to audit class, and createAudit instantiates audits from it.
 * buildAuditItem walks the tree recursively through step-cost tabs, spec-listing extra costs and
 * FBJ tabs, children and cost-tab lists. At each item it attaches an audit where none exists,
 * marks it calculated and can copy current data into it. assignAuditData runs that walk, refreshes
 * material, equipment and independent-listing audits, and then recalculates. It reports one
 * progress step per quota when a progress tool was set.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 造價標准管理類
 */
public class CostAuditManager {

	/**
	 * Created lazily by getInstance and shared by every caller, including CostTabAudit.checkAudit.
	 */
	private static CostAuditManager instance;
	/**
	 * Lookup uses the exact runtime class, so a subclass without its own entry is not matched. The
	 * map is filled only in the constructor.
	 */
	private Map<Class<? extends BaseItem>, Class<? extends IAudit>> auditTypeMap = new HashMap<>();
	/**
	 * Optional. It must be set through setProgress before each run, because assignAuditData sets
	 * it back to null when the run ends.
	 */
	private IProgressTool progress = null;

	private CostAuditManager() {
		auditTypeMap.put(Project.class, FeeHolderAudit.class);
		auditTypeMap.put(SubProject.class, BaseAudit.class);
		auditTypeMap.put(UnitProject.class, FeeHolderAudit.class);
		auditTypeMap.put(GrpListing.class, BaseAudit.class);
		auditTypeMap.put(StepCost.class, BaseAudit.class);
		auditTypeMap.put(SpecListing.class, FeeHolderAudit.class);
		auditTypeMap.put(FlatCostTab.class, CostTabAudit.class);
		auditTypeMap.put(FBJCostTab.class, FBJCostTabAudit.class);
		auditTypeMap.put(FlatCalcCostItem.class, NormalCalcCostItemAudit.class);
		auditTypeMap.put(FBJCalcCostItem.class, FBJNormalCalcCostItemAudit.class);
		auditTypeMap.put(Listing.class, ListingAudit.class);
		auditTypeMap.put(Quota.class, QuotaAudit.class);
		auditTypeMap.put(RGPriceDiffSum.class, BaseAudit.class);
		auditTypeMap.put(RGPriceDiffSumItem.class, RGPriceDiffItemAudit.class);
		auditTypeMap.put(DayWorkCost.class, BaseAudit.class);
		auditTypeMap.put(DayWorkCostItem.class, BaseAudit.class);
		auditTypeMap.put(Caption.class, CaptionAudit.class);
		auditTypeMap.put(SLKCListing.class, SLKCListingAudit.class);
	}

	/**
	 * 依據投標清單項類型，創建對應模型的審計標准實現類。 檢索失敗時，返回空
	 * 
	 * @param clazz
	 * @return
	 */
	public IAudit createAudit(Class<? extends BaseItem> clazz) {

		// Only reflection failures are caught, and they leave the result null. Each mapped audit
		// class needs an accessible no-argument constructor.
		IAudit audit = null;
		try {
			audit = auditTypeMap.get(clazz).newInstance();
		} catch (InstantiationException | IllegalAccessException e) {

		}
		return audit;
	}

	/**
	 * 審計標准創建管理器
	 * 
	 * @return
	 */
	public static synchronized CostAuditManager getInstance() {
		if (instance == null) {
			instance = new CostAuditManager();
		}
		return instance;
	}

	/**
	 * 標記審計標准項，遞歸標准
	 * 
	 * @param costItem 單項報價項
	 */
	public void buildAuditItem(CostItem costItem, boolean assignData) {

		// An unmapped item type is skipped together with its whole subtree, because the recursion
		// below is never reached.
		if ((costItem == null) || (auditTypeMap.get(costItem.getClass()) == null)) {
			return;
		}

		// 預警：在完成所有審計計算相關初始化工作之前，為標准項設置標記
		// assignAuditData()方法為審計初始化方法，其間的calc()方法為計算方法，不可混淆
		IAudit audit = costItem.getAudit();
		if (audit == null) {
			audit = createAudit(costItem.getClass());
			costItem.setAudit(audit);
		}
		if (audit != null) {
			// 標記初始化完成，再次計算任意的項直接計算，避免無限賦值
			audit.setCalced(true);
			if (assignData) {
				audit.assignAuditData(costItem);
			}
		}

		// Quotas are leaves here. Each one advances progress by exactly one step, which matches
		// the quota count from getProgressSize, and nothing under a quota is visited.
		if (costItem instanceof Quota) {
			// 定額部分最小child項
			if (progress != null) {
				progress.updateProgress(1);
			}
			return;

		} else if (costItem instanceof StepCost) {
			// 分部費
			buildAuditItem(((StepCost) costItem).getCostTab(), assignData);
		}

		if (costItem instanceof SpecListing) {

			// 報價清單項若擁有額外的造價項，則逐項標記 Step.0.11
			SpecListing specListing = (SpecListing) costItem;
			List<CostItem> extendCosts = specListing.getExtendCosts();
			if (!CollectionUtil.isEmpty(extendCosts)) {
				for (CostItem ext : extendCosts) {
					buildAuditItem(ext, assignData);
				}
			}

			// 報價清單項若擁有FBJ選擇項，則逐項標記 Step.0.12
			FBJCostTab fbjCostTab = specListing.getFbjCostTab();
			if (fbjCostTab != null) {
				buildAuditItem(fbjCostTab, assignData);
			}
		}

		// 遞歸到子項目，繼續審計標准標記 Step.1
		if (costItem.subSize() > 0) {
			// Children that are not CostItem instances are passed over.
			for (BaseItem baseItem : costItem.getChildren()) {
				if (baseItem instanceof CostItem) {
					buildAuditItem((CostItem) baseItem, assignData);
				}
			}
		}

		// 若報價項帶有費用表，則逐項定義內部審計明細 Step.2
		if (costItem instanceof ICostTabSupport) {
			List<CostTab> tabList = ((ICostTabSupport) costItem).getCostTabList();
			if (CollectionUtil.isEmpty(tabList)) {
				return;
			}
			for (CostTab costTab : tabList) {
				buildAuditItem(costTab, assignData);
			}
		}
	}

	/**
	 * 審計標准方式下，依據最新投標清單內容 Step.0，逐項重新部署審計標准內容
	 * 
	 * @param project 當前工程
	 */
	public void assignAuditData(Project project) {

		if (project == null) {
			return;
		}

		if (progress != null) {
			progress.startProgress(getProgressSize(project));
		}
		// Every audit is built and filled before the project is recalculated. This order means
		// calc() runs against the freshly assigned audit data.
		buildAuditItem(project, true);
		buildMaterialAuditItem(project);
		buildEquipmentAuditItem(project);
		buildSLCKListngAuditItem(project, true);

		// The project's calculated flag is cleared right before calc(), after all assignment is
		// done.
		project.setCalced(false);
		project.calc();

		if (progress != null) {
			progress.clearProgress();
			progress = null;
		}
	}

	/**
	 * 獨立列項清單項審計開始
	 * 
	 * @param project    工程
	 * @param assignData 是否同步審計數據
	 * 
	 */
	private void buildSLCKListngAuditItem(Project project, boolean assignData) {
		List<SLKCListing> slkcListingModels = project.getSlkcListingModels();
		// 無獨立列項清單且非獨立列項清單模式時，不需要標記審計情況
		if (CollectionUtil.isEmpty(slkcListingModels) && !project.isSListingCalcType()) {
			return;
		}
		for (SLKCListing slkcListingModel : slkcListingModels) {
			buildSLKCListingModelAudit(slkcListingModel, assignData);
		}
	}

	/**
	 * 獨立列項審計開始
	 * 
	 * @param assignData 是否同步審計數據
	 * 
	 */
	public void buildSLKCListingModelAudit(SLKCListing slkcListingModel, boolean assignData) {

		// This checks that SLKCListing is mapped, while createAudit below looks up the model's
		// runtime class.
		if (slkcListingModel == null || !auditTypeMap.containsKey(SLKCListing.class)) {
			return;
		}
		// 預警：在完成所有審計計算相關初始化工作之前，為標准項設置標記
		IAudit audit = slkcListingModel.getAudit();
		if (audit == null) {
			audit = createAudit(slkcListingModel.getClass());
			slkcListingModel.setAudit(audit);
		}
		if (audit != null) {
			audit.setCalced(true);
			if (assignData) {
				audit.assignAuditData(slkcListingModel);
			}
		}
	}

	/**
	 * 讀取工程材料机版定義內容，一次性刷新審計標准結構資訊。
	 */
	public void buildEquipmentAuditItem(Project project) {
		// 機械費用處理
		EquipmentList equipmentList = project.getEquipmentList();
		if (equipmentList == null) {
			return;
		}

		// 機版項定義
		List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
		if (!CollectionUtil.isEmpty(mateEquipments)) {
			for (MateEquipment mateEquipment : mateEquipments) {
				setEquipmentAuditData(mateEquipment);
			}
		}

		// 租費定義
		List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
		if (!CollectionUtil.isEmpty(userEquipments)) {
			for (UserEquipment userEquipment : userEquipments) {
				setEquipmentAuditData(userEquipment);
			}
		}
	}

	/**
	 * Absolute tolerance for treating a quantity as zero. For example, a quantity of 5e-8 counts
	 * as zero.
	 */
	private static double MIN_QTY = 1.e-07;

	public void setEquipmentAuditData(Equipment equipment) {

		EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
		// 實際工程量為0，且無原始審計標准存在，直接忽略此項。Step.0.1
		if (Math.abs(equipment.getQty(0L)) <= MIN_QTY && equipmentAudit == null) {
			return;
		}

		// 無標准項，則新建空標准項
		if (equipmentAudit == null) {
			equipmentAudit = new EquipmentAudit();
			equipment.setEquipmentAudit(equipmentAudit);
		}

		// 標准内容賦值 Step.1-2-3-4
		equipmentAudit.setAuditPrice(equipment.getPrice() * (1 + 0.01 * equipment.getTransFeeRate()));
		equipmentAudit.setAuditProvider(equipment.getProvider());
		equipmentAudit.setNeedAddToAuditTotal(equipment.isNeedsAddToTotal());

		// 執行審計內容的差異彙總 Step.5
		equipment.mergeAuditUsage();
	}

	/**
	 * 讀取工程材料定義內容，一次性刷新審計標准結構資訊。
	 */
	public void buildMaterialAuditItem(Project project) {

		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		// 獲得工程中的材料列表，逐項進行審計資訊彙總
		List<Material> materials = materialList.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		for (Material material : materials) {

			MaterialAudit materialAudit = material.getMaterialAudit();
			// 實際工程量為0，且無原始審計標准存在，直接忽略此項。Step.0.1
			if (Math.abs(material.getAllQty(0L)) <= MIN_QTY && Math.abs(material.getSptQty(0L)) <= MIN_QTY && materialAudit == null) {
				continue;
			}

			// 無標准項，則新建空標准項
			if (materialAudit == null) {
				materialAudit = new MaterialAudit();
				material.setMaterialAudit(materialAudit);
			}

			// 標准内容賦值 Step.1-2-3
			materialAudit.setAuditPrice(material.getMarketPrice());
			materialAudit.setAuditProvider(material.getMateProv());

			// 執行標准內容的差異彙總 Step.4
			material.mergeAuditDirectUsage();
			material.mergeAuditBCPUsage();
			material.mergeAuditSPTUsage();
			material.mergeAuditJXUsage();
		}
	}

	private int getProgressSize(Project project) {
		int result = 0;
		// The result is the count of items returned plus one. For example, 40 quotas give 41
		// steps, and an empty or null list gives 1.
		List<BaseItem> items = project.getChildItemByClass(new Class<?>[] { Quota.class }, new Class<?>[] { Quota.class });
		if (items != null && !items.isEmpty()) {
			result = items.size();
		}
		return result + 1;
	}

	public void createAuditData(Project project) {
		// 已存在標准內容時，忽略后續標准維護，防止覆蓋原始審計信息
		if (project.getAudit() != null) {
			return;
		}
		assignAuditData(project);
	}

	public void setProgress(IProgressTool progress) {
		// Call this before createAuditData or assignAuditData to get progress reporting.
		this.progress = progress;
	}

}
