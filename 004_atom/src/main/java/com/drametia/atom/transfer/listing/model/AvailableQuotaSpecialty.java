/*
 * Serializable description of one quota library: name, code, number prefixes, a usability flag and
 * a remark. QuotaSpecialtyServiceImpl reads the code, canUse and the parsed prefixes to decide
 * which quota codes are supported. It also overwrites canUse when refreshing.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可用的定额库（专业）信息
 */
public class AvailableQuotaSpecialty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spec; // 定额库名称
	private String shortName; // 定额库代码
	/**
	 * The raw text has a setter but no getter; it is only read through getCodePrefixs.
	 */
	private String codePrefix; // 定额编号前缀，多个以“|”分隔
	/**
	 * Defaults to false until it is set.
	 */
	private boolean canUse;
	private String remark; // 扩展定额定义

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setCodePrefix(String codePrefix) {
		this.codePrefix = codePrefix;
	}

	public boolean isCanUse() {
		return canUse;
	}

	public void setCanUse(boolean canUse) {
		this.canUse = canUse;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 定额编号前缀列表，由 codePrefix 按“|”拆分，忽略空项
	 */
	public List<String> getCodePrefixs() {
		List<String> result = new ArrayList<String>();
		if (codePrefix == null) {
			return result;
		}
		// split takes a regex, so the bar is escaped. For example, " 01| |A2 " gives ["01", "A2"]:
		// pieces are trimmed and blank pieces are dropped.
		for (String prefix : codePrefix.split("\\|")) {
			if (!prefix.trim().isEmpty()) {
				result.add(prefix.trim());
			}
		}
		return result;
	}
}
