/*
 * Dialog that asks for a name and a calculation expression for a new statistics item; okPressed
 * only closes it when neither field is empty, and the caller then reads both through getName and
 * getExp.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class AddFeeItemDialog extends CommonDialog {
	private HText txtName, txtExp;
	private String name, exp;

	public AddFeeItemDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Group group = new Group(container, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setText("添加统计项");
		group.setLayout(new GridLayout(2, false));

		new HLabel(group, SWT.NONE).setText("名称");
		txtName = new HText(group, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new HLabel(group, SWT.NONE).setText("计算式");
		txtExp = new HText(group, SWT.BORDER);
		txtExp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return container;
	}

	@Override
	protected void okPressed() {
		// The values are captured before the check, so the getters reflect the last OK attempt
		// even when the dialog stays open.
		name = txtName.getText();
		exp = txtExp.getText();
		if (StringUtil.isStringEmptyOrNull(name) || StringUtil.isStringEmptyOrNull(exp))
			return;
		super.okPressed();
	}

	public String getName() {
		return name;
	}

	public String getExp() {
		return exp;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 300 by 200 pixels in place of the computed default.
		return new Point(300, 200);
	}
}
