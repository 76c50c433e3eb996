/*
 * Wraps a CostItem as a node in a tree with a check flag. Each child keeps a link to its parent,
 * so check state can be pushed down and recomputed upward. A new node, including every sub-item
 * added through addSubItem, starts out checked.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 带选中状态的造价项树节点
 */
public class CheckCostItem {

    /**
     * 选中状态(定额锁定混凝土信息,混凝土不需要锁定)
     */
    private boolean check;

    /**
     * 需要包含的信息
     */
    private CostItem item;

    /**
     * 子节点
     */
    private List<CheckCostItem> items = new ArrayList<>();

    /**
     * 父节点
     */
    private CheckCostItem parent;

    /**
     * @param item
     */
    public CheckCostItem(CostItem item) {
        super();
        this.item = item;
        // Every node starts checked, so a freshly built tree is fully selected.
        this.check = true;
    }

    /**
     * @return the item
     */
    public CostItem getItem() {
        return item;
    }

    /**
     * @param item the item to set
     */
    public void setItem(CostItem item) {
        this.item = item;
    }

    /**
     * @return the check
     */
    public boolean isCheck() {
        return check;
    }

    /**
     * @param check the check to set
     */
    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * 添加定额子节点
     * 
     * @param item
     */
    public void addSubItem(CostItem item) {
        CheckCostItem checkCostItem = new CheckCostItem(item);
        checkCostItem.check = true;
        this.items.add(checkCostItem);
        // The back link lets setParentCheck climb from a material to its quota. Duplicates are not
        // detected, so adding the same item twice gives two nodes.
        checkCostItem.parent = this;
    }

    /**
     * @return the items
     */
    public List<CheckCostItem> getItems() {
        return items;
    }

    /**
     * get checked sub item in this quota
     * 
     * @return
     */
    public List<CheckCostItem> getCheckedItems() {
        // Returns a new list on each call, in child order, so changing it does not alter the tree.
        List<CheckCostItem> result = new ArrayList<>();
        if (CollectionUtil.isEmpty(items)) {
            return result;
        }
        for (CheckCostItem item : items) {
            if (item.isCheck()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @return the parent
     */
    public CheckCostItem getParent() {
        return parent;
    }

    public boolean isChildrenChecked() {
        // A node with no children counts as having all children checked.
        if (CollectionUtil.isEmpty(items)) {
            return true;
        }
        for (CheckCostItem item : items) {
            if (!item.isCheck()) {
                return false;
            }
        }
        return true;
    }

}
