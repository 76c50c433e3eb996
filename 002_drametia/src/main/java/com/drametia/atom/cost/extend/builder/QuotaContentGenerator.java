/*
 * Builds the content rows (material lines) under a quota item of a cost project, then reassembles
 * the quota's cost table and recalculates. generateQuotaContent applies the labour coefficient
 * from the project's policy executor and fills contents in one of two ways: from a fixed list of
 * material codes for complementary quotas, or from content-service rows for the quota's spec and
 * code. Each service row may be redirected to a GJ-service material, have its material code
 * replaced by a policy adjustment, and have its quantity scaled by a content coefficient rounded
 * to six decimals. autoSetQuota looks up a quota definition, notes a name change in the remark,
 * and rebuilds the contents. Most entry points return without change unless the quota's root is a
 * Project.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.ContentAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseContentDataModel;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.logservice.AliLogService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaContentGenerator {
	/**
	 * Complementary quotas get one Content per code, in this order, each linked to the material of
	 * that code.
	 */
	public static final String[] COMPLEMENTARY_CONTENT_MATERIAL_CODES = { "3701010030010", "3401160040050",
			"3401160060050" };

	/**
	 * The services are obtained once, when the class loads, and are shared by every call.
	 */
	private static IContentService contentService = ServiceFactory.createService(IContentService.class);
	private static IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

	private static IGjService gjService = ServiceFactory.createService(IGjService.class);

	/**
	 * @param quota
	 *            定额明细行
	 * @param isComplementary
	 *            是否是补充定额
	 */
	public static void generateQuotaContent(Quota quota, boolean isComplementary) {
		// Roots of other types are ignored silently, so nothing is generated or assembled.
		if (!(quota.getRoot() instanceof Project)) {
			return;
		}
		Project project = (Project) quota.getRoot();
		// The coefficient is set before contents are generated and before the cost table is
		// assembled.
		setQuotaCoef(quota, project);
		generateContents(project, quota, isComplementary);
		assembleQuota(quota, project);
	}

	private static void setQuotaCoef(Quota quota, Project project) {
		PolicyExecutor executor = project.getExecutor();
		// With no executor, the quota keeps whatever labour coefficient it already had.
		if (executor == null)
			return;
		double rgCoef = executor.getQuotaCoef(quota.getQuotaDef(), "R");
		quota.setRgCoef(rgCoef);
	}

	public static void generateContents(Project project, Quota quota, boolean isComplementary) {
		MaterialList materialList = project.getMaterialList();

		if (isComplementary) {
			// The Content is added to the quota before the owner check, so a quota with no
			// UnitProject owner still gets contents, but they have no material.
			for (int i = 0; i < COMPLEMENTARY_CONTENT_MATERIAL_CODES.length; i++) {
				Content content = new Content();
				quota.add(content);
				BaseItem bItem = quota.getOwnerItemByClass(UnitProject.class);
				if (bItem instanceof UnitProject) {
					Material material = getMaterial(materialList, COMPLEMENTARY_CONTENT_MATERIAL_CODES[i], null,
							(UnitProject) bItem);
					content.setMaterial(material);
				}
			}
		} else {
			genSysQuotaContent(project, quota, materialList);
		}
	}

	private static void genSysQuotaContent(Project project, Quota quota, MaterialList materialList) {
		BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
		// Without an owning UnitProject, no contents are added and no log entry is written.
		if (!(unitProject instanceof UnitProject)) {
			return;
		}
		String spec = quota.getQuotaDef();

		addQuotaContent(project, quota, materialList, unitProject, spec);

		genQuotaLog(quota);
	}

	private static void genQuotaLog(Quota quota) {
		// Logging happens only when the log service is enabled. Listing fields are added only when
		// the quota's direct owner is a Listing.
		if (AliLogService.isEnable()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("spec", quota.getQuotaDef());
			params.put("code", quota.getCode());
			if (quota.getOwner() instanceof Listing) {
				Listing listing = (Listing) quota.getOwner();
				params.put("listingDef", listing.getListingDef());
				params.put("listingCode", listing.getCode());
				params.put("listingFeautre", listing.getFeature());
			}
			AliLogService.getLogInstance().addOpLog("AddQuota", params);
		}
	}

	private static void addQuotaContent(Project project, CostItem quota, MaterialList materialList,
			BaseItem unitProject, String spec) {
		// If the query returns null or an empty list, the quota gets no contents.
		List<ContentDataModel> contentDataModelList = contentService.queryContents(spec, quota.getCode());

		if (CollectionUtil.isEmpty(contentDataModelList)) {
			return;
		}
		PolicyExecutor exec = project.getExecutor();
		for (ContentDataModel contentDataModel : contentDataModelList) {
			// This step may rewrite the row's material code and quantity. The adjustment lookup on
			// the next line therefore uses the possibly rewritten code.
			GJContentDataModel gjContentDataModel = processGjContentDataModel(contentDataModel, spec, quota);

			// changeCodeByExecutor may replace the code again. setQtyExpr then reads the content
			// coefficient by that final code, so these three steps must stay in this order.
			ContentAdjust adjust = exec.getContentAdjust(spec, quota.getCode(), contentDataModel.getMaterialCode());

			// 按executor更换Code
			changeCodeByExecutor(adjust, contentDataModel);

			// 生成定额的明细
			Content content = new Content();
			quota.add(content);
			content.setCalcPercent(contentDataModel.isCalcPercent());

			Material material = null;
			// A null GJ model means the material is found in the project's material list by code
			// and RCJ type. Otherwise a new supplementary material is created from the GJ data.
			if (gjContentDataModel == null) {
				material = getMaterial(materialList, contentDataModel.getMaterialCode(), contentDataModel.getRcjtCode(),
						(UnitProject) unitProject);
			} else {// 按GJ内容生成补充材料
				material = createBCMaterial(materialList, gjContentDataModel);
			}
			content.setMaterial(material);
			// G类材料计算市场价
			if ("G".equals(material.getRCJType())) {
				material.calcMarketPrice();
			}

			setQtyExpr(adjust, contentDataModel, content, exec);
		}
	}

	/**
	 * The code is "B" followed by the GJ number; for example, mno "123" gives "B123". A new
	 * project-sourced Material is registered in the list for each such row.
	 */
	private static Material createBCMaterial(MaterialList materialList, GJContentDataModel gjContentDataModel) {
		Material mate = new Material();
		String code = "B" + gjContentDataModel.getMno();
		mate.setCode(code);
		mate.setMateCode(code);
		mate.setSubCode(materialList.genSubCode(code));
		mate.setName(gjContentDataModel.getName());
		mate.setMateSrc(MateSource.ProjectMate);
		mate.setRCJType(gjContentDataModel.getClType());
		materialList.addMate(mate);
		return mate;
	}

	/**
	 * Builds one content from an enterprise row. There is no executor adjustment or coefficient,
	 * and no cost-table assembly; the caller must assemble afterwards.
	 */
	public static void addQuotaContent(EnterpriseContentDataModel contentDataModel, CostItem quota) {
		BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
		if (!(unitProject instanceof UnitProject)) {
			return;
		}

		IBaseItem root = quota.getRoot();
		if (!(root instanceof Project))
			return;

		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();

		// 生成定额的明细
		Content content = new Content();
		quota.add(content);
		content.setCalcPercent(contentDataModel.isCalcPercent());
		Material material = getMaterial(materialList, contentDataModel.getMaterialCode(),
				contentDataModel.getRcjtCode(), (UnitProject) unitProject);

		String name = contentDataModel.getName();
		// A non-empty enterprise name overwrites the name of the shared material found in the
		// list. An empty name keeps the existing one.
		if (!StringUtil.isStringEmptyOrNull(name)) {
			material.setName(name);
		}
		content.setMaterial(material);

		double newQty = contentDataModel.getQty();

		// A fresh Content is passed only so the project parameters can return the "Qty" precision
		// for that item type.
		int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		content.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
	}

	private static GJContentDataModel processGjContentDataModel(ContentDataModel contentDataModel, String spec,
			CostItem quota) {
		// Only rows whose RCJ type code is "G" go through the GJ service, and only when the
		// service exists.
		if (!("G".equals(contentDataModel.getRcjtCode()))) {
			return null;
		}
		if (gjService == null) {
			return null;
		}
		String listingName = null;
		// With no Listing owner, a null listing name is passed to the lookup.
		Listing listing = quota.getOwnerByClass(Listing.class);
		if (listing != null) {
			listingName = listing.getName();
		}
		GJContentDataModel gjContentDataModel = gjService.getGJContentDataModel(spec,
				contentDataModel.getMaterialCode(), listingName);
		if (gjContentDataModel != null) {
			// On a hit, the row takes the GJ number as its material code. It takes the GJ quantity
			// only when that text parses as a double; for example, "2.5" becomes 2.5, while
			// non-numeric text keeps the row's own quantity.
			contentDataModel.setMaterialCode(gjContentDataModel.getMno());
			String qty = gjContentDataModel.getQty();
			if (NumberUtil.isDouble(qty)) {
				contentDataModel.setQty(Double.valueOf(qty));
			}

			// The model is returned only when its class type is not "G". For a "G" class type the
			// rewritten row is kept, but null is returned, so the caller looks the material up in
			// the list.
			if (!("G".equals(gjContentDataModel.getClType()))) {
				return gjContentDataModel;
			}
		}

		return null;
	}

	private static void setQtyExpr(ContentAdjust adjust, ContentDataModel contentDataModel, Content content,
			PolicyExecutor exec) {
		// The adjustment's new quantity, when present, takes precedence over the row quantity.
		Double newQty = null;
		if (adjust != null) {
			newQty = adjust.getNewQty();
		}

		// A non-null coefficient multiplies the base quantity, rounded to six decimals; for
		// example, quantity 2.0 with coefficient 1.15 gives 2.3. A null coefficient leaves the
		// base quantity as is.
		Double contentCoef = exec.getContentCoef(contentDataModel.getMaterialCode());
		if (newQty != null) {
			newQty = (contentCoef == null) ? newQty.doubleValue()
					: Double.valueOf(FuncMath.roundFloatTo(contentCoef.doubleValue() * newQty.doubleValue(), -6));

			content.setQtyExpr(FormatUtil.roundDecimal(newQty, -6));
		} else {
			newQty = (contentCoef == null) ? contentDataModel.getQty()
					: Double.valueOf(
							FuncMath.roundFloatTo(contentDataModel.getQty() * contentCoef.doubleValue(), -6));

			content.setQtyExpr(FormatUtil.roundDecimal(newQty, -6));
		}
	}

	private static void changeCodeByExecutor(ContentAdjust adjust, ContentDataModel contentDataModel) {
		if (adjust == null) {
			return;
		}
		// The code is replaced only when an adjustment exists, its old and new codes differ
		// ignoring case, and the new code is non-empty.
		if (StringUtil.sameStrIgnoreCase(adjust.getCno(), adjust.getNewCno())) {
			return;
		} else {
			String newCode = adjust.getNewCno();
			if (StringUtil.isStringEmptyOrNull(newCode)) {
				return;
			}
			contentDataModel.setMaterialCode(newCode);
		}
	}

	/**
	 * 根据材料表生成单个子目的函数
	 * 
	 * @param quota
	 *            子目信息
	 * @param material
	 *            材料
	 */
	public static void generateQuotaContentByMaterial(Quota quota, Material material) {
		// Adds a single content with quantity "1" for the given material, then assembles and
		// recalculates the whole project.
		if (!(quota.getRoot() instanceof Project)) {
			return;
		}
		Project project = (Project) quota.getRoot();
		Content content = new Content();
		quota.add(content);
		content.setMaterial(material);
		content.setQtyExpr("1");

		assembleQuota(quota, project);
	}

	/**
	 * 根据材料表生成单个子目的函数
	 * 
	 * @param quota
	 *            子目信息
	 * @param materialDataModel
	 *            材料数据
	 */
	public static Material generateQuotaContentByMaterialDataModel(Quota quota, MaterialDataModel materialDataModel) {
		if (!(quota.getRoot() instanceof Project)) {
			return null;
		}
		Project project = (Project) quota.getRoot();
		Content content = new Content();
		quota.add(content);

		// With no owning UnitProject, the content is still added, but it has no material and null
		// is returned. This path does not assemble.
		BaseItem bItem = quota.getOwnerItemByClass(UnitProject.class);
		Material material = null;
		if (bItem instanceof UnitProject) {
			material = getMaterial(project.getMaterialList(), materialDataModel.getNumber(),
					materialDataModel.getRCJType(), (UnitProject) bItem);
			content.setMaterial(material);
		}
		content.setQtyExpr("1");
		return material;
	}

	private static Material getMaterial(MaterialList materialList, String code, String rcjType,
			UnitProject unitProject) {
		Material material = null;
		material = materialList.getMaterial(code, rcjType, unitProject);

		return material;
	}

	/**
	 * 汇总定额的单价组成明细
	 * 
	 * @param quota
	 *            定额明细
	 * @param project
	 *            工程
	 */
	public static void assembleQuota(Quota quota, Project project) {
		// The up and down notifications are sent before the project-wide calc so it sees the
		// rebuilt quota.
		CostQuota costQuota = buildQuotaCondSet(quota, project);
		CostTabAssembler.assemble(quota, costQuota, null);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
	}

	public static void assembleQuotaUnCalc(Quota quota, Project project) {
		// Same as assembleQuota but without project.calc, for callers that recalculate later
		// themselves.
		CostQuota costQuota = buildQuotaCondSet(quota, project);
		CostTabAssembler.assemble(quota, costQuota, null);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
	}

	/**
	 * Writes this quota's default condition values into the project's shared CostQuota and returns
	 * that shared object.
	 */
	public static CostQuota buildQuotaCondSet(Quota quota, Project project) {
		CondSet condSet = getCondsetForInitDefCondset(quota);
		CostQuota costQuota = project.getCostQuota();
		costQuota.setDefaultCondSetValue(quota, condSet);
		return costQuota;
	}

	public static CondSet getCondsetForInitDefCondset(Quota quota) {
		CondSet condSet = new CondSet(null, null);
		// The set is filled from the quota's own conditions, and the quota's work code is then
		// added as a further condition.
		quota.getAllCondSet(condSet);

		condSet.addCond("定额章节", quota.getWorkCode(), null);

		return condSet;
	}

	/**
	 * 新增和替换定额时根据定额编号和定额规范自动套取定额信息
	 * 
	 * @param spec
	 *            定额规范
	 * @param code
	 *            定额编号
	 * @param quota
	 *            替换或新增的定额子目
	 * @return 是否套取成功
	 */
	public static boolean autoSetQuota(String spec, String code, Quota quota) {
		QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(spec, code);
		// Returns false without touching the quota when the definition or its number is missing.
		if (quotaDataModel == null || quotaDataModel.getNumber() == null) {
			return false;
		} else {
			boolean canInsert = false;
			Project project = (Project) quota.getRoot();
			if (project != null && quotaDataModel != null) {
				// The usage counter on the quota helper is consulted before any change. A false
				// answer leaves the quota unmodified.
				canInsert = project.getQuotaHelper().incUnuseQuotaDBUsage(quotaDataModel.getSpec());
			}

			if (!canInsert) {
				return false;
			}

			// Only a differing name is recorded. An existing remark gets a newline appended, while
			// an empty remark starts with the fixed prefix before the name note.
			if (!StringUtil.sameStr(quota.getName(), quotaDataModel.getName())) {
				String remark = StringUtil.getStringWhetherNull(quota.getRemark());
				if (!StringUtil.isStringEmptyOrNull(remark)) {
					remark = remark + "\n";
				} else {
					remark = "自动套定额@@";
				}

				quota.setRemark(remark + "自动套取定额名称为：" + quotaDataModel.getName() + "\n");
			}
			quota.setCode(code, true);
			quota.setWorkCode(quotaDataModel.getWorkCode());
			quota.setQuotaDef(quotaDataModel.getSpec());
			// Contents are rebuilt as non-complementary, since the definition came from the quota
			// service.
			fillRelated(quota, false);

			return true;
		}
	}

	/**
	 * 根据定额信息设置材料
	 * 
	 * @param quota
	 *            定额项
	 * @param isComplementary
	 *            是否是补充定额
	 */
	private static void fillRelated(Quota quota, boolean isComplementary) {
		if (!(quota.getRoot() instanceof Project)) {
			return;
		}
		Project project = (Project) quota.getRoot();

		// Existing children are cleared so the regenerated contents replace the old ones instead
		// of adding to them.
		quota.clear();

		generateContents(project, quota, isComplementary);
		CostQuota costQuota = buildQuotaCondSet(quota, project);

		CostTabAssembler.assemble(quota, costQuota, null);
		// Only the upward notification is sent, and there is no project calc, unlike
		// assembleQuota.
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	}

}
