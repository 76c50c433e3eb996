/*
 * Builds Quota objects from QuotaDataModel records for the cost item selected in the active
 * project detail view, either to price the models or to produce finished quotas. Each path creates
 * a quota and fills its contents from the content service, taking market prices from the project's
 * material list. It then attaches the quota to an owner, assembles its template from the project's
 * CostQuota and calculates it. When CostItemUtil.isUnitCost holds, the owner is the first
 * SpecListing under the item's UnitProject; otherwise the selected item itself. Material prices
 * are cached per instance by material code, and percent-material sets are cached statically by
 * source key.
 */
package com.drametia.atom.shell.quota;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.ContentAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaForger {
	private IContentService contentService = ServiceFactory.createService(IContentService.class);
	private IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
	/**
	 * Per-instance cache of market prices by material code; a null price is stored but reads back
	 * as null, so that code is looked up again next time.
	 */
	private Map<String, Double> matePriceInfo = new HashMap<String, Double>();
	/**
	 * Static, so all instances share it: maps a MateDest source key to the material codes that are
	 * priced as a percentage.
	 */
	private static Map<String, Set<String>> allPercentMates = new HashMap<String, Set<String>>();
	/**
	 * 得到当前清单项
	 */
	private CostItem getCostItem() {
		// Null when no project detail view is active; otherwise whatever that view reports as
		// selected.
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView(); 
		return view == null ? null : view.getSelectedItem(); 
	}
	
	/**
	 * Writes a calculated price into each model; does nothing when no item is selected.
	 */
	public void fillPrice(List<QuotaDataModel> models) {
		CostItem item = getCostItem();
		if (item == null)
			return;
		if (CostItemUtil.isUnitCost(item)) {
			fillUnitCostPrice(models, item);
			return;
		}
		
		fillSpeclistingCostPrice(models, item);
	}
		
	private void fillSpeclistingCostPrice(List<QuotaDataModel> models,
			CostItem item) {
		IBaseItem root = item.getRoot();
		if (!(root instanceof Project))
			return;
		if (models == null || models.isEmpty())
			return;
		
		dealSpeclistingCostPrice(models, item, root);
	}

	private void dealSpeclistingCostPrice(List<QuotaDataModel> models,
			CostItem item, IBaseItem root) {
		Project project = (Project)root;
		
		// An enclosing UnitProject is required for the lists getMonList and getJxtbList that the
		// material price lookup uses.
		UnitProject unitProject = (UnitProject)item.getOwnerItemByClass(UnitProject.class);
		if (unitProject == null)
			return;
		List<String> monCodes = unitProject.getMonList();
		List<String> jxtbList = unitProject.getJxtbList();	
		
		for (QuotaDataModel model : models) {
			Quota quota = createQuota(model, project);
			// 填充子目内容
			fillContent(project.getMaterialList(), monCodes, jxtbList, quota, project);
			
			// Ownership is set before assembleQuota and calc and cleared after the price is read,
			// so each temporary quota is linked to the item only during its own calculation.
			quota.setOwner(item);
			
			// 设置子目的模板
			assembleQuota(quota, project);
			// 子目计算
			quota.calc(project.getProjectParam());
			
			// Only the price leaves the loop; the quota itself is discarded.
			model.setPrice(quota.getPrice());
			
			// 断掉子目的归属关系
			quota.setOwner(null);
		}
	}

	private void fillUnitCostPrice(List<QuotaDataModel> models, CostItem item) {
		IBaseItem root = item.getRoot();
		if (!(root instanceof Project))
			return;
		
		if (models == null || models.isEmpty())
			return;
		
		dealUnitCostPrice(models, item, root);
	}

	private void dealUnitCostPrice(List<QuotaDataModel> models,
			CostItem item, IBaseItem root) {
		Project project = (Project)root;
		
		UnitProject unitProject = (UnitProject)item.getOwnerItemByClass(UnitProject.class);
		if (unitProject == null)
			return;
		List<String> monCodes = unitProject.getMonList();
		List<String> jxtbList = unitProject.getJxtbList();
		
		// 如果unitProject下没有清单项，无法继续处理
		List<BaseItem> speclistings = unitProject.getChildItemByClass(SpecListing.class);
		// Without a SpecListing under the UnitProject there is no owner for the temporary quotas,
		// so no model is priced.
		if (CollectionUtil.isEmpty(speclistings))
			return;
		
		for (QuotaDataModel model : models) {
			Quota quota = createQuota(model, project);
			// 填充子目内容
			fillContent(project.getMaterialList(), monCodes, jxtbList, quota, project);
			
			// 将子目添加到第一个清单上
			quota.setOwner(speclistings.get(0));
			
			// 设置子目的模板
			assembleQuota(quota, project);
			// 子目计算
			quota.calc(project.getProjectParam());
			
			model.setPrice(quota.getPrice());
			
			// 断掉子目的归属关系
			quota.setOwner(null);
		}
	}

	/**
	 * 锻造子目
	 */
	public Quota forgeQuota(QuotaDataModel quotaModel) {
		// A null model yields null.
		if (quotaModel == null)
			return null;

		CostItem costItem = getCostItem();
		
		// Unit-cost items go through their UnitProject's first SpecListing; any other selection
		// must itself be a SpecListing.
		if (CostItemUtil.isUnitCost(costItem)) {
			return forgeQuotaUnitCost(quotaModel, costItem);
		}
		
		return forgeQuota(quotaModel, costItem);
	}

	private Quota forgeQuota(QuotaDataModel quotaModel, CostItem costItem) {
		// Only a SpecListing can own the quota here, and its direct owner is cast to UnitProject,
		// so it must sit directly under one.
		if (!(costItem instanceof SpecListing))
			return null;
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project))
			return null;
		Project project = (Project)root;
		MaterialList materialList = project.getMaterialList();
		
		UnitProject unitProject = (UnitProject)costItem.getOwner();
		List<String> monList = unitProject.getMonList();
		List<String> jxtbList = unitProject.getJxtbList();		
		
		Quota quota = createQuota(quotaModel, project);
		// Unlike the pricing paths, contents come from fillContent2ForgeQuota, which skips
		// contents whose material code is not found in the material library.
		fillContent2ForgeQuota(materialList, monList, jxtbList, quota, project);	
		quota.setOwner(costItem);
		
		// 设置子目的模板
		assembleQuota(quota, project);
		// 子目计算
		quota.calc(project.getProjectParam());
		// 子目的其他属性
		setQuotaProps(quota, quotaModel);
		
		return quota;
	}

	public Quota forgeQuotaUnitCost(QuotaDataModel quotaModel, CostItem costItem) {
		// Only these four item types are accepted; any other returns null.
		if (!(costItem instanceof UnitProject)
				&& !(costItem instanceof StepCost)
				&& !(costItem instanceof GrpListing)
				&& !(costItem instanceof Caption))
			return null;
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project))
			return null;
		Project project = (Project)root;
		MaterialList materialList = project.getMaterialList();
		
		UnitProject unitProject = null;
		// A UnitProject is used as it is; the other three types look up their enclosing
		// UnitProject.
		if (costItem instanceof UnitProject)
			unitProject = (UnitProject)costItem;
		else 
			unitProject = costItem.getOwnerByClass(UnitProject.class);
		List<String> monList = unitProject.getMonList();
		List<String> jxtbList = unitProject.getJxtbList();		
		
		Quota quota = createQuota(quotaModel, project);
		// Contents are filled before the SpecListing check, so the content and material queries
		// still run when null is returned below.
		fillContent2ForgeQuota(materialList, monList, jxtbList, quota, project);
		
		List<BaseItem> speclistings = unitProject.getChildItemByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings))
			return null;
		
		// 注：此处就算有多个清单，也只将子目先放到第一个清单上
		quota.setOwner(speclistings.get(0));
		
		// 设置子目的模板
		assembleQuota(quota, project);
		// 子目计算
		quota.calc(project.getProjectParam());
		// 子目的其他属性
		setQuotaProps(quota, quotaModel);
		
		return quota;
	}
	
	/**
	 * 断开子目的所属关系
	 */
	public void disconnectOwner(List<Quota> quotas) {
		// A null list is ignored; each quota in a non-null list loses its owner.
		if (quotas == null)
			return;
		for (Quota quota : quotas) {
			quota.setOwner(null);			
		}
	}
	
	private Quota createQuota(QuotaDataModel model, Project project) {
		Quota quota = new Quota();
		quota.setId(-1L);
		
		quota.setWorkCode(model.getWorkCode());
		quota.setCode(model.getNumber());
		quota.setQuotaDef(model.getSpec());
		
		// The coefficient is looked up by quota definition, so setQuotaDef must run before this
		// call.
		setQuotaCoef(quota, project);
		return quota;
	}
	
	private void setQuotaCoef(Quota quota, Project project) {
		PolicyExecutor executor = project.getExecutor();
		if (executor == null)
			return;
		// The executor's coefficient for this quota definition under key "R" becomes the rg
		// coefficient; without an executor the quota keeps its default.
		double rgCoef = executor.getQuotaCoef(quota.getQuotaDef(), "R");
		quota.setRgCoef(rgCoef);
	}

	private void setQuotaProps(Quota quota, QuotaDataModel model) {
		quota.setName(model.getName());
		quota.setCalcUnit(model.getUnit());
	}

	/**
	 * 设置子目的模板
	 */
	public void assembleQuota(Quota quota, Project project) {
		// The condition set starts empty and gathers the quota's own conditions plus the "定额章节"
		// condition holding the work code; then CostQuota fills in defaults and CostTabAssembler
		// builds the template.
		CondSet condSet = new CondSet(null, null);
		quota.getAllCondSet(condSet);
		// 添加子目属性为定额章节的条件
		condSet.addCond("定额章节", quota.getWorkCode(), null);
		
		CostQuota costQuota = project.getCostQuota();
		costQuota.setDefaultCondSetValue(quota, condSet);
		CostTabAssembler.assemble(quota, costQuota, null);
	}

	private List<ContentDataModel> queryContents(Quota quota) {
		String specCode = quota.getQuotaDef();
		String code = quota.getCode();
		return contentService.queryContents(specCode, code);
	}
	
	/**
	 * Each content gets a fresh empty Material, so its type comes only from the content model or
	 * the library query in the seven-argument fillContent.
	 */
	private void fillContent(MaterialList materialList, List<String> monList, List<String> jxtbList, Quota quota, Project project) {
		List<ContentDataModel> contentModels = queryContents(quota);
		if (contentModels == null)
			return;
		for (ContentDataModel contentModel : contentModels) {
			Material material = new Material();
			fillContent(materialList, monList, jxtbList, quota, contentModel, material, project);
		}
	}
	
	public void fillContent2ForgeQuota(MaterialList materialList, List<String> monList, List<String> jxtbList, Quota quota, Project project) {
		List<ContentDataModel> contentModels = queryContents(quota);
		if (contentModels == null)
			return;
		Material material = null;
		
		for (ContentDataModel contentModel : contentModels) {
			// forgeMaterial returns null for a code not found in the library, and that content is
			// then left out of the quota entirely.
			material = forgeMaterial(contentModel);
			if (material != null) {
				fillContent(materialList, monList, jxtbList, quota, contentModel, material, project);
			}
		}
	}

	/**
	 * Takes the first library match for the code in the current 'S' destination and copies only
	 * its name and RCJ type; the price is set later.
	 */
	private Material forgeMaterial(ContentDataModel contentModel) {
		String code = contentModel.getMaterialCode();
		List<MaterialDataModel> materialModels = materialService.queryMaterialsByCode(code, MateDestUtil.current('S'));
		if (materialModels == null || materialModels.isEmpty())
			return null;
		
		MaterialDataModel materialModel = materialModels.get(0);
		Material material = new Material();
		material.setName(materialModel.getName());
		material.setRCJType(materialModel.getRCJType());
		
		return material;
	}
	
	private boolean isPercentMate(String mno, MateDest mateDest) {
		String key = mateDest.getSourceKey();
		Set<String> percentMates = allPercentMates.get(key);
		// The set is stored before the query runs, so a key whose query returns nothing is still
		// not queried again.
		if (percentMates == null) {
			percentMates = new HashSet<String>();
			allPercentMates.put(key, percentMates);
			List<String> result = materialService.queryPercentMates(mateDest);
			if (!CollectionUtil.isEmpty(result))
				percentMates.addAll(result);
		}
		
		return percentMates.contains(mno);
	}
	
	private void fillContent(MaterialList materialList, List<String> monList, List<String> jxtbList, Quota quota, ContentDataModel contentModel, Material material, Project project) {
		Content content = new Content();
		// The content is added to the quota first; its material and quantity are filled in
		// afterwards.
		quota.add(content);
		ContentAdjust contentAdjust = null;
		// The adjustment is looked up with the original material code, before changeCodeByExecutor
		// can replace it.
		if (project != null && project.getExecutor() != null)
			contentAdjust = project.getExecutor().getContentAdjust(quota.getQuotaDef(), quota.getCode(), contentModel.getMaterialCode());
		
		// After this call, the price, RCJ type, percent check and coefficient below all use the
		// replacement code, if there is one.
		changeCodeByExecutor(contentAdjust, contentModel);
		
		Double price = matePriceInfo.get(contentModel.getMaterialCode());
		if (price == null) {
			price = materialList.getMaterialPrice(contentModel.getMaterialCode(), monList, jxtbList);
			matePriceInfo.put(contentModel.getMaterialCode(), price);
		}
		// A material with no known price gets a market price of 0.
		double marketPrice = price == null ? .0 : price;
		material.setMarketPrice(marketPrice);

		// 人材机类型
		if (contentModel.getRcjtCode() != null)
			material.setRCJType(contentModel.getRcjtCode());

		// An RCJ type from the content model wins; the library is queried only when the type is
		// still null.
		MateDest mateDest = MateDestUtil.current('S');
		// 如果材料类型为空，则从库中查询材料类型
		if (material.getRCJType() == null) {
			String rcj = materialService.queryRCJType(contentModel.getMaterialCode(), mateDest);
			material.setRCJType(rcj);
		}
		
		// 按百分比计算的材料
		if (isPercentMate(contentModel.getMaterialCode(), mateDest))
			material.setCalcUnit("%");
		
		content.setMaterial(material);

		// 如果子目微调了，则根据微调校正本次子目的内容
		Double newQty = null;
		if (contentAdjust != null)	
			newQty = contentAdjust.getNewQty();
		
		// Quantity precision comes from the project parameters for the Content "Qty" field.
		int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		Double contentCoef = project.getExecutor() == null ? null : project.getExecutor().getContentCoef(contentModel.getMaterialCode());
		// An adjusted quantity takes priority over the library quantity. Either one is multiplied
		// by the executor's content coefficient when there is one, passed through roundFloatTo(…,
		// -6), then rounded to qtyDec. For example, 2.5 with coefficient 1.2 becomes 3, which is
		// then stored at the Qty precision.
		if (newQty != null) {
			newQty = (contentCoef == null) ? 
					newQty
					: FuncMath.roundFloatTo(newQty * contentCoef, -6);
			content.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
		}
		else {
			newQty = (contentCoef == null) ? 
					contentModel.getQty() 
					: FuncMath.roundFloatTo(contentModel.getQty() * contentCoef, -6);
			content.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
		}
		content.setCalcPercent(contentModel.isCalcPercent());
	}

	private void changeCodeByExecutor(ContentAdjust adjust,
			ContentDataModel contentDataModel) {
		// The code is left unchanged when there is no adjustment, or when the old and new codes
		// match ignoring case.
		if (adjust == null || StringUtil.sameStrIgnoreCase(adjust.getCno(), adjust.getNewCno()))
			return;

		String newCode = adjust.getNewCno();
		if (StringUtil.isStringEmptyOrNull(newCode))
			return;
		
		// This changes the ContentDataModel passed in, so the caller's model keeps the replacement
		// code.
		contentDataModel.setMaterialCode(newCode);
	}
}
