/*
 * Reads price adjustment fund rate settings by area from JGTJJJAreaList.xml and answers lookups
 * and updates from them. Each area model holds either a direct value or a list of options, and
 * each option has a name, value, exec key and default flag. The lookups turn models into
 * ManualRateInfo lists or pick one rate by city and county. adjustJGTJJJFee takes a rate from a
 * project's fee-rate map and writes it into the JGTJJJ and JGTJJJQY rules of the quota and of the
 * project's own rule lists.
 */
package com.drametia.atom.cost.extend.feeRate;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.atom.cost.business.project.fee.ManualRateModel;
import com.drametia.atom.cost.business.project.fee.ManualRateOption;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 人工干预费率业务服务类
 * 
 */
public class ManualRateService {

	/**
	 * 价格调节基金费率编码
	 */
	public static final String JGTJJJ_CODE = "JGTJJJ";
	/**
	 * 价格调节基金名称
	 */
	public static final String JGTJJJ_NAME = "价格调节基金";
	/**
	 * 配置文件名称
	 */
	private static final String FILE_NAME = "JGTJJJAreaList.xml";
	/**
	 * 福州市
	 */
	public static String FUZHOU = "福州";
	/**
	 * 福州2013年
	 */
	private static String FUZHOU_2013 = "福州2013年";
	/**
	 * <li>功能：费率表模型
	 */
	private List<ManualRateModel> models;
	/**
	 * <li>功能：对象实例
	 */
	private static ManualRateService instance = null;

	/**
	 * <li>功能：获取实例对象
	 * 
	 * @return 价格调节基金费率配置管理对象
	 */
	public static ManualRateService getInstance() {
		// Created on the first call; the constructor reads the config file at once.
		if (instance == null) {
			instance = new ManualRateService();
		}
		return instance;
	}

	/**
	 * <li>功能：构造函数
	 */
	public ManualRateService() {
		ConfigAssistant assistant = new ConfigAssistant();
		assistant.alias(ManualRateModel.class, "Area");
		assistant.alias(ManualRateOption.class, "RateOption");
		assistant.autoMark(new Class[] { ManualRateModel.class, ManualRateOption.class });
		// models stays null when the file does not read as a List. Every lookup below treats null
		// or empty as no data.
		models = readJGTJJJFromConfig(assistant);
	}

	/**
	 * <li>功能：读取价格调节基金费率配置文件
	 * 
	 * @param assistant
	 *            配置读取助手
	 * @return 价格调节基金费率信息
	 */
	public List<ManualRateModel> readJGTJJJFromConfig(ConfigAssistant assistant) {
		Object obj = assistant.readConfig(SystemPathInfo.getCostQuatoFilePath() + FILE_NAME);
		if (!(obj instanceof List<?>)) {
			return null;
		}
		// Only the outer List type is checked; its elements are taken to be ManualRateModel.
		@SuppressWarnings("unchecked")
		List<ManualRateModel> infos = (List<ManualRateModel>) obj;
		return infos;
	}

