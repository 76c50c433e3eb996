/*
 * Passes conversion codes with a zero divisor to ConversionProcessor and checks the static error
 * text it keeps. A plain coefficient "/0" must report the divide-by-zero message. A labour adjust
 * "R/0" must be reported with its own code as the prefix. The error text is read from static state
 * right after each call.
 */
package com.drametia.atom.cost.extend.conversion;

import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 定额快速换算：换算式执行失败时记入错误信息。
 */
public class ConversionProcessorTest {

	@BeforeClass
	public static void setUp() {
		CalcTestEnv.init();
	}

	@Test
	public void rejectedCoefficientAdjustIsReportedAsError() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R1", "R", 100, "2");
		// 除数为0的乘除系数换算被定额拒绝
		ConversionProcessor.processConversion(quota, ConversionProcessor.parseCode("1-1,/0"));
		assertTrue(ConversionProcessor.getErrInfo(), ConversionProcessor.getErrInfo().contains("除数不能为0"));
	}

	@Test
	public void rejectedRcjAdjustIsReportedAsError() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R1", "R", 100, "2");
		// 除数为0的人工换算被定额拒绝
		ConversionProcessor.processConversion(quota, ConversionProcessor.parseCode("1-1,R/0"));
		// The reported line starts with the rejected code followed by a colon.
		assertTrue(ConversionProcessor.getErrInfo(), ConversionProcessor.getErrInfo().startsWith("R/0:"));
	}
}
