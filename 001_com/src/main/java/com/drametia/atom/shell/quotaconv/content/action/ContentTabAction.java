/*
 * Base JFace action that stores the table provider its subclasses use to reach the grid, quota and
 * selection when they run.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;

import org.eclipse.jface.action.Action;

public class ContentTabAction extends Action {

	protected IContentTableProvider contentTableProvider;
	
	public ContentTabAction(IContentTableProvider contentTableProvider) {
		this.contentTableProvider = contentTableProvider;
	}
	
}
