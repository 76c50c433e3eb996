/*
 * Builds a forest of nodes from delimited strings by walking each string's parts down from the
 * roots. At each level it reuses a child with the same text or appends a new one. Siblings are
 * found by linear search, and the last node of each string records that string.
 */
package com.drametia.support.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 把带分隔符的字符串拆成树的界面模型，如以 "." 拆分 "全选.A" 与 "全选.B"，
 * 得到根 "全选" 和它的两个子节点 "A"、"B"。
 * <p>
 * 每个节点显示一段文字；某个源字符串恰好在该节点结束时，节点记下这个源字符串（{@link #getOrigText()}），
 * 只由拆分产生的中间节点的源字符串为空串。
 */
public class SplitStringUIModel {

	private final String showText;

	private String origText = "";

	private final List<SplitStringUIModel> items = new ArrayList<SplitStringUIModel>();

	private SplitStringUIModel(String showText) {
		this.showText = showText;
	}

	/**
	 * 把各字符串按 splitChar（按原文，不是正则）拆开，合并相同的前缀，得到按出现顺序排列的根节点。
	 * null 或空的列表得到空列表。
	 */
	public static List<SplitStringUIModel> transUIModel(List<String> texts, String splitChar) {
		List<SplitStringUIModel> roots = new ArrayList<SplitStringUIModel>();
		if (texts == null) {
			return roots;
		}
		for (String text : texts) {
			if (text == null) {
				continue;
			}
			String[] parts = splitChar == null || splitChar.isEmpty() ? new String[] { text }
					: text.split(Pattern.quote(splitChar), -1);
			List<SplitStringUIModel> level = roots;
			SplitStringUIModel node = null;
			for (String part : parts) {
				// Parts are looked up only within the current level, so equal text under different
				// parents makes separate nodes.
				node = find(level, part);
				if (node == null) {
					node = new SplitStringUIModel(part);
					level.add(node);
				}
				level = node.items;
			}
			// split always returns at least one part, so node is set for every string. A repeated
			// string writes the same value again, and an intermediate node gets origText when a
			// later string ends exactly there.
			if (node != null) {
				node.origText = text;
			}
		}
		return roots;
	}

	private static SplitStringUIModel find(List<SplitStringUIModel> level, String showText) {
		for (SplitStringUIModel model : level) {
			if (model.showText.equals(showText)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * 节点显示的文字（拆分得到的一段）。
	 */
	public String getShowText() {
		return showText;
	}

	/**
	 * 在此节点结束的源字符串，中间节点为空串。
	 */
	public String getOrigText() {
		return origText;
	}

	/**
	 * 子节点（不为 null）。
	 */
	public List<SplitStringUIModel> getItems() {
		// The live list is returned, so changes to it change the tree.
		return items;
	}

	public boolean hasChildren() {
		return !items.isEmpty();
	}

	@Override
	public String toString() {
		return showText;
	}
}
