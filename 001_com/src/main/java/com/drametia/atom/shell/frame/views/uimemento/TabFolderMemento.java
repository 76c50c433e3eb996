/*
 * Saves a CTabFolder's selected tab index at construction and reselects it on restore. It then
 * fires an empty SWT.MouseDown event to the folder's listeners, so mouse-down handlers run as they
 * would after a click.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.basic.ui.command.memento.IUIMemento;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;

/**
 * swt.custom.CTabFolder 基础tab页的选中
 */
public class TabFolderMemento implements IUIMemento {

    private CTabFolder tabFolder;
    private int selectionIndex;




    public TabFolderMemento(CTabFolder tabFolder){
        this.tabFolder=tabFolder;
        this.selectionIndex=tabFolder.getSelectionIndex();
    }

    @Override
    public void restore() {
        tabFolder.setSelection(selectionIndex);

        Event event = new Event();
        tabFolder.notifyListeners(SWT.MouseDown, event);

    }


}
