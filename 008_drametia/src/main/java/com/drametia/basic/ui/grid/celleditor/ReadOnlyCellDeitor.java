/*
 * Text cell editor opened with SWT.READ_ONLY, so cell text can be selected and copied but not
 * changed.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 只读单元格编辑器：显示单元格的文字，可选中复制，不可修改，也不写回
 */
public class ReadOnlyCellDeitor extends TextCellEditorEx {

	public ReadOnlyCellDeitor(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY);
	}

	/**
	 * Every value counts as invalid, so nothing is applied back to the cell.
	 */
	@Override
	protected boolean isCorrect(Object value) {
		return false;
	}
}
