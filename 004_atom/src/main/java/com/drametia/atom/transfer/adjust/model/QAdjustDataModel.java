/*
 * Serializable holder of one quota number as a single string; splitting it into library and number
 * is left to callers.
 */
package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;

/**
 * 标准换算适用的定额，编号形如“定额库|定额编号”
 */
public class QAdjustDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String qno;

	public String getQno() {
		return qno;
	}

	public void setQno(String qno) {
		this.qno = qno;
	}
}
