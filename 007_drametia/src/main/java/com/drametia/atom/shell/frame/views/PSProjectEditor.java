/*
 * Progress-settlement project view that builds its tree with PSProjectTreeComposite. On dispose it
 * drops the project's cached PSHistory, so reopening the project reads the history folder again.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.swt.SWT;

public class PSProjectEditor extends ProjectDetailView
{

    private static final String ID = "com.drametia.atom.shell.frame.views.PSProjectEditor";
    
    public static String getViewID()
    {
        return ID;
    }
    
    @Override
    protected ProjectTreeComposite createProjectTreePart()
    {
        return new PSProjectTreeComposite(sashForm, SWT.NONE, this);
    }
    
    @Override
    public void dispose()
    {
        PSHistory.removePsHistory(ProjectHelperManager.getInstance().getProjectHelper(project));
    }
}
