/*
 * Modal dialog titled "计算公式", 700 by 500 pixels, that hosts a QtyExprTypeComposite built for the
 * given QtyExpression. When OK is pressed it copies the composite's formula and expression type
 * into its own fields, so callers read them through the getters after the dialog closes. Its
 * button bar holds a "公式带注释" checkbox bound to the CostItemUtil remark flag, followed by OK and
 * Cancel.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class QtyExprDialog extends CommonDialog {
	/** 计算公式类型composite **/
	private QtyExprTypeComposite exprTypeComposite;
	private Formula formula;

	private QtyExpression qtyExpression;
	private String exprType;

	/**
	 * This constructor leaves qtyExpression null, and the composite is then built with a null
	 * expression.
	 */
	public QtyExprDialog(Shell parentShell) {
		super(parentShell);
	}

	public QtyExprDialog(Shell parentShell, QtyExpression qtyExpression) {
		this(parentShell);
		this.qtyExpression = qtyExpression;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);

		exprTypeComposite = new QtyExprTypeComposite(container, SWT.NONE, qtyExpression);
		exprTypeComposite.setLayout(new GridLayout());
		GridData gd_compositeForm = new GridData(GridData.FILL_BOTH);
		exprTypeComposite.setLayoutData(gd_compositeForm);

		return container;
	}

	@Override
	protected void okPressed() {
		// The values are copied before super.okPressed(), which closes the dialog; after that the
		// composite's widgets can no longer be read.
		formula = exprTypeComposite.getFormula();
		exprType = exprTypeComposite.getExprType();

		super.okPressed();
	}

	/**
	 * Left empty because createButtonBar builds all of its own buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite cmpbar = new Composite(parent, SWT.NONE);
		cmpbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Three columns hold the checkbox, OK and Cancel, in that order.
		cmpbar.setLayout(new GridLayout(3, false));

		// The checkbox starts from the current remark flag, and its listener writes each toggle at
		// once, so Cancel does not undo a change.
		Button btnRemark = WidgetFactory.createCheckButton(cmpbar, "公式带注释", CostItemUtil.isExprRemark(), buildRemarkListener());

		// Only the checkbox grabs extra width, and END alignment pushes all three controls to the
		// right edge.
		btnRemark.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

		// Add the buttons to the button bar.
		Button btnAdjust = super.createButton(cmpbar, IDialogConstants.OK_ID, "  确 定  ", true);
		btnAdjust.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		Button btnCancel = super.createButton(cmpbar, IDialogConstants.CANCEL_ID, "  取 消  ", false);
		btnCancel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		return cmpbar;
	}

	private SelectionListener buildRemarkListener() {
		SelectionListener listener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				CostItemUtil.setExprRemark(button.getSelection());
			}

		};
		return listener;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("计算公式");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(700, 500);
	}

	/**
	 * Null unless OK was pressed.
	 */
	public Formula getFormula() {
		return formula;
	}

	/**
	 * Null unless OK was pressed.
	 */
	public String getExprType() {
		return exprType;
	}
}
