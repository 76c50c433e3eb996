/*
 * Collects a new password twice, with both fields masked, and saves it into the active project's
 * survey through ProjectContentService.addPwd2Survey. Spaces are blocked while typing and removed
 * when a field loses focus. On OK, the two fields must match. Save failures are collected in a
 * StringBuffer; while the buffer has text, the dialog stays open and shows that text.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 密码设置弹框
 *
 */
public class PswSetterDialog extends CommonDialog {
	private Text txtNewPwd;
	private Text txtRepPwd;
	private String password;

	public String getPassword() {
		return password;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(300, 190);
	}

	private Composite createBodyArea(Composite parent){
		Composite container = new Composite(parent, SWT.NONE);
		// Four columns per row. The first row holds four empty labels as a spacer. The next row
		// holds a caption, a text field spanning two columns and a notify label, so 1+2+1 = 4. The
		// same pattern repeats for the confirm field.
		container.setLayout(new GridLayout(4,false));
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new  Label(container, SWT.NONE);

		Label lblNewPwd = new Label(container, SWT.NONE);
		lblNewPwd.setText("　密    码");
		txtNewPwd = new Text(container,SWT.BORDER | SWT.PASSWORD);
		txtNewPwd.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false,2,1));
		buildTextEvent(txtNewPwd);
		Label lblNotify = new Label(container, SWT.NONE);
        // The notify label only fills the fourth column; its text starts empty and its foreground
        // is red.
        lblNotify.setText("");
        lblNotify.setForeground(ResourceManager.getColor(255, 0, 0));
        
		new Label(container, SWT.NONE);
		new  Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new  Label(container, SWT.NONE);
		
		Label lblRepPwd = new Label(container, SWT.NONE);
		lblRepPwd.setText("　确认密码");
		txtRepPwd = new Text(container,SWT.BORDER | SWT.PASSWORD);
		txtRepPwd.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false,2,1));
		buildTextEvent(txtRepPwd);
		Label lblNotify2 = new Label(container, SWT.NONE);
		lblNotify2.setText("");
        lblNotify2.setForeground(ResourceManager.getColor(255, 0, 0));
		return container;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		// FillLayout makes the body fill the dialog area, and pack sizes it to its contents.
		cmpContainer.setLayout(new FillLayout());
		createBodyArea(cmpContainer);
		cmpContainer.pack();
		return cmpContainer;	}

	public PswSetterDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置密码");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "确定", true);
		createButton(parent, CANCEL, "取消", false);
	}

	@Override
	protected void okPressed() {
		// On a mismatch, the dialog stays open. Focus goes to the confirm field when that field is
		// empty, for example "abc" against "", and to the first field otherwise.
		if(!(txtNewPwd.getText().equals(txtRepPwd.getText()))){
			DialogAssistant.openInfomation("前后输入的密码不一致，请确认。");
			if(txtRepPwd.getText().equals("")){
				txtRepPwd.setFocus();
			}else{
				txtNewPwd.setFocus();
			}
			return;
		}
		// changePwd2File appends failure text to the buffer, so a non-empty buffer means the save
		// failed and the dialog must stay open.
		StringBuffer sb = new StringBuffer();
		changePwd2File(txtNewPwd.getText(), sb);
		if(sb.length()>0){
			DialogAssistant.openInfomation(sb.toString());
			return;
		}
		// When both fields are empty, the empty string is still saved, but no success message is
		// shown.
		if(!txtNewPwd.getText().isEmpty()){
			DialogAssistant.openInfomation("密码修改成功。");
		}
		super.okPressed();
	}
	
	/**
	 * 将密码保存到当前工程，失败信息写入sb
	 * @param newPwd
	 * @param sb
	 */
	private void changePwd2File(String newPwd, StringBuffer sb) {
		ProgressDialog prgs = new ProgressDialog(null, "保存工程密码");
		prgs.setCancelable(false);
		try {
			
			// The password goes into the active project's survey. A false result and any exception
			// both produce the same failure text.
			boolean result = ProjectContentService.addPwd2Survey(
					ProjectHelperManager.getInstance()
							.getActiveProjectHelper().getProject()
							.getSurvey(),
					newPwd);
			if (!result) {
				sb.append("修改工程密码失败");
			}

		} catch (Exception e) {
			e.printStackTrace();
			sb.append("修改工程密码失败");
		}
	}

	/**
	 * 禁止输入空格，失去焦点时去除空格
	 * @param text
	 */
	private void buildTextEvent(Text text) {
		
		 text.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}
			public void keyPressed(KeyEvent e) {
				// Setting doit to false cancels a typed space. Text that is pasted does not pass
				// through this check, which is why focusLost strips spaces as well.
				String str = Character.toString(e.character); 
				e.doit = !str.matches(" "); 
				}
			   });
		 text.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					Text text = (Text)e.widget;
					String pwd = text.getText();
					// Removes every space, so "a b " becomes "ab"; a single space is a literal
					// match in the regex.
					pwd = pwd.replaceAll(" ", "");
					text.setText(pwd);
				}
				
				@Override
				public void focusGained(FocusEvent e) {
					
				}
			});
	}

}