	/**
	 * <li>功能：获得价格调节基金费率名称信息
	 * 
	 * @return 价格调节基金费率名称信息
	 */
	public List<ManualRateInfo> getJGTJJJInfos() {
		if (CollectionUtil.isEmpty(models)) {
			return null;
		}
		List<ManualRateInfo> infos = new ArrayList<ManualRateInfo>();
		for (ManualRateModel model : models) {
			// A model with a blank val expands into one entry per option. Otherwise it gives a
			// single entry, whose rate is set only when val parses as a double.
			if (StringUtil.isStringEmptyOrNull(model.getVal())) {
				fillRateOption(infos, model);
			} else {
				ManualRateInfo info = new ManualRateInfo();
				info.setName(model.getName());
				if (NumberUtil.isDouble(model.getVal())) {
					info.setRate(Double.valueOf(model.getVal()));
				}
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * <li>功能：添加费率信息
	 * 
	 * @param infos
	 *            费率信息
	 * @param model
	 *            价格调节基金费率配置信息
	 */
	private void fillRateOption(List<ManualRateInfo> infos, ManualRateModel model) {
		List<ManualRateOption> rateOptions = model.getOptions();
		if (CollectionUtil.isEmpty(rateOptions)) {
			return;
		}
		// 逆序
		Collections.sort(rateOptions, new Comparator<ManualRateOption>() {
			@Override
			public int compare(ManualRateOption o1, ManualRateOption o2) {
				return o2.getExec().compareTo(o1.getExec());
			}
		});
		for (ManualRateOption rateOption : rateOptions) {
			ManualRateInfo info = new ManualRateInfo();
			info.setName(rateOption.getName());
			if (NumberUtil.isDouble(rateOption.getVal())) {
				info.setRate(Double.valueOf(rateOption.getVal()));
			}
			infos.add(info);
		}
	}

	/**
	 * <li>功能：获得价格调节基金费率
	 * 
	 * @param city
	 *            市，镇信息
	 * @param county
	 *            县区信息
	 * @return 价格调节基金费率
	 */
	public ManualRateInfo getManualRateInfoBYCounty(String city, String county) {
		if (CollectionUtil.isEmpty(models)) {
			return new ManualRateInfo();
		}
		for (ManualRateModel model : models) {
			// 所属区域为空
			if (StringUtil.hasEmpty(model.getName())) {
				continue;
			}
			// 存在模板匹配的所属区域
			if (!model.getName().equals(city)) {
				continue;
			}
			// 匹配所属区域val值
			if (NumberUtil.isDouble(model.getVal())) {
				ManualRateInfo info = new ManualRateInfo();
				info.setName(model.getName());
				info.setRate(Double.valueOf(model.getVal()));
				return info;
			} else {
				return getJGTJJJ(model.getOptions(), county);
			}
		}
		// No data, or no matching city, gives an empty ManualRateInfo rather than null, so
		// getJGTJJJRateByCounty can still read its rate.
		return new ManualRateInfo();
	}

	/**
	 * <li>功能：获取价格调节基金费率
	 * 
	 * @param city
	 *            市，镇信息
	 * @param county
	 *            县区信息
	 * @return 价格调节基金费率
	 */
	public double getJGTJJJRateByCounty(String city, String county) {
		ManualRateInfo info = getManualRateInfoBYCounty(city, county);
		return info.getRate();
	}

	/**
	 * <li>功能：获得价格调节基金费率
	 * 
	 * @param options
	 *            费率选项
	 * @param county
	 *            县区信息
	 * @return 价格调节基金费率
	 */
	private ManualRateInfo getJGTJJJ(List<ManualRateOption> options, String county) {
		ManualRateInfo info = new ManualRateInfo();
		if (CollectionUtil.isEmpty(options)) {
			return info;
		}
		// A default option fills info until an option matching the county is found, and that
		// match is returned at once. Options with a non-numeric val are never used.
		for (ManualRateOption option : options) {
			if (!NumberUtil.isDouble(option.getVal())) {
				continue;
			}
			// 其他(默认标准)
			if (option.getdVal()) {
				info.setRate(Double.valueOf(option.getVal()));
				info.setName(option.getName());
			}
			// 所属区域
			if (StringUtil.isStringEmptyOrNull(option.getName())) {
				continue;
			}
			// Matching is by suffix: a county "BC" matches options named both "BC" and "ABC".
			if (option.getName().endsWith(county)) {
				info.setRate(Double.valueOf(option.getVal()));
				info.setName(option.getName());
				return info;
			}
		}
		return info;
	}

	/**
	 * <li>功能：为了兼容福州原有功能
	 * 
	 * @return 价格调节基金费率
	 */
	public double getJGTJJJRateByOldFZ() {
		if (CollectionUtil.isEmpty(models)) {
			return 0;
		}
		for (ManualRateModel model : models) {
			String name = model.getName();
			// Compatibility lookup: the model named FUZHOU is found by a case-insensitive name
			// check, then its option named FUZHOU_2013. The first such option decides the result,
			// and a non-numeric value gives 0.
			if (!StringUtil.sameStrIgnoreCase(name, FUZHOU)) {
				continue;
			}
			List<ManualRateOption> options = model.getOptions();
			if (CollectionUtil.isEmpty(options)) {
				return 0;
			}
			for (ManualRateOption option : options) {
				String optionName = option.getName();
				if (!StringUtil.sameStrIgnoreCase(optionName, FUZHOU_2013)) {
					continue;
				}
				String val = option.getVal();
				if (NumberUtil.isDouble(val)) {
					return Double.valueOf(val);
				}
				return 0;
			}
		}
		return 0;
	}

	/**
	 * <li>功能：判断是否价格调节基金名称
	 * 
	 * @param name
	 *            名称
	 * @return 是否价格调节基金
	 */
	public boolean getJGTJJJName(String name) {
		if (StringUtil.isStringEmptyOrNull(name)) {
			return false;
		}
		// 名称为价格调节基金
		if (name.startsWith(JGTJJJ_NAME)) {
			return true;
		}
		return false;
	}

	/**
	 * <li>功能：调整工程数据中的组价项目费用明细
	 * @param feeName 费用名称
	 * @param project 文档数据
	 */
	public void adjustJGTJJJFee(String feeName, Project project) {
		CostQuota costQuota = project.getCostQuota();
		if (costQuota == null) {
			return;
		}
		if (StringUtil.isStringEmptyOrNull(feeName)) {
			return;
		}
		Map<String, String> feeRate = project.getFeeRate();
		// 兼容老的数据文件
		if (feeRate == null) {
			// A missing map is replaced by an empty one saved on the project. The lookup below
			// then finds nothing and the method returns without changing any rules.
			feeRate = new HashMap<String, String>();
			project.setFeeRate(feeRate);
		}
		// The name is trimmed first, so a name with surrounding spaces finds the same key as the
		// trimmed name.
		feeName = feeName.trim();
		String value = feeRate.get(feeName);
		if (StringUtil.isStringEmptyOrNull(value)) {
			return;
		}
		// The same value goes first into the quota's rate rules and then into each rule list in
		// the project's manual rule tuples. Only the list part of each tuple is read.
		List<RuleList> rateRuleList = costQuota.getAllRateRules();
		adjustFeeForRuleList(value, rateRuleList);
		// 人工干预的费率规则
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		if (rateRuleTuples == null) {
			return;
		}
		Tuple<String, List<RuleList>> tuple;
		for (Iterator<Tuple<String, List<RuleList>>> iterator = rateRuleTuples.iterator(); iterator.hasNext();) {
			tuple = iterator.next();
			rateRuleList = tuple.right();
			adjustFeeForRuleList(value, rateRuleList);
		}
	}

	/**
	 * <li>功能：修改费率规则的值
	 * 
	 * @param value 规则值
	 * @param rateRuleList 费用规则列表
	 */
	private void adjustFeeForRuleList(String value, List<RuleList> rateRuleList) {
		if (CollectionUtil.isEmpty(rateRuleList)) {
			return;
		}
		for (RuleList ruleList : rateRuleList) {
			// 价格调节基金
			adjustFee(value, JGTJJJ_CODE, ruleList);
			// 价格调节基金区域
			adjustFee(value, JGTJJJQY_CODE, ruleList);
		}
	}

	/**
	 * <li>功能：调整费率值
	 * 
	 * @param value 费率值
	 * @param code 人工干预代码
	 * @param ruleList 费率规则
	 */
	private void adjustFee(String value, String code, RuleList ruleList) {
		// A code missing from the list gives a negative index, and the list is left unchanged.
		int index = ruleList.indexOf(code);
		if (index >= 0) {
			Rule rule = ruleList.getItem(index);
			if (rule != null) {
				adjustRuleFee(rule, value);
			}
		}
	}

	/**
	 * <li>功能：调整费率规则值
	 * 
	 * @param rule 费率规则
	 * @param ruleValue 规则值
	 */
	private void adjustRuleFee(Rule rule, String ruleValue) {
		// Rules with branches are walked down, and only leaf rules receive the value. A rule with
		// two leaf children sets both children and not itself.
		if (rule.branchSize() >= 1) {
			List<Rule> items = rule.getItems();
			for (Rule subRule : items) {
				adjustRuleFee(subRule, ruleValue);
			}
		} else {
			rule.setValue(ruleValue);
		}
	}

	/**
	 * 代码
	 */
	public static final String JGTJJJQY_CODE = "JGTJJJQY";

}
