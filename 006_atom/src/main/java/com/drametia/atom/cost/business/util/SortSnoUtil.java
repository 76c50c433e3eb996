/*
 * Gives hierarchical sequence numbers such as "1", "1.2" and "1.2.3" to a flat, ordered list of
 * items, but only when the global parameter REPORT_FEE_CODE_AUTO is true. genItemsWithLevel
 * rebuilds the parent/child tree from each item's level, adding each child to its parent, and fill
 * then numbers that tree depth first. getLevel, getSno and setSno are found by reflection on each
 * item's own class, and the work runs only if the first item's class declares getSno and getLevel.
 * The same list is returned, with its items changed in place.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SortSnoUtil {
	/**
	 * Empty input, or a false or missing flag, returns the items untouched.
	 */
	public static List<BaseItem> sortSno(List<BaseItem> items) {
		if (CollectionUtil.isEmpty(items)) {
			return items;
		}
		boolean autoCode = GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
		if (!autoCode) {
			return items;
		}
		if (canSort(items.get(0))) {
			List<BaseItem> costTabSums = genItemsWithLevel(items);
			fill("", costTabSums);
		}
		return items;
	}

	private static void fill(String prefix, List<BaseItem> costTabSums) {
		if (CollectionUtil.isEmpty(costTabSums)) {
			return;
		}
		// The counter is 1-based, and the children's prefix is the sno read back after setting it.
		// For example, the third top item gets "3" and its second child gets "3.2".
		for (int i = 1; i <= costTabSums.size(); i++) {
			BaseItem costTabSum = costTabSums.get(i - 1);
			getMethodValue("setSno", prefix + i, costTabSum);
			if (costTabSum.hasChildren()) {
				String sno = (String) getMethodValue("getSno", costTabSum);
				fill(sno + ".", costTabSum.getChildren());
			}
		}
	}

	private static List<BaseItem> genItemsWithLevel(List<BaseItem> items) {
		List<BaseItem> costTabSums = new ArrayList<>();
		if (CollectionUtil.isEmpty(items)) {
			return costTabSums;
		}
		int index = 0;
		while (index < items.size()) {
			BaseItem item = items.get(index);
			item.clear();
			index++;
			int level = 1;
			level = (Integer) getMethodValue("getLevel", item);
			// Only items that come before the first level-1 item reach this skip, because the
			// index then jumps from one level-1 item to the next.
			if (level != 1) {
				continue;
			}
			costTabSums.add(item);
			// Every item between this one and the next level-1 item, or the end of the list,
			// belongs to this subtree.
			int next = getNextSameLevel(items, index, level);
			handleSub(item, items, index, next, level);
			index = next;
		}

		return costTabSums;
	}

	/**
	 * Reflection failures are printed and null is returned.
	 */
	private static Object getMethodValue(String name, BaseItem item) {
		Method method = getMethod(name, item);
		Object object = null;
		try {
			object = method.invoke(item);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return object;
	}

	private static void handleSub(BaseItem sum, List<BaseItem> items, int start, int end, int level) {

		for (int index = start; index < end;) {
			BaseItem item = items.get(index);
			item.clear();
			index++;
			int currlevel = 1;
			currlevel = (Integer) getMethodValue("getLevel", item);

			// Only items exactly one level deeper are attached to sum; their descendants are
			// handled by the recursive call, and an item that skips a level is not attached.
			if (currlevel == level + 1) {
				sum.add(item);
				int next = getNextSameLevel(items, index, currlevel);
				handleSub(item, items, index, next, currlevel);
				index = next;
			}

		}

	}

	/**
	 * Stops only at an equal level and returns the list size if none follows. For example, levels
	 * [1,2,3,2,1] searched from index 1 for level 2 give 3.
	 */
	private static int getNextSameLevel(List<BaseItem> items, int index, int level) {
		int pos = index;
		for (; pos < items.size(); pos++) {
			BaseItem item = items.get(pos);
			int currlevel = 1;
			currlevel = (Integer) getMethodValue("getLevel", item);

			if (currlevel == level) {
				return pos;
			}
		}
		return pos;
	}

	private static boolean canSort(BaseItem baseItem) {
		// getDeclaredMethod sees only methods declared on the item's own class, so inherited
		// getters do not count.
		if (getMethod("getSno", baseItem) != null && getMethod("getLevel", baseItem) != null) {
			return true;
		}
		return false;
	}

	private static Method getMethod(String name, BaseItem baseItem) {
		Method method = null;
		try {
			method = baseItem.getClass().getDeclaredMethod(name);
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		return method;
	}

	private static Object getMethodValue(String name, String param, BaseItem item) {
		Method method = getMethodWithParam(name, item);
		Object object = null;
		try {
			object = method.invoke(item, param);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return object;
	}

	private static Method getMethodWithParam(String name, BaseItem baseItem) {
		Method method = null;
		try {
			// setSno must be declared on the item's own class and take exactly one String.
			method = baseItem.getClass().getDeclaredMethod(name, new Class<?>[] { String.class });
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		return method;
	}

}
