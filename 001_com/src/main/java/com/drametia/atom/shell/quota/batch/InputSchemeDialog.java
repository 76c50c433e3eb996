/*
 * Collects a name and a description for saving a user scheme. Each edit of the name runs the
 * validator from buildValidator. setErrorMessage then shows the result under the name field and
 * enables the OK button only when there is no message. On OK, buttonPressed copies both texts into
 * fields before the dialog closes, so callers read them through getSchemeName and getSchemeInfo
 * after open returns. On any other button both fields are set to null.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * @Description 输入方案对话框
 */
public class InputSchemeDialog extends CommonDialog {

	private Text         txtInfo;
	private String       schemeInfo      = "";
	private Text         txtName;
	/**
	 * Filled from the text fields by buttonPressed: empty until then, the typed text after OK, and
	 * null after any other button.
	 */
	private String       schemeName      = "";
	/**
	 * Last message passed to setErrorMessage; null means the current name passed validation.
	 */
	private String       errorMessage;
	private Label        errorMessageLabel;
	/**
	 * Built once for each dialog; validateInput skips validation while this is null.
	 */
	private IInputValidator validator = buildValidator();

	public InputSchemeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("存为用户方案");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Three columns: caption, input and red asterisk. The error label and the spacer span all
		// three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = this.convertVerticalDLUsToPixels(7);
		layout.marginWidth = this.convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = this.convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = this.convertHorizontalDLUsToPixels(4);
		composite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		createMain(composite);
		return composite;
	}

	private void createMain(Composite composite) {
		Label label = new Label(composite, SWT.WRAP);
		label.setText("方案名称：");
		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, true,
				1, 1);
		label.setLayoutData(gridData);
		txtName = new Text(composite, SWT.BORDER);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.CENTER, true, true, 1, 1);
		gridData.widthHint = 270;
		txtName.setTextLimit(50);
		txtName.setLayoutData(gridData);
		Label mustLabel = new Label(composite, SWT.NONE);
		mustLabel.setText("*");
		mustLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true,
				true, 1, 1));
		mustLabel.setForeground(ResourceManager.getColor(255, 0, 0));

		errorMessageLabel = new Label(composite, SWT.NONE);
		errorMessageLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER,
				true, true, 3, 1));
		errorMessageLabel.setForeground(ResourceManager.getColor(255, 0, 0));
		// errorMessage is still null here, so the label gets a blank two-line text and is hidden.
		// The button bar does not exist yet, so getButton finds no OK button and only the label is
		// touched.
		setErrorMessage(errorMessage);
		// Re-validates on every change to the name, which also enables or disables OK.
		txtName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		Label spaceLabel = new Label(composite, SWT.WRAP);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.CENTER, true, true, 3, 1);
		gridData.heightHint = 10;
		spaceLabel.setLayoutData(gridData);

		label = new Label(composite, SWT.WRAP);
		label.setText("方案说明：");
		gridData = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, true, 1,
				1);
		label.setLayoutData(gridData);
		txtInfo = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		// FILL_BOTH lets the description box take extra height when the dialog is resized.
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 60;
		txtInfo.setLayoutData(gridData);
		txtInfo.setTextLimit(255);
		txtInfo.setText("用户方案");
	}


	private static IInputValidator buildValidator() {
		return new IInputValidator() {
			@Override
			public String isValid(String fileName) {
				if (fileName == null || StringUtil.isStringEmptyOrNull(fileName)) {
					return "方案名称为空，请重新输入方案名称！";
				}
				if (!StringUtil.isWin32Valid(fileName)) {
					return "方案名称不能包含非法字符 \\/:*?\"<>|";
				}
				// A name is rejected when a file named name plus .h2.db already exists in either
				// the system scheme folder or the user scheme folder; for the input abc, the file
				// looked for is abc.h2.db.
				File sysFile = new File(SystemPathInfo.getQuotaReplaceSchemeFolder() + "系统方案");
				String fileAllName = fileName + ".h2.db";
				if (isExist(fileAllName, sysFile)) {
					return "方案名称已存在！";
				}
				File userFile = new File(SystemPathInfo.getUserQuotaReplaceSchemeFolder() + "用户方案");
				if (isExist(fileAllName, userFile)) {
					return "方案名称已存在！";
				}
				return null;
			}

			// Returns false when the folder is missing or lists no entries; otherwise compares
			// each entry's name with the full file name through StringUtil.sameStr.
			private boolean isExist(String name, File file) {
				if (!file.exists()) {
					return false;
				}
				File[] listFiles = file.listFiles();
				if (CollectionUtil.isEmpty(listFiles)) {
					return false;
				}
				for (File childFile : listFiles) {
					if (StringUtil.sameStr(childFile.getName(), name))
						return true;
				}
				return false;
			}
		};
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The texts are read before super.buttonPressed, which closes the dialog and disposes
			// the widgets.
			schemeName = txtName.getText();
			schemeInfo = txtInfo.getText();
		} else {
			schemeName = null;
			schemeInfo = null;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// schemeName starts as an empty string rather than null, so the name field is set to it
		// and selected on first display.
		txtName.setFocus();
		if (schemeName != null) {
			txtName.setText(schemeName);
			txtName.selectAll();
		}
	}

   protected void validateInput() {
	    String errorMessage = null;
	    if (this.validator != null) {
	      errorMessage = this.validator.isValid(txtName.getText());
	    }
	    setErrorMessage(errorMessage);
    }

	  /**
	   * A null message gives the label a blank two-line text and hides it. A whitespace-only
	   * message also hides the label, but because it is non-null it still disables OK. The
	   * disposed check lets this run after the widgets are gone.
	   */
	  private void setErrorMessage(String errorMessage) {
	    this.errorMessage = errorMessage;
	    if (errorMessageLabel != null && !errorMessageLabel.isDisposed()) {
	      errorMessageLabel.setText((errorMessage == null) ? " \n " : errorMessage);
	      errorMessageLabel.update();
	      boolean hasError = (errorMessage != null) && (StringConverter.removeWhiteSpaces(errorMessage).length() > 0);
	      errorMessageLabel.setEnabled(hasError);
	      errorMessageLabel.setVisible(hasError);
	      errorMessageLabel.getParent().update();
	      Control button = getButton(IDialogConstants.OK_ID);
	      if (button != null) {
		        button.setEnabled(errorMessage == null);
	      }
	    } 
      }
	  
	/**
	 * Passes schemeInfo through StringUtil.getStringWhetherNull, whereas getSchemeName returns the
	 * raw field, which is null after a non-OK button.
	 */
	public String getSchemeInfo() {
		return StringUtil.getStringWhetherNull(schemeInfo);
	}

	public String getSchemeName() {
		return schemeName;
	}
}
