/*
 * Read-only linked-quota operation: a quota number and its quantity expression, plus two sets of
 * placement fields (list item, spec section and location). The fields have no setters here and are
 * read through the getters only.
 */
package com.drametia.mole.commonservice.falleffect.model;

/**
 * 链接降效定额操作：选中选项后在工程中挂一条降效定额。
 * <p>
 * 降效定额挂在哪条清单下与清单库有关：lno/specEng/specEngLoc 用于08清单，
 * 带 13 后缀的用于13清单（为空时沿用08清单的值），见 {@link QuotaEffectUtil}。
 */
public class QuotaEffect implements IOperate {

	/** 所属选项编号 */
	private String optionNo;

	/** 降效定额编号 */
	private String qno;

	/** 降效定额的工程量表达式 */
	private String qtyExp;

	/** 挂降效定额的清单编号（08清单） */
	private String lno;

	/** 挂降效定额的专业章节（08清单） */
	private String specEng;

	/** 挂降效定额的位置：CS 措施项目，其余为分部分项（08清单） */
	private String specEngLoc;

	/** 挂降效定额的清单编号（13清单） */
	private String lno13;

	/** 挂降效定额的专业章节（13清单） */
	private String specEng13;

	/** 挂降效定额的位置（13清单） */
	private String specEngLoc13;

	public String getQno() {
		return qno;
	}

	public String getQtyExp() {
		return qtyExp;
	}

	public String getLno() {
		return lno;
	}

	public String getSpecEng() {
		return specEng;
	}

	public String getSpecEngLoc() {
		return specEngLoc;
	}

	/**
	 * The 13 getters return their raw fields, possibly null, without substituting the plain
	 * values.
	 */
	public String getLno13() {
		return lno13;
	}

	public String getSpecEng13() {
		return specEng13;
	}

	public String getSpecEngLoc13() {
		return specEngLoc13;
	}
}
