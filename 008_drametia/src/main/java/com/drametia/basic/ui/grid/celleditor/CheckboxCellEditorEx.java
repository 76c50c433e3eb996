/*
 * Checkbox cell editor that adds only a constructor passing the parent composite to
 * CheckboxCellEditor.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * 复选单元格编辑器：激活即把值取反
 */
public class CheckboxCellEditorEx extends CheckboxCellEditor {

	public CheckboxCellEditorEx(Composite parent) {
		super(parent);
	}
}
