/*
 * Single-callback contract for an action run against a grid viewer passed as a plain Object.
 */
package com.drametia.atom.shell.extensionpoint;

public interface IViewExtendAction {
	
	public void doAction(Object gridViewer);
}
