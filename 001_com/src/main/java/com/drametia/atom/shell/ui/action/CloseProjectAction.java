/*
 * Closes the project shown in the active detail view by hiding the view registered under the
 * project editor ID, using that view's own secondary ID.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.basic.ui.workbench.ViewInternalUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CloseProjectAction  implements IWorkbenchWindowActionDelegate
{
	@Override
	public void dispose()
	{

	}

	@Override
	public void init(IWorkbenchWindow window)
	{

	}

	@Override
	public void run(IAction action)
	{
		IProjectEditorService projectEditorService = ServiceFactory.createService(IProjectEditorService.class);
		String editorID = projectEditorService.getProjectEditorID();
		IWorkbenchPart viewPart = ViewInternalUtil.getActiveViewPart();
		// Does nothing unless the active part is a ProjectDetailView; the secondary ID picks out
		// which instance of the editor view is hidden, so other open projects stay put.
		if (viewPart instanceof ProjectDetailView)
		{
			ProjectDetailView detailView = (ProjectDetailView) viewPart;
			ViewInternalUtil.hideView(editorID, detailView.getViewSite().getSecondaryId());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
