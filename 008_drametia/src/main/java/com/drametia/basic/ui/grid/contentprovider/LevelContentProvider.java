/*
 * Turns an ordered flat list of rows that carry levels into a tree. getElements builds identity
 * maps from each row to its children and from each row to its parent, and getChildren, getParent
 * and hasChildren only read those maps. getElements must therefore run on the current input before
 * the other lookups, and each call replaces the previous structure. Input that is not a collection
 * or array falls back to CommonContentProvider.
 */
package com.drametia.basic.ui.grid.contentprovider;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分级内容提供器：输入为按先后顺序排列、带层级（getLevel()）的平铺行，排成树显示——
 * 每行之后层级更深的行是它的子行，直到遇到层级不深于它的行。
 */
public class LevelContentProvider extends CommonContentProvider {

	/** 行 → 子行 */
	private final Map<Object, List<Object>> childrenMap = new IdentityHashMap<Object, List<Object>>();

	/** 行 → 父行 */
	private final Map<Object, Object> parentMap = new IdentityHashMap<Object, Object>();

	@Override
	public Object[] getElements(Object input) {
		Object[] rows = toArray(input);
		if (rows == null) {
			return super.getElements(input);
		}
		childrenMap.clear();
		parentMap.clear();
		List<Object> roots = new ArrayList<Object>();
		Deque<Object> parents = new ArrayDeque<Object>();
		for (Object row : rows) {
			int level = levelOf(row);
			// Pops every ancestor whose level is not less than this row's, leaving the nearest
			// shallower row on top. For levels 1, 2, 2, 1, both 2s get the first 1 as parent, and
			// the last 1 becomes a new root.
			while (!parents.isEmpty() && levelOf(parents.peek()) >= level) {
				parents.pop();
			}
			if (parents.isEmpty()) {
				roots.add(row);
			} else {
				Object parent = parents.peek();
				List<Object> children = childrenMap.get(parent);
				if (children == null) {
					children = new ArrayList<Object>();
					childrenMap.put(parent, children);
				}
				children.add(row);
				parentMap.put(row, parent);
			}
			parents.push(row);
		}
		return roots.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<Object> children = childrenMap.get(parentElement);
		return children == null ? new Object[0] : children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return parentMap.get(element);
	}

	@Override
	public boolean hasChildren(Object element) {
		List<Object> children = childrenMap.get(element);
		return children != null && !children.isEmpty();
	}

	/**
	 * @return 行的层级（getLevel()），没有层级的行为 0
	 */
	protected int levelOf(Object row) {
		if (row == null) {
			return 0;
		}
		try {
			Method method = row.getClass().getMethod("getLevel");
			Object level = method.invoke(row);
			// A non-numeric level, a missing getLevel or a failing call all count as level 0,
			// which makes the row a root.
			return level instanceof Number ? ((Number) level).intValue() : 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
