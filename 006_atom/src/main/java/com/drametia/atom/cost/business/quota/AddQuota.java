/*
 * An adjustment that adds or subtracts a multiple of another quota, identified by specialty and
 * code. toExpr renders it back into its text expression.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.support.tools.StringUtil;

/**
 * 增加定额：本身的价格，数量用增加量调整
 * 表达式为：{+/-}[专业]定额编码*数值
 */
public class AddQuota extends AbstractAdjust {

	/**
	 * 定额编码
	 */
	private String code;

	/**
	 * 定额专业
	 */
	private String spec;

	/**
	 * 调整符号：+ 或 -
	 */
	private String operator;

	/**
	 * 调整倍数
	 */
	private double value;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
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

	@Override
	public String toExpr() {
		StringBuilder expBuilder = new StringBuilder();
		// The order is fixed: operator, bracketed spec, code, '*', then the formatted value. A
		// null operator or code is appended as the text null by StringBuilder.
		expBuilder.append(operator).append('[').append(StringUtil.getStringWhetherNull(spec)).append(']')
				.append(code).append('*').append(this.formatValue(value));
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			// Inserted at the front, so a remark makes the result start with #remark; ahead of the
			// operator.
			expBuilder.insert(0, "#" + getRemark() + ";");
		}
		return expBuilder.toString();
	}
}
