/*
 * Column lock/unlock menu for project cost grids. It keeps the base menu behaviour and changes
 * only the label shown for a column: names that PSGridUIUtil reports as formatted show its
 * formatted text, and all other names show unchanged.
 */
package com.drametia.atom.shell.ps.utils;

import com.drametia.atom.shell.ps.speclisting.PSGridUIUtil;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * @explain 项目成本中的锁定列的Menu
 */

public class PSColumnLocknUnlock extends ColumnLocknUnlock {

	public PSColumnLocknUnlock(GridTreeViewer gridTreeViewer, List<ColumnProperty> columnList,
			Map<java.lang.Class<?>, AbstractDataViewer> dataViewers) {
		super(gridTreeViewer, columnList, dataViewers);
	}

	/**
	 * @explain 项目成本中的锁定列菜单显示名称与原始名称不同的处理
	 */
	public String getFormateName(String name) {
		if (PSGridUIUtil.isFormat(name)) {
			return PSGridUIUtil.getFormatText(false, name);
		}
		return name;
	}
}
