/*
 * Resolves script names by asking a list of script scopes in order and returning the first
 * non-null answer. Whoever builds it decides the lookup priority through the order of the list;
 * resetScript replaces that order in place. Variable collection is not delegated to the inner
 * scopes.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 脚本环境组合器
 * 
 */
public class CombineScriptEnv implements IScript {

	private List<IScript> scripts = new ArrayList<>();
	
	/**
	 * A null list leaves the environment empty, so every lookup returns null.
	 */
	public CombineScriptEnv(List<IScript> scripts) {
		if (scripts != null) this.scripts.addAll(scripts);
	}
	
	public CombineScriptEnv(IScript ... scripts) {
		for(IScript s : scripts) this.scripts.add(s);
	}
	
	public void resetScript(IScript ... scripts) {
		this.scripts.clear();
		for(IScript s : scripts) this.scripts.add(s);
	}
	
	@Override
	public Double getValueByName(String name) {
		Double value;
		
		// Earlier scopes shadow later ones: with (formula, owner), a name both define resolves to
		// the formula's value.
		for(IScript s : this.scripts) {
			value = s.getValueByName(name);
			if (value != null) {
				return value;
			}
		}
		
		return null;
	}

	@Override
	public IScript getObjectByName(String name) {
		IScript value;
			
		for(IScript s : this.scripts) {
			value = s.getObjectByName(name);
			if (value != null) {
				return value;
			}
		}
		
		return null;
	}

	@Override
	public void getVariables(VariableMap varMap) {
		
	}

}
