/*
 * Opens the column-group setup dialog for the listing grid's tree viewer and scheme, and
 * re-applies special column visibility when the user confirms.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.shell.ps.speclisting.PSListingGridComposite;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * @<p>Title: ListingGridSettingAction</p>
 * @<p>Description: 清单表格表头设置</p>
 */
public class ListingGridSettingAction extends ListingGridCRUDAction
{
    public ListingGridSettingAction(ListingGridComposite listingGridComposite)
    {
        super(listingGridComposite);
    }    
    
    @Override
    public void run()
    {
        // Display.getCurrent() only returns a display on the UI thread, so run must be called
        // there.
        GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), gridTreeViewer, listingGridComposite.getSchemeName());
        // A settlement grid also passes its own class to the dialog as the owning class.
        if (listingGridComposite instanceof PSListingGridComposite)
        {
            dialog.setBelongCls(listingGridComposite.getClass());
        }
        
        // Column visibility is re-applied only when open() returns OK (0).
        if (dialog.open() == Window.OK)
        {
            //刷新控件
            listingGridComposite.handleSpecColumnVisible();
        }
    }
}
