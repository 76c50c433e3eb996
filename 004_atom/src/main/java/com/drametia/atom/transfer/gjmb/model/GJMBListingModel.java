/*
 * Mutable bean holding a category string and a listing code, each read and written through a plain
 * getter and setter with no checks or defaults.
 */
package com.drametia.atom.transfer.gjmb.model;

public class GJMBListingModel{
	private String lb;// 类别
	private String listingNo; //清单编码

	public String getLb() {
		return lb;
	}

	public void setLb(String lb) {
		this.lb = lb;
	}

	public String getListingNo() {
		return listingNo;
	}

	public void setListingNo(String listingNo) {
		this.listingNo = listingNo;
	}
}
