/*
 * Replacement adjustment whose expression comes from a linked QuotaAdjust, with "#remark;" in
 * front when a remark is set.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.support.tools.StringUtil;

/**
 * 随项替换
 */
public class ConcreteAdjust extends ReplaceMate {
	
	/**
	 * 关联的子目调整项
	 */
	private QuotaAdjust relativeQuotaAdjust;

	@Override
	public String toExpr() {
		// Requires relativeQuotaAdjust to be set first. getQuotaNameConv also reads it.
		String expr = relativeQuotaAdjust.getAdjExpr();
		if (!StringUtil.isStringEmptyOrNull(this.getRemark())) {
			expr = "#" + this.getRemark() + ";" + expr;
		}
		return expr;
	}
	
	public void setRelativeQuotaAdjust(QuotaAdjust relativeQuotaAdjust) {
		this.relativeQuotaAdjust = relativeQuotaAdjust;
	}
	
	
	/**
	 * 获取该随项替换对应的调整名
	 * @return
	 */
	public String getQuotaNameConv(){
		return relativeQuotaAdjust.getQuotaNameConv();
	}

}
