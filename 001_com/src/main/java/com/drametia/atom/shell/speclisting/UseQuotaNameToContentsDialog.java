/*
 * Asks a yes/no question about batch-setting the given name to use the quota name. When count is
 * positive it also offers two radio choices for quotas that lack a main material. The choice is
 * kept in option, which starts as ADD; okPressed switches it to IGNORE only when the ignore radio
 * exists and is selected, and getOption reads it after the dialog closes.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UseQuotaNameToContentsDialog extends CommonDialog {

	/**
	 * Number of selected quotas without a main material; zero or less hides the radio group and
	 * selects the smaller initial size.
	 */
	private int count;

	private Button btnAdd;

	private Button btnIgnore;

	/**
	 * Stays ADD when the dialog is cancelled or when no radio group was built.
	 */
	private ModifyZCOrSBUtil.UseOption option = ModifyZCOrSBUtil.UseOption.ADD;

	private String name;

	public ModifyZCOrSBUtil.UseOption getOption() {
		return option;
	}

	public UseQuotaNameToContentsDialog(Shell parentShell, int count, String name) {
		super(parentShell);
		this.count = count;
		this.name = name;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout gridData = new GridLayout();
		gridData.marginTop = 5;
		gridData.marginLeft = 5;
		gridData.marginRight = 5;
		composite.setLayout(gridData);

		createMain(composite);

		return composite;
	}

	private void createMain(Composite composite) {
		Label lblMsg = new HLabel(composite, SWT.NONE);
		lblMsg.setText(new StringBuilder("是否批量设置").append(name).append("使用定额名称？").toString());
		lblMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (count > 0) {
			createSetComposite(composite);
		}
	}

	private void createSetComposite(Composite composite) {
		Group group = new HGroup(composite, SWT.NONE);
		GridLayout gridData = new GridLayout(3, true);
		group.setLayout(gridData);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three equal columns hold the two radios side by side, leaving one spare cell.
		group.setText(new StringBuilder("选择的定额中有").append(count).append("条不含主材，请选择调整方式：").toString());

		btnAdd = new HButton(group, SWT.RADIO);
		btnAdd.setText("新增主材");
		btnAdd.setLayoutData(new GridData(GridData.FILL_BOTH));
		btnAdd.setSelection(true);

		btnIgnore = new HButton(group, SWT.RADIO);
		btnIgnore.setText("忽略");
		btnIgnore.setLayoutData(new GridData(GridData.FILL_BOTH));

		// This empty label sits after the group in the outer grid and takes a filling cell there.
		new Label(composite, SWT.NONE)
				.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	@Override
	protected void okPressed() {
		// btnIgnore is null when count was not positive, because createSetComposite never ran.
		if (btnIgnore != null) {
			if (btnIgnore.getSelection()) {
				option = ModifyZCOrSBUtil.UseOption.IGNORE;
			}
		}
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK and Cancel carry the yes and no labels, so okPressed is the yes path.
		createButton(parent, IDialogConstants.OK_ID, "是", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "否", false);
	}

	@Override
	protected Point getInitialSize() {
		if (count > 0)
			return new Point(550, 180);
		else
			return new Point(500, 150);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("提示信息");
	}

	@Override
	protected int getShellStyle() {
		// Only the close style bit is returned, so the shell has no resize style.
		return SWT.CLOSE;
	}
}
