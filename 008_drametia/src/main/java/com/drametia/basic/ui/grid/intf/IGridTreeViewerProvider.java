package com.drametia.basic.ui.grid.intf;

import com.drametia.basic.ui.grid.ColumnGenerator;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 提供表格视图及其列生成器的对象
 */
public interface IGridTreeViewerProvider {

	/**
	 * @return 表格视图
	 */
	GridTreeViewer getGridTreeViewer();

	/**
	 * @return 表格的列生成器
	 */
	ColumnGenerator getColumnGenerator();
}
