/*
 * Runs a two-page wizard that creates a project from a template: the first page picks the template
 * and the second sets the project properties. Both pages share the one TemplateSettingModel
 * created in the constructor. When the user leaves the template page, ProjectTemplatePage may
 * first set initPath, and then this wizard's getNextPage prefills the second page's save path and
 * project name. Finishing writes the second page's values into the shared model.
 */
package com.drametia.atom.shell.project.template.wizard;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * 项目工程模板新建对话框
 *
 */
public class CreateProjectByTemplateWizard extends Wizard {

	private ProjectTemplatePage projectTempPage; // 工程模板设置页面

	private OtherSettingPage otherSettingPage; // 工程属性设置页面

	private ProjectDataModel pdm;// 模型

	private String initPath;// 初始存取路径

	private TemplateSettingModel templateSettingModel;// 设置模型

	/**
	 * @param initPath
	 *            the initPath to set
	 */
	public void setInitPath(String initPath) {
		this.initPath = initPath;
	}

	/**
	 * @return the initPath
	 */
	public String getInitPath() {
		return initPath;
	}

	public ProjectDataModel getPdm() {
		return pdm;
	}

	public TemplateSettingModel getTemplateSettingModel() {
		return templateSettingModel;
	}

	/**
	 * initPath may be null or empty here. The template page replaces a null value, and getNextPage
	 * replaces an empty one with the template's folder.
	 */
	public CreateProjectByTemplateWizard(ProjectDataModel pdm, String initPath) {
		this.pdm = pdm;
		this.initPath = initPath;
		this.setWindowTitle("按模板新建项目");
		this.templateSettingModel = new TemplateSettingModel(); // 初始化设置模型
	}

	@Override
	public void addPages() {
		projectTempPage = new ProjectTemplatePage("选择模板");
		projectTempPage.setTemplateSettingModel(templateSettingModel);
		this.addPage(projectTempPage);
		otherSettingPage = new OtherSettingPage("设置属性", pdm);
		otherSettingPage.setTemplateSettingModel(templateSettingModel);
		this.addPage(otherSettingPage);
	}

	/**
	 * Finish is offered on every page except the template page, so the user must reach the
	 * property page before finishing.
	 */
	@Override
	public boolean canFinish() {
		if (super.getContainer().getCurrentPage() == this.projectTempPage) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reached through ProjectTemplatePage.getNextPage after that page has stored the selection in
	 * the shared model. Only a transition from the template page triggers the prefill, and the
	 * default page order is kept.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page instanceof ProjectTemplatePage) {
			// With no initial path, the folder holding the template is used.
			if (StringUtil.isStringEmptyOrNull(initPath)) {
				initPath = new File(this.templateSettingModel.getTemplate().getPath()
						.replace(FileExtension.FILE_TEMP_EXTEND, FileExtension.FILE_EXTENSION)).getParent();
			}
			// For a template named X followed by FileExtension.FILE_TEMP_EXTEND, the save path
			// becomes initPath, a separator, and X followed by FileExtension.FILE_EXTENSION.
			String temp = this.templateSettingModel.getTemplate().getName();
			String fileName = temp.replace(FileExtension.FILE_TEMP_EXTEND, FileExtension.FILE_EXTENSION);
			// The project name set just below is the template name up to its last dot, so the name
			// must contain a dot for substring to succeed.
			this.otherSettingPage.getOtherSettingComposite().getSaveURL()
					.setText(this.initPath + File.separator + fileName);
			// 设置项目名字
			this.otherSettingPage.getOtherSettingComposite().getTxtProjectName()
					.setText(temp.substring(0, temp.lastIndexOf('.')));
		}
		return super.getNextPage(page);
	}

	@Override
	public boolean performFinish() {
		// Returns what setValueToTemplateSettingModel reports, so a false result keeps the wizard
		// open.
		if (otherSettingPage.getOtherSettingComposite().setValueToTemplateSettingModel()) {
			return true;
		}
		return false;
	}
}
