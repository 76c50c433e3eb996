/*
 * Maps RCJ type codes to their Chinese display text and back, and exposes the fixed code,
 * sort-order and operation arrays. The static block pairs RCJ_TYPE with DISPLAY_RCJ_TYPE by index,
 * so the two must keep equal length and order.
 */
package com.drametia.atom.cost.business.util;

import java.util.HashMap;
import java.util.Map;

public class MaterialTypeUtil {
	private static final Map<String, String> typeTextMapping;
	
	public static final String[] DISPLAY_RCJ_TYPE = new String[]{"人工","材料","机械","主材","构件","设备","半成品","商品砼"};
	public static final String[] DISPLAY_RCJ_BBHGJ = new String[]{"人工","材料","机械","主材","设备","半成品","商品砼"};	
	public static final String[] RCJ_TYPE = new String[]{"R","C","J","Z","G","SB","CB","CS"};
	public static final String[] RCJ_SORT_TYPE = new String[]{"R","C","Z","CB","CS","G","SB","J"};
	public static final String[] OPERATE = new String[]{"忽略", "覆盖", "另存"};
	public static final String[] SYSCODE_OPERATE = new String[]{"忽略", "另存"};
	
	
	static {
		typeTextMapping = new HashMap<>();
		
		for (int i = 0; i < DISPLAY_RCJ_TYPE.length; i++) {
			typeTextMapping.put(RCJ_TYPE[i], DISPLAY_RCJ_TYPE[i]);
		}
	}
	
	/**
	 * null gives ""; an unknown code gives null from the map.
	 */
	public static String getTypeText(String type) {
		return type == null ? "" : typeTextMapping.get(type);
	}
	
	/**
	 * A linear reverse lookup. Text that matches no display name is returned unchanged, so a code
	 * passed in comes back as itself.
	 */
	public static String getRCJType(String typeText) {
		if (!typeTextMapping.isEmpty()) {
			for (Map.Entry<String, String> entry : typeTextMapping.entrySet()) {
				if (entry.getValue().equals(typeText)) {
					return entry.getKey();
				}
			}
		}
		return typeText;
	}
	
	public static boolean isValidTypeText(String typeText) {
		if (!typeTextMapping.isEmpty()) {
			for (Map.Entry<String, String> entry : typeTextMapping.entrySet()) {
				if (entry.getValue().equals(typeText)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks codes only, so display text such as "人工" gives false.
	 */
	public static boolean isValidRCJType(String rcjType) {
		return typeTextMapping.containsKey(rcjType);
	}
}
