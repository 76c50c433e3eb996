/*
 * Orders flat calculation items whose base expressions refer to other items by row number rather
 * than by code.
 */
package com.drametia.atom.core.costlib.costitem.sort;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;

import java.util.List;

public class SeqSorter extends AbstractSorter<FlatCalcCostItem>{

    public SeqSorter(List<FlatCalcCostItem> toSortList) {
        super(toSortList);
    }

    @Override
    public String getItemToken(FlatCalcCostItem item) {
        return item.getBaseExpression();
    }

    @Override
    public int indexOfItem(String code, List<FlatCalcCostItem> cciList) {
        int result = -1;
        int size = cciList.size();
        // Row numbers are one-based, so a valid token for row 3 gives index 2; tokens
        // IndexMaintainUtil rejects, and rows outside the list, give -1 and are ignored by the
        // walk.
        if(IndexMaintainUtil.isValidIndexStr(code)){
            result = IndexMaintainUtil.getRowNoFromStr(code) - 1;
            if (result < 0 || result >= size) result = -1;
        }
        return result;
    }
}
