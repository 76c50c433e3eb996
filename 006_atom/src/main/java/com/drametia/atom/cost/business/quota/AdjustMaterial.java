/*
 * Builds the expression text for a material-quantity adjustment. The text is the bracketed
 * material number, then the operator, then the value exactly as stored. A non-empty remark is
 * placed in front as "#remark;".
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.StringUtil;

/**
 * 材料调整：调整材料数量
 * 表达式为：[材料编码_子编码]运算符数值
 */
public class AdjustMaterial extends AbstractAdjust {

	/**
	 * 材料编码
	 */
	private String code;

	/**
	 * 材料子编码
	 */
	private String subCode;

	/**
	 * 调整符号
	 */
	private String operator;

	/**
	 * 调整值(不解析，原样保存)
	 */
	private String value;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toExpr() {
		StringBuilder expBuilder = new StringBuilder();
		expBuilder.append('[').append(QuotaAdjustDealer.getAdjustMateriaNo(code, subCode)).append(']')
				.append(StringUtil.getStringWhetherNull(operator)).append(StringUtil.getStringWhetherNull(value));
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			// The remark prefix is inserted at index 0 after the body is built, so with remark
			// "R", operator "*" and value "1.2" the result is "#R;[" + material number + "]*1.2".
			expBuilder.insert(0, "#" + getRemark() + ";");
		}
		return expBuilder.toString();
	}
}
