/*
 * Groups earthwork formulas under a type name. There are getters only, and getFormulas returns the
 * held list itself.
 */
package com.drametia.atom.cost.business.expr;

import java.util.List;

/**
 * 土方算量公式类型：类型名称及其下的公式(取自 option/EarthCalcType.xml)
 */
public class EarthWorkExprType {

	/**
	 * 类型名称
	 */
	private String name;

	/**
	 * 该类型的公式
	 */
	private List<Formula> formulas;

	public String getName() {
		return name;
	}

	public List<Formula> getFormulas() {
		return formulas;
	}
}
