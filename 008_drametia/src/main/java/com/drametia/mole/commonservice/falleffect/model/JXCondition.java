/*
 * A named condition with its options, each paired with its operations; lookup is by exact option
 * name.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 降效条件（条件组），如“临腿”，含若干选项
 */
public class JXCondition {

	/** 条件编号 */
	private String conNo;

	/** 条件名称 */
	private String conName;

	private List<OptionOperate> optionOperates = new ArrayList<OptionOperate>();

	public String getConNo() {
		return conNo;
	}

	public String getConName() {
		return conName;
	}

	public List<OptionOperate> getOptionOperates() {
		return optionOperates;
	}

	/**
	 * 按选项名称查找
	 * 
	 * @return 没有时为 null
	 */
	public OptionOperate getOptionOperate(String optionName) {
		if (optionOperates == null || optionName == null) {
			return null;
		}
		for (OptionOperate optionOperate : optionOperates) {
			JXOption option = optionOperate.getOption();
			// Entries without an option are skipped; if two options share a name, the first in
			// list order is returned.
			if (option != null && optionName.equals(option.getOptionName())) {
				return optionOperate;
			}
		}
		return null;
	}
}
