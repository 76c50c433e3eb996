/*
 * Serializable type for quantity measurement rules, with no fields apart from serialVersionUID.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 工程量计算规则信息
 */
public class MeasureRuleDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
