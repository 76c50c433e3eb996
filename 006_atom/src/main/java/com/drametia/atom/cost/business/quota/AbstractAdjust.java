/*
 * Base class for one quota adjustment. Subclasses serialize themselves with toExpr.
 * getDisplayAdjExpr turns that expression into display text: it drops the "#remark" segment,
 * renders the rest through QuotaAdjustDealer, and adds a display name and remark. BatchAdjust sets
 * owner on its children.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 表示一种调整
 */
public abstract class AbstractAdjust {

	/**
	 * 调整的名称
	 */
	private String name;
	
	/**
	 * 调整备注
	 */
	private String remark;
	
	//为了方便,加入了owner
	private AbstractAdjust owner;
	
	public boolean isBatchAdjust(){
		return false;
	}
	
	/**
	 * Subclasses put "#remark;" in front when a remark is set, and getNoRemarkAdjExpr strips it
	 * again.
	 */
	public abstract String toExpr();
	
	public AbstractAdjust getOwner() {
		return owner;
	}
	public void setOwner(AbstractAdjust owner) {
		this.owner = owner;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 获取调整表达式需要显示的内容
	 * 1、单一材料：名称(具体数值)
	 * 2、复合材料：名称{备注}(具体数值)
	 * @return
	 */
	public String getDisplayAdjExpr(MaterialList mateList, Quota quota){
		//取出需要显示的名称
		String displayName = getDisplayName();
		//取出去掉备注内容的调整表达式
		String aisplayAdjExpr = QuotaAdjustDealer.getAllDisplayAdjExpr(getNoRemarkAdjExpr(), mateList,quota);
		
		// Four layouts, with rendered text X: none gives X, remark R gives R:X, name N gives N(X),
		// and both give N{R}(X).
		if(StringUtil.isStringEmptyOrNull(displayName)){
			if(StringUtil.isEmpty(getRemark())){
				return aisplayAdjExpr;
			}
			return getRemark() + ":" + aisplayAdjExpr;
		}else{
			if(StringUtil.isEmpty(getRemark())){
				return displayName + '(' + aisplayAdjExpr + ')';
			}
			return displayName + "{" + getRemark() + "}" + '(' + aisplayAdjExpr + ')';
		}
	}
	
	/**
	 * 获取需要显示在调整表达式上的名称
	 * @return
	 */
	private String getDisplayName(){
		if(StringUtil.isStringEmptyOrNull(name))
			return "";
		if(name.startsWith("@")){
			//这是替换调整，形如@=YSZJ39333=卫生间素水泥;+RMGG=C20细石混凝土;+数量=1;+单位=m^2
			return name.substring(1).replaceAll("([^=]+)=([^;]+);", "$2");
		}else if(name.startsWith("@") || name.indexOf("%s") >= 0){
			return "";
		}
		return name;
	}
	
	/**
	 * 获取不包含备注的调整表达式字符串，
	 * 如：#卫生间超高八十八毛五;RGF+88.85[Z]<JG>
	 * 返回：RGF+88.85[Z]<JG>
	 * @return
	 */
	private String getNoRemarkAdjExpr(){
		
		String expr = this.toExpr();
		if(StringUtil.isEmpty(expr))
			return "";
		
		if(StringUtil.isEmpty(getRemark()))
			return expr;
		
		//有备注-先去备注再计算
		if(!StringUtil.isEmpty(getRemark()) && !StringUtil.isEmpty(expr)){
			List<String> exprLists = new ArrayList<String>();
			String [] exprs = expr.split(";");
			for(String str:exprs){
				// Matches by substring, e.g. "#R;RGF+5" with remark R gives "RGF+5".
				if(str.indexOf("#" + getRemark()) >= 0)
					continue;
				exprLists.add(str);
			}
			expr = StringUtil.join(exprLists, ";");
			return expr;
		}
		
		return expr;
	}
	
	/**
	 * 格式化数值，例如：100.00-->100
	 * @param input
	 * @return
	 */
	public String formatValue(double input){
		String value = StringUtil.formatDecimalByDef(input);
		
		// (.) matches any character, so "100.00" becomes "100", while "12.50" or a signed value
		// does not match and is kept.
		if (Pattern.matches("\\d+(.)0*$", value)) {
			if (value.indexOf(".") >= 0) {
				return value.substring(0, value.indexOf("."));
			}
		}
		return value;
	}
}
