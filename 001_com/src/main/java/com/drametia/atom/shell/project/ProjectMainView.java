/*
 * Workbench view that hosts ProjectTabFolderComposite. It first shows the active project and later
 * switches to any Project that arrives as the first element of a structured selection.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * 工程信息主界面
 */
public class ProjectMainView extends ViewPart implements ISelectionListener {

	/**
	 * Identifier by which the workbench refers to this view.
	 */
	public static final String ID = "AtomShell.ProjectMainView";
	
	private ProjectTabFolderComposite composite;
	

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof StructuredSelection) {
			StructuredSelection item = (StructuredSelection) selection;
			// Only the first selected element is looked at; any other selection leaves the shown
			// project unchanged.
			if (item.getFirstElement() instanceof Project) {
				Project project = (Project) item.getFirstElement();
				composite.setProject(project);
			}
		}

	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FormLayout());
		composite = new ProjectTabFolderComposite(parent, SWT.NONE);
		// An active project helper must exist when the view is created, because its project is
		// read straight away.
		composite.setProject(ProjectHelperManager.getInstance().getActiveProjectHelper().getProject());

		//背景色 
		ColorUtils.setControlBackground(parent);
	}

	@Override
	public void setFocus() {
		
	}

}
