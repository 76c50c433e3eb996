/*
 * Builds an ImportWizard around the given project data filler.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.shell.excel.implisting.IProjectDataFiller;

/**
 * 创建Excel导入向导类
 */
public interface IWizardCreator {

	ImportWizard create(IProjectDataFiller filler);

}
