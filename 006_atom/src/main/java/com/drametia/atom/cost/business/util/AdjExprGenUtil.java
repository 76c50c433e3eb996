/*
 * Produces material-adjustment expression strings: a material code in square brackets followed by
 * an operator such as "+", "=", "@" or "|". Codes with a sub-code are combined through
 * QuotaAdjustDealer.getAdjustMateriaNo first; genDelMateExpr, genAdjustMateExpr and
 * genCalcPercentExpr take the code as given.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.StringUtil;

public class AdjExprGenUtil {
	    public String genAddMateExpr(String materialNo, String subCode ){
		return "["+QuotaAdjustDealer.getAdjustMateriaNo(materialNo, subCode)+"]"+"+0";
	}

	public String genAddMateExprWithQty(String materialNo, String subCode, String operator, String qty){
		if(StringUtil.isEmpty(operator)){
			// An empty operator falls back to "+": a resolved number "M" with quantity "2" gives
			// "[M]+2".
			operator= "+"; 
		}
		return "["+QuotaAdjustDealer.getAdjustMateriaNo(materialNo, subCode)+"]"+operator+StringUtil.null2String0(qty);
	}

	public String genDelMateExpr(String contCode) {
		return "["+contCode+"]@";
	}

	public String genReplaceSelectContent(String oldMaterialNo, String oldSubCode, String newMaterialNo, String newSubCode){
		return "["+QuotaAdjustDealer.getAdjustMateriaNo(oldMaterialNo, oldSubCode)+"]|["+QuotaAdjustDealer.getAdjustMateriaNo(newMaterialNo, newSubCode)+"]";
	}

	public String genAdjustMateExpr(String code, String operator, String qty) {
		if(StringUtil.isStringEmptyOrNull(operator)){
			// Here an empty operator yields null instead of an expression; the quantity is
			// appended as is.
			return null;
		}
		String adjExpr = "["+code+"]";
		adjExpr += operator;
		adjExpr +=  qty;
		return adjExpr;
	}
	
	public String genModifyMateQtyExpr(String materialNo, String subCode , String val) {
		return "[" + QuotaAdjustDealer.getAdjustMateriaNo(materialNo, subCode) + "]=" + val;
	}

	public String genReplaceMateIncludeBCPExpr(Material oldMate, Material newMate){
		return String.format("[%s]|[%s]",QuotaAdjustDealer.getAdjustMateriaNo(oldMate.getCode(), oldMate.getSubCode())
				,QuotaAdjustDealer.getAdjustMateriaNo(newMate.getCode(),newMate.getSubCode() ));			 							
	}

	public String genCalcPercentExpr(String contCode, boolean isCalcPercent) {
		// Code "C1" gives "%+[C1]" when true and "%-[C1]" when false.
		if(isCalcPercent){
			return "%+[" + contCode + "]";
		}
		return "%-[" + contCode + "]";
	}

}
