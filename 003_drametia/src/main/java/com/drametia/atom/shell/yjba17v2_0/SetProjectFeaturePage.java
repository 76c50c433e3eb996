/*
 * Wizard page holding a SetProjectFeatureComposite for the active project. Both public methods
 * delegate to that composite, so createControl must have run before either is called.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SetProjectFeaturePage extends WizardPage{
	
	private SetProjectFeatureComposite yjbaMainCmp;
	private static final String PAGENAME = "PROJECTFEATURE";
	public SetProjectFeaturePage() {
		super(PAGENAME, "设置工程项目特征", null);
		setDescription("设置各层次工程的指标模板和相应的特征值。");
	}

	@Override
	public void createControl(Composite parent) {
		yjbaMainCmp = new SetProjectFeatureComposite(parent, ProjectHelperManager.getInstance().getActiveProject());
		setControl(yjbaMainCmp);
	}
	
	/**
	 * Always exports with exptFBJ false; a null or empty filePath makes the composite open a save
	 * dialog.
	 */
	public boolean doExptFeature2Local(String filePath,ConvertConfig convertConfig){
		return yjbaMainCmp.exportRecordFeature(filePath,convertConfig,false);
	}
	
	public boolean checkCanExport(){
		return yjbaMainCmp.canExport();
	}

}
