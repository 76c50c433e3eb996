/*
 * Holds a condition number and an int size, set only by the constructor and read through getters.
 */
package com.drametia.atom.shell.falleffective;

/**
 * 分组大小
 * */
class GroupSize {
	
	/**
	 * 条件编号
	 * */
	private String conditionNo;
	
	/**
	 * 大小
	 * */
	private int size;
	
	public GroupSize(String conditionNo, int size) {
		this.conditionNo = conditionNo;
		this.size = size;
	}

	public String getConditionNo() {
		return conditionNo;
	}

	public int getSize() {
		return size;
	}

}
