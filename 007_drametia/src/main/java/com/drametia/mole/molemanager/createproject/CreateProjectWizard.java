/*
 * Drives a two-page wizard that creates a new project file by copying a chosen base project. The
 * base-file page comes first and the name page second. On finish, the page values are cached in
 * fields so the owning dialog can read them after the wizard closes. A name clash is resolved
 * through a dialog before any copy is made.
 */
package com.drametia.mole.molemanager.createproject;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.molemanager.dialog.CopyProjectDialog;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class CreateProjectWizard extends Wizard {
	public static String newTitle="新建进度结算项目";
	private String rootPath;
	private String basePrjPath;
	private InputProjectNamePage pgName;
	private SelectBaseFilePage pgBase;
	private ProjectDataModel pdm;
	/**
	 * Starts true, but is overwritten from the name page on finish.
	 */
	private boolean isListingPattern=true;
	private String currentPeriodName;
	private Date createDate;
	public SelectBaseFilePage getPgBase() {
		return pgBase;
	}

	public InputProjectNamePage getPgName() {
		return pgName;
	}

	private String projectPath;
	public CreateProjectWizard(String rootPath){
		this.setWindowTitle(newTitle);
		this.rootPath = rootPath;
	}
	
	public boolean needsProgressMonitor() {
		return true;
	}

	public IWizardPage getNextPage(IWizardPage page) {
		return super.getNextPage(page);
	}

	/**
	 * The order of addPage sets the page order, so the base file is chosen before the name is
	 * entered.
	 */
	public void addPages() {
		pgName=new InputProjectNamePage();
		pgBase=new SelectBaseFilePage();
		addPage(pgBase);
		addPage(pgName);		
	}
    
	/**
	 * Applies the shared background colour to the container's grandparent, when one exists, before
	 * the pages build their controls.
	 */
	public void createPageControls(Composite pageContainer) {
		Composite composite = pageContainer.getParent();
		if (composite != null) {
			composite = composite.getParent();
		}
		if (composite != null) {
			ColorUtils.setControlBackground(composite);
		}

		super.createPageControls(pageContainer);
	}

	public boolean canFinish() {
		return super.canFinish();
	}
	
	/**
	 * Returning false keeps the wizard open. Returning true tells the caller that the copy has
	 * been requested and the cached values are ready.
	 */
	public boolean performFinish() {
		String prjName = pgName.getValue();
		basePrjPath = pgBase.getValue();
		currentPeriodName=pgName.getCurrentPeriodNameValue();
		createDate=pgName.getCreateDateValue();
		isListingPattern=pgName.isListingPattern();
		// The file name is the project name, an underscore, the period name and the standard
		// extension; for example, project "A" with period "P" gives "A_P" plus the extension.
		String newFileName = prjName + "_"+currentPeriodName +FileExtension.FILE_EXTENSION;
		File newf = null;
		pdm = new ProjectDataModel();
		pdm.setName(prjName);
		pdm.setFilePath(rootPath);
		pdm.setFileName(newFileName);		
		newf = new File(rootPath, newFileName);
		if (newf.exists() && newf.isFile()) {
  		// If a file with that name already exists, the user must confirm or change the project
  		// details. Cancelling aborts the finish without copying anything.
  		CopyProjectDialog dialog = new CopyProjectDialog(getShell(), pdm, "修改工程信息","工作区中已存在相同文件名称的工程文件，");
	  		if (dialog.open() != Window.OK) {
	  			return false;
	  		}
	  		pdm =dialog.getCurPrjDataModel();
	  		newf = new File(pdm.getFilePath(), pdm.getFileName());
  		}
		// The destination is either the original path or the one chosen in the conflict dialog.
		FileUtil.copyFile(basePrjPath, newf.getPath());
		return true;
	}

	public ProjectDataModel getPdm() {
		return pdm;
	}

	public String getBasePrjPath() {
		return basePrjPath;
	}

	public boolean isListingPattern() {
		return isListingPattern;
	}

	public String getCurrentPeriodName() {
		return currentPeriodName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}
}
