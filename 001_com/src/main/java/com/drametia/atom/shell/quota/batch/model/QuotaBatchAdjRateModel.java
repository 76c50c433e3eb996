/*
 * Holds one row of the batch adjustment-rate grid, with every rate column kept as a string.
 * getAdjRate turns the typed expression into a number. ExpressionAnalyzer first parses it to RPN,
 * then ExpressionCalculator evaluates that with an EmptyEnv. The result is recomputed on every
 * call and never cached.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.support.tools.StringUtil;

/**
 * 批量设置定额费用项调差率的一行:费用项编码、名称,所选定额中的当前费率与默认费率(不统一时为标记文字),
 * 及录入的调差率表达式。
 */
public class QuotaBatchAdjRateModel {

	private String code;

	private String name;

	private String currentRate;

	private String defaultRate;

	/** 录入的调差率(可为算式,如 3+1.5) */
	private String expAdjRate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCurrentRate() {
		return currentRate;
	}

	public void setCurrentRate(String currentRate) {
		this.currentRate = currentRate;
	}

	public String getDefaultRate() {
		return defaultRate;
	}

	public void setDefaultRate(String defaultRate) {
		this.defaultRate = defaultRate;
	}

	public String getExpAdjRate() {
		return expAdjRate;
	}

	public void setExpAdjRate(String expAdjRate) {
		this.expAdjRate = expAdjRate;
	}

	/**
	 * @return 调差率表达式的计算结果;未录入或无法计算(含变量、格式错误)时为0
	 */
	public double getAdjRate() {
		if (StringUtil.isStringEmptyOrNull(expAdjRate)) {
			return 0;
		}
		// One FunctionInvoker serves both the analysis and the calculation, so the two steps
		// resolve functions the same way.
		FunctionInvoker fi = new FunctionInvoker();
		try {
			// The text is trimmed first, so " 3+1.5 " parses the same as "3+1.5" and evaluates to
			// 4.5.
			String rpn = new ExpressionAnalyzer().analyze(expAdjRate.trim(), fi);
			return new ExpressionCalculator().calc(rpn, fi, new EmptyEnv());
		} catch (RuntimeException e) {
			// Any RuntimeException in parsing or evaluation gives 0, the same as an empty entry,
			// so a caller cannot tell a bad entry from a zero rate.
			return 0;
		}
	}
}
