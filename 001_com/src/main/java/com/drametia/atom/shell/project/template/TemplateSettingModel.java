/*
 * Collects the choices made across the pages of the template wizard into one shared object. Only
 * the template file has a getter here; every other field is written through its setter. The three
 * flags default to false: quantities and listing are kept and the version is not upgraded until a
 * page sets them.
 */
package com.drametia.atom.shell.project.template;

import com.drametia.atom.cost.business.project.extend.Survey;

import java.io.File;

/**
 * 按模板新建项目的设置：所选模板文件、模板中的工程概况，及工程属性页填写的名称、编号、保存路径和新建时的处理选项。
 * 向导的两页共用同一个模型。
 */
public class TemplateSettingModel {

	/** 所选模板文件 */
	private File template;

	/** 模板中的工程概况 */
	private Survey survey;

	/** 工程名称 */
	private String projectName;

	/** 工程编号 */
	private String code;

	/** 保存路径 */
	private String saveURL;

	/** 是否清除工程量 */
	private boolean clearQTY;

	/** 是否升级到新版本 */
	private boolean toNewVersion;

	/** 是否清除清单 */
	private boolean clearListing;

	public File getTemplate() {
		return template;
	}

	public void setTemplate(File template) {
		// Setting a new file leaves the survey unchanged; it has to be set again separately.
		this.template = template;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSaveURL(String saveURL) {
		this.saveURL = saveURL;
	}

	public void setClearQTY(boolean clearQTY) {
		this.clearQTY = clearQTY;
	}

	public void setToNewVersion(boolean toNewVersion) {
		this.toNewVersion = toNewVersion;
	}

	public void setClearListing(boolean clearListing) {
		this.clearListing = clearListing;
	}
}
