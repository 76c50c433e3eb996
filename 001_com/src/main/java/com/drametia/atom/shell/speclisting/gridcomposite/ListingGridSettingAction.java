package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.shell.ps.speclisting.PSListingGridComposite;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class ListingGridSettingAction extends ListingGridCRUDAction{
    public ListingGridSettingAction(ListingGridComposite listingGridComposite) {
        super(listingGridComposite);
    }

    @Override
    public void run() {
        GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), this.gridTreeViewer,listingGridComposite.getSchemeName());
        // Only PS composites pass their own class to the dialog; other composites leave it unset.
        if (listingGridComposite instanceof PSListingGridComposite) {
            dialog.setBelongCls(listingGridComposite.getClass());
        }
        // Group column visibility is recomputed after OK (open() returns 0), since OK may have
        // shown columns the listing hides. Cancel leaves the columns as they are.
        if (dialog.open() == Window.OK) {
            //重新设置分组列是否可见
            listingGridComposite.handleSpecColumnVisible();
        }
    }
}
