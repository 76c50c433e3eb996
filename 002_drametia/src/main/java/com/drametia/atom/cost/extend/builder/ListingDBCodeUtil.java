/*
 * Maps a project's cost-rule name to the listing database definition used for code lookups. The
 * item-based methods climb to the owning Project and read the value of the survey item named
 * "费用定额". They fall back to LISTING13 at each missing step. The two-argument method then makes the
 * final choice.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.support.tools.StringUtil;

public class ListingDBCodeUtil {
	/**
	 * 获取定额编码的数据库编码，默认为13版
	 *
	 * @param item 台账项目
	 * @return ListingDBDef
	 */
	public static IListingService.ListingDBDef getListingDBDef(CostItem item) {
		IListingService.ListingDBDef type = IListingService.ListingDBDef.LISTING13;
		if (item == null) {
			return type;
		}
		Project prj = item.getOwnerByClass(Project.class);
		if (prj == null) {
			return type;
		}

		Survey survey = prj.getSurvey();
		SurveyItem ruleItem = survey.getItemByName("费用定额");
		if (ruleItem == null) {
			return type;
		}

		String ruleName = ruleItem.getValue();
		// The project's SL calc-type flag is passed on here, so an SL project always gets
		// SLLISTING20 whatever its rule name is.
		type = getListingDBDef(ruleName, prj.isSListingCalcType());

		return type;
	}

	public static IListingService.ListingDBDef getListingDBDef(String ruleName) {
		return getListingDBDef(ruleName, false);
	}

	public static IListingService.ListingDBDef getListingDBDef(String ruleName, boolean isSLCalcType) {
		if (isSLCalcType) {
			return IListingService.ListingDBDef.SLLISTING20;
		}
		IListingService.ListingDBDef type = IListingService.ListingDBDef.LISTING13;
		if (StringUtil.isStringEmptyOrNull(ruleName)) {
			return type;
		}
		// "08" is checked first, so a name containing both "08" and "13" maps to LISTING08.
		// Example: "2016 rules" contains "16" and maps to GBLISTING13, "2008 rules" maps to
		// LISTING08, and a name with none of these substrings stays LISTING13.
		if (ruleName.contains("08")) {
			type = IListingService.ListingDBDef.LISTING08;
		} else if (ruleName.contains("13") || ruleName.contains("16")) {
			type = IListingService.ListingDBDef.GBLISTING13;
		}
		return type;
	}

	/**
	 * 获取定额编码的数据库编码，默认为13版，不考虑项目的SL计价类型
	 */
	public static IListingService.ListingDBDef getUnSLDBDef(CostItem item) {
		IListingService.ListingDBDef type = IListingService.ListingDBDef.LISTING13;
		if (item == null) {
			return type;
		}
		Project prj = item.getOwnerByClass(Project.class);
		if (prj == null) {
			return type;
		}

		Survey survey = prj.getSurvey();
		SurveyItem ruleItem = survey.getItemByName("费用定额");
		if (ruleItem == null) {
			return type;
		}

		String ruleName = ruleItem.getValue();
		type = getListingDBDef(ruleName);
		return type;
	}
}
