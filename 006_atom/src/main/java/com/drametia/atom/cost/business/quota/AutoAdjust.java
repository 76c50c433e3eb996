/*
 * Adjustment whose expression and display text come from a linked QuotaAdjust. Without that link
 * it can only build display text from a name containing "@". It keeps its own name field, and
 * because getDisplayAdjExpr is overridden, the base getDisplayName is not used.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 自动调整：表达式取自关联的子目调整项
 */
public class AutoAdjust extends AbstractAdjust {
	
	private String name;
	private double value;
	
	/**
	 * 关联的子目调整项
	 */
	private QuotaAdjust relativeQuotaAdjust;
	
	/**
	 * 关联的定额项
	 */
	private AddQuota addQuota;
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	@Override
	public String getDisplayAdjExpr(MaterialList mateList, Quota quota) {
		// A linked adjustment always takes precedence, and the name is parsed only when no link is
		// set.
		if(relativeQuotaAdjust != null){
			return relativeQuotaAdjust.getDisplayAdjExpr(mateList, quota);
		}
		
		if(StringUtil.isEmpty(name))
			return "";
		
		if(name.indexOf("@") < 0)
			return "";
		
		String [] names = name.split(";");
		if(CollectionUtil.isEmpty(names))
			return name;
		StringBuffer buf = new StringBuffer();
		// Each ;-separated part adds the text after its first "=", with 修改为 in front when the part
		// contains "input". Example: "@=a;input=b" gives "a修改为b".
		for (String name :names){
			if(name.indexOf("input") >= 0)
				buf.append("修改为");
			buf.append(name.substring(name.indexOf("=") + 1, name.length()));
		}
		// A remark R is added in front as "R:", e.g. "R:a修改为b".
		if(!StringUtil.isEmpty(this.getRemark()) && !this.getRemark().endsWith(":")){
			String remark = this.getRemark().endsWith(":") ? getRemark() : (this.getRemark() + ":");
			return remark + buf;
		}
		return buf.toString();
	}
	
	/**
	 * 有备注时在表达式前加上"#备注;"
	 */
	@Override
	public String toExpr() {
		// Requires relativeQuotaAdjust to be set. Its expression is used unchanged, with this
		// object's remark in front.
		String expr = relativeQuotaAdjust.getAdjExpr();
		if (!StringUtil.isStringEmptyOrNull(this.getRemark())) {
			expr = "#" + this.getRemark() + ";" + expr;
		}
		return expr;
	}
	
	public QuotaAdjust getRelativeQuotaAdjust() {
		return relativeQuotaAdjust;
	}
	public void setRelativeQuotaAdjust(QuotaAdjust relativeQuotaAdjust) {
		this.relativeQuotaAdjust = relativeQuotaAdjust;
	}
	
	public String getQuotaNameConv() {
		return relativeQuotaAdjust.getQuotaNameConv();
	}
	
	public String getStdAdjName() {
		return relativeQuotaAdjust.getStdAdjName();
	}
	
	public AddQuota getAddQuota() {
		return addQuota;
	}
	public void setAddQuota(AddQuota addQuota) {
		this.addQuota = addQuota;
	}

}
