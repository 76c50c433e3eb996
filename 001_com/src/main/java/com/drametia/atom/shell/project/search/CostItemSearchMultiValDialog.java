/*
 * Lets the user enter several search values for one property, one per line, and hands them back
 * joined by '|'. The value passed to the constructor is split on '|' into lines for editing. It is
 * replaced only when OK is pressed, so after cancel getSearchValue still returns the original
 * string.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CostItemSearchMultiValDialog extends CommonDialog {
	private String type;
	private String prop;
	private Text searchText;
	private String value;

	public CostItemSearchMultiValDialog(Shell parentShell, String type, String prop, String value) {
		super(parentShell);
		this.type = type;
		this.prop = prop;
		this.value = value;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		HLabel label = new HLabel(container, SWT.NONE);
		// The type and property names are put into the prompt text exactly as given.
		label.setText(new StringBuilder("请输入要查找的").append(type).append("的").append(prop).append(",一行一个：").toString());
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

		searchText = new Text(container, SWT.MULTI | SWT.V_SCROLL);
		searchText.setLayoutData(new GridData(GridData.FILL_BOTH));
		initSearchValues();
		return container;
	}

	private void initSearchValues() {
		searchText.setText("");
		if (StringUtil.isStringEmptyOrNull(value)) {
			return;
		}
		searchText.setText(value.replace("|", "\n"));
	}

	/**
	 * Configure the shell
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("多项查找");
	}

	/**
	 * The entered search values, separated by '|'.
	 * 
	 * @return String
	 */
	public String getSearchValue() {
		return value;
	}

	/**
	 * Return the initial size of the dialog
	 * 
	 * @return Point
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(300, 400);
	}

	@Override
	protected void okPressed() {
		buildResult();
		super.okPressed();
	}

	/**
	 * Removes carriage returns, splits on newlines, trims each line, skips blank ones and joins
	 * the rest with '|'. For example, "a\r\n  b \n\n" gives "a|b", and an empty box gives "".
	 */
	private void buildResult() {
		String[] texts = searchText.getText().replace("\r", "").split("\n");
		StringBuilder sb = new StringBuilder();
		for (String text : texts) {
			String trim = text.trim();
			if ("".equals(trim))
				continue;
			sb.append(trim).append("|");
		}
		// Each kept entry adds at least two characters, so a non-empty builder always ends with a
		// separator to remove.
		if (sb.length() > 1)
			sb.deleteCharAt(sb.length() - 1);
		value = sb.toString();
	}

	/**
	 * Create contents of the button bar
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
