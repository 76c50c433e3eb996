/*
 * Checks MonFileFilter.select against info-price entries that have a name and a path. One
 * MonFileFilterObject condition is changed step by step. Year, area and a month or quarter are
 * matched in the name. Entries whose path lies under a Temp directory stay hidden until
 * setDisplayPigonhle(true).
 */
package com.drametia.atom.shell.project.monfile.composite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;

import org.junit.Test;

/**
 * 选择信息价文件时的筛选：按年份、地区、月份或季度（文件名中的年份数字不当作月份）、内容，及是否显示归档（临时目录）文件。
 */
public class MonFileFilterTest {

	private static ReportPeriodDataModel file(String name, String path) {
		ReportPeriodDataModel model = new ReportPeriodDataModel();
		model.setName(name);
		model.setPath(path);
		return model;
	}

	/**
	 * Creates a new filter on each call, so each assertion reads the condition as it stands at
	 * that moment.
	 */
	private static boolean select(MonFileFilterObject condition, ReportPeriodDataModel file) {
		return new MonFileFilter(condition).select(null, null, file);
	}

	@Test
	public void filtersByYearAreaPeriodAndArchive() {
		MonFileFilterObject condition = new MonFileFilterObject(true);
		condition.setYear("2012");
		condition.setArea("厦门");
		condition.setMonthOrQuar("03");
		assertTrue(select(condition, file("厦门2012年03月信息价", "/data/mon")));
		assertFalse(select(condition, file("福州2012年03月信息价", "/data/mon")));
		assertFalse(select(condition, file("厦门2012年04月信息价", "/data/mon")));

		condition.setMonthOrQuar("12");
		assertFalse("the 12 of the year is no month", select(condition, file("厦门2012年03月信息价", "/data/mon")));

		condition.setMonthOrQuar("一季度");
		// 一季度 accepts 2月 written without a leading zero and rejects 05月.
		assertTrue(select(condition, file("厦门2012年2月信息价", "/data/mon")));
		assertFalse(select(condition, file("厦门2012年05月信息价", "/data/mon")));

		// The name is the same as in a passing entry. Only the /Temp/ segment in the path hides
		// this one.
		assertFalse("archived copies hidden", select(condition, file("厦门2012年02月信息价", "/data/Temp/mon")));
		condition.setDisplayPigonhle(true);
		assertTrue(select(condition, file("厦门2012年02月信息价", "/data/Temp/mon")));
	}
}
