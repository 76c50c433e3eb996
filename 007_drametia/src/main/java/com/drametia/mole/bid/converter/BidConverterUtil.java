/*
 * A static helper that forwards option lookups to the shared GCTZtemplate_17 instance, so every
 * bid converter maps codes through the same logic.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.mole.persistent.yjba.GCTZtemplate_17;

/**
 * 招投标文件转换的辅助方法
 */
public class BidConverterUtil {

	private BidConverterUtil() {
	}

	/**
	 * 按导则规则选项把编码换成名称，如单位工程类别换成导则的专业类别
	 * 
	 * @return 选项表、选项或对应项缺失时为 code 本身
	 */
	public static String getOptionValue(OptionList opList, String optionName, String code) {
		return GCTZtemplate_17.getInstance().getOptionValue(opList, optionName, code);
	}
}
