/*
 * Mutable bean carrying a code, a name and a type string for one gjmb entry; every accessor just
 * reads or writes its field, with no validation or fallback values.
 */
package com.drametia.atom.transfer.gjmb.model;

public class GJMBModel{
	private String gjmbNo; //gjmb编码
	private String gjmbName; //gjmb名字
	private String type; //类型

	public String getGjmbNo() {
		return gjmbNo;
	}

	public void setGjmbNo(String gjmbNo) {
		this.gjmbNo = gjmbNo;
	}

	public String getGjmbName() {
		return gjmbName;
	}

	public void setGjmbName(String gjmbName) {
		this.gjmbName = gjmbName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
