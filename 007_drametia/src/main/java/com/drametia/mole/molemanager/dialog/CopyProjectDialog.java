/*
 * Dialog that asks for a new project file name when the current one clashes, checking the name as
 * the user types and producing a new ProjectDataModel on OK. createDialogArea pre-fills the field
 * with the source file name minus its extension and hooks validate to every edit; validate runs
 * checkName and enables or disables OK. okPressed builds the result from the source model with the
 * new name plus the source's extension. getCurPrjDataModel returns that result, or the source
 * model if OK never succeeded.
 */
package com.drametia.mole.molemanager.dialog;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 修改工程文件名称对话框：工作区中已存在同名工程文件时，让用户输入新的工程文件名称。
 * 确定后 {@link #getCurPrjDataModel()} 返回使用新名称的工程信息（原工程信息不变）。
 */
public class CopyProjectDialog extends Dialog {

	private final ProjectDataModel srcPdm;

	private final String title;

	private final String message;

	/**
	 * Stays null until okPressed accepts a name.
	 */
	private ProjectDataModel curPdm;

	private Text txtFileName;

	private Label lblError;

	public CopyProjectDialog(Shell parentShell, ProjectDataModel pdm, String title, String message) {
		super(parentShell);
		this.srcPdm = pdm;
		this.title = title;
		this.message = message;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite cmp = new Composite(area, SWT.NONE);
		cmp.setLayout(new GridLayout(2, false));
		cmp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblMsg = new Label(cmp, SWT.WRAP);
		// A null message shows as empty, so only the fixed prompt appears.
		lblMsg.setText((message == null ? "" : message) + "请修改工程文件名称。");
		GridData gdMsg = new GridData(GridData.FILL_HORIZONTAL);
		gdMsg.horizontalSpan = 2;
		gdMsg.widthHint = 320;
		lblMsg.setLayoutData(gdMsg);

		new Label(cmp, SWT.NONE).setText("工程文件名称");
		txtFileName = new Text(cmp, SWT.BORDER);
		txtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFileName.setText(baseName(srcPdm.getFileName()));
		// Selecting all lets typing replace the pre-filled name at once.
		txtFileName.selectAll();
		txtFileName.addModifyListener(e -> validate());

		lblError = new Label(cmp, SWT.WRAP);
		lblError.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData gdErr = new GridData(GridData.FILL_HORIZONTAL);
		gdErr.horizontalSpan = 2;
		lblError.setLayoutData(gdErr);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Runs once the OK button exists, so a pre-filled name that already clashes starts with OK
		// disabled.
		validate();
	}

	/**
	 * 新名称不能为空、不能含文件名非法字符、不能与工作区中已有文件同名
	 */
	private String checkName(String name) {
		if (name.isEmpty()) {
			return "工程文件名称不能为空";
		}
		// The name is rejected if any of the characters listed in the message appears anywhere in
		// it.
		if (name.matches(".*[\\\\/:*?\"<>|].*")) {
			return "工程文件名称不能包含下列字符：\\ / : * ? \" < > |";
		}
		// The clash check uses the source file's folder and the extension from extension(): name
		// "bridge" with source "old.ext" tests for "bridge.ext".
		if (new File(srcPdm.getFilePath(), name + extension()).exists()) {
			return "工作区中已存在相同文件名称的工程文件";
		}
		return null;
	}

	private void validate() {
		if (txtFileName == null || txtFileName.isDisposed()) {
			return;
		}
		String error = checkName(txtFileName.getText().trim());
		lblError.setText(error == null ? "" : error);
		// getButton returns null until the button bar has been created.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}
	}

	@Override
	protected void okPressed() {
		String name = txtFileName.getText().trim();
		// The name is checked again here, so OK never closes the dialog on a name that fails
		// checkName.
		if (checkName(name) != null) {
			return;
		}
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.assign(srcPdm);
		pdm.setFilePath(srcPdm.getFilePath());
		pdm.setFileName(name + extension());
		curPdm = pdm;
		super.okPressed();
	}

	private String extension() {
		String fileName = srcPdm.getFileName();
		// Requiring the dot at an index above 0 keeps a leading dot from counting: "a.b.ext" gives
		// ".ext", while ".ext" or a name with no dot falls back to FileExtension.FILE_EXTENSION.
		if (fileName != null && fileName.lastIndexOf('.') > 0) {
			return fileName.substring(fileName.lastIndexOf('.'));
		}
		return FileExtension.FILE_EXTENSION;
	}

	private static String baseName(String fileName) {
		if (fileName == null) {
			return "";
		}
		int pos = fileName.lastIndexOf('.');
		// The dot rule matches extension(), so "a.b.ext" gives "a.b", and a null name gives an
		// empty field.
		return pos > 0 ? fileName.substring(0, pos) : fileName;
	}

	/**
	 * @return 使用新名称的工程信息；未确定时为原工程信息
	 */
	public ProjectDataModel getCurPrjDataModel() {
		return curPdm == null ? srcPdm : curPdm;
	}
}
