/*
 * Supplies tree structure to a grid showing grouped cost items. Only SubCostDispItem group nodes
 * report and return children, while any BaseItem reports its owner as its parent.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.flatsumcostview.SubCostDispItem;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

/**
 * 类SubCostDispItemContentProvider 扩展分组后的虚拟子类型的内容提供器 <br>
 */
public class SubCostDispItemContentProvider extends CommonContentProvider {

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.contentprovider.CommonContentProvider#getChildren(java.lang.Object)
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        // Any element that is not a group node, leaves included, gets null here rather than an
        // empty array.
        if (parentElement instanceof SubCostDispItem) {
            SubCostDispItem parent = (SubCostDispItem) parentElement;
            // The group's child collection is copied into a fresh array on each call, so changes
            // to the array do not reach the group.
            return parent.getChildren().toArray();
        }

        return null;
    }

    public Object getParent(Object element) {
        if (element != null && element instanceof BaseItem) {
            BaseItem item = (BaseItem) element;
            // The parent comes from the item's owner link, not from the group that listed it as a
            // child.
            return item.getOwner();
        }

        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof SubCostDispItem) {
            SubCostDispItem sub = (SubCostDispItem) element;
            // The answer is left to the group itself, so it should agree with what getChildren
            // returns for the same node.
            return sub.hasChildren();
        }
        return false;
    }
}
