/*
 * A grid cell editor whose button opens the system material selection dialog and hands it the
 * receiver, so the chosen items reach the receiver instead of becoming the cell value.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.util.OperationType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * 弹出对话框编辑框
 */
public class OtherCostTabDialogCellEditor extends DialogCellEditorEx {
	/**
	 * 选择对话框接收者
	 */
	private ISelectionDialogReceiver selectionDialogReceiver;
	/**
	 * 操作类型
	 */
	private OperationType operationType;

	/**
	 * 构造器
	 * 
	 * @param selectionDialogReceiver
	 *            选择对话框接收者
	 */
	public OtherCostTabDialogCellEditor(
			final ISelectionDialogReceiver selectionDialogReceiver) {
		this(selectionDialogReceiver, SWT.NONE);
	}

	public OtherCostTabDialogCellEditor(
			final ISelectionDialogReceiver selectionDialogReceiver, int style) {
		// The parent composite comes from the receiver, so the receiver must be non-null.
		super(selectionDialogReceiver.getCurrentComposite(), style);
		this.selectionDialogReceiver = selectionDialogReceiver;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * Always returns null, so the cell value is not set here; operationType is passed as last set
	 * and stays null until setOperationType is called.
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		final SelectionDialog.SelectionType selectionType = SelectionDialog.SelectionType.SYS_MATERIAL;
		final SelectionDialog seldlg = SelectionDialog.getInstance(selectionType,operationType);
		seldlg.setSelectionDialogReceiver(selectionDialogReceiver);
		seldlg.open();
		return null;

	}

}
