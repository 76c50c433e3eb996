/*
 * Tests QuotaAdjustNoCreator's number series, kept separately for each library and quota code.
 */
package com.drametia.atom.cost.business.project;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 定额调整号：每个定额库+编码一个序列，回收的号码先被再次使用。
 */
public class QuotaAdjustNoCreatorTest {

	@Test
	public void numbersPerQuotaAreRecycledAndRegisteredGapsReused() {
		QuotaAdjustNoCreator creator = new QuotaAdjustNoCreator();
		assertEquals(1, creator.getQuotaAdjustNo("D1", "001"));
		// Library codes differing only in case share one series, so d1 gets 2.
		assertEquals(2, creator.getQuotaAdjustNo("d1", "001"));
		assertEquals(1, creator.getQuotaAdjustNo("D1", "002"));

		creator.recyleQuotaAdjustNo("D1", "001", 1);
		assertEquals(1, creator.getQuotaAdjustNo("D1", "001"));

		// a number read from a file: the gap below it is handed out first, then the count goes on after it
		creator.registerDupeQuotaAdjustNo("D1", "001", 5);
		// Registering 5 while 1 and 2 are in use leaves 3 and 4 free; they come first, then 6
		// follows the registered 5.
		assertEquals(3, creator.getQuotaAdjustNo("D1", "001"));
		assertEquals(4, creator.getQuotaAdjustNo("D1", "001"));
		assertEquals(6, creator.getQuotaAdjustNo("D1", "001"));

		// the same number registered twice is in use twice
		creator.registerDupeQuotaAdjustNo("D1", "001", 2);
		// 2 was handed out earlier and registered again, so it counts as used twice.
		assertEquals(2, creator.getQuotaAdjustNoInUsed("D1", "001", 2));
		// A null library with an empty code gets 0 instead of a number.
		assertEquals(0, creator.getQuotaAdjustNo(null, ""));
	}
}
