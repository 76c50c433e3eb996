/*
 * Describes one material replacement, from an old material code and optional sub-code to a new one
 * with an optional new value, and renders it as adjustment-expression text in toExpr.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.support.tools.StringUtil;

/**
 * 替换材料
 *
 */
public class ReplaceMate extends AbstractAdjust {

	private String oldCode;
	private String oldSubCode;
	private String newCode;
	private String newSubCode;
	private String newValue;

	public String getOldCode() {
		return oldCode;
	}

	public void setOldCode(String oldCode) {
		this.oldCode = oldCode;
	}

	public String getOldSubCode() {
		return oldSubCode;
	}

	public void setOldSubCode(String oldSubCode) {
		this.oldSubCode = oldSubCode;
	}

	public String getNewCode() {
		return newCode;
	}

	public void setNewCode(String newCode) {
		this.newCode = newCode;
	}

	public String getNewSubCode() {
		return newSubCode;
	}

	public void setNewSubCode(String newSubCode) {
		this.newSubCode = newSubCode;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	@Override
	public String toExpr(){
		// Example: old "A" with a null sub-code, new "B" with sub-code "2" and value "1.5" gives
		// "[A]|[B_2]1.5"; a non-empty remark "R" then makes it "#R;[A]|[B_2]1.5".
		String expr = String.format("[%s]|[%s]%s", getFullCode(oldCode,oldSubCode),getFullCode(newCode,newSubCode),StringUtil.getStringWhetherNull(newValue));
		if(!StringUtil.isStringEmptyOrNull(getRemark())){
			expr = "#" + getRemark() + ";" + expr;
		}
		return expr;
	}
    
	private String getFullCode(String code, String subCode ) {
		// Only null drops the suffix; an empty sub-code still gives "code_".
		if (subCode == null) {
			return code;
		}
		return code + "_" + subCode;
		
	}
}
