/*
 * Text cell editor that lets IMECacheManager put typed text into the field on activation. When
 * that changes the text, the next focus places the caret at the end instead of keeping the whole
 * text selected.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 表格用的文本单元格编辑器：敲字进入编辑时，敲入的文字替换原内容（见 {@link IMECacheManager}）。
 */
public class TextCellEditorEx extends TextCellEditor {

	public TextCellEditorEx(Composite parent) {
		this(parent, SWT.SINGLE);
	}

	public TextCellEditorEx(Composite parent, int style) {
		super(parent, style);
	}

	/** 激活时放入了敲入的文字，取得焦点时光标放在末尾而不是全选 */
	private boolean caretToEnd;

	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		super.activate(activationEvent);
		if (text != null && !text.isDisposed() && text.getEditable()) {
			String before = text.getText();
			// Comparing the text before and after tells whether IMECacheManager replaced it;
			// read-only fields skip this step.
			IMECacheManager.setValue(this, activationEvent);
			caretToEnd = !before.equals(text.getText());
		}
	}

	@Override
	protected void doSetFocus() {
		super.doSetFocus();
		if (caretToEnd && text != null && !text.isDisposed()) {
			// The flag is reset so later focus keeps the superclass's selection behaviour.
			text.setSelection(text.getText().length());
			caretToEnd = false;
		}
	}
}
