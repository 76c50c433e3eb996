/*
 * Checks the grid's default tree content provider against a small BaseItem tree made of one parent
 * with one child, plus a childless leaf. One provider instance answers getElements, getChildren,
 * hasChildren and getParent, so the asserts show how list input, item children and owner links
 * become tree rows.
 */
package com.drametia.atom.shell.ui.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.Arrays;

import org.junit.Test;

/**
 * 表格树的默认内容器：列表输入逐项成行，造价项的子项为子节点，父节点为其所属项。
 */
public class ViewContentProviderTest {

	@Test
	public void walksListsAndItemTrees() {
		BaseItem parent = new BaseItem();
		BaseItem child = new BaseItem();
		BaseItem leaf = new BaseItem();
		parent.add(child);
		ViewContentProvider provider = new ViewContentProvider();

		assertArrayEquals(new Object[] { parent, leaf }, provider.getElements(Arrays.asList(parent, leaf)));
		assertArrayEquals(new Object[] { child }, provider.getChildren(parent));
		assertTrue(provider.hasChildren(parent));
		assertFalse(provider.hasChildren(leaf));
		assertSame(parent, provider.getParent(child));
		// Input that is not an item, such as a String, has no parent, and null input yields an
		// empty array.
		assertNull(provider.getParent("text"));
		assertEquals(0, provider.getElements(null).length);
		assertEquals(0, provider.getChildren(leaf).length);
	}
}
