/*
 * Assembles one Project from a ProjectDataModel through the IProjectBuilder steps: basic info and
 * price files, project parameters, the cost quota with its area conditions and rate rules,
 * precision and unit rules, the survey, extensions, the policy file, the price-fix file and GCTZ.
 * Every step changes the single Project held in the project field, which getProject returns.
 * buildSurvey stores the data model that later steps read, so it has to run before
 * buildDefaultPolicyFile. Precision, unit and survey files are looked up by the cost quota name,
 * so buildCostQuota should come before those steps.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.builder.inf.IProjectBuilder;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProjectBuilder implements IProjectBuilder {

	/**
	 * Each prefix is joined to every unit-type option name to find a rate rule list, for example
	 * "Quota_" plus the type name.
	 */
	private static final String[] RULELIST_NAME_PREX = { "Quota_", "StepCost_", "QT_", "ComponentQuota_" };
	/**
	 * These are copied from the global parameters as booleans, and a missing or empty global value
	 * gives true.
	 */
	private static final String[] BOOL_PARAM_NAMES = { "IS_GEN_LISTINGCODE", "IS_QUICK_LISTING", "IS_RENAME_ZC",
			"IS_RENAME_SB", "ADJUST_QTY_BY_RATIO" };

	/**
	 * These are copied from the global parameters as strings, and a missing value becomes "".
	 */
	private static final String[] STRING_PARAM_NAMES = { "listingCalType" };

	@Override
	public void buildProjectInfo(ProjectDataModel pdm) {
		project.setName(pdm.getName());
		project.setCode(pdm.getCode());
		// Registers the material price file first and then the machine-shift file.
		addMonth(pdm, project);
	}

	/**
	 * 添加材料价格文件
	 * 
	 * @param project
	 * @param monName
	 * @param isJxtb  是否是机械台班
	 */
	private void addMonth(Project project, String monName, boolean isJxtb) {
		// Does nothing when monName is null or addMonFile returns null. Otherwise it replaces the
		// whole month or machine-shift list with a one-element list holding the registered file's
		// name.
		MaterialPriceSrcs mps = project.getMaterialList().getMpriceSrcs();
		MonFile mon = null;
		if (monName != null)
			mon = mps.addMonFile(MaterialPriceSrcs.removeExtension(monName, isJxtb), isJxtb);
		if (mon != null) {
			List<String> monList = CollectionUtil.createList(new String[] { mon.getName() });
			if (isJxtb) {
				project.setJxtbList(monList);
			} else
				project.setMonList(monList);
		}
	}

	private void addMonth(ProjectDataModel pdm, Project prj) {
		addMonth(prj, pdm.getMonFileName(), false);
		addMonth(prj, pdm.getJxtb(), true);

	}

	@Override
	public void buildProjectParams(ProjectDataModel pdm) {
		/** 全局参数 */
		IProjectParam prjParam = project.getProjectParam();
		// May leave IS_CALC_JG unset; see setCalcJGParam.
		setCalcJGParam(pdm, prjParam);
		prjParam.setStringParam("PROJECT_STRUCT_TYPE",
				pdm.isUnitCost() ? "UNIT_COST_STRUCT_TYPE" : null);

		// 倒扣率的表达方式

		setRevRateStyle(prjParam);

		prjParam.setBoolParam("featureName", true);
		prjParam.setBoolParam("featureSeqno", true);

		/** 甲供材取费 */
		prjParam.setBoolParam("bcpPriceIncludeJG", pdm.getRuleFileName().contains("17"));
		prjParam.setBoolParam("bcpSumByContent", pdm.getRuleFileName().contains("17"));
		prjParam.setBoolParam("bcpContentSumIfJG", true);

		/** 企业定额统计 */
		prjParam.setBoolParam("statiticsYjde", true);// 全局参数
		prjParam.setBoolParam("statiticsYjdeGRSN", true);// 是否添加单体、专业

		/** 空白工作内容描述 */
		prjParam.setBoolParam("blankDescription", true);

		/** 调整处理规则 */
		prjParam.setStringParam("adjustHandleRule", "先换算后降效");

		/** 信息材/甲供材关联字段检查项 */
		prjParam.setBoolParam("GD_MATE_PROVIDER", false);

		/* 设置人工动态参数 */
		String rgfPolicyName = "自定义";
		// Defaults to the "自定义" policy with index 1. The city/county lookup replaces both only for
		// cost quotas after 2016.
		double rgfzs = 1;
		if (CostQuotaUtil.isAfterCostQuotaYear(pdm.getRuleFileName(), 2016)) {
			Tuple<String, Double> rgfzsInfo = RGFZSManager.getRGFZSInfo(pdm.getCity(), pdm.getCounty());
			rgfPolicyName = rgfzsInfo.left();
			rgfzs = rgfzsInfo.right();
		}

		prjParam.setDoubleParam("RGF_DYNAMIC_INDEX", rgfzs);
		prjParam.setStringParam("RGF_DYNAMIC_POLICY", rgfPolicyName);

		/* 设置初始化 审计的参数 */
		setAutoRecalcAudit(prjParam);

		// Global values are applied last, so they override any earlier setting of the same names.
		for (String boolParam : BOOL_PARAM_NAMES)
			setBoolParamFromGlobalValue(prjParam, boolParam);

		for (String stringParam : STRING_PARAM_NAMES)
			setStringParamFromGlobalValue(prjParam, stringParam);

	}

	/**
	 * Sets nothing for an empty name or for names containing "08" or "17". Otherwise IS_CALC_JG is
	 * true exactly when the rule file is not an XM cost quota.
	 */
	private void setCalcJGParam(ProjectDataModel pdm, IProjectParam prjParam) {
		String ruleFileName = pdm.getRuleFileName();
		if (StringUtil.isStringEmptyOrNull(ruleFileName))
			return;

		if (ruleFileName.contains("08") || ruleFileName.contains("17"))
			return;

		boolean isCalcJG = !CostQuotaUtil.isXMCostQuota(ruleFileName);

		prjParam.setBoolParam("IS_CALC_JG", isCalcJG);
	}

	/**
	 * 设置项目工程的审计属性
	 * 
	 * @param prjParam
	 */
	private void setAutoRecalcAudit(IProjectParam prjParam) {
		// If the global parameter is absent, the value is false.
		boolean result = GlobalParams.getParams().getBoolParam("AUTO_RECALC_AUDIT", false);
		prjParam.setBoolParam("AUTO_RECALC_AUDIT", result);
	}

	/**
	 * 倒扣率的表达方式
	 * 
	 * @param prjParam
	 */
	private void setRevRateStyle(IProjectParam prjParam) {
		String reverseRateStyle = getStringParamFromGlobal("reverseRate");
		// Matching ignores case. An empty value or "false" becomes "RevNo", "true" becomes
		// "RevYes", and any other text is stored unchanged.
		if (StringUtil.isStringEmptyOrNull(reverseRateStyle) || "false".equalsIgnoreCase(reverseRateStyle))
			reverseRateStyle = "RevNo";
		else if ("true".equalsIgnoreCase(reverseRateStyle))
			reverseRateStyle = "RevYes";
		prjParam.setStringParam("reverseRate", reverseRateStyle);

		prjParam.setBoolParam("reverseWhenZero", false);
		prjParam.setBoolParam("notReverseWhenLower", true);

	}

	private void setBoolParamFromGlobalValue(IProjectParam prjParam, String paramName) {
		prjParam.setBoolParam(paramName, getBoolParamFromGlobal(paramName));
	}

	private void setStringParamFromGlobalValue(IProjectParam prjParam, String paramName) {
		prjParam.setStringParam(paramName, getStringParamFromGlobal(paramName));
	}

	/**
	 * A null or empty value gives true. Otherwise Boolean.valueOf is true only for "true" in any
	 * case, so "yes" gives false.
	 */
	private boolean getBoolParamFromGlobal(String paramName) {
		String value = GlobalParams.getParams().getProperty(paramName);
		if (StringUtil.isStringEmptyOrNull(value))
			return true;
		return Boolean.valueOf(value);
	}

	private String getStringParamFromGlobal(String paramName) {
		String value = GlobalParams.getParams().getProperty(paramName);
		// Only null is replaced; an empty string is kept as it is.
		if (value == null)
			value = "";
		return value;
	}

	@Override
	public void buildCostQuota(ProjectDataModel model, CostQuota costQuota) {

		/** 工程规则 */
		String fileName = model.getRuleFileName();

		costQuota.setName(fileName);
		costQuota.setDefaultCondSetValue(project, null);

		/** 风险费 */
		Double fxFee = model.getFxFee();
		// The risk fee is adjusted only when one is given, and it is passed in Double.toString
		// form, for example 1.5 becomes "1.5".
		if (fxFee != null) {
			costQuota.adjustFee("风险费", fxFee.toString(), project);
		}
		// The quota is attached to the project before the 16/17 check, the area conditions and the
		// rate rules that follow.
		project.setCostQuota(costQuota);
		if (CostQuotaUtil.is16Or17CostQuota(costQuota.getName()))
			project.getProjectParam().setBoolParam("AUDIT_NEED_CALC_SBF", false);

		dealAreaCondSet(model);

		buildRuleRates(costQuota);
	}

	private void buildRuleRates(CostQuota costQuota) {

		// Holds one tuple per unit type. Its list gets one rule list per prefix, in
		// RULELIST_NAME_PREX order, so four per type.
		Tuples<String, List<RuleList>> ruleMap = Tuples.create();

		String optName = "单位工程类别";
		Option option = costQuota.getCondOption(optName, null);
		List<OptionItem> optionItemList = option.getOptionItemList();
		// With no unit types it returns without setting rate rule tuples on the project.
		if (CollectionUtil.isEmpty(optionItemList))
			return;

		for (OptionItem optionItem : optionItemList) {
			String unitType = optionItem.getName();
			for (String prefix : RULELIST_NAME_PREX) {
				String ruleListName = prefix + unitType;
				RuleList rateList = costQuota.getRateRules(ruleListName);
				// Falls back to the prefix's ELSE list. For example, if "Quota_X" is missing,
				// "Quota_ELSE" is used.
				if (rateList == null)
					rateList = costQuota.getRateRules(prefix + "ELSE");

				// Unit types with the same name share one tuple, so that tuple collects the lists
				// of both.
				Tuple<String, List<RuleList>> findTuple = ruleMap.findFirstByLeft(unitType);
				if (findTuple == null) {
					List<RuleList> rateRules = new ArrayList<>();
					findTuple = Tuple.of(unitType, rateRules);
					ruleMap.addTuple(findTuple);
				}

				// The project receives a new RuleList filled by assign, not the quota's own
				// instance.
				RuleList ruleList = new RuleList();
				ruleList.assign(rateList);
				findTuple.right().add(ruleList);
			}

		}

		project.setRateRuleTuples(ruleMap);

	}

	/**
	 * 设置地区条件（地市、区县）
	 * 
	 * @param model
	 */
	private void dealAreaCondSet(ProjectDataModel model) {
		// A condition missing from the set is skipped, not created.
		CondSet condSet = project.getCondSet();
		Cond cityCond = condSet.getCond("地市");
		if (cityCond != null)
			cityCond.setValue(model.getCity());
		Cond countryCond = condSet.getCond("区县");
		if (countryCond != null)
			countryCond.setValue(model.getCounty());

	}

	@Override
	public void buildPrecisionRules() {
		buildPrecisionRules(project);
	}

	@Override
	public void buildUnitPreRules() {
		buildUnitPreRules(project);

	}

	@Override
	public void buildSurvey(ProjectDataModel pdm) {
		// The stored model is later read by fillSurveyProperty, setProjectMateDB,
		// setProjectCalcType and buildDefaultPolicyFile.
		curPrjDataModel = pdm;
		buildSurvey(project);
	}

	/**
	 * A builder makes exactly one project and changes it in place across all build steps.
	 */
	private Project project = new Project();
	private ProjectDataModel curPrjDataModel;

	@Override
	public Project getProject() {
		return project;
	}

	private void buildPrecisionRules(Project prj) {
		RuleList ruleList = null;
		// The default precision file is tried first when the global setting asks for it. The
		// regular path is used when that file yields nothing.
		if (GlobalParamsUtils.isSetDefaulPrecision(prj.getCostQuotaName())) {
			ruleList = getDefaultRuleList(SystemPathInfo.getDefPrecisionSettingFilePath(prj.getCostQuotaName()));
		}
		if (ruleList == null) {
			ruleList = getDefaultRuleList(SystemPathInfo.getPrecisionSettingFilePath(prj.getCostQuotaName()));
		}
		prj.setPrecisionRules(ruleList);

	}

	/**
	 * Returns null when the file is missing, is a directory, or reading throws IOException.
	 */
	private RuleList getDefaultRuleList(String filePath) {
		File file = new File(filePath);
		RuleList ruleList = null;
		if (file.exists() && !file.isDirectory()) {
			InputStream is = null;
			try {
				is = new FileInputStream(filePath);
				ruleList = (RuleList) PersistentUtil.loadFromXML(is);
			} catch (IOException e) {
				// 读取失败时返回已读到的结果
			} finally {

				IOUtil.close(is);
			}

		}
		return ruleList;
	}

	private void buildUnitPreRules(Project prj) {

		// 设置单位预结算规则
		RuleList ruleList = getDefaultRuleList(SystemPathInfo.getUnitPreSettingFilePath(prj.getCostQuotaName()));

		// This can be null when no unit settings file exists.
		prj.setUnitPrecisionRules(ruleList);
		// Unit pre-settlement rules apply to listings but not to quotas.
		prj.getProjectParam().setListingUsedUnitPre(true);
		prj.getProjectParam().setQuotaUsedUnitPre(false);
	}

	private void buildSurvey(Project prj) {
		FileInputStream is = null;
		Survey survey;
		try {
			// The survey directory for the cost quota is joined directly to the file name.
			final String surveyFilePath = SystemPathInfo.getSurveyFilePath(prj.getCostQuotaName())
					+ "ProjectSurvey.xml";
			is = new FileInputStream(surveyFilePath);
			survey = (Survey) PersistentUtil.loadFromXML(is);

			// Only top-level items get their owner set here.
			if (survey != null && survey.getSurveyItems() != null)
				/* 设置一级元素的属主 */
				for (SurveyItem surveyItem : survey.getSurveyItems())
					surveyItem.setOwner(survey);
			// This is set even when the loaded survey is null.
			prj.setSurvey(survey);

			fillSurveyProperty(prj, survey);

		} catch (Exception e) {
			e.printStackTrace();
			return;

		} finally {
			IOUtil.close(is);
		}

	}

	private void fillSurveyProperty(Project project, Survey survey) {
		// Items are matched to values by index, so both arrays must keep the same order.
		String[] items = { "工程编号", "工程名称", "费用定额", "编制日期", "编制类型", "取费层次", "计价方式", "碎砾石", "地市", "区县",
				"合同形式" };
		// 添加材料库项
		if (curPrjDataModel instanceof ProjectDataModel) {
			String[] temp = new String[items.length + 1];
			System.arraycopy(items, 0, temp, 0, items.length);
			temp[items.length] = "材料库";
			items = temp;
		}

		CostQuota costQuota = project.getCostQuota();
		String name = "";
		if (costQuota != null)
			name = costQuota.getName();
		SimpleDateFormat dataFormate = new SimpleDateFormat("yyyy-MM-dd");
		String createData = dataFormate.format(curPrjDataModel.getCreateDate());
		String[] values = { project.getCode(), project.getName(), name, createData, curPrjDataModel.getType(),
				curPrjDataModel.isUnitCost() ? "单位工程取费" : "分部工程取费", curPrjDataModel.getCalcType(),
				curPrjDataModel.getScreeType(), curPrjDataModel.getCity(), curPrjDataModel.getCounty(),
				curPrjDataModel.getHtxs() };
		// 添加材料库的值
		String[] temp = new String[values.length + 1];
		System.arraycopy(values, 0, temp, 0, values.length);
		temp[values.length] = curPrjDataModel.getMateDBName();
		values = temp;
		try {
			// Items the survey lacks are skipped, and any exception while filling is swallowed.
			for (int i = 0; i < items.length; i++) {
				SurveyItem item = survey.getItemByName(items[i]);
				if (item != null)
					item.setValue(values[i]);
			}
		} catch (Exception e) {
		}

		// These run even when filling the survey threw.
		setProjectMateDB();
		setProjectCalcType();
	}

	private void setProjectCalcType() {
		String calcType = curPrjDataModel.getCalcType();
		project.setCalcType(calcType);
	}

	@Override
	public void buildProjectExtend() {
		// Registered extension builders run first. The detailed-listing extension follows only for
		// the S-listing calc type.
		ProjectExtendBuilderManager.BuildProjectExtend(project);

		buildCostQuotaExtend();
	}

	private void buildCostQuotaExtend() {
		if (!project.isSListingCalcType())
			return;
		// 明细清单相关的处理
		CostTabExtendHandle.getInstance().dealSLExtend(project);
	}

	@Override
	public void buildDefaultPolicyFile() {

		// The factory is chosen by cost quota name. "简易计税法" selects the simple tax policy file;
		// any other method selects the default one.
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if (factory != null) {
			String jsms = curPrjDataModel.getJsms();

			if (StringUtil.sameStr(jsms, "简易计税法"))
				factory.applyJYJSPolicyFile(project);
			else
				factory.applyDefaultPolicyFile(project);

		}

		// The price adjustment fund rate is handled whether or not a factory exists.
		dealJGTJJJRate(project);
	}

	private void dealJGTJJJRate(Project project) {
		// The rate is 0 when there is no survey or no city value.
		double rate = getJGTJJJRate(project);
		Map<String, String> feeRate = project.getFeeRate();

		// The formatted rate is stored only when the fee rate map exists, but the manual
		// adjustment runs in both cases.
		if (feeRate != null)
			feeRate.put("价格调节基金", StringUtil.formatDoubleValue(rate));

		/* 修正费率 */
		ManualRateService.getInstance().adjustJGTJJJFee("价格调节基金", project);

	}

	private double getJGTJJJRate(Project project) {
		Survey survey = project.getSurvey();
		if (survey == null)
			return 0;

		SurveyItem cityItem = survey.getItemByName("地市");
		if (cityItem == null || StringUtil.isStringEmptyOrNull(cityItem.getValue()))
			return 0;

		SurveyItem countryItem = survey.getItemByName("区县");
		String county = "";
		// The county stays empty when the survey has no county item.
		if (countryItem != null)
			county = StringUtil.getStringWhetherNull(countryItem.getValue());

		double rate = ManualRateService.getInstance().getJGTJJJRateByCounty(cityItem.getValue(), county);

		return rate;
	}

	private void setProjectMateDB() {
		String dbName = curPrjDataModel.getMateDBName();
		// A null library name leaves the material source key and destination registration
		// untouched.
		if (dbName != null) {
			String mateDB = MateDest.MateDB.getKey(dbName);
			IProjectParam projectParam = project.getProjectParam();
			projectParam.setStringParam("materialSourceKey", mateDB);

			MateDestUtil.regDestFrom(project);
		}
	}

	@Override
	public void buildPriceFixFile() {
		// A default price-fix file is attached only for XM cost quotas.
		if (CostQuotaUtil.isXMCostQuota(project)) {
			PriceFixFile defaultPriceFixFile = PriceFixFileHelper.getPriceFixFile(project);
			project.setPriceFixFile(defaultPriceFixFile);
		}
	}

	@Override
	public void buildGCTZ() {

		YJBABuilder.buildProjectGCTZ(project);

	}
}
