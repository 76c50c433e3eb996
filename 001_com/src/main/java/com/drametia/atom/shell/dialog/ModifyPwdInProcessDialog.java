/*
 * Collects the old password, a new one and its repeat in a dialog and, on confirm, saves the new
 * password into the active project's survey. The stored old value passed to the constructor is
 * compared with the MD5 of what is typed. Spaces are kept out of the new fields while typing and
 * stripped from all three fields on focus loss. The dialog closes only after the save reports no
 * error.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ModifyPwdInProcessDialog extends CommonDialog {

	private Text txtOld;
	private Text txtNew;
	private Text txtNewRep;
	private Label lblNotify;
	
	/**
	 * Stored value compared in checkOldPwd with the MD5 of the typed old password; null or empty
	 * means the project has no password.
	 */
	private String oldPwdSurvey;

	public ModifyPwdInProcessDialog(Shell parentShell, String oldPwdSurvey) {
		super(parentShell);
		this.oldPwdSurvey = oldPwdSurvey;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确认", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new GridLayout(3, false));
		
		lblNotify = new Label(cmpContainer,SWT.NONE);
		lblNotify.setText("  注意：如果当前工程密码非空，请输入工程原密码。");
		lblNotify.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,true,false,3,1));
		
		Label lblOldPwd = new Label(cmpContainer,SWT.NONE);
		lblOldPwd.setLayoutData(new GridData(SWT.TRAIL,SWT.CENTER,false,false,1,1));
		lblOldPwd.setText("　原　密　码");
		txtOld = new Text(cmpContainer,SWT.BORDER | SWT.PASSWORD);
		txtOld.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		// The old-password field only strips spaces when it loses focus; unlike the new fields,
		// spaces can still be typed into it.
		txtOld.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				Text text = (Text) e.widget;
				String pwd = text.getText();
				pwd = pwd.replaceAll(" ", "");
				text.setText(pwd);
			}
			public void focusGained(FocusEvent e) {}
		});
		Label lblNoteOld = new Label(cmpContainer,SWT.NONE);
		lblNoteOld.setText("　");
		lblNoteOld.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		Label lblNewPwd = new Label(cmpContainer,SWT.NONE);
		lblNewPwd.setLayoutData(new GridData(SWT.TRAIL,SWT.CENTER,false,false,1,1));
		lblNewPwd.setText("　新　密　码");
		txtNew = new Text(cmpContainer,SWT.BORDER | SWT.PASSWORD);
		GridData griddata = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		// The minimum width applies to the middle column shared by all three text fields, keeping
		// it at least 320 pixels wide.
		griddata.minimumWidth = 320;
		txtNew.setLayoutData(griddata);
		buildTextEvent(txtNew);
		Label lblNoteNew = new Label(cmpContainer,SWT.NONE);
		lblNoteNew.setText("　");
		lblNoteNew.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));

		Label lblNewPwdRep = new Label(cmpContainer,SWT.NONE);
		lblNewPwdRep.setLayoutData(new GridData(SWT.TRAIL,SWT.CENTER,false,false,1,1));
		lblNewPwdRep.setText("　确认新密码");
		txtNewRep = new Text(cmpContainer,SWT.BORDER | SWT.PASSWORD);
		txtNewRep.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		buildTextEvent(txtNewRep);
		Label lblNoteNewRep = new Label(cmpContainer,SWT.NONE);
		lblNoteNewRep.setText("　");
		lblNoteNewRep.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		cmpContainer.pack();
		return cmpContainer;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("修改密码");
	}
	
	/**
	 * Applied to both new-password fields: the key listener cancels a typed space, and focus loss
	 * removes spaces that arrive another way, such as pasting.
	 */
	private void buildTextEvent(Text text) {
		text.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				Text text = (Text) e.widget;
				String pwd = text.getText();
				pwd = pwd.replaceAll(" ", "");
				text.setText(pwd);
			}
			public void focusGained(FocusEvent e) {}
		});
		text.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				String str=Character.toString(e.character);
				e.doit=!str.matches(" ");
			}
		});
	}
	
	/**
	 * Checks run in order: the two new entries must match, then the old password must be accepted,
	 * then the save must report no error; only then does the dialog close. On a mismatch focus
	 * goes to the repeat field when it is empty, otherwise to the first new field.
	 */
	protected void okPressed() {
		if(!txtNew.getText().equals(txtNewRep.getText())) {
			DialogAssistant.openInfomation("前后输入的密码不一致，请确认。");
			if(txtNewRep.getText().equals("")) {
				txtNewRep.setFocus();
			}else {
				txtNew.setFocus();
			}
		}else {
			// Continues when a stored password exists or the old field is empty; with no stored
			// password but typed old text the user is told the project's password is empty.
			if(!StringUtil.isStringEmptyOrNull(oldPwdSurvey) || txtOld.getText().isEmpty()) {
				try {
					if(checkOldPwd(oldPwdSurvey)) {
						StringBuffer sb = new StringBuffer();
						changePwd2File(txtNew.getText(),sb);
						if(sb.length() > 0 ) {
							DialogAssistant.openInfomation(sb.toString());
						}else {
							// An empty new password closes the dialog without the success message.
							if(!txtNew.getText().isEmpty()) {
								DialogAssistant.openInfomation("密码修改成功。");
							}
							super.okPressed();
						}
					}else {
						DialogAssistant.openInfomation("原密码输入错误，请重试。");
						txtOld.setFocus();
					}
				} catch (RemoteBusinessException e) {
					DialogAssistant.openInfomation(e.getMessage());
				}
			}else {
				DialogAssistant.openInfomation("工程原密码为空。");
				txtOld.setFocus();
				txtOld.selectAll();
			}
		}
	}
	
	/**
	 * Writes the password through ProjectContentService for the active project's survey and
	 * reports failure by appending a message to sb, both when the call returns false and when it
	 * throws, so okPressed only has to check sb's length.
	 */
	private void changePwd2File(String newPwd,StringBuffer sb) {
		ProgressDialog progress = new ProgressDialog(null,"保存工程密码");
		progress.setCancelable(false);
		try {
			boolean result = ProjectContentService.addPwd2Survey(ProjectHelperManager.getInstance().getActiveProjectHelper().getProject().getSurvey(), newPwd);
			if(!result) {
				sb.append("修改工程密码失败");
			}
		}catch (Exception e) {
			e.printStackTrace();
			sb.append("修改工程密码失败");
		}
	}
	
	/**
	 * With a stored value, passes only when it equals the MD5 of the typed text; with none, passes
	 * only when the old field is empty.
	 */
	private boolean checkOldPwd(String oldPwd) {
		boolean result = false;
		if(oldPwd != null && !"".equals(oldPwd)) {		
			if(oldPwd.equals(MD5Util.getMD5(txtOld.getText()))) {
				result = true;
			}
		}else {
			if(txtOld.getText().isEmpty()) return true;
		}
		return result;
	}
}
