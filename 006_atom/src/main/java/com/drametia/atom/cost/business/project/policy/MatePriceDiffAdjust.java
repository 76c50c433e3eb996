/*
 * Holds one price-difference adjustment from a policy file: a type, the difference categories, the
 * material-to-category assignments and the decimal places for quantity, price and total.
 * MatePriceDiffPolicyHandler uses only adjustments whose type is empty or "fj".
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

public class MatePriceDiffAdjust {
	private String type;
	private List<MatePriceDiffCate> cate = new ArrayList<>();
	private List<MatePriceDiffInfo> mateInfo = new ArrayList<>();
	/**
	 * The three precisions default to 2. They are written into the project's PDS_PRE_* parameters
	 * when the handler executes.
	 */
	private int  qtyDec = 2;
	private int  priceDec = 2;
	private int  totalDec = 2;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<MatePriceDiffCate> getCate() {
		return cate;
	}

	public List<MatePriceDiffInfo> getMateInfo() {
		return mateInfo;
	}

	public void setCate(List<MatePriceDiffCate> cate) {
		this.cate = cate;
	}

	public void setMateInfo(List<MatePriceDiffInfo> mateInfo) {
		this.mateInfo = mateInfo;
	}

	public int getQtyDec() {
		return qtyDec;
	}

	public void setQtyDec(int qtyDec) {
		this.qtyDec = qtyDec;
	}

	public int getPriceDec() {
		return priceDec;
	}

	public void setPriceDec(int priceDec) {
		this.priceDec = priceDec;
	}

	public int getTotalDec() {
		return totalDec;
	}

	public void setTotalDec(int totalDec) {
		this.totalDec = totalDec;
	}
}
