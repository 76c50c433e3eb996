/*
 * Shows the sub-project chosen elsewhere in the workbench inside a tabbed composite.
 * createPartControl builds that composite, and selectionChanged passes it each SubProject found as
 * the first element of a structured selection. selectionChanged relies on createPartControl having
 * run first, because the composite field is only assigned there.
 */
package com.drametia.atom.shell.subproject;

import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * 单项工程主窗口
 * 
 *
 */
public class SubProjectMainView extends ViewPart implements ISelectionListener {

	/**
	 * Identifier under which the workbench knows this view.
	 */
	public static final String ID = "AtomShell.SubProjectMainView";

	private SubProjectTabFolderComposite composite;	
	
	public SubProjectMainView() {
		super();
	}
	
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Only a structured selection whose first element is a SubProject is passed on; any other
		// selection, including an empty one, leaves the composite showing its previous
		// sub-project.
		if (selection instanceof StructuredSelection) {
			StructuredSelection item = (StructuredSelection) selection;
			if(item.getFirstElement() instanceof SubProject) {
				SubProject subProject = (SubProject) item.getFirstElement();
				composite.setSubProject(subProject);
			}
		}
	}

	@Override		
	public void createPartControl(Composite parent) {
		// The FormLayout is needed because the tab composite attaches itself to all four edges
		// with FormData, which only takes effect under a FormLayout parent.
		parent.setLayout(new FormLayout());
		composite = new SubProjectTabFolderComposite(parent, SWT.NONE);
		ColorUtils.setControlBackground(parent);
	}
	
	@Override
	public void setFocus() {

	}

}
