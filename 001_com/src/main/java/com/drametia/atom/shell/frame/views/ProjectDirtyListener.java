package com.drametia.atom.shell.frame.views;

import com.drametia.atom.cost.business.project.IProjectDirtyListener;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.workbench.ViewInternalUtil;

public class ProjectDirtyListener implements IProjectDirtyListener{
	private static ProjectDirtyListener instance;
	/**
	 * One shared instance, created on the first call. The constructor is private.
	 */
	public static ProjectDirtyListener getInstance(){
		if(instance == null){
			instance = new ProjectDirtyListener();
		}
		return instance;
	}
	
	private ProjectDirtyListener()
	{}
	
	
	@Override
	public void projectModify(Project p) {
		// A null project is ignored.
		if(p == null){
			return;
		}
		ViewInternalUtil.getActiveViewPart();
	}

}
