package com.drametia.basic.ui.grid.intf;

/**
 * 列脚（合计行）内容提供者
 */
public interface IColumnFooterProvider {

	/**
	 * @return 列脚显示的文字
	 */
	String getColumnFooterText();

	/**
	 * @return 列脚文字的对齐方式（SWT.LEFT、SWT.CENTER、SWT.RIGHT）
	 */
	int getFooterAlignment();
}
