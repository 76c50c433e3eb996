/*
 * Single-page wizard that combines materials of a project, with a separate check step the dialog
 * can run. Finish and the check both delegate to the page, and Finish is enabled only once the
 * page reports it has been checked.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class MaterialCombineWizard extends Wizard {

	private MaterialCombineWizardPage page;

	/**
	 * The page is built here, before addPages adds it.
	 */
	public MaterialCombineWizard(Project project) {
		setWindowTitle("合并材料");
		page = new MaterialCombineWizardPage("合并材料", project);
	}
	
	/**
	 * True makes the wizard dialog create a progress monitor area.
	 */
	public boolean needsProgressMonitor() {
		return true;
	}

	public boolean performFinish() {
		return page.handleCombineMates();
	}
	
	public void performCheckMate(){
		page.handleCheckMate();
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		// Colours the composite two levels above the page container before the pages are built.
		Composite composite = pageContainer.getParent();
		if (composite != null) {
			composite = composite.getParent();
		}
		if (composite != null) {
			ColorUtils.setControlBackground(composite);
		}
		super.createPageControls(pageContainer);
	}

	public void addPages() {
		addPage(page);
	}

	/**
	 * Finish stays disabled until the page says its check has run.
	 */
	public boolean canFinish() {
		return page.isChecked();
	}
}
