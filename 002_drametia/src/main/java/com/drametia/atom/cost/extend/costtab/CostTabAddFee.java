/*
 * Describes one adjustment fee and adds, refreshes or removes the matching calculated item in a
 * cost tab, found by feeCode ignoring case. The new item takes its base expression and rate from
 * the first item named in the comma-separated transedFee list. replaceExprs rewrites codes in that
 * expression, and a configured non-zero rate overrides the copied one. dealAddFee and applyFeeRate
 * delete any existing item and build a new one, carrying over its audit only when it is a
 * BaseAudit with a non-zero total. With undo they remove or neutralise the item instead, and
 * rateExpr is registered with the tab on add and removed on undo.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.policy.CostTabPolicyAdjustStrategy;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;
import java.util.StringTokenizer;

public class CostTabAddFee {
	private String feeCode;
	private String name;
	private String unit;
	private double rate;
	/**
	 * Applied only when the tab creates a FlatCalcCostItem.
	 */
	private int level;
	private String rateExpr;
	private String transedFee;		// 调整费用取费代码
	private List<FeeReplaceExpr> replaceExprs;		//替换表达式
	public CostTabAddFee() {
		super();
	}

	public String getFeeCode() {
		return feeCode;
	}
	public void setFeeCode(String feeCode) {
		this.feeCode = feeCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getRateExpr() {
		return rateExpr;
	}
	public void setRateExpr(String rateExpr) {
		this.rateExpr = rateExpr;
	}
	public String getTransedFee() {
		return transedFee;
	}
	public void setTransedFee(String transedFee) {
		this.transedFee = transedFee;
	}
	public List<FeeReplaceExpr> getReplaceExprs() {
		return replaceExprs;
	}
	public void setReplaceExprs(List<FeeReplaceExpr> replaceExprs) {
		this.replaceExprs = replaceExprs;
	}
	
	/**
	 * The existing item is deleted before doAddFee runs. If no source fee is found, doAddFee adds
	 * nothing, so the tab is left with no item for feeCode.
	 */
	public void dealAddFee(CostTab costTab, boolean undo) {
		CalcCostItem cItem = this.getCostTabItemByCode(costTab, feeCode);
		if(undo) {
			undoAddFee(costTab, cItem);
			return;
		}
		
		IAudit audit = null;
		if(cItem != null) {
			audit = cItem.getAudit();
			costTab.delete(cItem);
		}
		CalcCostItem newItem = doAddFee(costTab);
		// 如果存在数量、审减值，则应该判断一下，需不需要加上
		if(newItem != null && audit != null && audit instanceof BaseAudit) {
			if(!NumberUtil.doubleIsZero(((BaseAudit)audit).getAuditTotal())) {
				newItem.setAudit(audit);
			}
		}
	}
	
	public void applyFeeRate(CostTab costTab,  boolean remainUserRate, boolean undo) {
		CalcCostItem cItem = this.getCostTabItemByCode(costTab, feeCode);
		if(undo) {
			undoAddFee(costTab, cItem);
			return;
		}
		
		// 不覆盖用户费率
		if(cItem != null && remainUserRate && cItem.isRateModified()) {
			CalcCostItem tmp = costTab.createCalcCostItem();
			tmp.assign(cItem);
			costTab.delete(cItem);
			costTab.add(tmp);
			return;
		}
		IAudit audit = null;
		if(cItem != null) {
			audit = cItem.getAudit();
			costTab.delete(cItem);
		}
		CalcCostItem newItem = doAddFee(costTab);
		// 如果存在数量、审减值，则应该判断一下，需不需要加上
		if(newItem != null && audit != null && audit instanceof BaseAudit) {
			if(!NumberUtil.doubleIsZero(((BaseAudit)audit).getAuditTotal())) {
				newItem.setAudit(audit);
			}
		}
	}
		
	/**
	 * Returns null and adds nothing when getBaseInfo finds no source. Otherwise it fills a new
	 * item from this configuration, the copied expression and the chosen rate, adds it to the tab
	 * and registers rateExpr under feeCode.
	 */
	private CalcCostItem doAddFee(CostTab costTab){
		// 获取算法、费率 
		Tuple<String, Double> baseInfo = this.getBaseInfo(costTab);
		if(baseInfo == null) {
			return null;
		}
		CalcCostItem cItem = costTab.createCalcCostItem();
		cItem.setCode(feeCode);
		cItem.setName(name);
		cItem.setUnits(unit);
		// The source rate is copied only when rate is zero; otherwise the configured rate is set.
		if(NumberUtil.doubleIsZero(rate)) {
			cItem.setDefaultRate(baseInfo.right());
			cItem.setRate(baseInfo.right());		// 新增的费率，要两边都设置值，默认费率，才能知道受影响前的数值
		} else {
			cItem.setDefaultRate(rate);
			cItem.setRate(rate);
		}
		cItem.setBaseExpression(baseInfo.left());
		if(cItem instanceof FlatCalcCostItem) {
			((FlatCalcCostItem)cItem).setLevel(level);
		}
		costTab.add(cItem);
		// 如果存在费率件，则应往费率件中赛
		if(!StringUtil.isStringEmptyOrNull(this.rateExpr)) {
			costTab.addRateExpr(feeCode, rateExpr);
		}
		return cItem;
	}
	
	private void undoAddFee(CostTab costTab, CalcCostItem cItem){
		// 如果存在，则进行处理
		if(cItem != null) {
			if(CostTabPolicyAdjustStrategy.canDelCostTabItem(cItem)) {
				costTab.delete(cItem);
			}else {
				cItem.setRate(0.0);
				cItem.setBaseExpression("");			// 清空下表达式，避免费率也变动影响
			}
		}
		// 如果存在费率件，则应从费率件中移除
		if(!StringUtil.isStringEmptyOrNull(this.rateExpr)) {
			costTab.removeRateExpr(feeCode, rateExpr);
		}
	}
	
	
	/**
	 * 得取调整费用基础信息-算法及费率
	 */
	private Tuple<String, Double> getBaseInfo(CostTab costTab){
		if(StringUtil.isStringEmptyOrNull(transedFee)) {
			return null;
		}
		
		String baseExpr = "";
		double rate = 0d;
		
		// Codes are matched as split, without trimming, and the first one present in the tab wins.
		// Example: "F1,F2" with only F2 in the tab takes F2's expression and rate.
		String[] codes = transedFee.split(",");
		for(String transedCode : codes) {
			CalcCostItem cItem = this.getCostTabItemByCode(costTab, transedCode);
			if(cItem != null) {
				String baseExpression = cItem.getBaseExpression();
				baseExpr = genBaseExpr(baseExpression);
				rate = cItem.getRate();
				return new Tuple<String, Double>(baseExpr, rate);
			}
		}
		return null;
	}
	
	private String genBaseExpr(String baseExpression) {
		if(StringUtil.isStringEmptyOrNull(baseExpression)) {
			return "";
		}
		if(CollectionUtil.isEmpty(replaceExprs)) {
			return baseExpression;
		}		
		
		//（原为：AB）--》替换为（取费代码为：AC）
		//（原为：ABC）--》替换为（取费代码为：AD）
		//（原为：A+B）--》替换为（取费代码为：A+C）
		
		for(FeeReplaceExpr replaceExpr : replaceExprs) {
			String sourceExpr = replaceExpr.getSourceExpr();
			for(String sourceCode : sourceExpr.split(",")) {
				String targetExpr = replaceExpr.getTargetExpr();
				if(baseExpression.contains(sourceCode)) {
					baseExpression = this.fixExpression(baseExpression, sourceCode, targetExpr);
				}
			}
		}
		return baseExpression;
	}
	
	/**
	 * Splits on operators and brackets, keeping them as tokens, and swaps only tokens equal to
	 * sourceExpr ignoring case, so parts of longer codes are left alone. Tokens are trimmed, so
	 * spaces disappear. Example: "ABC + ab" with source "AB" and target "AC" gives "ABC+AC".
	 */
	private String fixExpression(String expr, String sourceExpr, String targetExpr) {
		StringTokenizer tokenizer = new StringTokenizer(expr, "+-*/×÷^(),", true);
		StringBuilder builder = new StringBuilder();
		while(tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken();
			str = str.trim();
			String exp = null;
			if(StringUtil.sameStrIgnoreCase(str, sourceExpr)) {
				exp = targetExpr;	
			}
			// Delimiters and blank tokens are copied as they are, since an empty trimmed token
			// counts as contained in the delimiter string.
			if("+-*/×÷^(),".contains(str)) {
				builder.append(str);
			} else if(exp != null) {
				builder.append(exp);	
			}else {
				builder.append(str);
			}
		}
		return builder.toString();
	}
		
	/**
	 * Returns the first CalcCostItem whose code equals code ignoring case, or null for a null or
	 * empty tab. code must be non-null once the tab has children.
	 */
	private CalcCostItem getCostTabItemByCode(CostTab costTab, String code) {
		if(costTab == null || costTab.subSize() == 0) {
			return null;
		}
		for(BaseItem item : costTab.getChildren()) {
			if(item instanceof CalcCostItem) {
				CalcCostItem cItem = (CalcCostItem)item;
				if(code.equalsIgnoreCase(cItem.getCode())) {
					return cItem;
				}
			}
		}
		return null;
	}
		

}
