/*
 * Combo cell editor that only adds constructors; the two-argument one uses SWT.NONE as the style.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 表格用的下拉单元格编辑器
 */
public class ComboBoxCellEditorEx extends ComboBoxCellReEditor {

	public ComboBoxCellEditorEx(Composite parent, String[] items) {
		this(parent, items, SWT.NONE);
	}

	public ComboBoxCellEditorEx(Composite parent, String[] items, int style) {
		super(parent, items, style);
	}
}
