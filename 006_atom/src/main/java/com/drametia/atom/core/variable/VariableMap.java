/*
 * Keeps variables in a hash map keyed by code, so a lookup by code returns the first variable
 * stored under that code.
 */
package com.drametia.atom.core.variable;

import com.drametia.atom.core.costintf.IVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VariableMap {

	private HashMap<String,IVariable> map;
	
	public VariableMap(){
		map = new HashMap<String,IVariable>();			
	}
	
	public IVariable get( String code ){
		return map.get(code);
	}
	
	public void put( IVariable var ){
		// Null variables, null codes and codes already present are ignored, so a later variable
		// never replaces an earlier one with the same code.
		if( var != null && var.getCode() != null && map.get(var.getCode()) == null )
			map.put(var.getCode(),var);
	}
	
	public List<IVariable> getAll(){
		// Returns a new list on each call, in the hash map's iteration order rather than insertion
		// order.
		List<IVariable> varList = new ArrayList<IVariable>();
		if( map.entrySet() != null  ){
			Iterator<Map.Entry<String, IVariable>> entries = map.entrySet().iterator();  
			while (entries.hasNext()) {
			Map.Entry<String, IVariable> entry = entries.next();  
				varList.add(entry.getValue());
			}
			return varList;
		}
		return varList;
	}
	
	public void clear(){
		map.clear();
	}
	
}
