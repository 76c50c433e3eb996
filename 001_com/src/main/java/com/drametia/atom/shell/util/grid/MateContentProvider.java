/*
 * Tree content provider for material rows. A Material's children are its child elements, a
 * Content's parent is its owner, and the top-level elements come from CommonContentProvider
 * unchanged.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import org.eclipse.jface.viewers.Viewer;

/**
 * 项目材料计价contentprovider
 *
 */
public class MateContentProvider extends CommonContentProvider {

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof Material){
            Material material = (Material)parentElement;
            // A parent that is not a Material, or a Material with no children, gives an empty
            // array, never null.
            if (material.hasChildren()){
                return material.getChildren().toArray();
            }
        }
        return new Object[0];
    }

    public Object getParent(Object element) {
        if (element instanceof Content){
            // Only Content elements report a parent; for anything else this returns null.
            return ((Content) element).getOwner();
        }
        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof Material){
            return ((Material) element).hasChildren();
        }
        return false;
    }

    @Override
	public Object[] getElements(Object inputElement) {
	    return super.getElements(inputElement);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
