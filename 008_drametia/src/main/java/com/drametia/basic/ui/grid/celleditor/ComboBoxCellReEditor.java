/*
 * ComboBoxCellEditor variant that opens its drop-down list when editing starts by mouse or key,
 * and keeps a typed reference to its CCombo control for subclasses.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 下拉单元格编辑器，值为选中项的序号（-1 为没有选中）；选中下拉项即确认。
 */
public class ComboBoxCellReEditor extends ComboBoxCellEditor {

	/** 下拉框 */
	protected CCombo comboBox;

	public ComboBoxCellReEditor(Composite parent, String[] items) {
		this(parent, items, SWT.NONE);
	}

	public ComboBoxCellReEditor(Composite parent, String[] items, int style) {
		super(parent, items, style);
		setActivationStyle(DROP_DOWN_ON_MOUSE_ACTIVATION | DROP_DOWN_ON_KEY_ACTIVATION);
	}

	@Override
	protected Control createControl(Composite parent) {
		// The cast relies on ComboBoxCellEditor building a CCombo as its control.
		Control control = super.createControl(parent);
		comboBox = (CCombo) control;
		return control;
	}
}
