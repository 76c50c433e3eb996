/*
 * Read-only record placing material mNo in a material group, with its sum coefficient and flag.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 材料归入材料组的配置；同一组中的同一材料只算一次
 */
public class MatGrpMat {

	/** 材料组编号 */
	private String matGrpNo;

	/** 材料编号 */
	private String mNo;

	/** 用量汇总系数 */
	private double qtySumCoef = 1;

	/** 是否把用量汇总到材料组 */
	private boolean ifAddQty = true;

	public String getMatGrpNo() {
		return matGrpNo;
	}

	public String getmNo() {
		return mNo;
	}

	public double getQtySumCoef() {
		return qtySumCoef;
	}

	public boolean isIfAddQty() {
		return ifAddQty;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, with null counting as 0, so equal records hash
		// alike.
		return (matGrpNo == null ? 0 : matGrpNo.hashCode()) * 31 + (mNo == null ? 0 : mNo.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MatGrpMat)) {
			return false;
		}
		MatGrpMat other = (MatGrpMat) obj;
		// Only group and material number count, so two records differing just in coefficient or
		// flag are equal, and a hash set keeps the first one added. Here, unlike JJZBService.same,
		// two nulls are equal.
		return same(matGrpNo, other.matGrpNo) && same(mNo, other.mNo);
	}

	private static boolean same(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
