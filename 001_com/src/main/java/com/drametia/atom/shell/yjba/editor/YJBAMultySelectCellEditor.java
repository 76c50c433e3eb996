/*
 * Edits a cell by opening a dialog with a check-box tree for multiple selection, built from the
 * stored options, split character and initial text. Until a dialog has been opened, the value read
 * from the editor is that initial text. After that, it is whatever the dialog returns.
 */
package com.drametia.atom.shell.yjba.editor;

import com.drametia.basic.ui.grid.celleditor.ComPopDialog;
import com.drametia.basic.ui.grid.celleditor.ComPopSelectCellEditor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 多项选择cell 编辑
 *
 */
public class YJBAMultySelectCellEditor extends ComPopSelectCellEditor {

	protected String iniValue = "";
	private String splitChar = "";
	private List<String> opts;

	public YJBAMultySelectCellEditor(Composite parent, List<String> opts, String splitChar, String iniValue) {
		super(parent, SWT.NONE);
		this.opts = opts;
		this.splitChar = splitChar;
		this.iniValue = iniValue;
	}

	public ComPopDialog getOpenDialog(Shell shell) {
		return new YJBAChkBoxPopTreeDialog(shell, opts, iniValue, splitChar);
	}

	@Override
	protected Object doGetValue() {
		// With no dialog opened yet, the cell keeps its original text unchanged.
		if (dialog == null) {
			return iniValue;
		}
		return dialog.getValue();
	}
}
