/*
 * Turns a `CloudQuotaModel` and its content models into a `Quota` in the project tree.
 * `replaceQuota` reuses an existing quota and keeps its quantity expression. `insertQuota` creates
 * a quota and attaches it according to the kind of position given. `forgeQuota` builds a quota for
 * the unit project of the item selected in the active project view. All three set code, name, unit
 * and work code from the model, then build `Content` rows. For each row the material is looked up
 * by code in the project's `MaterialList`, or created there from the embedded material model. The
 * quota is then assembled against the project.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.QuotaForger;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.CloudContentModel;
import com.drametia.atom.transfer.listing.model.CloudMaterialModel;
import com.drametia.atom.transfer.listing.model.CloudQuotaModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CloudListingQuotaOperateUtil {

	public static Quota replaceQuota(Quota quota, CloudQuotaModel quotaModel) {
		// The quantity expression is saved before the old quota info is cleared. It is put back
		// after `updateQuota` has synced the quantity, so the existing quantity survives the
		// replacement.
		String oldQty = quota.getQtyExprStr();
		ListingInsertAndReplaceUtil.clearOldQuotaInfo(quota);


		updateQuota(quota, quotaModel);
		quota.setQty(oldQty);
		generateQuotaContent(quota, quotaModel);
		IBaseItem root = quota.getRoot();

		// Assembly runs only when the quota sits in a `Project` tree. Without one,
		// `generateQuotaContent` has also returned without adding contents.
		if (root instanceof Project) {
			QuotaContentGenerator.assembleQuota(quota, (Project) root);
		}
		quota.setQFLB(StringUtil.getStringWhetherNull(quotaModel.getQflb()));


		return quota;
	}

	/**
	 * `index` is used only when the position is a `Quota`: the new quota then goes into that
	 * quota's owner at `index`. A `Listing` appends the quota. A `Caption` routes it through
	 * `addCaptionPosition`. Any other position returns null before any model data is applied.
	 */
	public static Quota insertQuota(BaseItem position, CloudQuotaModel quotaModel, int index) {
		Quota quota = new Quota();

		if (position instanceof Listing) {
			position.add(quota);
		} else if (position instanceof Quota) {
			((BaseItem) position.getOwner()).insert(index, quota);
		} else if (position instanceof Caption) {
			addCaptionPosition(position, quota);
		} else {
			return null;
		}
		updateQuota(quota, quotaModel);
		generateQuotaContent(quota, quotaModel);
		IBaseItem root = quota.getRoot();
		if (root instanceof Project) {
			QuotaContentGenerator.assembleQuota(quota, (Project) root);
		}
		quota.setQFLB(StringUtil.getStringWhetherNull(quotaModel.getQflb()));
		// Only insertion runs the stone-type adjustment; `replaceQuota` does not.
		StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true, true);
		return quota;
	}

	/**
	 * Returns without changes when the model has no items or the quota is not under a `Project`.
	 * Each content is added to the quota before `recalcQty`, so the recalculation runs with the
	 * content already under its quota.
	 */
	private static void generateQuotaContent(Quota quota, CloudQuotaModel quotaModel) {
		List<CloudContentModel> contentModels = quotaModel.getItems();
		if (CollectionUtil.isEmpty(contentModels)) {
			return;
		}
		IBaseItem root = quota.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();
		
		UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
		for (CloudContentModel cloudContentModel : contentModels) {
			Content content = addContents(unitProject, materialList, cloudContentModel);
			quota.add(content);

			Material material = content.getMaterial();
			// Only materials that `MaterialUtil.isGJMaterial` accepts get their market price
			// recalculated here.
			if (MaterialUtil.isGJMaterial(material)) {
				material.calcMarketPrice();
			}
			content.recalcQty();
		}
	}

	/**
	 * A non-empty `mateCode` resolves the material by lookup in `materialList` with that code, a
	 * null second argument and the unit project. An empty code builds the material from the
	 * embedded model instead. The quantity is stored as an expression formatted by
	 * `formatDecimalByDef`.
	 */
	private static Content addContents(UnitProject unitProject, MaterialList materialList,
			CloudContentModel cloudContentModel) {
		Content content = new Content();
		content.setCalcPercent(cloudContentModel.isCalcPercent());
		String mateCode = cloudContentModel.getMateCode();
		Material material = null;
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			CloudMaterialModel mateModel = cloudContentModel.getMaterial();
			material = getMaterial(materialList, mateModel,unitProject);
		} else {
			material = materialList.getMaterial(mateCode, null,unitProject);
		}
		content.setMaterial(material);
		content.setQtyExpr(StringUtil.formatDecimalByDef(cloudContentModel.getQty()));
		return content;
	}

	/**
	 * A null model yields a placeholder material. Otherwise a new project material is created. Its
	 * material code falls back to `number` when `mateNumber` is empty, for example number "X1"
	 * with an empty `mateNumber` gives mateCode "X1". Base and market price both take the model
	 * price.
	 */
	private static Material getMaterial(MaterialList materialList, CloudMaterialModel mateModel, UnitProject unitProject) {
		if (mateModel == null) {
			return addBCMate(materialList);
		}
		Material m = new Material();
		String code = mateModel.getNumber();

		String mateCode = StringUtil.isEmpty(mateModel.getMateNumber()) ? code : mateModel.getMateNumber();
		m.setMateCode(mateCode);
		m.setCode(code);
		m.setSubCode(materialList.genSubCode(code));
		m.setName(mateModel.getName());
		m.setRCJType(mateModel.getRCJType());
		m.setCType(mateModel.getCtype());
		m.setMateSrc(MateSource.ProjectMate);
		m.setMateProv(MateProviderUtil.getAllMateProviderBySimpleName(mateModel.getMateProv()));
		m.setMspec(mateModel.getSpec());
		m.setCalcUnit(mateModel.getUnit());
		m.setBasePrice(mateModel.getPrice());
		m.setMarketPrice(mateModel.getPrice());

		// The material joins the list before its own contents are built. Those contents go through
		// `addContents` again, so nested material models are created recursively as deep as the
		// model goes.
		materialList.addMate(m);
		
		
		List<CloudContentModel> contents = mateModel.getContentDataModelList();
		if (CollectionUtil.isEmpty(contents)) {
			return m;
		}
		for (CloudContentModel cloudContentModel : contents) {
			Content content = addContents(unitProject, materialList, cloudContentModel);
			m.add(content);
		}
		
		return m;
	}

	/**
	 * Used when a content has neither a material code nor a material model. Every call adds a
	 * fresh `"BC"` material with a newly generated sub code.
	 */
	private static Material addBCMate(MaterialList materialList) {
		Material m = new Material();
		m.setMateCode("BC");
		m.setCode("BC");
		m.setSubCode(materialList.genSubCode("BC"));
		m.setName("补充材料");
		m.setRCJType("C");
		m.setMateSrc(MateSource.ProjectMate);
		m.setMateProv(MateProvider.PARTY_B);

		materialList.addMate(m);
		return m;
	}

	private static void updateQuota(Quota quota, CloudQuotaModel quotaModel) {
		quota.setCode(quotaModel.getNumber());
		quota.setName(quotaModel.getName());
		quota.setCalcUnit(quotaModel.getUnit());

		quota.setWorkCode(quotaModel.getWorkCode());
		quota.setQuotaDef("云定额库");
		// The quantity is synced after code, name and unit are set. `replaceQuota` relies on this
		// order by restoring the old expression afterwards.
		ListingInsertAndReplaceUtil.syncQuotaQty(quota);
	}

	/**
	 * A caption with no direct children gets a new listing from `insertQuotaPrinceDefListing`, and
	 * the quota is appended to it. Otherwise the quota goes into the first `Listing` child. If the
	 * caption has no `Listing` child, the quota is not added anywhere. Reassigning `position` has
	 * no effect outside this method.
	 */
	private static void addCaptionPosition(BaseItem position, Quota quota) {
		Caption caption = (Caption) position;
		List<BaseItem> directChildren = caption.getDirectChildren();
		if (CollectionUtil.isEmpty(directChildren)) {
			position = insertQuotaPrinceDefListing(caption);
			position.add(quota);
			return;
		}
		Listing innerListing = null;
		for (BaseItem baseItem : directChildren) {
			if (baseItem instanceof Listing) {
				innerListing = (Listing) baseItem;
				break;
			}
		}
		if (innerListing == null) {
			return;
		}
		position = innerListing;
		position.add(quota);
	}

	private static Listing insertQuotaPrinceDefListing(Caption caption) {
		ListingDataModel dataModel = new ListingDataModel();
		dataModel.setName("定额计价清单");
		dataModel.setNumber("CTQ");
		// The cast assumes `addDataViaDialog` returns a `Listing`. Any other type throws a
		// `ClassCastException`.
		return (Listing) ListingInsertAndReplaceUtil.addDataViaDialog(caption,  dataModel);
	}
	
	
	/**
	 * Returns null in these cases: the model is null, no unit project can be derived from the
	 * current selection, or the unit project has no `SpecListing`. Contents are generated before
	 * the `SpecListing` check.
	 */
	public static Quota forgeQuota(CloudQuotaModel quotaModel) {
		if (quotaModel == null) {
			return null;
		}
		CostItem costItem = getCostItem();
		UnitProject unitProject = null;
		if (CostItemUtil.isUnitCost(costItem)) {
			unitProject = getUnitCostItem(costItem);
		} else {
			unitProject = getSpecCostItem(costItem);
		}

		if (unitProject == null) {
			return null;
		}

		Quota quota = createQuota(quotaModel);
		Project project = (Project) unitProject.getRoot();

		generateQuotaContent(quota, quotaModel, project, unitProject);
		
		List<BaseItem> speclistings = unitProject.getChildItemByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(speclistings)) {
			return null;
		}
		// The first `SpecListing` becomes the quota's owner through `setOwner`; the quota is not
		// passed to any `add` or `insert`.
		quota.setOwner(speclistings.get(0));
		
		QuotaForger quotaForger = new QuotaForger();
		quotaForger.assembleQuota(quota, project);
		// The quota is calculated with the project parameters after `QuotaForger` assembly. Name
		// and unit from the model are applied last, after assembly and calc.
		quota.calc(project.getProjectParam());

		setQuotaProps(quota, quotaModel);
		return quota;
	}

	

	

	/**
	 * Unlike the two-argument overload, this one takes the project and unit project directly and
	 * does not recalculate market prices.
	 */
	private static void generateQuotaContent(Quota quota, CloudQuotaModel quotaModel, Project project,
			UnitProject unitProject) {
		
		List<CloudContentModel> contentModels = quotaModel.getItems();
		if (CollectionUtil.isEmpty(contentModels)) {
			return;
		}
		MaterialList materialList = project.getMaterialList();

		for (CloudContentModel cloudContentModel : contentModels) {
			Content content = addContents(unitProject, materialList, cloudContentModel);
			quota.add(content);
			content.recalcQty();
		}
	}

	private static void setQuotaProps(Quota quota, CloudQuotaModel model) {
		quota.setName(model.getName());
		quota.setCalcUnit(model.getUnit());
	}

	private static Quota createQuota(CloudQuotaModel model) {
		Quota quota = new Quota();
		quota.setId(-1L);
		quota.setWorkCode(model.getWorkCode());
		quota.setCode(model.getNumber());
		quota.setQuotaDef("云定额库");
		return quota;
	}

	/**
	 * Accepts only a `SpecListing` that sits in a `Project` tree, and returns its nearest
	 * `UnitProject` owner.
	 */
	private static UnitProject getSpecCostItem(CostItem costItem) {

		if (!(costItem instanceof SpecListing)) {
			return null;
		}
		IBaseItem root = costItem.getRoot();

		if (!(root instanceof Project)) {
			return null;
		}
		return costItem.getOwnerByClass(UnitProject.class);
	}

	/**
	 * Accepts a `UnitProject`, `StepCost`, `GrpListing` or `Caption` in a `Project` tree. A
	 * `UnitProject` is returned as is; the others yield their nearest `UnitProject` owner.
	 */
	private static UnitProject getUnitCostItem(CostItem costItem) {

		if (!((costItem instanceof UnitProject) || (costItem instanceof StepCost) || (costItem instanceof GrpListing)
				|| (costItem instanceof Caption))) {
			return null;
		}
		IBaseItem root = costItem.getRoot();

		if (!(root instanceof Project)) {
			return null;
		}

		UnitProject unitProject = null;
		if (costItem instanceof UnitProject) {
			unitProject = (UnitProject) costItem;
		} else {
			unitProject = costItem.getOwnerByClass(UnitProject.class);
		}
		return unitProject;
	}

	private static CostItem getCostItem() {
		// Null when no project detail view is active; otherwise the view's selected item, which
		// the getters above reject if it is not of a handled type.
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		return view == null ? null : view.getSelectedItem();
	}
}
