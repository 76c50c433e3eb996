/*
 * Base JFace Action for project tree menu entries. It is created with empty text, so each subclass
 * sets its own label or tooltip.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;

import org.eclipse.jface.action.Action;

/*******************************************************************************
 * 工程树菜单Action
 */
public class ProjectTreeAction extends Action {

	protected IProjectTreeCompositeProvider prjTreeProvider;
	/**
	 * Null unless the two-argument constructor was used. Subclasses that call group actions need
	 * that constructor.
	 */
	protected ProjectActionGrp prjActionGrp;

	public ProjectTreeAction(IProjectTreeCompositeProvider prjTreeProvider) {
		super("");
		this.prjTreeProvider = prjTreeProvider;
	}

	public ProjectTreeAction(IProjectTreeCompositeProvider prjTreeProvider,
			ProjectActionGrp prjActionGrp) {
		this(prjTreeProvider);
		this.prjActionGrp = prjActionGrp;
	}

}
