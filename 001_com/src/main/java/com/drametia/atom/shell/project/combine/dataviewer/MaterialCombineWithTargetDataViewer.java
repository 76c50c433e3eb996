/*
 * Uses the same column mapping as the plain combine viewer, plus an isCombined flag and an allQty
 * total read from the item's mate. Both isCombined and selected are editable, and each goes to a
 * different item method, after which the whole table is asked to refresh. Any other field, or a
 * row that is not an item, leaves the item untouched and returns null.
 */
package com.drametia.atom.shell.project.combine.dataviewer;

import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

public class MaterialCombineWithTargetDataViewer extends AbstractDataViewer {

    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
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
            }else if("isCombined".equals(fieldName)){
                return combineItem.isCombined();
            }else if("allQty".equals(fieldName)){
                // allQty is computed again on every read through getMate().getSumQty(0L), so a row
                // showing this column needs a non-null mate or the read throws
                // NullPointerException.
                return combineItem.getMate().getSumQty(0L);
            }
        }
        return null;
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if(obj instanceof MaterialCombineItem){
            MaterialCombineItem combineItem=(MaterialCombineItem)obj;
            if("isCombined".equals(fieldName)){
                // The flag is unboxed from element, so element must be a non-null Boolean or the
                // cast throws.
                boolean selected=(boolean)element;
                combineItem.doSelectCombined(selected);
                return RefreshType.TABLE;
            }else if("selected".equals(fieldName)){
                boolean selected=(boolean)element;
                // A selected edit calls unSelectOthers with the new flag instead of setting the
                // field directly.
                combineItem.unSelectOthers(selected);
                return RefreshType.TABLE;
            }
        }
        return null;
    }

}
