/*
 * Supplies one shared incrementer whose value is a JVM-wide counter, so every variable using this
 * factory draws from the same sequence until reset.
 */
package com.drametia.mole.reportctrl.scriptlet;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jasperreports.engine.fill.JRIncrementer;
import net.sf.jasperreports.engine.fill.JRIncrementerFactory;

/**
 * 报表序号累加器工厂：报表变量以本类为累加器工厂时，每取一行序号加一；序号在一次报表填充中连续
 * （主报表与子报表共用），填充前由 {@link #reset()} 归零。
 */
public class JRSnoIncremenerFactory implements JRIncrementerFactory {

	/** 当前序号 */
	private static final AtomicInteger SNO = new AtomicInteger();

	/** 序号累加器 */
	private static final JRIncrementer INCREMENTER = (variable, expressionValue, valueProvider) -> Integer
			.valueOf(SNO.incrementAndGet());

	/**
	 * 序号归零
	 */
	public static void reset() {
		// After reset, the next row gets 1.
		SNO.set(0);
	}

	@Override
	public JRIncrementer getIncrementer(byte calculation) {
		// The calculation type is ignored; the same incrementer serves all.
		return INCREMENTER;
	}
}
