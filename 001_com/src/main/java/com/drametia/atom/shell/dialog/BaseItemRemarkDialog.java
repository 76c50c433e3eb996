/*
 * Edits one remark shared by a list of BaseItems, holding author and content in a single string
 * joined by "@@". The fields are filled from the first item's remark. OK writes the joined string
 * back to every item in the list and marks the active project view as modified.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/***
 * 功能：
 * 1.如果存在则显示当前批注并设置焦点
 * 2.如果不存在则自动填写作者，同时在内容中预先输入“作者:”，方便编辑
 *
 */
public class BaseItemRemarkDialog extends CommonDialog {
	private Text txtAuthor;
	private HTipText txtContent;
	/**
	 * Only the first item's remark is shown, but every item receives the saved one.
	 */
	private List<BaseItem> remarkItems;

	public BaseItemRemarkDialog(Shell parentShell, List<BaseItem> remarkItems) {
		super(parentShell);
		this.remarkItems = remarkItems;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("添加/修改批注");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 20;
		layout.marginHeight = 15;
		cmpContainer.setLayout(layout);

		Label lblAuthor = new Label(cmpContainer, SWT.NONE);
		lblAuthor.setText("作者");
		lblAuthor.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtAuthor = new Text(cmpContainer, SWT.BORDER);
		txtAuthor.setLayoutData(new GridData(417, SWT.DEFAULT));

		Label lblContent = new Label(cmpContainer, SWT.NONE);
		lblContent.setText("内容");
		lblContent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtContent = new HTipText(cmpContainer, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, "请输入批注内容……");
		txtContent.setLayoutData(new GridData(400, 180));

		//初始化内容
		fillInfo();
		return cmpContainer;
	}

	///////////////内容回填部分//////////////////////////
	private void fillInfo() {
		// With a null or empty list the fields stay blank and no focus is set.
		if (CollectionUtil.isEmpty(remarkItems)) {
			return;
		}
		String remark = remarkItems.get(0).getRemark();
		if (StringUtil.isStringEmptyOrNull(remark)) {
			//得到用户信息
			fillDefaultInfo();
		} else {
			fillSettingInfo(remark);
		}
		txtContent.setFocus();
	}

	private void fillSettingInfo(String remark) {
		// Splits at the first "@@" only. "bob@@check price" gives author "bob" and content "check
		// price", and any later "@@" stays in the content.
		int apos = remark.indexOf("@@");
		if (apos >= 0) {
			txtAuthor.setText(remark.substring(0, apos));
			txtContent.setText(remark.substring(apos + 2));
		} else {
			// A remark without the separator keeps its whole text as content, and the author
			// defaults to the OS user name.
			String curUserName = System.getProperty("user.name");
			txtAuthor.setText(curUserName);
			txtContent.setText(remark);

		}
	}

	private void fillDefaultInfo() {
		String curUserName = System.getProperty("user.name");
		txtAuthor.setText(curUserName);
		txtContent.setText((curUserName + ":"));
		txtContent.setFocus();
	}

	@Override
	protected void okPressed() {
		//赋值
		if (!CollectionUtil.isEmpty(remarkItems)) {
			// For author " bob " and content "x" this stores "bob@@x", the same form that
			// fillSettingInfo splits.
			String strRemark = String.format("%s@@%s", txtAuthor.getText().trim(),
					txtContent.getTrimRealText());
			for (BaseItem bi : remarkItems) {
				bi.setRemark(strRemark);
			}
		}
		//标记为已修改

		ProjectViewUtils.setActiveDirty(true);
		super.okPressed();
	}
}
