/*
 * Asks for a new print-scheme name and checks it as the user types, enabling OK only while the
 * check returns no message. A name is refused if it is empty or equal to the tip text, fails the
 * file-name check, equals the reserved "工程打印方案", or is already known to ReportManager. On OK the
 * text is copied into newName, which getNewName returns after the dialog closes.
 */
package com.drametia.atom.shell.report.dialog;

import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.VerifyComposite;
import com.drametia.basic.ui.widget.VerifyResult;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class InputSchemeNameDialog extends CommonDialog {
	private boolean override = false;
	private String newName = "";
	VerifyComposite txtNewName;

	public InputSchemeNameDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * 创建对话框面板
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 20;

		cmpContainer.setLayout(layout);
		txtNewName = new VerifyComposite(cmpContainer, "新方案名称:", "请输入新方案名称",
				SWT.NONE) {
			protected void verifyInput(VerifyResult result, String value) {
				// The placeholder tip shown in an empty field counts as an empty name.
				if (value.equals(tipMsg)) {
					value = "";
				}
				if (StringUtil.isStringEmptyOrNull(value)) {
					result.setComplete(false);
					result.setMsg("方案名称不能为空。");
				} else if (!FileUtil.checkFileNameLegality(value)) {
					result.setComplete(false);
					result.setMsg("方案名称包含非法字符。");
				} else if ("工程打印方案".equals(value)) {
					result.setComplete(false);
					result.setMsg("【工程打印方案】为系统保留项，不能作为方案名称");
				} else if (ReportManager.getInstance().hasSchemeName(
						txtNewName.getValue())) {
					result.setComplete(false);
					result.setMsg("方案名称已存在，请重新设置方案名称");
				} else {
					result.setComplete(true);
					result.setMsg("");
				}
			}

			protected void addTxtNameListener(final HTipText txt) {
				txt.addVerifyListener(new VerifyListener() {
					public void verifyText(VerifyEvent e) {
						// A verify event fires before the edit is applied, so the candidate is the
						// current text with the inserted text appended: "Sal" plus a typed "e"
						// checks "Sale". A deletion carries empty text, so the text before removal
						// is checked, and the key-release listener below checks the result
						// afterwards.
						String addText = e.text;
						if (!StringUtil.isStringEmptyOrNull(addText)) {
							addText = txt.getRealText() + addText;
						} else {
							addText = txt.getRealText();
						}

						verify(addText);
						afterVerify(result);
					}
				});
				txt.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						verify(txt.getRealText());
						afterVerify(result);
					}
				});
			}
		};
		txtNewName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}

	/**
	 * Enables OK exactly when the result message is empty; a null result is ignored.
	 */
	final void afterVerify(VerifyResult vResult) {
		if (vResult == null) {
			return;
		}

		Button button = this.getButton(IDialogConstants.OK_ID);
		// The button can be missing while the dialog area is being built, since JFace creates the
		// button bar afterwards.
		if (button != null) {
			button.setEnabled(StringUtil.isStringEmptyOrNull(vResult.getMsg()));
		}
	}

	@Override
	protected void okPressed() {
		// Keeps the dialog open with a notice when OK is reached with no name.
		if (StringUtil.isStringEmptyOrNull(txtNewName.getValue())) {
			DialogAssistant.openInfomation("请输入报表方案名称。");
			return;
		}
		override = false;
		// Copied before super.okPressed closes the dialog and disposes the text widget.
		newName = txtNewName.getValue();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("另存为打印方案");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 150);
	}

	public String getNewName() {
		return newName;
	}

	public boolean isOverride() {
		return override;
	}

}
