/*
 * Holds one OptionList, created when the class loads, and getInstance returns that same object on
 * every call. The private constructor means the class cannot be instantiated from outside.
 */
package com.drametia.atom.core.costlib.condition;

public class OptionListManager {

	private static final long serialVersionUID = 1212326761329825719L;
	private static final OptionList instance = new OptionList();
	
	private OptionListManager() {
	}
	
	public synchronized static OptionList getInstance() {
		
		return instance;
	}
}
