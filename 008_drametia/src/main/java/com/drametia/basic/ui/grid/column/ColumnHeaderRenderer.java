package com.drametia.basic.ui.grid.column;

import org.eclipse.nebula.widgets.grid.GridHeaderRenderer;

/**
 * 列头绘制器：标题居中，列设为折行时标题折行显示，排序列显示排序箭头
 */
public class ColumnHeaderRenderer extends GridHeaderRenderer {
}
