/*
 * Forwards selection-control events to a SelectionDialog: a menu click inserts the current
 * selection with the given operation type, and a grid double click acts like the dialog's OK
 * button.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.shell.listingconv.query.select.IExSelectionReciverControl;
import com.drametia.basic.ui.util.OperationType;

/**
 * 将选择操作转交给选择窗口处理
 */
public class SelectDialogReciverControl implements IExSelectionReciverControl {

    private SelectionDialog selectionDialog;

    public SelectDialogReciverControl(SelectionDialog selectionDialog) {
        this.selectionDialog = selectionDialog;
    }

    @Override
    public void doMenuClickAction(OperationType operationType) {
        selectionDialog.insertSelection(operationType);
    }

    @Override
    public void doGridDoubleClickAction(OperationType operationType) {
        selectionDialog.okPressed();
    }
}
