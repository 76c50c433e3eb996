/*
 * Supplies grid cell values for check results. Each row object is unwrapped step by step: a tree
 * node gives its data, and a tuple gives its right element. A few fields are answered by hand, and
 * every other field goes to the base viewer. The "path" column reads the static map in
 * ListingMultyUnitHelp to find the listing for a cost item and returns that listing's position.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tuple.Tuple;

import java.util.Map;

public class ModifyMultyUnitDataViewer extends EasyDataViewer
{

    @Override
    public Object getFieldValue(Object obj, String fieldName)
    {
        // A null or empty field name gives no value and never reaches the base lookup.
        if(fieldName == null || "".equals(fieldName))
        {
            return null;
        }

        Object element = obj;

        if(obj instanceof TreeNode)
        {
            TreeNode node = (TreeNode) obj;
            element = node.getData();
        }

        if(element instanceof String)
        {
            // A plain string element fills only the code column, and every other column stays
            // empty for it.
            return "code".equals(fieldName) ? element : null;
        }

        if(element instanceof Tuple)
        {
            element = ((Tuple) element).right();
        }

        if("path".equals(fieldName))
        {
            if(element instanceof CostItem)
            {
                // The map is static state shared with ListingMultyUnitHelp. A cost item with no
                // entry gives a null listing, and that null is handed to getPosition unchanged.
                Map<Listing, Listing> newLstAndLstMap = ListingMultyUnitHelp.newLstAndLstMap;
                Listing listing = newLstAndLstMap.get((CostItem) element);
                return CostItemUtil.getPosition(listing);
            }
            else
            {
                return null;
            }
        }

        if(element instanceof CheckResultItem)
        {
            CheckResultItem item = (CheckResultItem) element;
            if("code".equals(fieldName))
            {
                return item.getCode();
            }
            
            if("name".equals(fieldName))
            {
                return item.getName();
            }
            
            if("result".equals(fieldName))
            {
                return item.getResult();
            }
        }

        // This is the fallback for everything unhandled, including unknown fields on a
        // CheckResultItem. It receives the unwrapped element, not the original tree node.
        return super.getFieldValue(element, fieldName);
    }

}
