/*
 * Stores one free-text comment per cost item, keyed by item id, and creates the map on first use.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.HashMap;
import java.util.Map;

/**
 * 按条目Id保存备注
 * 
 */
public class CommentTable {
	private Map<Long, String> commentMapping;

	public void addComment(CostItem item, String comment) {
		// Null or blank comments are ignored, so they cannot clear an existing entry.
		if (item == null || comment == null || "".equals(comment.trim())) {
			return;
		}

		if (commentMapping == null) {
			commentMapping = new HashMap<Long, String>();
		}

		commentMapping.put(item.getId(), comment);
	}

	public String getComment(CostItem item) {
		if (item == null || commentMapping == null) {
			return null;
		}

		return commentMapping.get(item.getId());
	}

	public void clear() {
		if (commentMapping != null) {
			commentMapping.clear();
		}
	}

}
