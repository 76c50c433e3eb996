/*
 * Orders calculation items by matching each token in an item's base expression against the codes
 * of the items in the list.
 */
package com.drametia.atom.core.costlib.costitem.sort;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;

import java.util.List;

public class CodeSorter extends AbstractSorter<CalcCostItem>{
    public CodeSorter(List<CalcCostItem> toSortList) {
        super(toSortList);
    }

    @Override
    public String getItemToken(CalcCostItem item) {
        return item.getBaseExpression();
    }

    @Override
    protected int indexOfItem(String code, List<CalcCostItem> cciList) {
        // Uses an exact, case-sensitive comparison, and with duplicate codes the first index wins;
        // a null or unknown code gives -1, so the walk ignores that token.
        if (code == null) return -1;

        int result = -1;

        for (int i = 0; i < cciList.size(); i++) {
            CalcCostItem calcItem = cciList.get(i);
            if (code.equals(calcItem.getCode())) {
                result = i;
                break;
            }
        }

        return result;
    }


}
