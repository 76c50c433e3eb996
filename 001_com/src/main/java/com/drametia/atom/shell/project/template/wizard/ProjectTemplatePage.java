/*
 * First wizard page: it shows the template browser and, when the user moves on, copies the chosen
 * template into the shared TemplateSettingModel. If the wizard has no start path yet, the page
 * reads the template archive's survey info into the model and sets the wizard's path to the
 * default work catalog. It then calls the default getNextPage, which lets the wizard prefill the
 * next page.
 */
package com.drametia.atom.shell.project.template.wizard;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.shell.project.template.composite.ProjectTemplateComposite;
import com.drametia.atom.shell.project.template.util.TemplateParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.projectfile.file.ProjectZipUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 项目模板设置页面
 *
 */
public class ProjectTemplatePage extends WizardPage {

	private ProjectTemplateComposite projectTemplateComposite; // 项目模板设置界面

	private TemplateSettingModel templateSettingModel; // 模板和设置模型

	public void setTemplateSettingModel(TemplateSettingModel templateSettingModel) {
		this.templateSettingModel = templateSettingModel;
	}

	/**
	 * @param pageName
	 */
	protected ProjectTemplatePage(String pageName) {
		super(pageName);
		this.setTitle("模板信息");
		this.setDescription("请选择模板");
	}

	@Override
	public void createControl(Composite parent) {
		projectTemplateComposite = new ProjectTemplateComposite(parent, SWT.NONE, new TemplateParams());
		projectTemplateComposite.setTemplateSettingModel(templateSettingModel);
		// The file name field is read-only; getNextPage takes the selection from the viewer, not
		// from this field.
		projectTemplateComposite.getTxtFilename().setEditable(false);
		this.setControl(projectTemplateComposite);
	}

	@Override
	public boolean canFlipToNextPage() {
		// Next is enabled on page completeness alone; whether a file is actually selected is
		// checked only in getNextPage.
		return this.isPageComplete(); // 如果工程模板不合乎要求，不能进入下一页
	}

	@Override
	public IWizardPage getNextPage() {
		String desPath = "";
		File tempFile = this.projectTemplateComposite.getViewerHolder().getSelectedFile();// 初始化当前选择模板
		if (tempFile != null && tempFile.exists()) {
				this.projectTemplateComposite.setValueToTemplateSettingModel();
				String initPath = ((CreateProjectByTemplateWizard) super.getWizard()).getInitPath();
				// Only a null path leads here. An empty path is left for the wizard, which
				// replaces it with the template's folder.
				if (initPath == null) {
					try {
						Survey survey = null;
						survey = ProjectZipUtil.parseZipInfo(tempFile);
						if(survey != null){
							this.projectTemplateComposite.getTemplateSettingModel().setSurvey(survey);
							desPath = SystemPathInfo.getDefaultWorkCatalog();}

					} catch (IOException e) {
						DialogAssistant.openInfomation(e.getLocalizedMessage());
					}
					CreateProjectByTemplateWizard comp = ((CreateProjectByTemplateWizard) super.getWizard());
					// When parsing yields no survey or throws, desPath stays empty, and the wizard
					// then falls back to the template's parent folder.
					comp.setInitPath(desPath);
				}
				return super.getNextPage();
		}else{
			DialogAssistant.openInfomation("请选择一个文件！");
			// A null next page keeps the wizard on this page after the message.
			return null;
		}
	}

}
