/*
 * Grid panel that arranges flat rows carrying levels into a tree through LevelContentProvider and
 * shows every level expanded.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.contentprovider.LevelContentProvider;

import org.eclipse.swt.widgets.Composite;

/**
 * 分级显示的表格面板：输入为带层级的平铺行，按层级排成树（{@link LevelContentProvider}），设置输入后全部展开
 */
public class BaseLevelGridComposite extends BaseGridComposite {

	public BaseLevelGridComposite(Composite parent, String schemeName, int style) {
		super(parent, schemeName, style);
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new LevelContentProvider());
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
		// Runs after the input is set so the tree nodes exist. Every new input is fully expanded
		// again.
		gridTreeViewer.expandAll();
	}
}
