/*
 * Keeps at most one simplified concrete dialog open through a static reference, closing the
 * previous one before opening another, and refuses to open while the quota SelectionDialog is
 * visible.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;

import org.eclipse.swt.widgets.Shell;

public class SimpleConcreteDialogManager {

    private static SimpleConcreteDialog instance;

    public static SimpleConcreteDialog openDialog(Shell parent, Quota quota, ListingGridComposite listingGridComposite) {
        // 增加屏蔽，如果 已存在可调用窗口，屏蔽外部快捷按钮操作
        SelectionDialog selectionDialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.QUOTA);
        if (selectionDialog != null && selectionDialog.getShell() != null && selectionDialog.getShell().isVisible()) {
            // Callers receive null when opening is blocked and must handle it.
            return null;
        }
        if (instance != null) {
            closeActiveDialog();
        }
        SimpleConcreteDialog dialog = new SimpleConcreteDialog(parent, quota, listingGridComposite);
        instance = dialog;
        // Returns right after showing because the base dialog does not block on open.
        dialog.open();
        return dialog;
    }

    /**
     * 关闭已打开的窗口
     */
    public static void closeActiveDialog() {
        if (instance != null) {
            // Closes the last dialog opened through openDialog, if any.
            instance.close();
        }
    }
}
