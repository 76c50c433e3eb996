/*
 * Merges two flat, level-numbered cost breakdown lists, keeping the current rows and adding rows
 * of the other list that carry a usable audit. Both lists are linked into trees by level, rows are
 * matched by code, and matched current rows take the inserted row's audit and control total in
 * place. insertTree walks both trees one sibling list at a time, cloning new rows into the flat
 * result in inserted order and raising the level of rows whose ancestors were skipped.
 * useTemplateCostTab runs this for a Quota after switching it to its template table, and
 * useTemplateCostTabWithCalc then recalculates the project.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class has no fields, so an instance keeps no state between calls. All working state lives in
 * the lists and items passed in, and several methods change those items in place.
 */
public class FlatCostTabHandler {

    /**
     * 将定额子目成本拆解表单独构造成树状结构
     *
     * @param baseItems
     * @return
     */
    private List<BaseItem> costTab2Tree(List<BaseItem> baseItems) {
        // 树状的子节点
        List<BaseItem> flatCalcItems = new ArrayList<>();
        // A null or empty input gives an empty tree.
        if (CollectionUtil.isEmpty(baseItems)) {
            return flatCalcItems;
        }
        // 不同层级最后一个节点，以便放入相应子节点
        Map<Integer, FlatCalcCostItem> levelMap = new HashMap<>();
        // The tree is built from the input objects themselves by adding children to them. Entries
        // that are not FlatCalcCostItem are skipped. Example: levels 1,2,2,3 give one root, with
        // both level-2 rows under it and the level-3 row under the second level-2 row.
        for (BaseItem baseItem : baseItems) {
            FlatCalcCostItem flatCalcCostTabItem = null;
            if (baseItem instanceof FlatCalcCostItem) {
                flatCalcCostTabItem = (FlatCalcCostItem) baseItem;
                if (flatCalcCostTabItem.getLevel() == 1) {
                    flatCalcItems.add(flatCalcCostTabItem);
                } else {
                    // A deeper row with no recorded row at any lower level becomes a root of its
                    // own.
                    FlatCalcCostItem parentCostTabSum = getParentItem(levelMap, flatCalcCostTabItem);
                    if (parentCostTabSum != null) {
                        parentCostTabSum.add(flatCalcCostTabItem);
                    } else {
                        flatCalcItems.add(flatCalcCostTabItem);
                    }
                }
                // Only the latest row per level is remembered. Entries for deeper levels stay in
                // the map when a shallower row appears.
                levelMap.put(flatCalcCostTabItem.getLevel(), flatCalcCostTabItem);
            }
        }
        return flatCalcItems;
    }

    /**
     * 从个当前的层级图中获取父节点
     *
     * @param levelMap
     * @param flatCalcCostTabItem
     * @return
     */
    private FlatCalcCostItem getParentItem(Map<Integer, FlatCalcCostItem> levelMap, FlatCalcCostItem flatCalcCostTabItem) {
        // The search runs from the level just above the item up to level 1. Example: for level 4
        // with rows recorded at levels 1 and 2, level 3 is missing, so the level-2 row is
        // returned. At level 1 or below the loop does not run and the result is null.
        for (int i = 1; i < flatCalcCostTabItem.getLevel(); i++) {
            FlatCalcCostItem parentCostTabSum = levelMap.get(flatCalcCostTabItem.getLevel() - i);
            if (parentCostTabSum != null) {
                return parentCostTabSum;
            }
        }
        return null;
    }

    /**
     * 找到不同的成本拆解表并依序插入正确的位置
     *
     * @param currentItems
     * @param insertItems
     */
    public List<BaseItem> insertNotNullAuditItems(List<BaseItem> currentItems, List<BaseItem> insertItems) {
        List<BaseItem> newItems = new ArrayList<>();
        // This call attaches children to the insert items before either empty check runs.
        List<BaseItem> insertTree = costTab2Tree(insertItems);
        // With nothing current, the result is the insert tree flattened again, keeping only rows
        // whose audit is valid.
        if (CollectionUtil.isEmpty(currentItems)) {
            // 当前定额成本拆解总表为空则直接复制
            return insertWhenCurrentIsEmpty(insertTree);
        }
        if (CollectionUtil.isEmpty(insertItems)) {
            newItems.addAll(currentItems);
            return newItems;
        }
        newItems.addAll(currentItems);
        // 找到所有已存在的构件
        Set<BaseItem> hadInsertSet = getAndFillSameItems(currentItems, insertItems);

        // insertTree later uses indexOf to locate these same current objects inside newItems.
        List<BaseItem> currentTree = costTab2Tree(currentItems);
        insertTree(newItems, hadInsertSet, insertTree, currentTree);
        // This removes the child links that costTab2Tree attached to the current rows, so the
        // returned items are flat rows again.
        clearChild(newItems);
        return newItems;
    }

