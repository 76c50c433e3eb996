package com.drametia.basic.ui.grid.intf;

import com.drametia.basic.ui.grid.config.ColumnProperty;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 回车后可切换焦点列的表格：回车确认编辑后，焦点按切换列的顺序移到下一列
 */
public interface ISwitch {

	/**
	 * @return 表格视图
	 */
	GridTreeViewer getGridTreeViewer();

	/**
	 * @return 表格的列属性，按列的顺序
	 */
	List<ColumnProperty> getColumnList();

	/**
	 * @return 回车切换的列（字段名），按切换顺序
	 */
	String[] getSwitchColumnList();
}
