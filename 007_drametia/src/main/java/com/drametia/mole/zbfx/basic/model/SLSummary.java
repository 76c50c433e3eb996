/*
 * A Summary that also carries a unit, jldw, which limits quantity sums to listings in that unit.
 */
package com.drametia.mole.zbfx.basic.model;

/**
 * 数量指标：按计量单位统计清单工程量的指标（如基坑支护按 m 或 m2 统计）。
 */
public class SLSummary extends Summary {

	/** 计量单位 */
	private String jldw;

	public String getJldw() {
		return jldw;
	}

	public void setJldw(String jldw) {
		this.jldw = jldw;
	}
}
