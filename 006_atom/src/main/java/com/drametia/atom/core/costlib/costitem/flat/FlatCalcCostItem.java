/*
 * Models one cost item kept in a flat list owned by a CostTab, where the tree shape comes only
 * from each item's level. The children of an item are the items that follow it in the owner's list
 * with a greater level, up to the next item at the same or a lower level. Expanding, collapsing
 * and child queries all scan that owner list. The item's own sub-item container methods do nothing
 * and return -1, null, 0 or false. Calculation walks the item's own items and returns the first
 * non-zero result from a CostItem.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

import java.util.ArrayList;
import java.util.List;

/*
 * 树的节点的实现，真正业务的实现，与CalcCostItem的互换
 * level暂定为1
 */
public class FlatCalcCostItem extends CalcCostItem implements IFlatTree {
    /**
     * Depth in the flat list; a row counts as a descendant of an earlier row when its level is
     * larger.
     */
    private int level = 1;

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getItemIndex() {
        // The position in the owner's list is what all child lookups start from; without an owner,
        // -1 is returned.
        CostTab costTab = (CostTab) getOwner();
        if (costTab == null) {
            return -1;
        }
        return costTab.indexOf(this);
    }

    @Override
    public void collapse(boolean recurse) {
        expanded = false;
        if (!recurse) {
            return;
        }
        // Descendants are found by one scan of the owner's flat range, so each is given a
        // non-recursive collapse instead of a recursive call.
        List<BaseItem> childen = getChildren(true);
        for (BaseItem item : childen) {
            item.collapse(false);
        }
    }

    @Override
    public void expand(boolean recurse) {
        expanded = true;
        if (!recurse) {
            return;
        }
        // Same flat-range scan as collapse: every descendant gets a non-recursive expand.
        List<BaseItem> childen = getChildren(true);
        for (BaseItem item : childen) {
            item.expand(false);
        }
    }

    private List<BaseItem> getChildren(boolean recurse) {
        List<BaseItem> result = new ArrayList<BaseItem>();
        CostTab owner = (CostTab) getOwner();
        // The scan starts at the row just after this one.
        int index = getItemIndex() + 1;
        for (int i = index; i < owner.subSize(); i++) {
            FlatCalcCostItem item = (FlatCalcCostItem) owner.getItem(i);
            // 遇到同级或更高层级的节点时，子节点范围结束
            if (item.getLevel() <= getLevel()) {
                break;
            }
            if (recurse) {
                result.add(item);
            } else {
                if (item.getLevel() == getLevel() + 1) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public List<BaseItem> getChildren() {
        return getChildren(false);
    }

    @Override
    public boolean hasChildren() {
        boolean result = false;
        // Only the next row is checked: there are children exactly when the row right after this
        // one has a greater level.
        int index = getItemIndex() + 1;
        CostTab owner = (CostTab) getOwner();
        if (owner != null && owner.subSize() > index) {
            FlatCalcCostItem item = (FlatCalcCostItem) owner.getItem(index);
            if (item != null) {
                if (item.getLevel() > this.getLevel()) {
                    result = true;
                    return result;
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = false;
        if (!(obj instanceof FlatCalcCostItem)) {
            return false;
        }

        FlatCalcCostItem right = (FlatCalcCostItem) obj;
        result = super.equals(right);
        // Two items are equal only if the inherited equality holds and their levels match.
        result = result && this.getLevel() == right.getLevel();
        return result;
    }

    @Override
    public void add(BaseItem subItem) {

    }

    @Override
    public int delete(BaseItem subItem) {
        return -1;
    }

    @Override
    public void delete(int index) {

    }

    @Override
    public BaseItem getItem(int index) {
        return null;
    }

    @Override
    public int indexOf(BaseItem subItem) {
        return -1;
    }

    @Override
    public void insert(int index, BaseItem subItem) {

    }

    @Override
    public boolean move(int curIndex, int newIndex) {
        return false;
    }

    @Override
    public int subSize() {
        return 0;
    }

    @Override
    protected CalcCostItem createCalcCostItem() {
        return new FlatCalcCostItem();
    }

    @Override
    public void assign(IBaseItem src) {
        // A source that is not a FlatCalcCostItem is ignored entirely, including the inherited
        // fields.
        if (src instanceof FlatCalcCostItem) {
            this.level = ((FlatCalcCostItem) src).level;
            super.assign(src);
        }
    }

    @Override
    protected int calcing(IProjectParam projParam) {
        int result = 0;

        try {

            // An item with no items yields 0.
            if (items == null || items.isEmpty()) {
                return result;
            }

            for (BaseItem item : items) {

                if (!(item instanceof CostItem)) {
                    continue;
                }

                CostItem costItem = (CostItem) item;
                result = costItem.calc(projParam);
                // The first non-zero result from a CostItem ends the loop and is returned; any
                // exception turns the result into 0.
                if (result != 0) {
                    return result;
                }
            }

        } catch (Exception e) {
            result = 0;
        }

        return result;
    }
}
