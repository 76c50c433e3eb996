/*
 * Dialog cell editor that opens a new ExpressionDialog for the row element given through
 * setElement, tied to the FBJ cost-table type, the composite and its grid viewer.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.shell.costtab.expr.ExpressionDialog;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FBJExprCellEditor extends DialogCellEditorEx {
	private static String COSTTAB_TYPE = "FBJ";
	private ExpressionDialog dialog;
	private FBJCostTabGridComposite composite;
	private Object element;
	private ExpressionDialog.ExprType type;

	public FBJExprCellEditor(Composite parent, FBJCostTabGridComposite composite, ExpressionDialog.ExprType type) {
		super(parent);
		this.composite = composite;
		this.type = type;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		dialog = new ExpressionDialog(ShellUtils.getPrimaryShell(), type);
		if (dialog == null) {
			return null;
		}
		if (cellEditorWindow != null && !cellEditorWindow.isDisposed() && composite != null && !composite.isDisposed()) {
			dialog.setElement(element);
			dialog.setFlatCostTabType(COSTTAB_TYPE);
			dialog.setCostTabComposite(composite);
			dialog.setGridTreeViewer(composite.getGridTreeViewer());
			dialog.open();
		}
		return null;
	}

	/**
	 * Must be called before the dialog opens, because openDialogBox hands this element to the
	 * dialog.
	 */
	public void setElement(Object element) {
		this.element = element;
	}

}
