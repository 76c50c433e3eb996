/*
 * Enumerates the pricing modes and maps each one to a display name and a list position. The index
 * helpers use declaration order, so reordering the constants changes the index each mode maps to.
 */
package com.drametia.atom.cost.business.listing;

/**
 * 清单(定额)的定价方式：合价、单价、议价
 */
public enum CalcType {

	/**
	 * 合价：由子项合计得合价，合价 ÷ 工程量 得单价
	 */
	TOTAL_PRICE("合价"),

	/**
	 * 单价：子项按单位工程量组价，单价 × 工程量 得合价
	 */
	UNIT_PRICE("单价"),

	/**
	 * 议价：直接输入单价，单价 × 工程量 得合价
	 */
	CONSULTED_PRICE("议价");

	private final String name;

	private CalcType(String name) {
		this.name = name;
	}

	/**
	 * 显示名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 全部定价方式的显示名称，顺序同 {@link #values()}
	 */
	public static String[] getCalcTypeNames() {
		CalcType[] types = values();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = types[i].getName();
		}
		return names;
	}

	/**
	 * 定价方式的位置，null 返回 -1
	 */
	public static int indexOf(CalcType calcType) {
		// Example: UNIT_PRICE gives 1, and getCalcType(1) returns UNIT_PRICE again.
		return calcType == null ? -1 : calcType.ordinal();
	}

	/**
	 * 位置对应的定价方式，越界返回 null
	 */
	public static CalcType getCalcType(int index) {
		CalcType[] types = values();
		// An index such as -1 or 3 yields null, which matches indexOf(null) returning -1.
		return (index >= 0 && index < types.length) ? types[index] : null;
	}
}
