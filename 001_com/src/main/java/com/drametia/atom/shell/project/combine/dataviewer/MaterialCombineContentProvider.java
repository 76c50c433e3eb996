/*
 * Supplies a tree viewer with MaterialCombineItem nodes: a List input gives the top-level rows,
 * and each item's own children and owner give the hierarchy below and above it.
 */
package com.drametia.atom.shell.project.combine.dataviewer;

import com.drametia.atom.cost.extend.material.MaterialCombineItem;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MaterialCombineContentProvider implements ITreeContentProvider {

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void dispose() {
    }


    @Override
    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
        if(inputElement instanceof List<?>){
            return ((List<MaterialCombineItem>)inputElement).toArray();
        }
        return null;
    }
    
    @Override
    public boolean hasChildren(Object element) {
        if(element instanceof MaterialCombineItem){
            // Any element that is not a MaterialCombineItem is treated as a leaf.
            return ((MaterialCombineItem)element).hasChildren();
        }
        return false;
    }

    
    @Override
    public Object getParent(Object element) {
        if(element instanceof MaterialCombineItem){
            // The owner serves as the parent, which a JFace tree viewer uses to expand down to and
            // reveal a node.
            return ((MaterialCombineItem)element).getOwner();
        }
        return null;
    }

    
    @Override
    public Object[] getChildren(Object parentElement) {
        // hasChildren is checked first, so getChildren is only called on items that report
        // children; leaves and other objects give null.
        if(parentElement instanceof MaterialCombineItem && ((MaterialCombineItem)parentElement).hasChildren()){
            return ((MaterialCombineItem)parentElement).getChildren().toArray();
        }
        return null;
    }

}
