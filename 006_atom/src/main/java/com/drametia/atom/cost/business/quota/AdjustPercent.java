/*
 * Builds the percent-adjustment expression for one material, with an optional "#remark;" prefix:
 * "%+[number]" when countFlag is set, "%-[number]" otherwise.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.StringUtil;

/**
 * 百分比调整：等于本身的工料机用百分计算
 * 表达式为：%+[材料编码] 计算百分比，%-[材料编码] 不计算
 */
public class AdjustPercent extends AbstractAdjust {

	/**
	 * 材料编码
	 */
	private String code;

	/**
	 * 材料子编码
	 */
	private String subCode;

	/**
	 * 是否按百分比计算
	 */
	private boolean countFlag;

	public void setCode(String code) {
		this.code = code;
	}
	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}
	public void setCountFlag(boolean countFlag) {
		this.countFlag = countFlag;
	}

	@Override
	public String toExpr() {
		// countFlag stays false until setCountFlag(true) is called, so a new instance produces the
		// "%-" form.
		String expr = (countFlag ? "%+[" : "%-[") + QuotaAdjustDealer.getAdjustMateriaNo(code, subCode) + "]";
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			expr = "#" + getRemark() + ";" + expr;
		}
		return expr;
	}
}
