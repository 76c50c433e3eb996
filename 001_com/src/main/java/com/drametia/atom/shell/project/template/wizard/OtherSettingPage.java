/*
 * Second wizard page, which hosts an OtherSettingComposite for the project's basic properties. The
 * shared TemplateSettingModel must be set through setTemplateSettingModel before createControl
 * runs, because createControl hands the model to the composite it builds. getOtherSettingComposite
 * returns null until createControl has run.
 */
package com.drametia.atom.shell.project.template.wizard;

import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.shell.project.template.composite.OtherSettingComposite;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class OtherSettingPage extends WizardPage {

	private OtherSettingComposite otherSettingComposite;

	private TemplateSettingModel templateSettingModel; // 模板和工程设置模型

	private ProjectDataModel pdm;// 模型

	/**
	 * The project model is only stored here and passed to the composite in createControl.
	 */
	protected OtherSettingPage(String pageName, ProjectDataModel pdm) {
		super(pageName);
		this.pdm = pdm;
		this.setTitle("按模板新建项目");
		this.setDescription("请输入基本信息，并设置选项，带*号为必填项");
	}

	@Override
	public void createControl(Composite parent) {
		// The composite is rebuilt on each createControl call, and the model passed to it is
		// whatever was set before that call.
		otherSettingComposite = new OtherSettingComposite(parent, pdm, SWT.NONE);
		otherSettingComposite.setTemplateSettingModel(this.templateSettingModel);
		this.setControl(otherSettingComposite);
	}

	public void setTemplateSettingModel(TemplateSettingModel templateSettingModel) {
		this.templateSettingModel = templateSettingModel;
	}

	public OtherSettingComposite getOtherSettingComposite() {
		return otherSettingComposite;
	}
}
