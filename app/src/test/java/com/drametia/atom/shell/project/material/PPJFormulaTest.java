/*
 * Checks PPJFormula. Full-width symbols become ASCII operators, and names in the expression become
 * parameters in order of appearance. calcResult then evaluates the expression with the values set.
 */
package com.drametia.atom.shell.project.material;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * 品牌价计算式（PPJpriceDialog）：全角符号先换成半角，式中的名称为参数（分母初值 1，其余 0），
 * 填入参数值后求值；值为 0 的分母参数列出以便删除。
 */
public class PPJFormulaTest {

	@Test
	public void parsesParametersAndEvaluates() {
		PPJFormula formula = new PPJFormula("（单价＋运费）×数量÷损耗");
		assertEquals("(单价+运费)*数量/损耗", formula.getExpr());
		assertEquals(Arrays.asList("单价", "运费", "数量", "损耗"), formula.getParamKeys());
		assertEquals(1.0, formula.getparamValue("损耗"), 0);
		assertEquals(0.0, formula.getparamValue("数量"), 0);

		formula.updateParamValue("单价", 90.0);
		formula.updateParamValue("运费", 10.0);
		formula.updateParamValue("数量", 2.0);
		formula.updateParamValue("损耗", 0.8);
		formula.updateParamValue("未知", 5.0);
		// (90 + 10) × 2 ÷ 0.8 = 250. The value given for 未知, which is not in the expression,
		// leaves the result unchanged.
		assertEquals(250.0, formula.calcResult(), 1e-9);

		// Only a divisor parameter whose value is 0 is listed. 数量 is non-zero here and is not a
		// divisor.
		formula.updateParamValue("损耗", 0.0);
		assertEquals(Arrays.asList("损耗"), formula.getZeroDivideParam());
	}
}
