/*
 * Applies fee-rate rule changes from a policy file to a project and can roll them back.
 * buildAdjustHandler records each affected rule once per rule-list type. It stores a clone of the
 * rule as first found in the cost quota, or null if the list lacks it, together with the
 * replacement rule, or null to delete. excute writes the replacements and undoAdjustAll writes the
 * recorded originals, then clears the record. Both go through applyAdjust: the cost quota's rule
 * lists are patched first, then the project's rule lists of the same name, then unit projects,
 * spec listings and quotas are reapplied. buildAdjustHandler must run before excute, since both
 * directions act only on the backups list.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeeRateTypeHandler  implements IPolicyTypeHandle {

	/**
	 * One backup per rule-list type, found by getBackupByType. Entries accumulate across
	 * buildAdjustHandler calls and stay until undoAdjustAll clears them.
	 */
	private List<FeeRateBackup> backups = new ArrayList<FeeRateBackup>();
	
	/**
	 * Key looked up in project.getFeeRate() by setRuleValue; its numeric value is copied into
	 * rules whose code matches the two codes below, ignoring case.
	 */
	private static final String JGTJJJ_NAME = "价格调节基金";
	private static final String JGTJJJ ="JGTJJJ";
	private static final String JGTJJJQY ="JGTJJJQY";
	
	/**
	 * 通过类型获得备份
	 */
	private FeeRateBackup getBackupByType(String name) {
		// Exact type match; null means no adjust of this type was built yet, and
		// buildAdjustHandler then creates the backup.
		for (FeeRateBackup r : backups) {
			if (r.getType().equals(name)) {
				return r;
			}
		}
		return null;
	}
	
	private Rule getRuleByCode(RuleList ruleList,String code) {
		// A list without items gives null, the same as a code that is absent; the first matching
		// item wins.
		if (ruleList.getItems()!=null) {
			for (Rule r : ruleList.getItems()) {
				if (code.equals(r.getCode())) {
					return r; 
				}
			}
		}
		return null;
	}

	@Override
	public void buildAdjustHandler(Project project, PolicyFile pf) {
		if (project == null || pf == null) { 
			return;
		}
		List<FeeRatePolicyAdjust> policyAdjusts = pf.getFeeRateAdjusts();
		if (policyAdjusts == null || policyAdjusts.isEmpty()) {
			return;
		}
		CostQuota costQuota = project.getCostQuota();
		for (FeeRatePolicyAdjust fpr : policyAdjusts) {
			String type = fpr.getType();
			String ruleCode = fpr.getRuleCode();
			// Adjusts of one type share a backup, so a later adjust sees the rules that earlier
			// ones stored.
			FeeRateBackup backup = getBackupByType(type);
			if (backup ==null) {
				backup = new FeeRateBackup();
				backup.setType(type);
				backups.add(backup);
			}
			// Only the first adjust of a code captures the original, so repeated adjusts or builds
			// still undo to the rule as it stood before any policy. If the cost quota has no list
			// for this type, nothing is captured and undo has no entry for the code.
			if (!backup.getOldRuleMap().containsKey(ruleCode)) {
				RuleList ruleList = costQuota.getRateRules(type);
				if (ruleList != null) {
					Rule rule = getRuleByCode(ruleList, ruleCode);
					try {
						if (rule != null) {
							backup.getOldRuleMap().put(ruleCode, rule.clone());
						} else {
							// The null entry still marks the code as captured, so on undo
							// replaceRule removes a rule the policy added.
							backup.getOldRuleMap().put(ruleCode, null); //写null 便于后续判断
						}
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			// One entry per code: a later adjust of the same code overwrites an earlier one, and a
			// null value makes replaceRule delete the rule.
			try {
				if (fpr.getNewRule() != null ) {
					Rule newRule = resetNewRule(fpr, ruleCode, backup);
					backup.getNewRuleMap().put(ruleCode, newRule);
				} else {
					backup.getNewRuleMap().put(ruleCode, null);  //删除
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

	}

	private Rule resetNewRule(FeeRatePolicyAdjust fpr, String ruleCode, FeeRateBackup backup)
			throws CloneNotSupportedException {
		// Without a coefficient the policy rule is used as given. With one, the rule set by an
		// earlier adjust in this batch is scaled, otherwise the captured original. Two adjusts
		// with coefficient 1.1 on one code therefore compound to about 1.21. When neither rule
		// exists the result is null, which deletes the rule.
		Double ruleCoef = fpr.getRuleCoef();
		if (ruleCoef == null) {
			return fpr.getNewRule().clone();
		}
		Rule rule = backup.getNewRuleMap().get(ruleCode);//先参考新规则值
		if (rule == null) {
			rule = backup.getOldRuleMap().get(ruleCode);
		}
		if (rule != null) {
			Rule cloneRule = rule.clone();
			genNewRule(cloneRule, ruleCoef);
			return cloneRule;
		}
		return null;
	}

	private void genNewRule(Rule rule, double ruleCoef) {
		// Only leaf rules have their value and default value scaled; a rule with children is
		// walked recursively and its own value is left as is.
		List<Rule> items = rule.getItems();
		if (CollectionUtil.isEmpty(items)) {
			rule.setValue(getNewRuleValue(rule.getValue(), ruleCoef));
			rule.setDefValue(getNewRuleValue(rule.getDefValue(), ruleCoef));
		} else {
			for (Rule child : items) {
				genNewRule(child, ruleCoef);
			}
		}
	}
	
	private String getNewRuleValue(String value,double coef) {
		// Numbers are multiplied and rounded with roundFloatTo(..., -3). Anything else, such as a
		// formula, is wrapped as text: value A+B with coefficient 1.1 becomes (A+B)*1.1.
		if (NumberUtil.isDouble(value))	{
			return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(Double.valueOf(value)*coef,-3));
		}else {
			return "("+value+")*"+coef; 
		}
	}

	
	/**
	 * 
	 * 应用规则变化
	 * 先应用到qc 再应用到cs 最后项目
	 */
	private void applyAdjust(Project project,boolean useOldRule) {
		// Nothing was built, so no rule is touched and no recalculation runs.
		if (backups.isEmpty()) {
			return;
		}
		// The cost quota is patched first because the later RateApplyDealer calls are given
		// project.getCostQuota().
		applyToCostQuota(project,useOldRule);
		applyToProject(project,useOldRule);
	}
	
	/**
	 *   应用到清单 计价规则
	 * @param project
	 * @param useOldRule
	 */
	private void applyToProject(Project project,boolean useOldRule) {
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		for (FeeRateBackup backup : backups) {
			// Each tuple holds a list of rule lists; only the list whose name equals the backup
			// type is patched.
			for (Tuple<String, List<RuleList>> t : rateRuleTuples) {
				List<RuleList> unitRuleLists = t.right();
				int ruleIndex = getFeeHolderRuleIndex(backup,unitRuleLists );
				if (ruleIndex >=0 ) { //匹配的名称
					RuleList feeRuleList = unitRuleLists.get(ruleIndex);
					replaceRule(useOldRule,backup,feeRuleList,project); 
				}
			}
		}
		// Runs once after all lists are patched, not once per backup, since it rebuilds every unit
		// project.
		applyRateToProject(project);
		//应用到项目已有定义的quota
		applyRate2Quota(project, useOldRule);
	}

	/**
	 *   应用到 已有费用组
	 * @param project
	 */
	private void applyRate2Quota(Project project, boolean useOldRule) {
		//应用到费用组
		//先准备应用到quota的 费用编码
		List<String> applyFeeCodes = new ArrayList<String>();
		for (FeeRateBackup backup :backups) {
			//仅针对Quota_XXX
			String  type =  backup.getType();
			// Only types containing Quota_ reach quotas. The keys of the chosen map are rule
			// codes, collected without duplicates, so each code is applied once per quota.
			if (StringUtil.isStringEmptyOrNull(type) || !type.contains("Quota_")) {
				continue;
			}
			Map<String, Rule> ruleMap = backup.getRuleMap(useOldRule);
			Set<String> feeCodes = ruleMap.keySet();
			for (String c :feeCodes ) {
				if (!applyFeeCodes.contains(c)) {
					applyFeeCodes.add(c);
				}
			}
		}
	    List<Quota> quotas = project.getChildrenByClass(Quota.class);
	    if (CollectionUtil.isEmpty(quotas)) {
			return ;
		}
	    for (Quota quota : quotas) {
	    	for (String feeCode :applyFeeCodes) {
	    		RateApplyDealer.getApplyRateByCode().applyQuotaByCode(project.getCostQuota(), quota, feeCode);
	    	}
	    }
	}
	/**
	 *   应用到清单 计价规则
	 * @param project
	 */
	private void applyRateToProject(Project project) {
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(unitProjects)) {
			return;
		}
		for (UnitProject up : unitProjects) {
			// A new empty LevelRateTable replaces the old one before reapplying, so no rate from
			// the previous rules is kept; spec listings that own a rate table get the same reset
			// below.
			up.setRateTable(new LevelRateTable()); //重置费率表
	    	resetTemplateCostTab(project,up);
			List<SpecListing> speclistings = up.getChildrenByClass(SpecListing.class);
	        applyRateToSpeclistings(project, speclistings);
		}
	}

	
	private void applyRateToSpeclistings(Project project, List<SpecListing> speclistings) {
		if (CollectionUtil.isEmpty(speclistings)) {
			return;
		}
		for (SpecListing sl : speclistings) {
			if (sl.hasOwnRateTab()) { //重置费率表
				sl.setRateTable(new LevelRateTable());
				resetTemplateCostTab(project,sl);
			}
			// The CS object is reapplied only when it is a StepCost, while the spec listing itself
			// is reapplied in every case.
			IScript script = sl.getObjectByName("CS");
			if (script instanceof StepCost) {
				RateApplyDealer.getRateApply().applyStepCost(project.getCostQuota(), (StepCost)script, true);
			}
			
			RateApplyDealer.getRateApply().applySpecListing(project.getCostQuota(), sl, true);
		}
		
	}

	/*
	 * 重新计算下某个子项 
	 */
	private void resetTemplateCostTab(Project project,SpecListing sl) {
		// Skipped unless the listing owns a template, whereas the unit-project overload only needs
		// a non-null template.
		if (!sl.hasOwnCostTabTemplate()) {
			return;
		}
		RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), sl, sl.getCostTabTemplate(), false);
		sl.calcNotify(sl, IMessage.MsgType.DOWNMSG_TYPE);
		sl.calcNotify(sl, IMessage.MsgType.UPMSG_TYPE);
	}
	
	
	/*
	 * 重新计算下某个子项 
	 */
	private void resetTemplateCostTab(Project project,UnitProject unitProject) {
		CostTab templateCostTab = unitProject.getCostTabTemplate();
		if (templateCostTab != null) {
			RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unitProject, templateCostTab, false);
			unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
			unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
		}
		
	}
	
	/**
	 * 还原或应用
	 * @param undo
	 * @param backup
	 * @param ruleList
	 */
	private void replaceRule(boolean undo, FeeRateBackup backup, RuleList ruleList,Project project) {
		// true selects the captured originals and false the replacements; every entry is handled
		// whether or not the list holds the code.
		Map<String, Rule> ruleMap = backup.getRuleMap(undo);
		for (Map.Entry<String, Rule> e : ruleMap.entrySet()) {
			// A present rule is removed and its replacement inserted at the same index, which
			// keeps the list order; a null replacement leaves it deleted.
			int index = ruleList.indexOf(e.getKey()); //先删 再添加
			Rule newRule = e.getValue();
			// This writes into the rule object held by the backup before it is cloned, so the
			// stored rule keeps the updated fund value too.
			setRuleValue(newRule,project);
			if (index >= 0) {
				ruleList.delItem(index); //删除
				try {
					if (newRule != null) {
						ruleList.getItems().add(index, newRule.clone());
					}//else 不添加
				} catch (CloneNotSupportedException ex) {
					ex.printStackTrace();
				} 
			} else {//原index=-1 
				// An absent code with a null value means the rule never existed, so nothing is
				// added. Otherwise the clone is appended, except for code AQWMSGF, which is
				// inserted first.
				if (newRule != null) {//应为null 值的备份 就不处理
					try {
						if (StringUtil.sameStrIgnoreCase("AQWMSGF", newRule.getCode())) { // 特殊处理安全文明施工费 放在首位
							ruleList.getItems().add(0, newRule.clone());
						} else {
							ruleList.getItems().add(newRule.clone());
						}
					} catch (CloneNotSupportedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	private void setRuleValue(Rule newRule, Project project) {
		if (newRule == null) {
			return;
		}
		String code = newRule.getCode();
		if (StringUtil.sameStrIgnoreCase(code, JGTJJJ) || StringUtil.sameStrIgnoreCase(code, JGTJJJQY)) { //更新 基金金额代码
			Map<String, String> feeRate = project.getFeeRate();
			if (feeRate == null) {
				return;
			}
			String value = feeRate.get(JGTJJJ_NAME);
			// A missing or non-numeric entry leaves the rule's values unchanged.
			if(NumberUtil.isDouble(value)) {
				newRule.setValue(value);
				newRule.setDefValue(value);
			}
		}
	}

	/**
	 * 获得匹配的索引
	 * @param backup
	 * @param unitRuleLists
	 * @return
	 */
	private int getFeeHolderRuleIndex(FeeRateBackup backup, List<RuleList> unitRuleLists) {
		if (unitRuleLists == null || unitRuleLists.isEmpty()) {
			return -1;
		}
		for (int i=0;i<unitRuleLists.size();i++) {
			RuleList rl = unitRuleLists.get(i);
			// Case-sensitive match of list name to backup type; the first match wins, and -1 makes
			// the caller skip this entry.
			if (backup.getType().equals(rl.getName())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void undoAdjustAll(Project project) {
		// Originals are written back before the backups are cleared; after this, excute does
		// nothing until the next build.
		applyAdjust(project,true);
		backups.clear();
	}

	/**
	 * 正向应用
	 */
	@Override
	public void excute(Project project) {
		applyAdjust(project,false);	
	}

	@Override
	public boolean needReBuild(PolicyFile pr) {
		if (pr != null) {
			// True only for a non-null policy with at least one fee-rate adjust.
			return pr.getFeeRateAdjusts() == null ? false : !pr.getFeeRateAdjusts().isEmpty();
		}
		return false;
	}
	
	
	/**
	 * 应用到计价定额, 只更新rule
	 */
	@Override
	public void applyToCostQuota(Project project,boolean undo) {
		if (backups.isEmpty()) {
			return;
		}
		CostQuota costQuota = project.getCostQuota();
		for (FeeRateBackup backup : backups) {
			// Types for which the cost quota has no rule list are skipped.
			RuleList ruleList = costQuota.getRateRules(backup.getType());
			if (ruleList != null) {
				replaceRule(undo,backup,ruleList,project);
			}
		}
	}

	public List<FeeRateBackup> getBackups() {
		// Returns the live list, so changes made by callers affect later excute and undo runs.
		return backups;
	}

	
	
	
}
