/*
 * Modal picker that lists the given TZXM records and lets the user choose some to add. The
 * constructor's records become the grid input in createMainArea. Pressing 添加 reads the grid
 * selection and closes only if something was chosen. Afterwards the caller reads the choice
 * through getNeedAddItems.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AddTZXMDialog extends CommonDialog {

	private AddTZXMComposite mainComposite;
	private Button addBtn;
	/** 特征项表格方案 */
	private static final String FEATURE_GRID_SCHEME = "recordFeatureScheme.xml";
	private List<TZXM> needAddItems;
	private List<TZXM> tzxms;

	public AddTZXMDialog(Shell parentShell, List<TZXM> tzxms) {
		super(parentShell);
		this.tzxms = tzxms;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createMainArea(composite);
		return composite;
	}

	private void createMainArea(Composite composite) {
		composite.setLayout(new GridLayout());
		mainComposite = new AddTZXMComposite(composite, SWT.NONE, FEATURE_GRID_SCHEME);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mainComposite.setInput(tzxms);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		addBtn = createButton(parent, IDialogConstants.OK_ID, "添加", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	@Override
	protected void okPressed() {
		// Stored before the check so the field reflects the latest press; when the check fails,
		// the dialog shows a prompt and stays open.
		needAddItems = mainComposite.getSelectionItem();
		if (CollectionUtil.isEmpty(needAddItems)) {
			DialogAssistant.openInfomation("请选择要添加的特征项");
			return;
		}
		// close() is called directly instead of super.okPressed(), so the chosen items reach the
		// caller only through getNeedAddItems.
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("添加特征项");
	}

	protected Point getInitialSize() {
		return new Point(380, 350);
	}

	public List<TZXM> getNeedAddItems() {
		// Holds a list only if the dialog was closed through 添加 with a selection. After a cancel
		// it is either unset or still holds the null from an empty press.
		return needAddItems;
	}
}
