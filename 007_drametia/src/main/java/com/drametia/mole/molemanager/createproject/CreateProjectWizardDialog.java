/*
 * Wraps the project-creation wizard in a dialog and exposes its results to callers after the
 * dialog closes. It also seeds the name page when the user moves past base-file selection.
 */
package com.drametia.mole.molemanager.createproject;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;

import java.util.Date;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

public class CreateProjectWizardDialog extends CommonWizardDialog{
	/**
	 * Instance initializers run after the superclass constructor returns, so getWizard already
	 * returns the wizard passed to super here.
	 */
	private CreateProjectWizard wdCreatePrj=(CreateProjectWizard) this.getWizard();	
	public CreateProjectWizardDialog(Shell parentShell,String rootPath) {
		super(parentShell, new CreateProjectWizard(rootPath));
	}

	public int open() {
		return super.open();
	}

	public ProjectDataModel getPdm() {
		return wdCreatePrj.getPdm();
	}

	public String getBasePrjPath() {
		return wdCreatePrj.getBasePrjPath();
	}
	public boolean isListingPattern() {
		return wdCreatePrj.isListingPattern();
	}
	public String getCurrentPeriodName() {
		return wdCreatePrj.getCurrentPeriodName();
	}
	public Date getCreateDate() {
		return wdCreatePrj.getCreateDate();
	}
	@Override
	protected void nextPressed() {
		// After the page advances, the project name is pre-filled from the chosen base project.
		// setIniName ignores an empty name.
		super.nextPressed();
		IWizardPage page=getCurrentPage();
		if (page instanceof InputProjectNamePage){
			wdCreatePrj.getPgName().setIniName(wdCreatePrj.getPgBase().getSelProjectName());
		}
	}

	public void setProjectPath(String projectPath) {
		wdCreatePrj.setProjectPath(projectPath);
	}
}
