package com.drametia.basic.ui.table;

import org.eclipse.jface.viewers.TableViewer;

/**
 * 提供表格查看器的界面部件.
 */
public interface ITableViewerProvider {

	/**
	 * 部件中的表格查看器.
	 */
	TableViewer getTableViewer();
}
