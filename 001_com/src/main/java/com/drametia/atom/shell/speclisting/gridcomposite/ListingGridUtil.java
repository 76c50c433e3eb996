/*
 * Returns the data of the focused grid row as a Listing. It returns null when no row has focus or
 * the row's data is another type; the focus item counts, not the wider selection.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.cost.business.listing.Listing;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class ListingGridUtil {

    /**
     * 获得选中的清单
     */
    public static Listing getSelectedListing(Grid grid){
        GridItem grdItem=grid.getFocusItem();
        if(grdItem!=null&&
                grdItem.getData() instanceof Listing)
        {
            return (Listing)grdItem.getData();
        }
        return null;
    }
}
