package com.drametia.atom.shell.ui.checkTree;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * <p>Title: WithoutCaptionContentProvider</p> 
 * <p>Description: 树形结构内容提供，不包括一些说明之类的</p> 
 */
public class WithoutCaptionContentProvider implements ITreeContentProvider {

    /**
     * Returns the root element(s) of the tree.
     *
     * <p>Description: root 不包含在里面</p>
     */
    @Override
    public Object[] getElements(Object inputElement) {

        // A CostItem input contributes its children as roots. Any other input yields null rather
        // than an empty array.
        if (inputElement instanceof CostItem) {
            return getChildren(inputElement);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the child elements of the given parent element.
     *
     * @return {@link Object[]}
     */
    @Override
    public Object[] getChildren(Object parentElement) {

        if (parentElement instanceof CostItem) {
            CostItem costItem = (CostItem)parentElement;

            // 单价时,单位工程不展开
            if (CostItemUtil.isUnitCost(costItem)) {
                if (parentElement instanceof UnitProject) {
                    return new Object[0];
                }
                List<BaseItem> children = costItem.getChildren();

                // A null child list is passed through as null.
                return children == null ? null : children.toArray();
            }
            else {
                if (parentElement instanceof SpecListing) {
                    return new Object[0];
                }

                List<BaseItem> children = costItem.getChildren();
                return children == null ? null : children.toArray();
            }
        }
        return new Object[0];
    }

    /**
     * Returns whether the given element has children.
     *
     * @return {@link boolean}
     */
    @Override
    public boolean hasChildren(Object element) {

        if (element instanceof CostItem) {
            CostItem item = (CostItem)element;

            // These leaf rules mirror getChildren, so expand arrows match the children actually
            // returned.
            if (CostItemUtil.isUnitCost(item)) {
                if (item instanceof UnitProject) {
                    return false;
                }
            }
            else {
                if (element instanceof SpecListing) {
                    return false;
                }
            }

            return item.hasChildren();
        }
        return false;
    }

    /**
     * Returns the parent for the given element, or <code>null</code> indicating that the parent can't be computed.
     * In this case the tree-structured viewer can't expand a given node correctly if requested.
     *
     * @return {@link Object}
     */
    @Override
    public Object getParent(Object element) {

        if (element instanceof CostItem) {
            // The owner is reported as the parent, for the viewer to reveal and expand items.
            return ((CostItem)element).getOwner();
        }
        return null;
    }

    /**
     * Disposes of this content provider.
     */
    @Override
    public void dispose() {

        // Nothing to do
    }

    /**
     * Notifies this content provider that the given viewer's input has been switched to a different element.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        // Nothing to do
    }

}
