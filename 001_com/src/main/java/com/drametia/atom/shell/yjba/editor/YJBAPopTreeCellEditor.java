/*
 * Edits a cell by opening a split-string tree dialog for a single selection, built from the stored
 * options, split character and initial text. Until a dialog has been opened, the value read is the
 * initial text. After that, the inherited value handling applies.
 */
package com.drametia.atom.shell.yjba.editor;

import com.drametia.basic.ui.grid.celleditor.ComPopDialog;
import com.drametia.basic.ui.grid.celleditor.ComPopSelectCellEditor;
import com.drametia.basic.ui.grid.celleditor.SplitStringPopTreeDialog;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 弹出树形列表选择 cell 编辑
 *
 */
public class YJBAPopTreeCellEditor extends ComPopSelectCellEditor {

	/**
	 * Protected so the area subclass can read it in its own doGetValue. When built by that
	 * subclass, it holds the dotted text.
	 */
	protected String iniValue = "";
	private String splitChar = "";
	private List<String> opts;

	public YJBAPopTreeCellEditor(Composite parent, List<String> opts, String splitChar, String iniValue) {
		super(parent, SWT.NONE);
		this.opts = opts;
		this.splitChar = splitChar;
		this.iniValue = iniValue;
	}

	public ComPopDialog getOpenDialog(Shell shell) {
		return new SplitStringPopTreeDialog(shell, opts, iniValue, splitChar);
	}

	@Override
	protected Object doGetValue() {
		if (dialog == null) {
			return iniValue;
		}
		return super.doGetValue();
	}
}
