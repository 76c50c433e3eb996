/*
 * Holds a variable's code, description and type, orders variables by code, and reads a numeric
 * variable's value from a script by its code.
 */
package com.drametia.atom.core.variable;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;

public class SimpleVariable implements IVariable{

	private String code;
	private String description;
	private VarType varType;
	
	public void setCode( String code ){
		this.code = code;
	}
	public String getCode(){
		return code;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setVarType(VarType varType) {
		this.varType = varType;
	}
	@Override
	public VarType getVarType() {
		return varType;
	}
	@Override
	public int compareTo(IVariable o) {
		// Returns 0 when either code is null, so such a variable ranks equal to any other.
		if( code != null && o.getCode() != null ){
			return this.code.compareTo(o.getCode());

		}
		return 0;
	}
	@Override
	public Double getVarValue(IScript isc) {
		// Only NUMBER variables are looked up; any other type, or a null script, yields null.
		if( isc != null && varType == VarType.NUMBER ){
			return isc.getValueByName(this.getCode());
		}
		return null;
	}
	
	
	
}
