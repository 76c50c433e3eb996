/*
 * Orders strings by the Chinese-locale Collator; nulls come before every non-null string and
 * compare equal to each other.
 */
package com.drametia.support.pinyin;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 按汉语拼音顺序比较字符串（中文排序规则）；null 排在最前。
 */
public class PinyinComparator implements Comparator<String> {

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	public PinyinComparator() {
	}

	@Override
	public int compare(String first, String second) {
		if (first == null || second == null) {
			return first == null ? (second == null ? 0 : -1) : 1;
		}
		return collator.compare(first, second);
	}
}
