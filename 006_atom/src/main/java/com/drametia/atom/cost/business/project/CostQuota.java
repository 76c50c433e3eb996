/*
 * Holds a quota's cost tables grouped by type, named lists of rate rules, cost-table schemes, and
 * template condition sets. Each table type has a manager, and addExtendCostTabMgr replaces that
 * manager wholesale with clones of the given tables. Lookups by type match case-insensitively and
 * stop at the first matching manager. Rate rules are evaluated against a CondSet: a numeric
 * conclusion sets a CalcCostItem's rate, and any other text is queued on the table as an
 * expression that calcRateExpr resolves. Schemes are chosen per spec and fall back to those whose
 * spec is DEFAULT.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CostQuota {

	// 甲供计入总价方案名称标记
	private static final String JG_SCHEME_TAG = "甲供计入总价";

	private String name;

	private String version;

	/**
	 * One manager per table type; addExtendCostTabMgr removes same-type managers before adding, so
	 * first-match lookups see the newest one.
	 */
	private List<CostTabManager> costTabManagers = new ArrayList<CostTabManager>();

	/**
	 * Can be set to null through setCostTabSchemes; getCostTabSchemes and addExtendCostTabSchemes
	 * re-create it, while the scheme queries return an empty result or null instead.
	 */
	private List<CostTabScheme> costTabSchemes;

	private CondSetDealer condSetDealer;

	/**
	 * Names are assigned by setRateRules and matched ignoring case by getRateRulesIndex, but by a
	 * case-sensitive prefix in getRateRulesByPrex.
	 */
	private List<RuleList> rateRuleList = new ArrayList<RuleList>();

	/**
	 * Tables of one type, plus an optional rule whose conclusion for a CondSet is the name of the
	 * table to pick.
	 */
	private static class CostTabManager {

		private String costTabType;

		private List<CostTab> costTabs;

		private Rule tabRule;

		public String getCostTabType() {
			return costTabType;
		}

		public List<CostTab> getCostTabs() {
			return costTabs;
		}

		/**
		 * Returns the first table whose name matches ignoring case; a null or empty name, or no
		 * list, gives null.
		 */
		public CostTab getCostTabByName(String name) {
			if (costTabs != null && name != null && !"".equals(name)) {
				for (CostTab costtab : costTabs) {
					if (name.equalsIgnoreCase(costtab.getName())) {
						return costtab;
					}
				}
			}

			return null;
		}

		/**
		 * Here the stored name is trimmed and compared case-sensitively, so " A" is removed by "A"
		 * but "a" is not; only the first hit is removed.
		 */
		public boolean removeCostTabByName(String name) {
			if (costTabs == null || name == null || "".equals(name)) {
				return false;
			}

			boolean flag = false;
			Iterator<CostTab> iterator = costTabs.iterator();
			while (iterator.hasNext()) {
				CostTab costTab = iterator.next();
				if (costTab != null && costTab.getName().trim().equals(name)) {
					iterator.remove();
					flag = true;
					break;
				}
			}

			return flag;
		}

		/**
		 * Duplicates are judged by exact name, so adding "A" when "A" exists returns false and
		 * leaves the list unchanged; the list is created on the first add.
		 */
		public boolean addCostTab(CostTab costtab) {
			boolean flag = false;
			boolean isAlreadyIn = false;
			if (costTabs != null) {
				for (CostTab temCostTab : costTabs) {
					if (temCostTab != null && temCostTab.getName().equals(costtab.getName())) {
						isAlreadyIn = true;
						break;
					}
				}
			} else {
				costTabs = new ArrayList<>();
			}

			if (!isAlreadyIn) {
				costTabs.add(costtab);
				flag = true;
			}

			return flag;
		}

		/**
		 * If the rule concludes "X" for condset, the table named "x" or "X" is returned; no rule
		 * or no such table gives null.
		 */
		public CostTab getCostTabByCondset(CondSet condset) {
			if (tabRule == null) {
				return null;
			}

			String tabCode = tabRule.getConclusion(condset);
			return getCostTabByName(tabCode);
		}

		public String getCostTabNameByCondset(CondSet condset) {
			if (tabRule == null) {
				return null;
			}

			return tabRule.getConclusion(condset);
		}

		public void setCostTabType(String costTabType) {
			this.costTabType = costTabType;
		}
	}

	/**
	 * Holds template CondSets keyed by code, rules that derive a condition value from a CondSet, a
	 * pool of options, and rules that remap option names.
	 */
	private static class CondSetDealer {

		private List<CondSet> condSetList = new ArrayList<CondSet>();
		private RuleList condRuleList = new RuleList();

		private OptionList condSetOptions = new OptionList();

		private RuleList condSetOptRule = new RuleList();

		public CondSetDealer() {
		}

		public CondSet getDefCondSetByCode(String code) {
			if (code == null) {
				return null;
			}

			for (CondSet cs : condSetList) {
				if (code.equals(cs.getCode())) {
					return cs;
				}
			}

			return null;
		}

		/**
		 * The template is picked by the item's simple class name and copied, so the template
		 * itself is never changed. After the copy, each condition is set to the conclusion of the
		 * rule of the same name evaluated against condSet, or to its default when there is no such
		 * rule or the conclusion is empty. Values copied from condSet in the first loop are
		 * therefore replaced. An item with no template keeps its current CondSet.
		 */
		public void applyCondSetToItem(CostItem item, CondSet condSet) {
			if (item != null) {
				String code = item.getClass().getSimpleName();
				CondSet defCondSet = this.getDefCondSetByCode(code);
				if (defCondSet != null) {
					CondSet toApply = new CondSet(defCondSet.getCode(), defCondSet.getName());
					toApply.assign(defCondSet);

					if (condSet != null) {
						for (Cond cond : condSet.getCondList()) {
							toApply.setCondValue(cond.getName(), cond.getValue());
						}

						this.fillCondValue(toApply, condSet);
					} else {
						this.fillCondUseDefault(toApply);
					}

					item.setCondSet(toApply);
				}
			}
		}

		/**
		 * Like applyCondSetToItem, but values copied from condSet are kept; a condition left as ""
		 * takes its default, while one copied as "3" stays "3".
		 */
		public void setCondSetToItem(CostItem item, CondSet condSet) {
			if (item != null) {
				String code = item.getClass().getSimpleName();
				CondSet defCondSet = getDefCondSetByCode(code);
				if (defCondSet != null) {
					CondSet toApply = new CondSet(defCondSet.getCode(), defCondSet.getName());
					toApply.assign(defCondSet);

					if (condSet != null) {
						for (Cond cond : condSet.getCondList()) {
							toApply.setCondValue(cond.getName(), cond.getValue());
						}

						this.fillCondValue(toApply);
					} else {
						this.fillCondUseDefault(toApply);
					}

					item.setCondSet(toApply);
				}
			}
		}

		private void fillCondUseDefault(CondSet toApply) {
			int size = toApply.subSize();
			for (int i = 0; i < size; i++) {
				Cond cond = toApply.getCond(i);
				cond.setValue(cond.getDefValue());
			}
		}

		private void fillCondValue(CondSet toApply, CondSet condSet) {
			int size = toApply.subSize();
			for (int i = 0; i < size; i++) {
				Cond cond = toApply.getCond(i);
				String condValue = this.getCondValue(cond.getName(), condSet);
				if ("".equals(condValue)) {
					cond.setValue(cond.getDefValue());
				} else {
					cond.setValue(condValue);
				}
			}
		}

		/**
		 * The else branch writes back the value it read, so only empty values change.
		 */
		private void fillCondValue(CondSet toApply) {
			int size = toApply.subSize();
			for (int i = 0; i < size; i++) {
				Cond cond = toApply.getCond(i);
				String condValue = cond.getValue();
				if ("".equals(condValue)) {
					cond.setValue(cond.getDefValue());
				} else {
					cond.setValue(condValue);
				}
			}
		}

		/**
		 * "" means no rule exists; fillCondValue treats "" as a request for the default.
		 */
		private String getCondValue(String name, CondSet condSet) {
			int index = condRuleList.indexOf(name);
			if (index != -1) {
				Rule condRule = condRuleList.getItem(index);
				return condRule.getConclusion(condSet);
			}

			return "";
		}

		/**
		 * When the remapping lookup yields a rule, its conclusion for optCondSet replaces
		 * optionName before the option is looked up; with no optCondSet the name is used as given.
		 */
		public Option getOption(String optionName, CondSet optCondSet) {
			if (condSetOptRule != null && optCondSet != null) {
				int idx = condSetOptRule.indexOf(optionName);
				Rule rule = condSetOptRule.getItem(idx);
				if (rule != null) {
					optionName = rule.getConclusion(optCondSet);
				}
			}

			return condSetOptions.getOptionByName(optionName);
		}

		public Rule getRuleByName(String name) {
			int index = condRuleList.indexOf(name);
			if (index != -1) {
				return condRuleList.getItem(index);
			}

			return null;
		}

		/**
		 * Options with no items, or with a name already in the pool, are ignored; otherwise a new
		 * option is built from each item's code and name.
		 */
		public void addOption(Option option) {
			List<OptionItem> items = option.getOptionItemList();
			if (CollectionUtil.isEmpty(items)) {
				return;
			}

			Option hasOption = this.condSetOptions.getOptionByName(option.getName());
			if (hasOption != null) {
				return;
			}

			Option newOption = this.condSetOptions.addOption(option.getName());
			if (newOption == null) {
				return;
			}

			for (OptionItem item : items) {
				newOption.addOptionItem(item.getCode(), item.getName());
			}
		}
	}

	public CostQuota() {
		this.condSetDealer = new CondSetDealer();
		this.costTabSchemes = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * A new list that concatenates the managers' tables in manager order; the tables themselves
	 * are the stored objects.
	 */
	public List<CostTab> getAllCostTabs() {
		List<CostTab> allCostTabs = new ArrayList<CostTab>();
		for (CostTabManager costTabMgr : this.costTabManagers) {
			List<CostTab> costTabs = costTabMgr.getCostTabs();
			if (!CollectionUtil.isEmpty(costTabs)) {
				allCostTabs.addAll(costTabs);
			}
		}

		return allCostTabs;
	}

	/**
	 * Returns the manager's own list, which may be null, rather than a copy.
	 */
	public List<CostTab> getAllCostTabsByType(String tabType) {
		for (CostTabManager ctMan : costTabManagers) {
			if (ctMan.getCostTabType().compareToIgnoreCase(tabType) == 0) {
				return ctMan.getCostTabs();
			}
		}

		return null;
	}

	public CostTab getCostTabByName(String tabType, String tabName) {
		if (tabType == null || "".equals(tabType)) {
			return null;
		}

		for (CostTabManager ctMan : costTabManagers) {
			if (ctMan.getCostTabType().equalsIgnoreCase(tabType)) {
				return ctMan.getCostTabByName(tabName);
			}
		}

		return null;
	}

	// 获取指定类型的费用表名称
	public List<String> getCostTabNames(String tabType) {
		// Unlike the single-table lookups, this collects names from every manager of the type; it
		// returns an empty list when none match, and null only for a null or empty type.
		if (tabType == null || "".equals(tabType)) {
			return null;
		}

		List<String> strList = new ArrayList<>();
		for (CostTabManager ctMan : costTabManagers) {
			if (ctMan.getCostTabType().compareToIgnoreCase(tabType) == 0 && ctMan.getCostTabs() != null) {
				for (CostTab cTab : ctMan.getCostTabs()) {
					strList.add(cTab.getName());
				}
			}
		}

		return strList;
	}

	/**
	 * Null when the type is unknown, its manager has no rule, or the rule's conclusion names no
	 * table.
	 */
	public CostTab getCostTabByCond(String tabType, CondSet cond) {
		if (tabType == null || "".equals(tabType)) {
			return null;
		}

		for (CostTabManager ctMan : costTabManagers) {
			if (tabType.equalsIgnoreCase(ctMan.getCostTabType())) {
				return ctMan.getCostTabByCondset(cond);
			}
		}

		return null;
	}

	public String getDefCostTabNameByCond(String tabType, CondSet cond) {
		if (tabType == null || "".equals(tabType)) {
			return null;
		}

		for (CostTabManager ctMan : costTabManagers) {
			if (tabType.equalsIgnoreCase(ctMan.getCostTabType())) {
				return ctMan.getCostTabNameByCondset(cond);
			}
		}

		return null;
	}

	public int getRateRulesIndex(String ruleName) {
		if (rateRuleList == null || ruleName == null) {
			return -1;
		}

		for (int i = 0; i < rateRuleList.size(); i++) {
			RuleList rulelist = rateRuleList.get(i);
			if (ruleName.equalsIgnoreCase(rulelist.getName())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Only the first manager of the type is searched; an unknown type returns false.
	 */
	public boolean removeCostTab(String tabType, String name) {
		boolean flag = false;
		if (tabType == null || "".equals(tabType)) {
			return flag;
		}

		for (CostTabManager ctMan : costTabManagers) {
			if (tabType.equalsIgnoreCase(ctMan.getCostTabType())) {
				flag = ctMan.removeCostTabByName(name);
				break;
			}
		}

		return flag;
	}

	/**
	 * An unknown type creates no manager and returns false; the table is stored as given and is
	 * not cloned, unlike in addExtendCostTabMgr.
	 */
	public boolean addCostTab(String tabType, CostTab costtab) {
		if (tabType == null || "".equals(tabType)) {
			return false;
		}

		boolean flag = false;
		for (CostTabManager ctMan : costTabManagers) {
			if (tabType.equalsIgnoreCase(ctMan.getCostTabType())) {
				flag = ctMan.addCostTab(costtab);
				break;
			}
		}

		return flag;
	}

	public RuleList getRateRules(String ruleName) {
		int index = this.getRateRulesIndex(ruleName);
		if (index >= 0) {
			return rateRuleList.get(index);
		}

		return null;
	}

	/**
	 * An existing list, matched ignoring case, is replaced in place at the same position;
	 * otherwise the list is appended. The list is then renamed, so setRateRules("fee", x) over an
	 * existing "Fee" leaves x at that slot under the name "fee".
	 */
	public void setRateRules(String ruleName, RuleList ruleList) {
		int index = getRateRulesIndex(ruleName);
		if (index == -1) {
			rateRuleList.add(ruleList);
		} else {
			rateRuleList.set(index, ruleList);
		}

		ruleList.setName(ruleName);
	}

	/**
	 * Null for no rules or an empty prefix; otherwise a possibly empty list of matches.
	 */
	public List<RuleList> getRateRulesByPrex(String rulePrex) {
		if (CollectionUtil.isEmpty(rateRuleList) || StringUtil.isStringEmptyOrNull(rulePrex)) {
			return null;
		}

		List<RuleList> ruleLists = new ArrayList<RuleList>();
		for (RuleList ruleList : this.rateRuleList) {
			if (ruleList.getName().startsWith(rulePrex)) {
				ruleLists.add(ruleList);
			}
		}

		return ruleLists;
	}

	/**
	 * The live list; changes made by callers affect this quota.
	 */
	public List<RuleList> getAllRateRules() {
		return this.rateRuleList;
	}

	/**
	 * Expressions are cleared first so that ones queued by an earlier call do not survive. Items
	 * are skipped if they are not CalcCostItems, are reverse-rate fees while reverse rate is on,
	 * are model-locked while the project is in model mode, have no rule, or get an empty
	 * conclusion.
	 */
	public void applyRuleToCostTab(RuleList ruleList, CondSet condset, CostTab costTab, boolean remainUserRate,
			IProjectParam param) {
		if (costTab == null || ruleList == null) {
			return;
		}

		// 清空表达式，有些费率是含有表达式的
		costTab.clearRateExpr();

		List<BaseItem> items = costTab.getChildren();
		if (items == null) {
			return;
		}

		// 对逆费率的处理
		boolean isReverseRate = this.isReverseRate(param);
		// 锁定费用不受模式调整的影响
		boolean isInModel = this.isInModel(costTab);

		for (BaseItem bItem : items) {
			if (!(bItem instanceof CalcCostItem)) {
				continue;
			}

			CalcCostItem cItem = (CalcCostItem) bItem;

			if ((cItem.isReverseRateFee(param) && isReverseRate)
					|| (cItem.isModelLockItem(param) && isInModel)) {
				continue;
			}

			int idx = ruleList.indexOf(cItem.getCode());
			if (idx == -1) {
				continue;
			}

			Rule rule = ruleList.getItem(idx);
			String rateStr = rule.getConclusion(condset);
			if (StringUtil.isStringEmptyOrNull(rateStr)) {
				continue;
			}

			// The default rate is always updated; the current rate is kept only when
			// remainUserRate is set and the user changed it. For example, a conclusion of "3.5" on
			// an item edited to 4 leaves the rate at 4 and the default at 3.5.
			try {
				double rate = Double.valueOf(rateStr);
				if (remainUserRate && cItem.isRateModified()) {
				} else {
					cItem.setRate(rate);
				}

				cItem.setDefaultRate(rate);
			} catch (NumberFormatException e) {
				// 含有表达式的
				if (!remainUserRate || (remainUserRate && !cItem.isRateModified())) {
					// The same guard as the numeric branch: an expression is queued unless a
					// user-modified rate is being kept.
					costTab.addRateExpr(cItem.getCode(), rateStr);
				}
			}
		}

		// Resolves the queued expressions once, after every item has its numeric rate, so
		// expressions can refer to them.
		costTab.calcRateExpr(remainUserRate);
	}

	/**
	 * Skips the reverse-rate, model-lock and user-rate checks of applyRuleToCostTab. The item
	 * found by code must be a CalcCostItem, or the cast throws ClassCastException.
	 */
	public void applyRuleToCostTabItem(RuleList ruleList, CondSet condset, CostTab costTab, String code) {
		if (costTab == null || ruleList == null) {
			return;
		}

		int index = costTab.getItemIndexByCode(code);
		if (index < 0) {
			return;
		}

		CalcCostItem cItem = (CalcCostItem) costTab.getItem(index);
		int idx = ruleList.indexOf(cItem.getCode());
		if (idx < 0) {
			return;
		}

		Rule rule = ruleList.getItem(idx);
		String rateStr = rule.getConclusion(condset);
		if (StringUtil.isStringEmptyOrNull(rateStr)) {
			return;
		}

		try {
			double rate = Double.valueOf(rateStr);
			cItem.setRate(rate);
			cItem.setDefaultRate(rate);
			// A numeric rate overrides both rates and drops any expression still queued for this
			// code.
			costTab.removeRateExpr(code);
		} catch (NumberFormatException e) {
			// 含有表达式的
			costTab.addRateExpr(cItem.getCode(), rateStr);
			// Only this code's expression is evaluated.
			costTab.calcRateExpr(code, false);
		}
	}

	// 是否为逆费率类型
	private boolean isReverseRate(IProjectParam param) {
		// A null param is checked as "RevNo".
		String reverseRateStyle = param == null ? "RevNo" : param.getStringParam("reverseRate");
		return SystemParam.isOneOfReverseStyle(reverseRateStyle);
	}

	// 当前费用所在工程是否为模式造价
	private boolean isInModel(CostTab costTab) {
		// Model mode is read from the Project at the root of the table's owner chain; a table with
		// no owner, or a root that is not a Project, counts as not in model mode.
		IBaseItem owner = costTab.getOwner();
		if (owner != null) {
			IBaseItem root = owner.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isInModel();
			}
		}

		return false;
	}

	public void setDefaultCondSetValue(CostItem item, CondSet condSet) {
		this.condSetDealer.applyCondSetToItem(item, condSet);
	}

	public void setCondSetValue(CostItem item, CondSet condSet) {
		this.condSetDealer.setCondSetToItem(item, condSet);
	}

	public Option getCondOption(String optName, CondSet optCondSet) {
		return this.condSetDealer.getOption(optName, optCondSet);
	}

	/**
	 * For schemes [DEFAULT/a, S1/b, DEFAULT/c], spec S1 gives [b] and spec S2 gives [a, c]; a null
	 * spec or no schemes gives an empty list.
	 */
	public List<CostTabScheme> getCostTabSchemesBySpec(String spec) {
		List<CostTabScheme> result = new ArrayList<CostTabScheme>();
		if (spec == null || this.costTabSchemes == null || this.costTabSchemes.isEmpty()) {
			return result;
		}

		List<CostTabScheme> defSchemes = new ArrayList<>();
		for (CostTabScheme scheme : this.costTabSchemes) {
			if ("DEFAULT".equals(scheme.getSpec())) {
				defSchemes.add(scheme);
			} else if (spec.equals(scheme.getSpec())) {
				result.add(scheme);
			}
		}

		// 该专业没有方案时使用通用方案
		if (result.isEmpty()) {
			result.addAll(defSchemes);
		}
		
		return result;
	}

	/**
	 * An exact spec and name match returns at once; otherwise the last DEFAULT scheme with that
	 * name is returned, or null.
	 */
	public CostTabScheme getCostTabSchemeBySpecAndName(String spec, String name) {
		if (spec == null || name == null || this.costTabSchemes == null || this.costTabSchemes.isEmpty()) {
			return null;
		}

		CostTabScheme defScheme = null;
		for (CostTabScheme cs : this.costTabSchemes) {
			if ("DEFAULT".equals(cs.getSpec()) && name.equals(cs.getName())) {
				defScheme = cs;
			} else if (spec.equals(cs.getSpec()) && name.equals(cs.getName())) {
				return cs;
			}
		}

		return defScheme;
	}

	/**
	 * The first default scheme for the spec wins; next the last DEFAULT-spec default scheme; and
	 * failing both, the first scheme of any spec.
	 */
	public String getDefaultCostTabScheme(String spec) {
		if (spec == null || this.costTabSchemes == null || this.costTabSchemes.isEmpty()) {
			return null;
		}

		CostTabScheme defScheme = null;
		for (CostTabScheme cs : this.costTabSchemes) {
			if ("DEFAULT".equals(cs.getSpec()) && cs.isDefScheme()) {
				defScheme = cs;
			} else if (spec.equals(cs.getSpec()) && cs.isDefScheme()) {
				return cs.getName();
			}
		}

		if (defScheme == null) {
			// 还是找不到，则不管专业取第一个
			return this.costTabSchemes.get(0).getName();
		}

		return defScheme.getName();
	}

	/**
	 * DEFAULT schemes are not considered here. If the spec's default scheme is "T", the first
	 * scheme for that spec whose name starts with "T" and contains JG_SCHEME_TAG is returned.
	 * Without such a scheme, "T" itself is returned, and without a spec default the first scheme's
	 * name stands in for "T".
	 */
	public String getDefaultCostTabScheme(String spec, boolean includeJG) {
		if (!includeJG) {
			return this.getDefaultCostTabScheme(spec);
		}

		if (spec == null || this.costTabSchemes == null || this.costTabSchemes.isEmpty()) {
			return null;
		}

		String defName = this.costTabSchemes.get(0).getName();
		
		// 先为该单位工程找到标准默认费用方案（不考虑是否计入总价），总是会找到一个
		String standardScheme = null;
		for (CostTabScheme cs : this.costTabSchemes) {
			if (spec.equals(cs.getSpec()) && cs.isDefScheme()) {
				standardScheme = cs.getName();
				break;
			}
		}

		if (standardScheme == null) {
			standardScheme = defName;
		}

		// 按照标准默认费用方案找甲供方案名称
		for (CostTabScheme cs : this.costTabSchemes) {
			// 特殊的 "费用表-甲供计入总价" 方案，应当与标准方案前缀一致
			if (spec.equals(cs.getSpec()) && cs.getName().startsWith(standardScheme) && cs.getName().indexOf(JG_SCHEME_TAG) > -1) {
				return cs.getName();
			}
		}

		// 可能存在无甲供方案的情况，直接默认一个方案
		return standardScheme;
	}

	/**
	 * Every scheme with this exact name is flagged as default and all others are cleared; a name
	 * that matches nothing leaves no default flagged.
	 */
	public void setDefaultCostTabScheme(String schemeName) {
		if (StringUtil.isStringEmptyOrNull(schemeName) || CollectionUtil.isEmpty(this.costTabSchemes)) {
			return;
		}

		for (CostTabScheme cs : this.costTabSchemes) {
			if (schemeName.equals(cs.getName())) {
				cs.setDefScheme(true);
			} else {
				cs.setDefScheme(false);
			}
		}
	}

	public List<CostTabScheme> getCostTabSchemes() {
		if (this.costTabSchemes == null) {
			this.costTabSchemes = new ArrayList<CostTabScheme>();
		}

		return this.costTabSchemes;
	}

	public void setCostTabSchemes(List<CostTabScheme> costTabSchemes) {
		this.costTabSchemes = costTabSchemes;
	}

	public void adjustFee(String feeName, String newValue, Project project) {
		// Fee values are stored as the text given, both in the rules and in the project's fee-rate
		// map.
		Map<String, String> feeRate = project.getFeeRate();
		if (this.rateRuleList == null || StringUtil.hasEmpty(new String[]{feeName, newValue})) {
			return;
		}

		String feeRuleName = feeName.trim();
		// Every rule list holding a rule found under the trimmed name is updated, and each hit is
		// recorded under that rule's own name.
		for (RuleList ruleList : this.rateRuleList) {
			Rule rule = ruleList.findRule(feeRuleName);
			if (rule != null) {
				this.adjustRuleFee(rule, newValue);
				if (feeRate != null) {
					feeRate.put(rule.getName(), newValue);
				}
			}
		}
	}

	/**
	 * Only leaf rules receive the value; a rule with branches passes it down to all its sub-rules,
	 * whatever their depth.
	 */
	private void adjustRuleFee(Rule rule, String ruleValue) {
		// 有分支时递归设置到每个子规则
		if (rule.branchSize() >= 1) {
			List<Rule> items = rule.getItems();
			for (Rule subRule : items) {
				this.adjustRuleFee(subRule, ruleValue);
			}

			return;
		}

		rule.setValue(ruleValue);
	}

	public String getArea() {
		// Text before the first "(": "X(Y)" gives "X", and a name without "(" is returned whole.
		return this.name.split("\\(")[0];
	}

	public Rule getRuleByName(String name) {
		return this.condSetDealer.getRuleByName(name);
	}

	public void addCondOption(Option option) {
		this.condSetDealer.addOption(option);
	}

	public CondSet getDefCondSet(String code) {
		return this.condSetDealer.getDefCondSetByCode(code);
	}

	/**
	 * 新建/重构费用表元素集,替换同类型的已有费用表管理.
	 * 
	 * @param type     - 费用表类型
	 * @param costTabs - 待添加的费用表列表
	 * @param rule     - 该类费用表获取模板所需的规则扩展
	 */
	public void addExtendCostTabMgr(String type, List<CostTab> costTabs, Rule rule) {
		if (this.costTabManagers == null) {
			this.costTabManagers = new ArrayList<>();
		}

		// Every manager of the type is removed, not only the first.
		Iterator<CostTabManager> iterator = this.costTabManagers.iterator();
		while (iterator.hasNext()) {
			CostTabManager ctMan = iterator.next();
			if (type.equalsIgnoreCase(ctMan.getCostTabType())) {
				iterator.remove();
			}
		}

		CostTabManager manager = new CostTabManager();
		manager.setCostTabType(type);
		// The old managers are already gone, so a clone failure leaves this type with no manager.
		try {
			if (rule != null) {
				manager.tabRule = new Rule(rule.getCode(), rule.getName());
				manager.tabRule.assign(rule);
			}
			// A null costTabs leaves the new manager's list null; an empty one gives an empty
			// list.
			if (costTabs != null) {
				manager.costTabs = new ArrayList<>();
				if (!costTabs.isEmpty()) {
					for (CostTab costTab : costTabs) {
						// The clone's children are re-pointed to the clone, so they do not refer
						// back to the source table.
						CostTab ctClone = costTab.clone();
						if (ctClone != null && ctClone.hasChildren()) {
							ctClone.getChildren().forEach(item -> item.setOwner(ctClone));
						}

						// Tables whose names repeat are dropped, and the first one is kept.
						manager.addCostTab(ctClone);
					}
				}
			}

			this.costTabManagers.add(manager);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载/覆盖已有的费用方案元素集.
	 * 
	 * @param schemes - 新的费用方案列表,为空时不做处理
	 */
	public void addExtendCostTabSchemes(List<CostTabScheme> schemes) {
		if (CollectionUtil.isEmpty(schemes)) {
			return;
		}

		if (this.costTabSchemes == null) {
			this.costTabSchemes = new ArrayList<>();
		}
		// The list object is kept and its contents are replaced, so lists already returned by
		// getCostTabSchemes see the new schemes.
		this.costTabSchemes.clear();
		for (CostTabScheme costTabScheme : schemes) {
			this.costTabSchemes.add(costTabScheme);
		}
	}

}
