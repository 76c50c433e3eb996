/*
 * Holds a quantity expression and an item number together with gj and mb codes kept in two forms:
 * raw comma-separated strings stored by setGj and setMb, and lists built from those strings by
 * setGJMBs, which must run after the raw strings are set.
 */
package com.drametia.atom.transfer.gjmb.model;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class GJMBQuotaGSModel {

	private String quotaDef; //工程量表达式
	private String quotaNo; //子目编号
	private List<String> gjs; //gj编码列表
	private List<String> mbs; //mb编码列表
	private String gj; // gj编码串，逗号分隔
	private String mb; // mb编码串，逗号分隔

	public String getQuotaDef() {
		return quotaDef;
	}

	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}

	public String getQuotaNo() {
		return quotaNo;
	}

	public void setQuotaNo(String quotaNo) {
		this.quotaNo = quotaNo;
	}

	public List<String> getGjs() {
		return gjs;
	}

	/**
	 * Splits on commas, so "A,B" gives [A, B]; String.split drops trailing empty pieces, so "A,B,"
	 * also gives [A, B]. Input that StringUtil reports empty returns early and leaves the earlier
	 * list untouched, which may still be null.
	 */
	public void setGjs(String gjgs) {
		if(StringUtil.isStringEmptyOrNull(gjgs)){
			return;
		}
		String[] gjmb = gjgs.split(",");
		this.gjs = CollectionUtil.asList(gjmb);
	}

	public List<String> getMbs() {
		return mbs;
	}

	public void setMbs(String mbgs) {
		if(StringUtil.isStringEmptyOrNull(mbgs)){
			return;
		}
		String[] mb = mbgs.split(",");
		this.mbs = CollectionUtil.asList(mb);
	}

	/**
	 * Rebuilds both lists from the current raw strings; a later setGj or setMb does not refresh
	 * the lists until this runs again.
	 */
	public void setGJMBs(){
		this.setMbs(this.mb);
		this.setGjs(this.gj);
	}

	public String getGj() {
		return gj;
	}

	public void setGj(String gs) {
		this.gj = gs;
	}

	public String getMb() {
		return mb;
	}

	public void setMb(String mb) {
		this.mb = mb;
	}
}
