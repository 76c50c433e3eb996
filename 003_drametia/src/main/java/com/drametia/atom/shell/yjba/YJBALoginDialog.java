/*
 * Shows a modal, fixed-layout login form for the YJBA service and reports whether the login
 * succeeded. createDialogArea fills the company, user and password boxes and the remember checkbox
 * from GlobalParams. doLogin then calls IYJBAService.login and writes the remembered values back
 * through setYJBALoginInfo. On success it closes the dialog through okPressed, and callers then
 * read isSuccessLogin. The close label cancels the dialog instead.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.gjmd.model.LoginInfo;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * YJBA工具登陆
 */
public class YJBALoginDialog extends CommonDialog {

	/**
	 * 是否登录成功
	 */
	private boolean successLogin = false;
	/**
	 * 登录信息
	 */
	private LoginInfo loginInfo;

	/** 企业名称文本框 */
	private Text txtCmp;
	/** 用户名文本框 */
	private Text txtUserName;
	/** 密码框 */
	private Text txtPwd;
	/** 自动登录 */
	private Button ckbRem;

	/** 登录服务 */
	private IYJBAService yjba;

	/**
	 * 创建登录对话框
	 * 
	 * @param parentShell
	 * @param yjba
	 */
	public YJBALoginDialog(Shell parentShell, IYJBAService yjba) {
		super(parentShell);
		this.yjba = yjba;
		// Replaces the shell style set by the base class with one that only blocks the rest of the
		// application until the dialog closes.
		setShellStyle(SWT.APPLICATION_MODAL);
	}

	/**
	 * 设置输入文本控件样式
	 * 
	 * @param txts
	 */
	private void setTxtColor(Text... txts) {
		// Returns when no text controls are given, so callers can pass an empty array.
		if (CollectionUtil.isEmpty(txts)) {
			return;
		}
		Font textFont = ResourceManager.getFont("微软雅黑", 11, SWT.NONE);
		Color textColor = ResourceManager.getColor(51, 51, 51);
		for (Text text : txts) {
			text.setFont(textFont);
			text.setForeground(textColor);
			text.setBackground(ColorUtils.COLOR_WHITE);
		}
	}

