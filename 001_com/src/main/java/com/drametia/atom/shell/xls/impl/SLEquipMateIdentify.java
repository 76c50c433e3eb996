/*
 * Equipment row identifier that adds more column-heading texts to the inherited unavailingValues
 * set and returns "SL_equipIdentifyGrid.xml" as its identify file name.
 */
package com.drametia.atom.shell.xls.impl;

import java.util.Collections;

/**
 * 设备识别
 * 
 */
public class SLEquipMateIdentify extends EquipMateIdentify {

	public SLEquipMateIdentify() {
		super();
		Collections.addAll(unavailingValues, new String[] { "设备及工器具名称", "规格型号、技术参数", "设备单价（元）", "综合单价（元）", "暂定", "合价（元）",

		});
	}

	protected String getIdentifyFileName() {
		return "SL_equipIdentifyGrid.xml";
	}

}
