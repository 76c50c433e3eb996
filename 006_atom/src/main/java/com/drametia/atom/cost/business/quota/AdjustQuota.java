/*
 * Quota-level adjustment that holds an operator, a value and flags, which toExpr serializes into
 * one expression segment.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.support.tools.StringUtil;

/**
 * 子目调整
 */
public class AdjustQuota extends AbstractAdjust {
	
	/**
	 * 调整符号
	 */
	private String operator;
	
	/*
	 * 调整值
	 */
	private double value;
	
	/**
	 * 是否包含主材
	 */
	private boolean includeZC;
	
	/**
	 * 是否包含设备
	 */
	private boolean includeSB;
	
	/**
	 * 是否排除甲供材费用
	 */
	private boolean excludeJG;
	
	/**
	 * 排除的材料：X0097[a];X0053[b]
	 */
	private String excludeMates;

	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public boolean isIncludeZC() {
		return includeZC;
	}
	public void setIncludeZC(boolean includeZC) {
		this.includeZC = includeZC;
	}
	public boolean isIncludeSB() {
		return includeSB;
	}
	public void setIncludeSB(boolean includeSB) {
		this.includeSB = includeSB;
	}

	@Override
	public String toExpr() {
		// The order is fixed: operator, formatted value, [Z], [S], <JG>, excluded materials, then
		// "#remark;" inserted at the front. Example: "*", 2, Z and JG set, remark R gives
		// "#R;*2[Z]<JG>".
		StringBuilder expBuilder = new StringBuilder();
		String zc = includeZC ? "[Z]" : "";
		String sb = includeSB ? "[S]" : "";
		String jg = excludeJG ? "<JG>" : "";
		String strValue = this.formatValue(value);		
		expBuilder.append(operator).append(strValue).append(zc).append(sb).append(jg);
		if(!StringUtil.isEmpty(excludeMates)){
			// Appended verbatim in the X0097[a];X0053[b] form, with no separator before it.
			expBuilder.append(excludeMates);
		}
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			expBuilder.insert(0, "#" + getRemark() + ";");
		}
		return expBuilder.toString();
	}
	public String getExcludeMates() {
		return excludeMates;
	}
	public void setExcludeMates(String excludeMates) {
		this.excludeMates = excludeMates;
	}
	public boolean isExcludeJG() {
		return excludeJG;
	}
	public void setExcludeJG(boolean excludeJG) {
		this.excludeJG = excludeJG;
	}
}
