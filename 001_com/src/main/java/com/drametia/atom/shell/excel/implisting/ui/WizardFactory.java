/*
 * Supplies the ImportWizard used to fill project data, letting a creator set through setCreator
 * replace the default construction.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.shell.excel.implisting.IProjectDataFiller;

/**
 * 单位数据填充默认的Wizard构造工厂
 */
public class WizardFactory {

	private static IWizardCreator creator = null;

	public static ImportWizard getWizard(IProjectDataFiller projectDataFiller){
		ImportWizard wizard = null;
		if(creator != null)
			wizard = creator.create(projectDataFiller);
		// Falls back to the plain wizard both when no creator is set and when the creator returns
		// null.
		if(wizard == null)
			wizard = new ImportWizard(projectDataFiller);
		return wizard;
	}

	/**
	 * 定义Wizard创建方式
	 * @param creator IWizardCreator
	 */
	public static void setCreator(IWizardCreator creator){
		WizardFactory.creator = creator;
	}

}