    /**
     * 当前定额成本拆解表为空时直接复制
     * @param insertItems
     */
    private List<BaseItem> insertWhenCurrentIsEmpty(List<BaseItem> insertItems) {
        List<BaseItem> newItems = new ArrayList<>();
        if (CollectionUtil.isEmpty(insertItems)) {
            return newItems;
        }
        for (BaseItem baseItem : insertItems) {
            FlatCalcCostItem flatCalcItem = (FlatCalcCostItem) baseItem;
            // A valid root is cloned without children, and its descendants keep their levels. For
            // an invalid root, only its descendants are emitted, each one level higher.
            if (!auditIsInvalid(baseItem)) {
                newItems.add(cloneItem(flatCalcItem));
                insertChildWhenCurrentIsEmpty(flatCalcItem, newItems, 0);
            } else {
                insertChildWhenCurrentIsEmpty(flatCalcItem, newItems, 1);
            }
        }
        return newItems;
    }

    /**
     * 当前定额成本拆解表为空时，插入子目
     * @param flatCalcItem
     * @param newItems
     * @param i
     */
    private void insertChildWhenCurrentIsEmpty(FlatCalcCostItem flatCalcItem, List<BaseItem> newItems, int i) {
        // A leaf ends the recursion.
        if (!flatCalcItem.hasChildren()) {
            return;
        }
        for (BaseItem baseItem : flatCalcItem.getChildren()) {
            FlatCalcCostItem tempItem = (FlatCalcCostItem) baseItem;
            if (!auditIsInvalid(baseItem)) {
                FlatCalcCostItem cloneItem = cloneItem(tempItem);
                // i counts the skipped ancestors. Example: valid A at level 1, invalid B at level
                // 2, valid C at level 3 gives A at 1 and C at 2.
                cloneItem.setLevel(cloneItem.getLevel() - i);
                newItems.add(cloneItem);
                insertChildWhenCurrentIsEmpty(tempItem, newItems, i);
            } else {
                // The skipped row adds one more level to lift for its descendants.
                insertChildWhenCurrentIsEmpty(tempItem, newItems, i+1);
            }
        }
    }

    /**
     * 插入树状节点
     *
     * @param newItems
     * @param hadInsertSet
     * @param insertItems
     * @param currentItems
     */
    private void insertTree(List<BaseItem> newItems, Set<BaseItem> hadInsertSet, List<BaseItem> insertItems, List<BaseItem> currentItems) {
        // Clones of new rows wait here until the position of the next matched current row is
        // known.
        List<BaseItem> tempItems = new ArrayList<>();
        if (CollectionUtil.isEmpty(insertItems)) {
            return;
        }
        for (BaseItem tempItem : insertItems) {
            FlatCalcCostItem insertItem = (FlatCalcCostItem) tempItem;
            if (hadInsertSet.contains(insertItem)) {
                for (BaseItem currentItem : currentItems) {
                    if (isSameItem(insertItem, currentItem)) {
                        List<BaseItem> children = currentItem.getChildren();
                        // Pending new rows go just before the matched current row, so they keep
                        // the order they had in the insert list.
                        newItems.addAll(newItems.indexOf(currentItem), tempItems);
                        tempItems.clear();

                        if (!CollectionUtil.isEmpty(children)) { // 已存在的构件
                            // Both rows have children, so the merge repeats one level down on the
                            // two child lists.
                            insertTree(newItems, hadInsertSet, insertItem.getChildren(), children);
                        } else {
                            // The current row is a leaf, so the insert row's new descendants are
                            // cloned and placed directly after it.
                            insertChildToTemp(tempItems, insertItem, hadInsertSet);
                            newItems.addAll(newItems.indexOf(currentItem) + 1, tempItems);
                            tempItems.clear();
                        }
                        // Only the first current sibling with the same code is used. If no sibling
                        // at this level matches, nothing is added for this row here.
                        break;
                    }
                }
            } else if (!auditIsInvalid(insertItem)) {
                FlatCalcCostItem item = cloneItem(insertItem);
                tempItems.add(item);
                // A new valid row is queued together with its subtree, in depth-first order.
                insertChildToTemp(tempItems, insertItem, hadInsertSet);
            } else {
                // An invalid new row is left out, and its descendants are queued one level higher.
                insertChildToTempWithoutParent(tempItems, insertItem, hadInsertSet, 1);
            }
        }
        // Rows still pending after the last match go after the last current sibling.
        executeTempItems(newItems, currentItems, tempItems, insertItems);
    }

