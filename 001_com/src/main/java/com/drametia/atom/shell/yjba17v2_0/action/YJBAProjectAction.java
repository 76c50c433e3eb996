/*
 * Base JFace action that keeps the data viewer given at construction so subclasses can write
 * project field values through it.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.shell.yjba17v2_0.YJBAProjectDataviewer;

import org.eclipse.jface.action.Action;

public class YJBAProjectAction extends Action {
	protected YJBAProjectDataviewer projectDataViewer;

	public YJBAProjectAction(YJBAProjectDataviewer yjbaDataViewer, String text) {
		super(text);
		projectDataViewer = yjbaDataViewer;
	}
}
