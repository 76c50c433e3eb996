/*
 * Multi-line, wrapping, vertically scrolling variant of TextCellEditorEx.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 多行文本单元格编辑器：Ctrl+回车换行，回车确认；编辑框靠单元格顶部
 */
public class TextAreaCellEditor extends TextCellEditorEx {

	public TextAreaCellEditor(Composite parent) {
		super(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
	}

	@Override
	public CellEditor.LayoutData getLayoutData() {
		CellEditor.LayoutData data = super.getLayoutData();
		// Top alignment keeps the first lines of the text at the cell's top edge instead of
		// centred.
		data.verticalAlignment = SWT.TOP;
		return data;
	}
}
