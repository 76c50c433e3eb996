/*
 * Maps column captions of the listing and quota grids to the captions of the tab that each column
 * relates to. Several columns share one tab, such as price, total price, calculation method and
 * cost type for the quota grid. The static block builds both maps when the class loads, so the
 * lazy null checks only matter during that first call. getColumnToTab returns the shared static
 * map itself, not a copy.
 */
package com.drametia.atom.shell.speclisting;

import java.util.HashMap;
import java.util.Map;

public class ConstantListingTabAndColumnName {
	
	public static final String CODE_COLUMN = "编码";
	public static final String CHANGE_COLUMN = "换";
	public static final String NAME_COLUMN = "名称";
	public static final String UNIT = "单位";
	public static final String QTY_COLUMN = "工程量";
	public static final String PRICE_COLUMN = "单价";
	public static final String TOTAL_PRICE_COLUMN = "合价";
	public static final String CALCULATE_TYPE = "计算方式";
	public static final String COST_TYPE = "取费类别";
	public static final String FLAT_CONDITION = "降效条件";
	public static final String PROFESSIONAL = "专业";
	
	private static Map<String, String> listingColumnToTab;
	private static Map<String, String> quotaColumnToTab;
	
	static{
		getListColumnToTab();
		getQuotaColumnToTab();
	}

	public static Map<String, String> getColumnToTab(boolean isQuota){
		if(isQuota){
			return getQuotaColumnToTab();
		}
		return getListColumnToTab();
	}

	/**
	 * The listing map has five entries, and only these column captions have a tab.
	 */
	private static Map<String, String> getListColumnToTab() {
		if(listingColumnToTab == null){
			listingColumnToTab = new HashMap<String, String>();
			listingColumnToTab.put(CODE_COLUMN, "选择清单");
			listingColumnToTab.put(NAME_COLUMN, "项目特征描述");
			listingColumnToTab.put(PRICE_COLUMN, "费用组成表");
			listingColumnToTab.put(TOTAL_PRICE_COLUMN, "费用组成表");
			listingColumnToTab.put(QTY_COLUMN, "工程量计算式");
		}
		return listingColumnToTab;
	}

	/**
	 * The quota map has eleven entries: the code column, plus the ten shared entries added by
	 * commonColumnToTab.
	 */
	private static Map<String, String> getQuotaColumnToTab() {
		if(quotaColumnToTab == null){
			quotaColumnToTab = new HashMap<String, String>();
			quotaColumnToTab.put(CODE_COLUMN, "选择定额");
			commonColumnToTab(quotaColumnToTab);
		}
		return quotaColumnToTab;
	}

	private static void commonColumnToTab(Map<String, String> columnToTab) {
		columnToTab.put(CHANGE_COLUMN, "换算列表");
		columnToTab.put(NAME_COLUMN, "定额含量");
		columnToTab.put(UNIT, "定额含量");
		columnToTab.put(QTY_COLUMN, "工程量计算式");
		columnToTab.put(PRICE_COLUMN, "费用组成表");
		columnToTab.put(TOTAL_PRICE_COLUMN, "费用组成表");
		columnToTab.put(CALCULATE_TYPE, "费用组成表");
		columnToTab.put(COST_TYPE, "费用组成表");
		columnToTab.put(FLAT_CONDITION, "定额含量");
		columnToTab.put(PROFESSIONAL, "定额含量");
	}

}
