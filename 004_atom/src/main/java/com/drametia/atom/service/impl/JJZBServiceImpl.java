/*
 * Serves economic-indicator templates from several local libraries, keyed by template id, by
 * template id plus cost quota name, or by group id. The plain getters return the stored lists as
 * they are. The three calc-item lookups scan stored CalcRule lists for the rule whose library,
 * code and group tag match, and return that rule's model. Nothing is cached, so each lookup
 * reloads its library.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBFeatureModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;
import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 经济指标模板服务（本地）。
 * <p>
 * 模板数据存放在本地库中：模板列表（jjzb-model）；按模板编号存放的工程特征（jjzb-feature）、清单分组
 * （jjzb-listing-grp）、措施（分步）费用分组（jjzb-stepcost-grp）、材料分组（jjzb-mate-grp）、清单/定额/材料归入分组的
 * 计算规则（jjzb-listing-calc、jjzb-quota-calc、jjzb-mate-calc）；按模板编号与费用定额名称存放的造价汇总表
 * （jjzb-sumcosttab）；按分组编号存放的分组汇总取值的费用代号（jjzb-grp-calc-code）。模板库随服务端提供，本机没有时为空。
 * <p>
 * 系统数据中的经济指标库 SystemData/JJZB.dat（mole.commonservice.jjzb.JJZBService）是导出指标用的另一套数据：
 * 没有分组单位、清单的归组、措施分组与实体分组之分、造价汇总表和分组费用代号，本类不读它。
 * <p>
 * 接口中的参数名与调用方传入的不一致，本类按调用方的用法命名参数。
 */
public class JJZBServiceImpl implements IJJZBService {

	/** 模板列表 */
	private static final String KIND_MODEL = "jjzb-model";

	/** 工程特征 */
	private static final String KIND_FEATURE = "jjzb-feature";

	/** 清单（实体分部分项）分组 */
	private static final String KIND_LISTING_GRP = "jjzb-listing-grp";

	/** 措施（分步）费用分组 */
	private static final String KIND_STEPCOST_GRP = "jjzb-stepcost-grp";

	/** 材料分组 */
	private static final String KIND_MATE_GRP = "jjzb-mate-grp";

	/** 清单归入分组的规则 */
	private static final String KIND_LISTING_CALC = "jjzb-listing-calc";

	/** 定额归入分组的规则 */
	private static final String KIND_QUOTA_CALC = "jjzb-quota-calc";

	/** 材料归入分组的规则 */
	private static final String KIND_MATE_CALC = "jjzb-mate-calc";

	/** 造价汇总表 */
	private static final String KIND_SUMCOSTTAB = "jjzb-sumcosttab";

	/** 分组汇总取值的费用代号 */
	private static final String KIND_GRP_CALC_CODE = "jjzb-grp-calc-code";

	/**
	 * 一条归组规则：库（清单库或定额库，材料规则不用）中编号为 code 的项按 model 归入分组；
	 * tag 为计算分组的标记（CalcGrpType 的 tag，实体分部分项为空，措施为 "cs"）。
	 */
	static class CalcRule {
		/**
		 * Compared with the caller's listing or quota library in findRule. Material rules are
		 * matched on code alone, so def and tag are ignored there.
		 */
		String def;
		String code;
		String tag;
		/**
		 * Returned as stored to the caller; it is not copied here.
		 */
		JJZBCalcItemModel model;
	}

	/**
	 * 所有经济指标模板
	 * 
	 * @return 按保存顺序，没有时为空列表
	 */
	@Override
	public List<JJZBModel> getJJZBModels() {
		// Stored under a null key, so there is one template list overall.
		return LocalLibraryStore.load(KIND_MODEL, null);
	}

	/**
	 * 模板在某费用定额下的造价汇总表
	 * 
	 * @param templateId 模板编号
	 * @param costQuotaName 费用定额名称
	 * @return 汇总费用项，没有时为空列表
	 */
	@Override
	public List<JJZBSumCostTabItemModel> getSumCostTab(String templateId, String costQuotaName) {
		// The key joins template id and cost quota name with "@", so template "T1" with name "Q"
		// reads key "T1@Q". Without a name the bare template id is the key: a separate entry, not
		// a fallback when "T1@Q" is missing.
		String key = StringUtil.isStringEmptyOrNull(costQuotaName) ? templateId : templateId + "@" + costQuotaName;
		return LocalLibraryStore.load(KIND_SUMCOSTTAB, key);
	}

