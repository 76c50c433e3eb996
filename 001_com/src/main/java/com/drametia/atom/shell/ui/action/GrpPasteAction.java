/*
 * Pastes into the group listing grid of the focused tab in the active project detail view. If no
 * detail view is active, or the focused tab is not a group listing tab, run returns without doing
 * anything; the other lifecycle methods are empty.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.GrpListingComposite;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class GrpPasteAction implements IWorkbenchWindowActionDelegate {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
		// No active project detail view means there is no target grid, so the paste is skipped
		// without any message.
		if(projectTreeView == null) {
			return;
		}
		CTabItem focusTabItem = projectTreeView.getFocusTabItem();
		if(!(focusTabItem instanceof GrpListingCTabItem)) {
			return;
		}
		GrpListingCTabItem grpListingCTabItem = (GrpListingCTabItem)focusTabItem;
		GrpListingComposite grpListingComposite = grpListingCTabItem.getGrpListingComposite();
		// The paste target and the content pasted are resolved by the listing grid composite's
		// doPaste.
		grpListingComposite.getListingGridComposite().doPaste();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {

	}


}
