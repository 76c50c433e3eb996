/*
 * An ordered list of conditions, each with a name, value and default value, under a code and
 * display name. addCond, insertCond and append keep names unique. add and insert accept any Cond
 * without checking its name. Lookups by name are linear and take the first match. assign and clone
 * rebuild the list with new Cond objects, and assign creates them through createCondItem so a
 * subclass can supply its own condition type.
 */
package com.drametia.atom.core.costlib.condition;

import java.util.ArrayList;
import java.util.List;

public class CondSet implements Cloneable{

	private String code;
	private String name;
	private List<Cond> condList;

	public CondSet(String code, String name) {

		this.code = code;
		this.name = name;
		this.condList = new ArrayList<Cond>();
	}

	public String getName() {
		return name;
	}

	protected Cond createCondItem(){

		return new Cond();
	}
	
	/**
	 * Linear scan returning the first matching index, or -1. A condition whose name is null makes
	 * the equals call throw NullPointerException.
	 */
	public int indexOfName(String name){

		int result = -1;
		for(int i=0;i<condList.size();i++){
			Cond cond = condList.get(i);
			if(cond.getName().equals(name))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	public int subSize(){
		return condList.size();
	}
	
	/**
	 * Copies code and name, then refills the list with new items made by createCondItem, each
	 * assigned from a source condition. Anything that is not a CondSet leaves this set unchanged.
	 * Calling a.assign(a) clears the list it is about to copy from, so the set ends up empty.
	 */
	public void assign(Object src){
		if(src==null)
			return;
		if(src instanceof CondSet){
			CondSet condSet = (CondSet)src;
			code = condSet.code;
			name = condSet.name;
			condList.clear();
			if(condSet.subSize()>0){
				for(Cond cond: condSet.condList){
					Cond tmpCond = createCondItem();
					condList.add(tmpCond);
					tmpCond.assign(cond);
				}
			}
		}
		else return;
	}
	
	/**
	 * Resets each condition's value to its default, in place.
	 */
	public void reSetToDefVal(){
		for(Cond cond: condList){
			cond.setValue(cond.getDefValue());
		}
	}
	
	/**
	 * Returns the new index, or -1 with nothing added when the name already exists.
	 */
	public int addCond(String name, String value, String defValue){

		int result = -1;
		if(indexOfName(name) < 0)
		{
			Cond cond = createCondItem();
			cond.setName(name);
			cond.setValue(value);
			cond.setDefValue(defValue);
			condList.add(cond);
			result = condList.size() - 1;
		}
		return result;
	}

	public int insertCond(int index, String name, String value, String defValue){

		int result = -1;
		if(indexOfName(name) < 0)
		{
			Cond cond = createCondItem();
			cond.setName(name);
			cond.setValue(value);
			cond.setDefValue(defValue);
			// An index outside 0..size-1 appends the condition but still returns -1, the same as a
			// rejected duplicate. For example, index 5 on a 3-item list appends at position 3 and
			// returns -1.
			if(index >= 0 && index < subSize()){

				condList.add(index, cond);
				result = index;
			}
			else
				condList.add(cond);
		}
		return result;
	}

	public void deleteCond(String name){

		int index;
		index = indexOfName(name);
		if(index >= 0)
			condList.remove(index);
	}
	
	private Cond getCondByName(String name) {
		
		Cond result = null;
		int index = indexOfName(name);
		if(index >= 0)
			result = condList.get(index);
		return result;
	}
	
	public String getCondValue(String name) {

		String result = null;
		Cond cond = getCondByName(name);
		if(cond != null)
			result = cond.getValue();
		return result;
	}
	
	public boolean setCondValue(String name, String value) {
		
		boolean result = false;
		Cond cond = getCondByName(name);
		if(cond != null) {
			cond.setValue(value);
			result = true;
		}
		return result;
	}
	
	public String getCondDefValue(String name) {
		
		Cond cond = getCondByName(name);
		if(cond != null) {
			return cond.getDefValue();
		}
		else
			return null;
	}

	public String getCondNameByIndex(int index) {

		String result = null;
		if(index >= 0 && index < condList.size()){
			Cond cond = condList.get(index);
			result = cond.getName();
		}
		return result;
	}
	
	public String getCondValueByIndex(int index) {

		String result = null;
		if(index >= 0 && index < condList.size()){
			Cond cond = condList.get(index);
			result = cond.getValue();
		}
		return result;
	}

	public String getCondText(int index){
		
		String result = null;
		if (index > -1 && index < condList.size()) {
			Cond cond = condList.get(index);
			// Builds text such as "W=10". A null value gives "W=null" through string
			// concatenation.
			result = cond.getName() + "=" + cond.getValue();
		}
		return result;
	}
	
	/**
	 * Appends without a name check, so duplicate names can occur. Name lookups then only ever see
	 * the first one.
	 */
	public int add(Object obj) {
		
		int result = -1;
		if(obj != null && obj instanceof Cond) {
			Cond cond = (Cond)obj;
			if(condList.add(cond))
				result = condList.size() - 1;
		}
		return result;
	}
	
	public void clear() {
		
		condList.clear();
	}
	
	public void delete(int index) {
		
		if(index >= 0 && index < condList.size())
			condList.remove(index);
	}
	
	public Cond getCond(int index) {
		
		Cond result = null;
		if(index >= 0 && index < condList.size())
			result = condList.get(index);
		return result;
	}
	
	public Cond getCond(String condName) {
		
		Cond result = null;
		int indexOfName = indexOfName(condName);
		if(indexOfName >= 0)
			result = getCond(indexOfName);
		return result;
	}
	
	public int indexOf(Object obj) {
		
		return condList.indexOf(obj);
	}
	
	public String getCode() {

		return code;
	}
	
	public void insert(int index, Object obj) {
		
		if(obj == null) return;
		if(obj instanceof Cond) {
			// Out-of-range indexes append at the end, as in insertCond.
			if(index >= 0 && index < condList.size())
				condList.add(index, (Cond)obj);
			else
				condList.add((Cond)obj);
		}
	}

	/**
	 * newIndex counts positions in the list after the removal. For [A,B,C], move(0,2) removes A to
	 * leave [B,C], then inserts it at 2, giving [B,C,A].
	 */
	public void move(int curIndex, int newIndex) {
		
		if(curIndex < 0 || curIndex >= condList.size()) return;
		if(newIndex < 0 || newIndex >= condList.size()) return;
		Cond cond = condList.remove(curIndex);
		condList.add(newIndex, cond);
	}

	/**
	 * Copies each condition's name, value and default through addCond, so names already present
	 * here are skipped, not overwritten.
	 */
	public void append(CondSet condSet) {
		
		if(condSet != null) {
			Cond cond;
			for(int i=0; i<condSet.subSize(); i++) {
				cond = condSet.getCond(i);
				addCond(cond.getName(), cond.getValue(), cond.getDefValue());
			}
		}
	}

	/**
	 * Returns the live list. Changes made through it skip every name check.
	 */
	public List<Cond> getCondList() {
		return condList;
	}

	/**
	 * super.clone copies code and name. The list is then replaced by one of cloned Cond objects,
	 * so editing the copy's conditions leaves this set untouched.
	 */
	@Override
	public CondSet clone() throws CloneNotSupportedException {
		CondSet condSet = (CondSet)super.clone();
		if(this.condList!=null){
			condSet.condList = new ArrayList<Cond>();
			if(this.subSize()>0){
				for(Cond cond: this.condList){
					condSet.condList.add(cond.clone());
				}
			}
		}
		return condSet;
	}
}
