/*
 * Carries the choices for a single paste. These are boolean switches, enums for conflict handling,
 * paste position and quantity adjustment, and an optional condition set. The field initializers
 * and reset set the same defaults, so calling reset returns a reused context to the state of a new
 * one. The TAG_ constants are separate single bits that can be OR-ed together. isClearAudit is not
 * stored on the context and reads a global parameter each time it is called.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.systemparam.GlobalParams;

/**
 * 粘贴选项上下文
 */
public class ClipBoardOptionContext {

	/** 筛选字段LOGO */
	public final static int TAG_SAME_MATE = 1 << 14;
	/**
	 * 1 << 14, 1 << 15 and 1 << 16 are 16384, 32768 and 65536, one bit each. A combined mask can
	 * therefore be tested for each tag with &.
	 */
	public final static int TAG_SIMILAR_MATE = 1 << 15;
	public final static int TAG_CONFLICT_MATE = 1 << 16;

	public static enum MaterialTag {
		/**
		 * Four states per material: INIT_STAT first, then SAME, SIMILAR and CONFILCT, matching the
		 * three tag bits above.
		 */
		INIT_STAT, SAME, SIMILAR, CONFILCT;
	};

	/**
	 * 合并同名同价的材料
	 * 重复清单产生冲突时执行
	 */
	public static enum FetchOption {
		/**
		 * des：重码<br>
		 * src：剪切板<br>
		 * both：两者均取<br>
		 * merge:合并
		 */
		DES, SRC, BOTH, MERGE;
	}

	/**
	 * 农林清单投标算法执行
	 */
	public static enum AdjustQtyOption{
		/**
		 * NONE:继续执行<br>
		 * CLEAR:清空<br>
		 * USING_LISTING:使用已有清单量 
		 */
		NONE, CLEAR, USING_LISTING;
	}
	
	/**
	 * 冲突项执行动作
	 */
	public static enum ConflictOption {
		/**
		 * The field default is RECODE, and reset restores it.
		 */
		RECODE, DES, SRC, USER;
	}

	/**
	 * 粘贴位置
	 */
	public static enum PastePositionOption {
		/**
		 * The field default is AFTER, and reset restores it. ASCHILD sits alongside the separate
		 * asChildren flag.
		 */
		BEFORE, AFTER, ASCHILD;
	}

	// 粘贴时自动重排清单编码
	private boolean autoListingCode = true;
	// 市场单价重名时是否合并，true:合并,false:不合并
	private boolean mergeSameMate = true;
	// 清单是否保留措施费锁定
	private boolean holdSpecListingFee = true;
	// 保留分项
	private boolean remainQFLB = false;
	// 应用定额策略
	private boolean appyPolicy = false;
	// 以子节点形式粘贴
	private boolean asChildren = false;
	// 是否保留专业工程清单特征
	private boolean remainQuotaCostTab = true;

	// 冲突对象选择方式
	private ConflictOption conflictOption = ConflictOption.RECODE;
	// 粘贴位置
	private PastePositionOption positionOption = PastePositionOption.AFTER;
	// 农林工程工程量调整规则
	private AdjustQtyOption adjustQtyOption = AdjustQtyOption.NONE;

	/**
	 * 条件集
	 */
	private CondSet condSet;

	/**
	 * Must list every field with the same value as its initializer. A new field needs adding in
	 * both places, or a reused context keeps the previous paste's choice.
	 */
	public void reset() {
		this.autoListingCode = true;
		this.mergeSameMate = true;
		this.holdSpecListingFee = true;
		this.remainQFLB = false;
		this.appyPolicy = false;
		this.asChildren = false;
		this.remainQuotaCostTab = true;
		this.conflictOption = ConflictOption.RECODE;
		this.positionOption = PastePositionOption.AFTER;
		this.adjustQtyOption = AdjustQtyOption.NONE;
		// A null condition set means none has been chosen for this paste.
		this.condSet = null;
	}
	
	public boolean isAppyPolicy() {
		return appyPolicy;
	}

	public void setAppyPolicy(boolean appyPolicy) {
		this.appyPolicy = appyPolicy;
	}

	public boolean isAutoListingCode() {
		return autoListingCode;
	}

	public void setAutoListingCode(boolean autoListingCode) {
		this.autoListingCode = autoListingCode;
	}

	public boolean isMergeSameMate() {
		return mergeSameMate;
	}

	public void setMergeSameMate(boolean mergeSameMate) {
		this.mergeSameMate = mergeSameMate;
	}

	public ConflictOption getConflictOption() {
		return conflictOption;
	}

	public void setConflictOption(ConflictOption conflictOption) {
		this.conflictOption = conflictOption;
	}

	public boolean isHoldSpecListingFee() {
		return holdSpecListingFee;
	}

	public void setHoldSpecListingFee(boolean holdSpecListingFee) {
		this.holdSpecListingFee = holdSpecListingFee;
	}

	public CondSet getCondSet() {
		return condSet;
	}

	public void setCondSet(CondSet condSet) {
		this.condSet = condSet;
	}

	/**
	 * The getter is spelled isReamainQFLB while its setter is setRemainQFLB, so callers must use
	 * these exact names.
	 */
	public boolean isReamainQFLB() {
		return this.remainQFLB;
	}

	public void setRemainQFLB(boolean remainQFLB) {
		this.remainQFLB = remainQFLB;
	}

	public PastePositionOption getPositionOption() {
		return positionOption;
	}

	public void setPositionOption(PastePositionOption positionOption) {
		this.positionOption = positionOption;
	}

	public AdjustQtyOption getAdjustQtyOption() {
		return adjustQtyOption;
	}

	public void setAdjustQtyOption(AdjustQtyOption adjustQtyOption) {
		this.adjustQtyOption = adjustQtyOption;
	}

	public boolean isAsChildren() {
		return asChildren;
	}

	public void setAsChildren(boolean asChildren) {
		this.asChildren = asChildren;
	}

	public boolean isRemainQuotaCostTab() {
		return remainQuotaCostTab;
	}

	public void setRemainQuotaCostTab(boolean remainQuotaCostTab) {
		this.remainQuotaCostTab = remainQuotaCostTab;
	}

	/**
	 * 判断是否粘贴时是否清空审核
	 * 
	 * @return boolean true:清空，false:不清空
	 */
	public boolean isClearAudit() {
		// Read from GlobalParams on every call, with false passed as the fallback value, so a
		// change to the parameter applies to the next paste without reset.
		return GlobalParams.getParams().getBoolParam("PASTE_CLEAR_AUDIT", false);
	}

}
