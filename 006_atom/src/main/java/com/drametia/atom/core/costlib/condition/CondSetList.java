/*
 * Holds CondSet objects identified by unique codes. Lookups by code are linear, and new sets are
 * made through the createCondSet factory hook.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件集合列表
 */
public class CondSetList {

	private static final long serialVersionUID = 4464309160407253921L;

	public String getName() {
		return name;
	}

	protected String version;
	protected String name;
	protected List<CondSet> condSetList;

	public CondSetList(){

		condSetList = new ArrayList<CondSet>();
	}
	
	protected CondSet createCondSet(String code, String name) {
		
		return new CondSet(code, name);
	}

	public int indexOf(String code){

		int result = -1;
		for(int i=0;i<condSetList.size();i++){
			CondSet condSet = condSetList.get(i);
			// A stored set with a null code makes this equals call throw NullPointerException.
			if(condSet.getCode().equals(code))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	public CondSet addCondSet(String code, String name){

		CondSet result = null;
		// A duplicate code returns null, not the set already stored under that code.
		if(indexOf(code) < 0){
			result = createCondSet(code, name);
			condSetList.add(result);
		}
		return result;
	}

	public void delCondSet(int index){

		if(index >= 0 && index < condSetList.size())
			condSetList.remove(index);
	}

	public CondSet getCondSet(int index){

		CondSet result = null;
		if(index >= 0 && index < condSetList.size())
			result = condSetList.get(index);
		return result;
	}

	public CondSet getCondSetByCode(String code) {
		
		CondSet result = null;
		int index = indexOf(code);
		// An unknown code gives -1 from indexOf, which getCondSet turns into null.
		result = getCondSet(index);
		return result;
	}

	public int count() {
		return condSetList.size();
	}
	
	public void clear() {
		
		condSetList.clear();
	}
}