	@Override
	public List<JJZBFeatureModel> getJJZBFeatures(String templateId) {
		// This getter and the three group getters below return the per-template list as stored,
		// with no filtering.
		return LocalLibraryStore.load(KIND_FEATURE, templateId);
	}

	@Override
	public List<JJZBGrpModel> getJJZBListingGrpModels(String templateId) {
		return LocalLibraryStore.load(KIND_LISTING_GRP, templateId);
	}

	@Override
	public List<JJZBGrpModel> getJJZBStepCostGrpModels(String templateId) {
		return LocalLibraryStore.load(KIND_STEPCOST_GRP, templateId);
	}

	@Override
	public List<JJZBGrpModel> getJJZBMateGrpModels(String templateId) {
		return LocalLibraryStore.load(KIND_MATE_GRP, templateId);
	}

	/**
	 * 清单归入的分组
	 * 
	 * @param templateId 模板编号
	 * @param listingDef 清单库
	 * @param listingCode 清单编号
	 * @param calcGrpType 计算分组（实体分部分项或措施）
	 * @return 没有规则时为 null（调用方归入“其他”分组）
	 */
	@Override
	public JJZBCalcItemModel getListingCalcItemMode(String templateId, String listingDef, String listingCode,
			CalcGrpType calcGrpType) {
		// getTag is called on calcGrpType directly, so it must not be null. The tag keeps entity
		// and measure rules for the same listing code apart.
		return findRule(KIND_LISTING_CALC, templateId, listingDef, listingCode, calcGrpType.getTag());
	}

	/**
	 * 定额归入的分组
	 * 
	 * @param templateId 模板编号
	 * @param quotaDef 定额库
	 * @param quotaCode 定额编号
	 * @param calcGrpType 计算分组（实体分部分项或措施）
	 * @return 没有规则时为 null
	 */
	@Override
	public JJZBCalcItemModel getQuotaCalcItemMode(String templateId, String quotaDef, String quotaCode,
			CalcGrpType calcGrpType) {
		// Uses the same matching as listings but against the quota rule library, so a listing and
		// a quota with equal codes never share a rule.
		return findRule(KIND_QUOTA_CALC, templateId, quotaDef, quotaCode, calcGrpType.getTag());
	}

	/**
	 * 材料归入的分组
	 * 
	 * @param templateId 模板编号
	 * @param mateCode 材料编号
	 * @return 没有规则时为 null
	 */
	@Override
	public JJZBCalcItemModel getMateCalcItemMode(String templateId, String mateCode) {
		// Material rules ignore library and group tag, so one rule per material code covers every
		// library and group type within the template.
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			return null;
		}
		List<CalcRule> rules = LocalLibraryStore.load(KIND_MATE_CALC, templateId);
		for (CalcRule rule : rules) {
			// The first rule with the code wins, and later duplicates are never reached.
			if (StringUtil.sameStr(rule.code, mateCode)) {
				return rule.model;
			}
		}
		return null;
	}

	/**
	 * 分组汇总取值的费用代号（分组的值为各费用项中这些代号的值之和）
	 * 
	 * @param grpId 分组编号
	 * @return 没有时为空列表
	 */
	@Override
	public List<String> getGrpCalcCode(String grpId) {
		// Keyed by group id rather than template id, so groups in different templates that share
		// an id also share one code list.
		return LocalLibraryStore.load(KIND_GRP_CALC_CODE, grpId);
	}

	/**
	 * 库、编号与计算分组标记都相同的第一条规则；标记为空与未设标记相同
	 */
	private static JJZBCalcItemModel findRule(String kind, String templateId, String def, String code, String tag) {
		// An empty code returns null before loading, which callers read the same way as no rule.
		if (StringUtil.isStringEmptyOrNull(code)) {
			return null;
		}
		List<CalcRule> rules = LocalLibraryStore.load(kind, templateId);
		for (CalcRule rule : rules) {
			// All three values must agree through sameStr, so a rule stored for one library does
			// not apply to the same code in another library.
			if (StringUtil.sameStr(rule.code, code) && StringUtil.sameStr(rule.def, def)
					&& StringUtil.sameStr(rule.tag, tag)) {
				return rule.model;
			}
		}
		return null;
	}
}
