/*
 * Maps guideline editions to constants and back, by display name or by the title and version in a
 * file header. The title lookup never returns null: it falls back to the last constant with that
 * title, then to the last constant of all, so declaration order decides which edition counts as
 * latest.
 */
package com.drametia.mole.trans.util;

/**
 * 造价电子数据交换导则的版本，按发布先后声明（界面和导出按声明顺序判断新旧）。
 * <p>
 * title 是交换文件头（GCZJWJ/JingJiBiao 节点的 ZXBZMC 或 WJMC 属性）中的导则名称，version 是 VER 属性。
 */
public enum XML_TYPE {
	XML2011("2011导则", "福建省建设工程造价电子数据交换导则(2011)", "1.0"),
	XML2016("2016导则", "福建省建设工程造价电子数据交换导则(2016)", "1.0"),
	XML2016_v1_1("2016导则(v1.1)", "福建省建设工程造价电子数据交换导则(2016)", "1.1"),
	XML2017("2017导则", "福建省建设工程造价电子数据交换导则(2017)", "1.0"),
	XML2017_v1_1("2017导则(v1.1)", "福建省建设工程造价电子数据交换导则(2017)", "1.1"),
	XML2017_v2_0("2017导则(v2.0)", "福建省建设工程造价电子数据交换导则(2017)", "2.0");

	/** 界面显示的名称 */
	private final String name;

	/** 交换文件中的导则名称 */
	private final String title;

	/** 交换文件中的版本号 */
	private final String version;

	XML_TYPE(String name, String title, String version) {
		this.name = name;
		this.title = title;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * 按界面显示的名称查找
	 * 
	 * @return 没有时为 null
	 */
	public static XML_TYPE getXMLType(String name) {
		// A linear scan; an unknown or null name matches nothing and gives null.
		for (XML_TYPE type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 按交换文件中的导则名称和版本号查找：名称和版本都相同的优先，
	 * 否则取该导则名称的最新版本；导则名称不认识时为最新的导则
	 */
	public static XML_TYPE getXMLType(String title, String version) {
		XML_TYPE sameTitle = null;
		for (XML_TYPE type : values()) {
			if (!type.title.equals(title)) {
				continue;
			}
			// sameTitle is overwritten on each match, so the last constant with the title wins.
			// E.g. version " 1.1 " trims to "1.1" and returns XML2017_v1_1 at once, while "3.0"
			// matches nothing and leaves XML2017_v2_0.
			if (version != null && type.version.equals(version.trim())) {
				return type;
			}
			sameTitle = type;
		}
		if (sameTitle != null) {
			return sameTitle;
		}
		XML_TYPE[] types = values();
		// An unknown or null title lands here and gives XML2017_v2_0, the last declared constant.
		return types[types.length - 1];
	}
}