	@Override
	protected void paintDialogControl(Composite composite) {
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Forces child controls to inherit the container background, so the background image shows
		// behind labels and the checkbox.
		container.setBackgroundMode(SWT.INHERIT_FORCE);
		container.setBackgroundImage(ResourceManager.getImage("icons/yjba_back.png"));
		// A null layout means every control is placed by absolute setBounds coordinates inside the
		// 680x540 size from getInitialSize.
		container.setLayout(null);

		String companyName = GlobalParams.getParams().getProperty("YJBA_COMPANY_NAME");
		String userName = GlobalParams.getParams().getProperty("YJBA_USER_NAME");
		String userPwd = GlobalParams.getParams().getProperty("YJBA_USER_PWD");
		// Stored values fill the form before any control is built; a missing key gives an empty
		// box and an unchecked box.
		boolean autoLogin = GlobalParams.getParams().getBoolParam("YJBA_AUTO_LOGIN", false);

		// 企业名称
		txtCmp = new HTipText(container, SWT.BORDER, "请输入企业名称……");
		// Input boxes share x 366 and width 174, so they end at x 540, lined up with the login
		// button and the checkbox.
		txtCmp.setBounds(366, 295, 174, 23);
		txtCmp.setText(companyName == null ? "" : companyName);
		txtCmp.addTraverseListener(traverseListener);

		// 用户名
		txtUserName = new HTipText(container, SWT.BORDER, "请输入员工帐号……");
		txtUserName.setBounds(366, 343, 174, 23);
		txtUserName.setText(userName == null ? "" : userName);
		txtUserName.addTraverseListener(traverseListener);

		// 密码
		txtPwd = new HTipText(container, SWT.BORDER | SWT.PASSWORD, "请输入密码……");
		txtPwd.setBounds(366, 387, 174, 23);
		txtPwd.setText(userPwd == null ? "" : userPwd);

		// Styles all three boxes after their text is set, giving them white backgrounds that stand
		// out from the background image.
		setTxtColor(txtCmp, txtUserName, txtPwd);

		// 登录按钮
		Button btnLogin = new Button(container, SWT.NONE);
		btnLogin.setBounds(366, 445, 174, 35);
		btnLogin.setText("登录");
		btnLogin.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Lets Enter trigger a login when the button has focus; a mouse click reaches
				// doLogin through the selection listener below.
				if (e.keyCode == SWT.CR) {
					doLogin();
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		btnLogin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doLogin();
			}
		});

		// 记住企业名称和用户名
		ckbRem = new Button(container, SWT.CHECK);
		ckbRem.setBounds(450, 420, 90, 20);
		ckbRem.setSelection(autoLogin);
		ckbRem.setText("记住用户信息");
		ckbRem.setBackground(ResourceManager.getColor(235, 244, 249));

		Label lblClose = new Label(container, SWT.NONE);
		// Placed at x 640 with width 32, so it ends at 672, near the right edge of the 680-wide
		// dialog.
		lblClose.setBounds(640, 0, 32, 32);
		lblClose.setBackgroundImage(ResourceManager.getImage("icons/yjba_close.png"));
		lblClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelPressed();
			}
		});

		return container;
	}

	/**
	 * 执行YJBA登录
	 */
	public void doLogin() {
		// Only the company name and password are required; an empty user name is still sent to the
		// service.
		if (StringUtil.hasEmpty(new String[] { txtCmp.getText(), txtPwd.getText() })) {
			DialogAssistant.openInfomation("请输入企业名称和密码。");
			return;
		}

		try {
			loginInfo = yjba.login(txtCmp.getText(), txtUserName.getText(), txtPwd.getText());
		} catch (RemoteBusinessException e) {
			// The message box shows the service error, and successLogin keeps its previous value.
			DialogAssistant.openInfomation(e.getLocalizedMessage());
			return;
		}
		successLogin = loginInfo.isIsSuccess();

		// Remembered values are saved on both success and failure, since this runs before the
		// success check.
		if (ckbRem.getSelection()) {
			// The password is not kept in the settings file, which is plain text; it is typed at each login.
			setYJBALoginInfo(txtCmp.getText(), txtUserName.getText(), "", ckbRem.getSelection());
		} else if (!ckbRem.getSelection()) {
			// Unchecking the box clears the stored company and user name, so the next dialog opens
			// empty.
			setYJBALoginInfo("", "", "", false);
		}
		if (successLogin) {
			// Ends the dialog through the base class okPressed only on success; a failure keeps
			// the form open and shows the service message.
			this.okPressed();
		} else {
			DialogAssistant.openInfomation(loginInfo.getMessage());
		}
	}

	/**
	 * Callers read this after the dialog closes; it stays false if the dialog was cancelled or
	 * login failed.
	 */
	public boolean isSuccessLogin() {
		return successLogin;
	}

	/**
	 * <p>
	 * 保存YJBA账号信息
	 * </p>
	 * 
	 * @param compName
	 *            企业标识
	 * @param userName
	 *            企业用户名
	 * @param userPwd
	 *            用户密码
	 * @param autoLogin
	 *            是否记住用户信息
	 */
	protected void setYJBALoginInfo(String compName, String userName, String userPwd, boolean autoLogin) {
		// Writes the same keys that createDialogArea reads, so saved values fill the next dialog.
		GlobalParams.getParams().setProperty("YJBA_COMPANY_NAME", compName);
		GlobalParams.getParams().setProperty("YJBA_USER_NAME", userName);
		GlobalParams.getParams().setProperty("YJBA_USER_PWD", userPwd);
		GlobalParams.getParams().setBoolParam("YJBA_AUTO_LOGIN", autoLogin);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves out the standard button bar, so the login button and close label
		// are the only ways out.
		return null;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(680, 540);
	}

	/** 回车时跳到下一个输入框 */
	TraverseListener traverseListener = new TraverseListener() {
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode == SWT.CR) {
				// Turns Enter into a Tab move. Enter in the company box moves focus to the user
				// name box, and from there to the password box.
				e.detail = SWT.TRAVERSE_TAB_NEXT;
				e.doit = true;
			}
		}
	};

}
