/*
 * Shows the shared project-template panel as a "save as template" dialog, pre-filling the name
 * field with the passed source file name minus its last extension. On OK, okPressed takes the
 * directory chosen in the panel's file tree and the typed name, normalises the name to a single
 * ".mqt" suffix and joins the two into templatePath. Callers read getTemplatePath after the dialog
 * closes with OK.
 */
package com.drametia.atom.shell.project.template;

import com.drametia.atom.shell.project.template.composite.ProjectTemplateComposite;
import com.drametia.atom.shell.project.template.util.TemplateParams;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SaveAsTemplateDialog extends CommonDialog {

	private ProjectTemplateComposite composite;
	/** 模板文件的路径 **/
	private String templatePath;
	/** 传入的源文件名 **/
	private String srcFileName;

	/**
	 * 获取模板的保存路径
	 *
	 * @return 模板全路径名
	 */
	public String getTemplatePath() {
		return templatePath;
	}

	/**
	 * 构造函数
	 *
	 * @param parentShell
	 * @param srcFileName 源文件名
	 */
	public SaveAsTemplateDialog(Shell parentShell, String srcFileName) {
		super(parentShell);
		// The extension is cut at the last dot only, so "a.b.mqt" becomes "a.b". Null or empty
		// input yields "", and a name with no dot is kept whole.
		int index = srcFileName == null ? -1 : srcFileName.lastIndexOf(".");
		this.srcFileName = StringUtil.isStringEmptyOrNull(srcFileName) ? "" : (index == -1 ? srcFileName : "" + srcFileName.substring(0, index));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("保存为模板");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		composite = new ProjectTemplateComposite(parent, SWT.NONE, new TemplateParams());
		HTipText txtFilename = composite.getTxtFilename();
		txtFilename.setText(srcFileName);
		txtFilename.setEditable(true);
		txtFilename.setFocus();
		txtFilename.setSelection(srcFileName.lastIndexOf(".mqt"));
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected void okPressed() {
		// The checks run in a fixed order: directory, illegal characters, then the name. Suffix
		// and trailing-space stripping happen before the emptiness test, so an input of " .mqt" is
		// rejected as empty.
		String path = composite.getFileTree().getSelectedFile().getFile().getPath();
		String templateName = composite.getTxtFilename().getTrimRealText().trim();
		if (StringUtil.isStringEmptyOrNull(path)) {
			DialogAssistant.openInfomation("请选择模板要存放的目录");
			return;
		}
		if (!StringUtil.isWin32Valid(templateName)) {
			DialogAssistant.openInfomation("模板名称不能包含下列字符: \\ / : * ? \" < > |");
			composite.getTxtFilename().setFocus();
			return;
		}
		if (templateName.endsWith(".mqt")) {
			templateName = templateName.substring(0, templateName.length() - ".mqt".length());
		}
		// Trace: "plan .mqt" loses ".mqt" to give "plan ", then the trailing space to give "plan",
		// and later becomes "plan.mqt".
		if (templateName.endsWith(" ")) {
			while (templateName.endsWith(" ")) {
				templateName = templateName.substring(0, templateName.length() - 1);
			}
		}

		if (StringUtil.isStringEmptyOrNull(templateName)) {
			DialogAssistant.openInfomation("请输入模板的名称");
			composite.getTxtFilename().setFocus();
			return;
		}

		templateName += ".mqt";
		// templatePath is assigned before the overwrite question, so it keeps this value even if
		// the user declines and the dialog stays open.
		templatePath = FileUtil.build(path, templateName).getPath();
		if (new File(templatePath).exists()) {
			if (!DialogAssistant.openConfirm("确定要覆盖已存在的模板吗?")) {
				return;
			}
		}
		super.okPressed();
	}

}
