/*
 * Works out a unit project's professional category by reading its "单位工程类别" condition and mapping
 * that value through the P2G_ZYLB rule option.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;

/**
 * 业绩备案导出中单位工程的转换
 */
public class YjbaSubProjectConvert {

	/** 导则规则中单位工程类别到专业类别的选项 */
	private static final String ZYLB_OPTION = "P2G_ZYLB";

	private YjbaSubProjectConvert() {
	}

	/**
	 * 单位工程按导则的专业类别（由单位工程类别换算）
	 */
	public static String getZYLB(UnitProject unit, ConvertConfig config) {
		// Without a condition set there is nothing to map, so the result is null. A null config
		// falls back to the 2017 v1.1 rule file.
		if (unit == null || unit.getCondSet() == null) {
			return null;
		}
		return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), ZYLB_OPTION,
				unit.getCondSet().getCondValue("单位工程类别"));
	}
}
