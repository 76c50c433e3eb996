/*
 * Abstract cell editor whose button opens a subclass-supplied ComPopDialog placed just below the
 * cell; the dialog's chosen text becomes the new cell value and is also kept in selectText.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 弹出对话框选择值的单元格编辑器：点按钮在单元格下方打开 {@link #getOpenDialog(Shell)} 给出的对话框，
 * 确定后对话框的选择值为新值。
 */
public abstract class ComPopSelectCellEditor extends DialogCellEditorEx {

	/** 最近打开的对话框 */
	protected ComPopDialog dialog;

	/** 选择的文字 */
	protected String selectText;

	public ComPopSelectCellEditor(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return 要弹出的对话框
	 */
	public abstract ComPopDialog getOpenDialog(Shell shell);

	/**
	 * 打开前设置对话框：默认放在单元格下方，宽度不小于单元格
	 */
	protected void configDialog(ComPopDialog dialog, Control text) {
		if (text == null || text.isDisposed()) {
			return;
		}
		// The dialog's top-left goes to the cell's bottom-left in screen coordinates, and its
		// width grows to the cell width when the cell is wider; the size point is changed in
		// place.
		Point size = text.getSize();
		dialog.setLocation(text.toDisplay(0, size.y));
		Point dialogSize = dialog.getDialogSize();
		dialogSize.x = Math.max(dialogSize.x, size.x);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		dialog = getOpenDialog(cellEditorWindow.getShell());
		// Null means no new value, so a missing dialog or a cancel leaves the cell unchanged.
		if (dialog == null) {
			return null;
		}
		configDialog(dialog, cellEditorWindow);
		if (dialog.open() != Window.OK) {
			return null;
		}
		selectText = dialog.getValue();
		return selectText;
	}
}
