/*
 * Maps grid column names to MaterialCombineItem values for a material-combine table in which only
 * the selected column can be edited. Reading matches fieldName against a fixed set of keys and
 * returns null for unknown keys or for rows that are not items.
 */
package com.drametia.atom.shell.project.combine.dataviewer;

import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

public class MaterialCombineDataViewer extends AbstractDataViewer {

    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
        // No column offers a separate edit value, so every object and field gives null.
        return null;
    }
    
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if(obj instanceof MaterialCombineItem){
            MaterialCombineItem combineItem=(MaterialCombineItem)obj;
            if("name".equals(fieldName)){
                return combineItem.getName();
            }else if("mSpec".equals(fieldName)){
                return combineItem.getMspec();
            }else if("calcUnit".equals(fieldName)){
                return combineItem.getCalcUnit();
            }else if("marketPrice".equals(fieldName)){
                return combineItem.getMarketPrice();
            }else if("dispCode".equals(fieldName)){
                return combineItem.getDispCode();
            }else if("selected".equals(fieldName)){
                return combineItem.isSelected();
            }
        }
        return null;
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if(obj instanceof MaterialCombineItem){
            MaterialCombineItem combineItem=(MaterialCombineItem)obj;
            if("selected".equals(fieldName)){
                // The unboxing cast needs a non-null Boolean; null throws NullPointerException and
                // any other type throws ClassCastException.
                boolean selected=(boolean)element;
                // The new flag goes through deepSelect rather than a plain setter, and TABLE is
                // returned so the whole table refreshes after the change.
                combineItem.deepSelect(selected);
                return RefreshType.TABLE;
            }
        }
        // Other fields and non-item rows are left unchanged and return null.
        return null;
    }
}
