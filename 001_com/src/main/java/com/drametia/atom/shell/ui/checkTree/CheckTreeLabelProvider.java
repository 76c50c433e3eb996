package com.drametia.atom.shell.ui.checkTree;

import com.drametia.atom.core.costlib.costitem.CostItem;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * <p>Title: CheckTreeLabelProvider</p> 
 * <p>Description: 清单树形标签提供商</p> 
 */
public class CheckTreeLabelProvider extends ColumnLabelProvider {

    /**
     * Returns the text displayed in this label.
     *
     * @return {@link String}
     */
    @Override
    public String getText(Object element) {

        // A CostItem shows its name. Any other element falls back to the default label text.
        if (element instanceof CostItem) {
            CostItem costItem = (CostItem)element;
            return costItem.getName();
        }
        return super.getText(element);
    }
}
