/*
 * Carries import state between wizard pages. ConfigPage writes the typed worksheets through
 * setSettings and fills the import options through getConfig, and the project model is held
 * alongside them.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入配置参数设置并存贮导入配置信息对象
 */
public class ImportConfig {

	private List<UnitProjectSetting> settings = new ArrayList<>();
	private ProjectDataModel model;
	private SpecialExcelImportConfig config = new SpecialExcelImportConfig();

	public List<UnitProjectSetting> getSettings() {
		return settings;
	}

	public void setSettings(List<UnitProjectSetting> settings) {
		this.settings = settings;
	}

	public ProjectDataModel getModel() {
		return model;
	}

	public void setModel(ProjectDataModel model) {
		this.model = model;
	}

	/**
	 * ConfigPage only ever passes a non-empty list, so this turns true after it advances.
	 */
	public boolean hasUnitProjectSetting(){
		return !this.settings.isEmpty();
	}

	public SpecialExcelImportConfig getConfig() {
		return config;
	}
}
