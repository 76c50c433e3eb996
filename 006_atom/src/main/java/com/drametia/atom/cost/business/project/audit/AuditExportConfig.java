/*
 * Plain holder of audit export thresholds: a flag for amount-based control, plus increase and
 * decrease amounts and ratios, accessed only through getters and setters.
 */
package com.drametia.atom.cost.business.project.audit;

public class AuditExportConfig {
	// 按照金额控制
	private Boolean controlByJE;
	// 核增金额
	private double hzJE;
	// 核减金额
	private double hjJE;
	// 核增率
	private double hzRatio;
	// 核减率
	private double hjRatio;

	/**
	 * The field is a boxed Boolean, so this returns null until it is set; the double fields
	 * instead default to 0.0.
	 */
	public Boolean getControlByJE() {
		return controlByJE;
	}

	public void setControlByJE(Boolean controlByJE) {
		this.controlByJE = controlByJE;
	}

	public double getHzJE() {
		return hzJE;
	}

	public void setHzJE(double hzJE) {
		this.hzJE = hzJE;
	}

	public double getHjJE() {
		return hjJE;
	}

	public void setHjJE(double hjJE) {
		this.hjJE = hjJE;
	}

	public double getHzRatio() {
		return hzRatio;
	}

	public void setHzRatio(double hzRatio) {
		this.hzRatio = hzRatio;
	}

	public double getHjRatio() {
		return hjRatio;
	}

	public void setHjRatio(double hjRatio) {
		this.hjRatio = hjRatio;
	}

}
