/*
 * Asks for the password of a protected project file and closes with OK only when the MD5 of the
 * input matches the digest stored in the file. The stored digest is read lazily through
 * ProjectZipUtil and cached in filePassword. isEncrypted shares that cache, so the file is read at
 * most once per dialog. A wrong entry keeps the dialog open and selects the text for retyping;
 * Cancel closes without any check.
 */
package com.drametia.mole.project.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.encrypt.MD5Util;

/**
 * 打开设了密码的工程前核对密码：密码正确时以 OK（0）关闭
 */
public class CheckPasswordDialog extends CommonDialog {

	private final ProjectDataModel pdm;

	/** 工程文件中保存的密码（MD5） */
	private String filePassword;

	private Text txtPassword;

	public CheckPasswordDialog(Shell parentShell, ProjectDataModel pdm) {
		super(parentShell);
		this.pdm = pdm;
	}

	/**
	 * 工程文件是否设了密码
	 */
	public boolean isEncrypted() {
		String pwd = getFilePassword();
		return pwd != null && !pwd.isEmpty();
	}

	private String getFilePassword() {
		// null means the digest has not been read yet. A missing file, a failed read or a null
		// result all become an empty string, which isEncrypted treats as no password, and the
		// cache is then never null again.
		if (filePassword == null) {
			try {
				File file = pdm == null ? null : pdm.getSavePath();
				filePassword = file == null ? "" : ProjectZipUtil.getProjectPwd(file);
			} catch (Exception e) {
				filePassword = "";
			}
			if (filePassword == null) {
				filePassword = "";
			}
		}
		return filePassword;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("输入工程密码");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		Label lblFile = new Label(container, SWT.NONE);
		lblFile.setText(String.format("工程【%s】已设置密码，请输入密码：", pdm == null ? "" : pdm.getFileName()));
		lblFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
		Label lblPwd = new Label(container, SWT.NONE);
		lblPwd.setText("密　码");
		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	@Override
	protected void okPressed() {
		// Every space is removed before hashing, so " ab c" is checked as "abc". The digest is
		// compared with the stored value by exact string equality.
		String input = txtPassword.getText().replaceAll(" ", "");
		if (getFilePassword().equals(MD5Util.getMD5(input))) {
			super.okPressed();
			return;
		}
		DialogAssistant.openInfomation("密码错误，请重新输入。");
		txtPassword.setFocus();
		txtPassword.selectAll();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(380, 180);
	}
}
