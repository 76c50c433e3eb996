/*
 * Holds one activation code's identity, action type, creation time and status flags. The status
 * flags are bits: activation and use can be set in any order, but once the use bit is set,
 * changeStatus refuses every further change.
 */
package com.drametia.atom.cost.business.project;

import java.util.Calendar;
import java.util.UUID;

public class HyActivationCodeInfo {

	/**
	 * 激活码生成时，唯一标识生成的激活码
	 */
	private String uuid;
	
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * 激活码内包含激活的操作
	 */
	private int actType;
	
	public int getActType() {
		return actType;
	}

	public void setActType(int actType) {
		this.actType = actType;
	}
	
	/**
	 * 激活码生成时间
	 */
	private long genTime;
	
	public long getGenTime() {
		return genTime;
	}

	/**
	 * 激活的状态：
	 * 1. 是否被激活
	 * 2. 是否使用过 
	 */
	private int status;
	/**
	 * Status bit flags, e.g. 0 after activeCode becomes 1, then useCode makes it 5, and after that
	 * changeStatus returns false.
	 */
	private static final int ACTIVATEUNUSED_TAG = 0x0001;//已激活
	private static final int ACTIVATEUSED_TAG   = 0x0004;//使用
	/**
	 * Only the use bit matters here; whether the activation bit is set makes no difference.
	 */
	public boolean isUsed() {//如果被使用，则无论是否被激活都算已被使用
		if ((this.status & ACTIVATEUSED_TAG) == ACTIVATEUSED_TAG) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when no bit is set, so an activated but unused code is not "unused".
	 */
	public boolean isUnUsed() {
		if (this.status == 0) {//没有任何状态标记
			return true;
		}
		return false;
	}
	
	public HyActivationCodeInfo() {
		uuid = UUID.randomUUID().toString();
		this.actType = 0;
		this.genTime = Calendar.getInstance().getTimeInMillis();
		this.status = 0;
	}

	public boolean activeCode() {
		return this.changeStatus(ACTIVATEUNUSED_TAG);
	}
	
	public boolean useCode() {
		return this.changeStatus(ACTIVATEUSED_TAG);
	}

	/**
	 * ORs the tag into the status, so repeating a tag leaves it unchanged, and reports false once
	 * the code is used.
	 */
	public boolean changeStatus(int tag) {
		if (isUsed()) {//已被使用则不能再改变状态
			return false;
		}
		this.status |= tag;
		return true;
	}
}