    /**
     * 克隆一份插入的子目
     * @param insertItem
     * @return
     */
    private FlatCalcCostItem cloneItem(FlatCalcCostItem insertItem) {
        // Only these six fields are set on the new item. Children are not taken along, so callers
        // add descendants themselves.
        FlatCalcCostItem item = new FlatCalcCostItem();
        item.setAudit(insertItem.getAudit());
        item.setCtrlTotal(insertItem.getCtrlTotal());
        item.setName(insertItem.getName());
        item.setCode(insertItem.getCode());
        item.setSno(insertItem.getSno());
        item.setLevel(insertItem.getLevel());
        return item;
    }

    /**
     * 最终插入处理
     * @param newItems
     * @param currentItems
     * @param tempItems
     * @param insertItems
     */
    private void executeTempItems(List<BaseItem> newItems, List<BaseItem> currentItems, List<BaseItem> tempItems, List<BaseItem> insertItems) {
        if (!CollectionUtil.isEmpty(currentItems)) {
            // 从后面进行插入
            BaseItem currentLastItem = currentItems.get(currentItems.size() - 1);
            // Example: if the last current sibling sits at index 5 and an insert sibling with the
            // same code reports 2 children, index becomes 7 and the pending rows are inserted from
            // index 8.
            int index = newItems.indexOf(currentLastItem);
            for (BaseItem baseItem : insertItems) {
                if (StringUtil.sameStr(((FlatCalcCostItem) baseItem).getCode(), ((FlatCalcCostItem) currentLastItem).getCode())) {
                    index += getChildNum(baseItem);
                }
            }
            // Past the end of the list, the pending rows are simply appended.
            if (index >= newItems.size()) {
                newItems.addAll(tempItems);
            } else {
                newItems.addAll(index + 1, tempItems);
            }
            tempItems.clear();
            return;
        }
        // With no current siblings, pending rows are appended at the end.
        newItems.addAll(tempItems);
        tempItems.clear();

    }

    /**
     * 获取子节点个数
     * @param baseItem
     * @return
     */
    private int getChildNum(BaseItem baseItem) {
        // Object.class matches every class, so this counts every item that getChildItemByClass
        // returns.
        return baseItem.getChildItemByClass(Object.class).size();
    }

    /**
     * 插入需要插入的节点到临时变量，并迭代继续克隆它的子节点
     * @param tempItems
     * @param insertItem
     * @param hadInsertSet
     */
    private void insertChildToTemp(List<BaseItem> tempItems, BaseItem insertItem, Set<BaseItem> hadInsertSet) {
        // Nothing is collected for an item whose getOwner() is null.
        if (insertItem.getOwner() == null) {
            return;
        }
        if (insertItem.hasChildren()) {
            for (BaseItem baseItem : insertItem.getChildren()) {
                FlatCalcCostItem flatItem = (FlatCalcCostItem) baseItem;
                // A child that is already present or has an invalid audit is not cloned. Its
                // descendants are still collected, one level higher.
                if (!auditIsInvalid(flatItem) && !hadInsertSet.contains(flatItem)) {
                    FlatCalcCostItem item = cloneItem(flatItem);
                    tempItems.add(item);
                    insertChildToTemp(tempItems, baseItem, hadInsertSet);
                } else {
                    // 无效则跳过当前子目，寻找其子节点
                    insertChildToTempWithoutParent(tempItems, baseItem, hadInsertSet, 1);
                }
            }
        }
    }

