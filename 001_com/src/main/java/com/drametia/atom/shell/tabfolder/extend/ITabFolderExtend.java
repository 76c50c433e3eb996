/*
 * Contract for a plug-in tab: its text, the text of the tab it goes before, whether it supports a
 * given root, creating its tab item in a folder, and refreshing the state of its functions.
 */
package com.drametia.atom.shell.tabfolder.extend;

import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public interface ITabFolderExtend {
	
	String getTabItemText();
	
	String getBefTabItemText();
	
	boolean isSupported(Object root);
	
	
	CTabItem addTabItem(ISelectionDialogReceiver receiver,CTabFolder tabFolder,String text, String before);
	
	
	void refreshFuncStatus();
}
