/*
 * Gives the labour price-difference grid its tree: summary rows expand into their detail rows, and
 * every other element is a leaf.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

/**
 * 人工价差表格的内容:输入为含人工价差汇总行的数组,汇总行下为各价差明细行,明细行不再展开。
 */
public class JCContentProvider extends ViewContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof RGPriceDiffSum) {
			return super.getElements(parentElement);
		}
		return new Object[0];
	}

	@Override
	public boolean hasChildren(Object element) {
		// Rows that are not summaries never show an expand marker, whatever the parent class
		// reports.
		return element instanceof RGPriceDiffSum && super.hasChildren(element);
	}

}
