/*
 * Dialog that asks for a category name of at most ten characters and keeps it for the caller.
 * createDialogArea builds a prompt label, a text field and a red asterisk in a two-column grid.
 * okPressed trims and checks the entry and closes only when it passes, after which getParamName
 * returns the accepted name.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <B>输入名称窗体</B>
 * 
 *
 */
public class InputNameDialog extends CommonDialog {

	private String paramName;
	private Label name;
	/**设置输入框*/
	private Text text;

	public InputNameDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		createContentPart(container);
		return container;
	}

	/**
	 * 创建内容区
	 */
	private void createContentPart(Composite parent) {
		// The grid has two columns: the prompt spans both, and the text field shares the next row
		// with the asterisk.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		//提示
		name = new Label(container, SWT.NONE);
		name.setText("请输入名称（最多为10个字符）");
		name.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		//名称输入框
		text = new Text(container,SWT.BORDER);

		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNotify = new Label(container, SWT.NONE);
		lblNotify.setText("*");
		lblNotify.setForeground(ResourceManager.getColor(255,0,0));
	}

	@Override
	protected void okPressed() {
		// paramName is assigned before the checks, so after a rejected attempt it holds that
		// rejected value until the next press.
		paramName=text.getText().trim();
		// Returning without calling super keeps the dialog open. The reserved name is refused
		// first. The length check counts chars, so an 11-character entry is refused. An empty
		// entry has length 0, so it passes the length check and is caught by the last check.
		if("没有自定义分类".equals(paramName)){
			DialogAssistant.openInfomation("\"没有自定义分类\"是预留分类名称，请选择其他名称");
			return;
		}else if(paramName.length()>10){
			DialogAssistant.openInfomation("分类名称最多允许10个字符");
			return;
		}else if(StringUtil.isEmpty(paramName)){
			DialogAssistant.openInfomation("请输入名称");
			return;
		}
		super.okPressed();
	}


	public String getParamName() {
		return paramName;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 170);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("请输入自定义分类名称");
		super.configureShell(newShell);
	}
}
