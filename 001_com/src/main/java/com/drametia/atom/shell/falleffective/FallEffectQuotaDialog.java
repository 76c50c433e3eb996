/*
 * Hosts the quota check grid in a 400 by 400 dialog and adds select-all, invert and
 * restore-default buttons to the button bar, each forwarding to the matching action on the grid
 * composite. The two lists given to the constructor are handed unchanged to that composite, which
 * edits the links between them in place. Because of that, the standard bar holds only a close
 * button and there is no separate commit step.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 查看定额对话框
 *
 */
public class FallEffectQuotaDialog extends CommonDialog {
	/**
	 * Built in createDialogArea; the button listeners reach it only when clicked, after the dialog
	 * area exists.
	 */
	private FallEffectQuotaComposite quotaComposite;

	private SortLinkerList sortLinkerList;
	private QuotaWrapperList quotaWrapperList;

	public FallEffectQuotaDialog(Shell parentShell,
			SortLinkerList sortLinkerList, QuotaWrapperList quotaWrapperList) {
		super(parentShell);
		this.sortLinkerList = sortLinkerList;
		this.quotaWrapperList = quotaWrapperList;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("查看定额");
	}

	protected Point getInitialSize() {
		return new Point(400, 400);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);

		// The composite edits the shared lists directly, so every check change takes effect at
		// once.
		quotaComposite = new FallEffectQuotaComposite(composite,
				sortLinkerList, quotaWrapperList);
		quotaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		return composite;
	}

	// 此方法用于创建定制的按钮组合
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		// The parent's column count is raised just above so this extra composite gets its own cell
		// in the same row instead of wrapping to a new one.
		createButtonComposite(parent);
	}

	private void createButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Three columns, one per button, so all three sit in a single row.
		GridLayout glComposite = new GridLayout(3, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button btnSelectAll = new Button(composite, SWT.PUSH);
		btnSelectAll.setText("全选");
		btnSelectAll.addSelectionListener(addSelAllListener());
		Button btnSelectInverse = new Button(composite, SWT.PUSH);
		btnSelectInverse.setText("反选");
		btnSelectInverse.addSelectionListener(addSelInverseListener());
		Button btnRestoreDefault = new Button(composite, SWT.PUSH);
		btnRestoreDefault.setText("恢复默认");
		btnRestoreDefault.addSelectionListener(addRestoreListener());
	}

	// 此方法用于创建按钮栏中的按钮
	protected void createButtonsForButtonBar(Composite parent) {
		// CANCEL_ID is used for closing; edits are already applied by the composite, so nothing is
		// lost by cancelling.
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", true);
	}

	// 此方法用于创建按钮栏
	protected Control createButtonBar(Composite parent) {
		// Delegates to CommonDialog's custom bar builder instead of the default JFace bar.
		return super.createCustomButtonBar(parent);
	}

	private SelectionAdapter addRestoreListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Exceptions from the action are printed and swallowed so they do not propagate
				// out of the SWT event handler.
				try {
					quotaComposite.doBtnRestoreDefaultAction();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	private SelectionAdapter addSelInverseListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					quotaComposite.doBtnSelectInverseAction();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	private SelectionAdapter addSelAllListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					quotaComposite.doBtnSelectAllAction();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}
}
