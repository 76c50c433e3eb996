/*
 * Cycles focus through the open project views in the shell's own perspective, much like a next-tab
 * command. It finds the active view among the view references by secondary id and shows the one
 * after it, wrapping to the first. Every view is shown with the project editor id obtained from
 * IProjectEditorService.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.ViewSite;

public class ExchangePrjAction implements IWorkbenchWindowActionDelegate
{
	@Override
	public void run(final IAction action)
	{
		IProjectEditorService us = ServiceFactory.createService(IProjectEditorService.class);
		final String editorID = us.getProjectEditorID();
		Perspective wpersp = PerspectiveInternalUtil.getActivePerspective();
		// In any other perspective the action does nothing.
		if (!"com.drametia.atom.shell.atomshellperspective".equals(wpersp.getDesc().getId()) ) return;
		
		IViewReference[] viewRefs = ViewInternalUtil.getViewReferences();
		// With no views or a single view there is nothing to switch to.
		if( CollectionUtil.isEmpty( viewRefs ) || viewRefs.length == 1 ) return;
		
		IWorkbenchPart viewPart = ViewInternalUtil.getActiveViewPart();
		if( viewPart == null )
		{
			// Without an active view part, the first reference is shown instead.
			ViewInternalUtil.showView( editorID, viewRefs[0].getSecondaryId() );
			return;
		}
		
		// 找到当前活动视图，切换到下一个（循环）
		int cur = 0;
		for(; cur < viewRefs.length; cur++)
		{
			if( StringUtil.sameStr(viewRefs[cur].getSecondaryId(),  ( (ViewSite) viewPart.getSite() ).getSecondaryId() ))
			{
				break;
			}
		}
		
		// Wraps to 0 after the last view; if no reference matched, cur equals the length and also
		// wraps. Example: with three views and the third active, cur is 2, becomes 3, and wraps to
		// 0.
		cur = (cur + 1) >= viewRefs.length ? 0 : (cur + 1);
		ViewInternalUtil.showView( editorID, viewRefs[cur].getSecondaryId() );
	}

	@Override
	public void selectionChanged(final IAction action, final ISelection selection)
	{}
	
	@Override
	public void dispose(){}

	@Override
	public void init(final IWorkbenchWindow window){}
}
