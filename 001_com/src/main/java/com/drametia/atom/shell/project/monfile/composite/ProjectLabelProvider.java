/*
 * Gives a JFace viewer the label for each element: a CostItem is shown by its name, and any other
 * element gets a null label.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * <p>
 * 自定义标签提供者
 * </p>
 * 
 */
class ProjectLabelProvider extends LabelProvider {

   
    @Override
    public String getText(Object element) {
        if (element instanceof CostItem) {
           CostItem costItem = (CostItem)element;
           return costItem.getName();
        }
        return null;
    }
    
}
