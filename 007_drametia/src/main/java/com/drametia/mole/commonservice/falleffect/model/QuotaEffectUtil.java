/*
 * Picks which of a fall-effect quota's two attachment values applies for a given listing library:
 * the 08 library always takes the base value, and any other library prefers the 13 value. The
 * three public getters differ only in which pair of fields they pass to pick.
 */
package com.drametia.mole.commonservice.falleffect.model;

import com.drametia.atom.service.inf.IListingService.ListingDBDef;

/**
 * 按清单库取降效定额的挂接信息：08清单用基本值，其余清单库用13清单的值（为空时沿用基本值）
 */
public class QuotaEffectUtil {

	private QuotaEffectUtil() {
	}

	/**
	 * 挂降效定额的清单编号
	 */
	public static String getLno(QuotaEffect effect, ListingDBDef listingDB) {
		return pick(effect.getLno(), effect.getLno13(), listingDB);
	}

	/**
	 * 挂降效定额的专业章节
	 */
	public static String getSpecEng(QuotaEffect effect, ListingDBDef listingDB) {
		return pick(effect.getSpecEng(), effect.getSpecEng13(), listingDB);
	}

	/**
	 * 挂降效定额的位置（CS 为措施项目）
	 */
	public static String getSpecEngLoc(QuotaEffect effect, ListingDBDef listingDB) {
		return pick(effect.getSpecEngLoc(), effect.getSpecEngLoc13(), listingDB);
	}

	private static String pick(String value08, String value13, ListingDBDef listingDB) {
		String value = value08;
		// For LISTING13 with value08 "A" and value13 " ", the 13 value is blank, so "A" is kept. A
		// null listingDB counts as not 08 and so prefers the 13 value.
		if (listingDB != ListingDBDef.LISTING08 && value13 != null && !value13.trim().isEmpty()) {
			value = value13;
		}
		// The result is trimmed, and a null or blank result becomes null, so callers never see an
		// empty string.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
