/*
 * Splits feature text into parts and writes them into a listing's features, either replacing the
 * list or appending to it.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

public class FeatureUtil {

	private static final String[] EMPTY_STRS = {};

	/** 空格标识 */
	public static final String SPACE_TOKEN = "  ";
	/** 换行标识 */
	public static final String ENTER_TOKEN = "\n";

	public static String[] extractFeatures(String expr) {
		return extractFeatures(expr, ENTER_TOKEN, SPACE_TOKEN);
	}

	/**
	 * Splits on preferToken if it appears anywhere in the text, and otherwise on defToken.
	 * String.split treats the token as a regex and drops trailing empty parts. For example, "a\nb"
	 * gives ["a","b"] and "a  b" gives ["a","b"]; null gives the shared empty array.
	 */
	public static String[] extractFeatures(String expr, String preferToken, String defToken) {
		if (expr == null) {
			return EMPTY_STRS;
		}
		String  token;
		if (expr.indexOf(preferToken) >= 0) {
			token = preferToken;
		}else {
			token = defToken;			
		}
		return expr.split(token);
	}

	/**
	 * 设置项目特征
	 * 
	 * @param listing
	 * @param featureStrs
	 * @param start
	 */
	public static void setListingFeature(Listing listing, String[] featureStrs, int start) {
		// Skips the entries before start, strips newlines, trims, and drops blank parts; the
		// result replaces the listing's features completely.
		List<String> list = new ArrayList<>(featureStrs.length);
		for (int cur = start; cur < featureStrs.length; cur++) {
			String str = featureStrs[cur].replaceAll("\n", "").trim();
			if (!"".equals(str)) {
				list.add(str);
			}
		}
		listing.setFeatures(list);
	}

	/**
	 * Like setListingFeature, but it adds to the existing features, and the first new part
	 * continues the last existing feature.
	 */
	public static void appendListingFeature(Listing listing, String[] featureStrs, int start) {
		List<String> features = listing.getFeatures();
		if (features == null) {
			features = new ArrayList<>();
			listing.setFeatures(features);
		}
		int newStart = start;
		// featureStrs[start] is glued untrimmed onto the last existing feature. Example: ["len=5"]
		// with ["m", "w=3"] from 0 gives ["len=5m", "w=3"].
		if (!features.isEmpty() && featureStrs.length > start) {
			int last = features.size() - 1;
			features.set(last, new StringBuilder(String.valueOf(features.get(last))).append(featureStrs[start]).toString());
			newStart = start + 1;
		}
		for (int cur = newStart; cur < featureStrs.length; cur++) {
			String str = featureStrs[cur].replaceAll("\n", "").trim();
			if (!"".equals(str)) {
				features.add(str);
			}
		}
	}

}