    /**
     * 插入节点到其父节点的子节点，遵守层级规则
     * @param tempItems
     * @param insertItem
     * @param hadInsertSet
     */
    private void insertChildToTempWithoutParent(List<BaseItem> tempItems, BaseItem insertItem, Set<BaseItem> hadInsertSet, int i) {
        // Nothing is collected for an item whose getOwner() is null.
        if (insertItem.getOwner() == null) {
            return;
        }
        if (insertItem.hasChildren()) {
            for (BaseItem baseItem : insertItem.getChildren()) {
                FlatCalcCostItem flatItem = (FlatCalcCostItem) baseItem;
                if (!auditIsInvalid(flatItem) && !hadInsertSet.contains(flatItem)) {
                    // Example: a skipped level-2 row with a valid level-3 child gives the child
                    // level 2. A level-4 row under two skipped rows is also lifted to level 2.
                    FlatCalcCostItem item = cloneItem(flatItem);
                    // 按跳过的层数提升层级
                    item.setLevel(item.getLevel() - i);
                    tempItems.add(item);
                    insertChildToTempWithoutParent(tempItems, baseItem, hadInsertSet, i);
                } else {
                    insertChildToTempWithoutParent(tempItems, baseItem, hadInsertSet, i + 1);
                }
            }
        }
    }

    /**
     * 找到子目成本拆解表中已存在的重复节点，并填充
     * @param currentItems
     * @param insertItems
     * @return
     */
    private Set<BaseItem> getAndFillSameItems(List<BaseItem> currentItems, List<BaseItem> insertItems) {
        // Each insert row is compared with every current row, at any level, and stops at the first
        // match by code.
        Set<BaseItem> hadInsertSet = new HashSet<>();
        for (BaseItem insertBaseItem : insertItems) {
            FlatCalcCostItem insertItem = (FlatCalcCostItem) insertBaseItem;
            for (BaseItem currentBaseItem : currentItems) {
                FlatCalcCostItem currentItem = (FlatCalcCostItem) currentBaseItem;
                if (isSameItem(insertItem, currentItem)) {
                    // Data is copied only from a valid audit, so an empty audit does not overwrite
                    // the current row's values.
                    if (!auditIsInvalid(insertItem)) {
                        currentItem.setAudit(insertItem.getAudit());
                        currentItem.setCtrlTotal(insertItem.getCtrlTotal());
                    }
                    // The row is recorded even when its audit is invalid, so the merge treats it
                    // as existing and never clones it.
                    hadInsertSet.add(insertItem);
                    break;
                }
            }
        }
        return hadInsertSet;
    }

    /**
     * 判断两个成本拆解节点是否是同一个，同一个的话code相同
     * @param insertItem
     * @param currentItem
     * @return
     */
    private boolean isSameItem(BaseItem insertItem, BaseItem currentItem) {
        // Codes are compared ignoring case. Passing an item that is not a FlatCalcCostItem throws
        // ClassCastException.
        return StringUtil.sameStrIgnoreCase(((FlatCalcCostItem) currentItem).getCode(), ((FlatCalcCostItem) insertItem).getCode());
    }

    /**
     * 判断稽核是否有效
     * @param insertItem
     * @return
     */
    private boolean auditIsInvalid(BaseItem insertItem) {
        IAudit audit = ((FlatCalcCostItem) insertItem).getAudit();
        // A null audit also fails instanceof, so it counts as invalid.
        if (!(audit instanceof NormalCalcCostItemAudit)) {
            return true;
        }
        NormalCalcCostItemAudit normalAudit = (NormalCalcCostItemAudit) audit;
        String auditBaseExpr = normalAudit.getAuditBaseExpr();
        // The audit is invalid only when the base expression is empty or a numeric zero, the total
        // is zero and the rate is zero. Example: expression "0" with total 0 and rate 0 is
        // invalid, but a non-zero rate or a non-numeric expression makes it valid.
        if ((StringUtil.isStringEmptyOrNull(auditBaseExpr) || (NumberUtil.isDouble(auditBaseExpr) && NumberUtil.doubleIsZero(Double.valueOf(auditBaseExpr)))) && NumberUtil.doubleIsZero(normalAudit.getAuditTotal()) && NumberUtil.doubleIsZero(normalAudit.getAuditRate())) {
            return true;
        }

        return false;
    }

