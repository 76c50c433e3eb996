/*
 * An event listener that receives a JFace ISelection each time a selection change is reported.
 */
package com.drametia.atom.shell.frame.CTabItem.intf;

import java.util.EventListener;

import org.eclipse.jface.viewers.ISelection;

public interface ISelectionTabListener extends EventListener {

	void selectionChanged(ISelection selection);
}
