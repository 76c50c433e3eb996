/*
 * Produces the expression that deletes one material: the number from
 * QuotaAdjustDealer.getAdjustMateriaNo in brackets, then "@". For example, with remark "old" it
 * gives "#old;[number]@".
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.StringUtil;

/**
 * 删除材料
 * 表达式为：[材料编码_子编码]@
 */
public class DeleteMaterial extends AbstractAdjust {

	/**
	 * 材料编码
	 */
	private String code;

	/**
	 * 材料子编码
	 */
	private String subCode;

	public void setCode(String code) {
		this.code = code;
	}
	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	@Override
	public String toExpr() {
		String expr = "[" + QuotaAdjustDealer.getAdjustMateriaNo(code, subCode) + "]@";
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			expr = "#" + getRemark() + ";" + expr;
		}
		return expr;
	}
}