    /**
     * 清除子目成本拆解表所有的子节点
     * @param items
     */
    private void clearChild(List<BaseItem> items) {
        // An empty or null child list stops the recursion.
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (BaseItem baseItem : items) {
            FlatCalcCostItem flatItem = (FlatCalcCostItem) baseItem;
            // A row with a null owner is skipped together with its descendants.
            if (flatItem.getOwner() == null) {
                continue;
            }
            // Descendants are cleared before clear() is called on the parent, so every level of
            // the subtree is cleared.
            clearChild(flatItem.getChildren());
            flatItem.clear();
        }
    }

    /**
     * 两个定额成本拆解表是否相同
     * @param costTab
     * @param templateCostTab
     * @return
     */
    private boolean isItemsSame(CostTab costTab, CostTab templateCostTab) {
        List<BaseItem> items = costTab.getChildren();
        List<BaseItem> templateItems = templateCostTab.getChildren();
        if (CollectionUtil.isEmpty(items)) {
            return false;
        }
        boolean result = false;
        Set<String> itemNames = new HashSet<>();
        Set<String> templateNames = new HashSet<>();
        for (BaseItem baseItem : items) {
            // Only rows with a valid audit count, since only they would be merged.
            if (!auditIsInvalid(baseItem)) {
                itemNames.add(((FlatCalcCostItem) baseItem).getCode());
            }
        }
        if (CollectionUtil.isEmpty(templateItems)) {
            // With an empty template, the tables count as the same only when no row has a valid
            // audit.
            return itemNames.isEmpty();
        }
        for (BaseItem baseItem : templateItems) {
            templateNames.add(((FlatCalcCostItem) baseItem).getCode());
        }
        // 只要模板的成本拆解表能包含所有子目的拆解，即不用不同处理
        if (templateNames.containsAll(itemNames)) {
            // Example: valid codes {A, B} against template codes {A, B, C} give true, so no merge
            // is needed. Codes are compared case-sensitively here.
            result = true;
        }
        return result;
    }

    /**
     * 使用模板定额的成本拆解表并更新当前子目的数据为最新的
     * @param quota
     * @return
     */
    public boolean useTemplateCostTab(Quota quota) {
        // The old table must be read before the switch, because getCostTab is read again
        // afterwards as the template table.
        CostTab costTab = quota.getCostTab();
        // The switch happens before any early return, so the template stays applied even when the
        // method returns false.
        quota.useTemplateCostTab();
        Set<String> modifiedItems = null;
        IAudit audit = quota.getAudit();
        // modifiedItems stays null unless the quota's audit is a QuotaAudit.
        if (audit instanceof QuotaAudit) {
            QuotaAudit quotaAudit = (QuotaAudit) audit;
            modifiedItems = quotaAudit.getTabAudit().syncAuditData(costTab);
        }
        CostTab templateCostTab = quota.getCostTab();
        // An old table without rows has nothing to carry over.
        if (!costTab.hasChildren()) {
            return false;
        }
        if (isItemsSame(costTab, templateCostTab)) {
            return false;
        }
        // The template rows take the role of current rows, and the old rows are the ones merged
        // in.
        List<BaseItem> newCostTabItems = insertNotNullAuditItems(templateCostTab.getChildren(), costTab.getChildren());
        // The template is emptied and refilled in merged order.
        templateCostTab.clear();
        for (BaseItem tempItem : newCostTabItems) {
            CalcCostItem calcItem = (CalcCostItem) tempItem;
            // Rows whose codes syncAuditData reported get their audit removed.
            if (modifiedItems != null && modifiedItems.contains(calcItem.getCode())) {
                calcItem.setAudit(null);
            }
            templateCostTab.add(tempItem);
        }
        quota.setCostTab(templateCostTab);
        return true;
    }

    /**
     * 使用模板定额的成本拆解表并更新当前子目的数据为最新的，会重新计算一次整个项目
     * @param quota
     * @return
     */
    public boolean useTemplateCostTabWithCalc(Quota quota) {
        boolean result = useTemplateCostTab(quota);
        IBaseItem root = quota.getRoot();
        // The project is recalculated only when the root is a Project, and this happens even when
        // no merge took place.
        if (root instanceof Project) {
            ((Project) root).calc();
        }
        return result;
    }
}
