/*
 * Bean for one option of a condition: its number, display name, display order and a flag for
 * user-edited options. The sequence defaults to 0 and the flag to false.
 */
package com.drametia.mole.commonservice.falleffect.model;

/**
 * 降效条件的选项，如“临腿300”
 */
public class JXOption {

	/** 选项编号 */
	private String optionNo;

	/** 选项名称 */
	private String optionName;

	/** 显示顺序 */
	private int sequence;

	/** 是否为用户手编的选项 */
	private boolean user;

	public String getOptionNo() {
		return optionNo;
	}

	public void setOptionNo(String optionNo) {
		this.optionNo = optionNo;
	}

	public String getOptionName() {
		return optionName;
	}

	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}
}
