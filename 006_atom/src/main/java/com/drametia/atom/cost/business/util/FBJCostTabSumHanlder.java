/*
 * Builds and merges the summary tables used for subcontract pricing. costTab2Tree turns a flat,
 * ordered list into trees by level, wrapping plain items in new FBJCostTabSum nodes.
 * insertCostTabSums folds new summary tables into an existing list: each one is merged into a
 * matching entry, placed after a similar entry, or held back until the next placement.
 * makeTree2Flat turns the top-level nodes back into a flat list.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分包计价汇总的明细表处理类
 * 
 */
public class FBJCostTabSumHanlder {
    
    
    /**
     * 明细表列表转汇总明细表树状结构
     * @param ownerItem [汇总明细表的父节点]
     * @param baseItems [明细表，已经按照顺序已经排好序]
     * @return [返回新建的汇总明细表]
     */
    public List<BaseItem> costTab2Tree(FBJCostTabSum ownerItem,List<BaseItem> baseItems) {
        //返回的汇总的明细表列表
        List<BaseItem> fbjCostTabSums = new ArrayList<BaseItem>();
        //判断传入参数明细表列表是否为空
        if (CollectionUtil.isEmpty(baseItems)) {
            return fbjCostTabSums;
        }
        //需要记录下节点的上一级节点信息，用来挂载相应的子节点
        Map<Integer,FBJCostTabSum> levelMap = new HashMap<Integer,FBJCostTabSum>();
        //遍历
        for (BaseItem baseItem : baseItems) {
            // levelMap keeps the most recent node seen at each level, so a node attaches to the
            // latest node one level above it. For example, levels 1,2,3,2,1 give two roots: the
            // first has two level-2 children, the first of which holds the level-3 node.
            FBJCostTabSum costTabSum = null;
            if (baseItem instanceof FBJCostTabSum) {
                costTabSum = (FBJCostTabSum)baseItem;
            }else{
                costTabSum = createCostTabSum(ownerItem,baseItem);
            }
            
            //如果是顶节点，就直接添加到fbjCostTabSums中，否者获取相应的上级节点信息，并添加孩子节点
            if (costTabSum.getLevel() == 1) {
                fbjCostTabSums.add(costTabSum);
            }else {
                FBJCostTabSum parentCostTabSum = levelMap.get(costTabSum.getLevel() - 1);
                // A node whose level has no earlier node one level up is not attached and, unless
                // its level is 1, not returned either.
                if(parentCostTabSum != null){
                    parentCostTabSum.add(costTabSum);
                }
            }
            //保存节点信息
            levelMap.put(costTabSum.getLevel(), costTabSum);
        }
        return fbjCostTabSums;
    }


    private FBJCostTabSum createCostTabSum(FBJCostTabSum ownerItem,BaseItem baseItem) {
        // Any item that is not already an FBJCostTabSum must be an FBJCalcCostItem; the new node
        // takes the owner's format type and the item's level.
        FBJCalcCostItem flatItem = (FBJCalcCostItem)baseItem;
        FBJCostTabSum costTabSum = new FBJCostTabSum(flatItem, ownerItem.getFormatType());
        costTabSum.setLevel(flatItem.getLevel());
        return costTabSum;
    }
    
    /**
     * 添加明细表到指定的位置
     * @param costTabSums
     * @param currentCostTabSums
     */
    public List<BaseItem> insertCostTabSums(List<BaseItem> costTabSums,List<BaseItem> currentCostTabSums){
        // The result always starts from the current list; new items are placed into it. With no
        // new items the result is empty, even if current items exist.
        List<BaseItem> newCostTabSums = new ArrayList<BaseItem>();
        List<BaseItem> tempCostTabSums = new ArrayList<BaseItem>();
        if(CollectionUtil.isEmpty(costTabSums)){
            return newCostTabSums;
        }
        if(CollectionUtil.isEmpty(currentCostTabSums)){
            newCostTabSums.addAll(costTabSums);
            return newCostTabSums;
        }else {
            newCostTabSums.addAll(currentCostTabSums);
            for (BaseItem baseItem : costTabSums) {
                FBJCostTabSum costTabSum = (FBJCostTabSum)baseItem;
                // New items that match neither the same nor the similar test wait in
                // tempCostTabSums. They are flushed in front of the next matched entry, or
                // appended at the end.
                if(execInsertSame(costTabSum, currentCostTabSums,newCostTabSums,tempCostTabSums)){
                    continue;
                }else if (execInsertSimilar(costTabSum, currentCostTabSums,newCostTabSums,tempCostTabSums)) {
                    continue;
                }else {
                    tempCostTabSums.add(baseItem);
                }
            }
        }
        // Items still pending after the loop go after everything else, in their original order.
        newCostTabSums.addAll(tempCostTabSums);
        return newCostTabSums;
    }


    private boolean execInsertSimilar(FBJCostTabSum costTabSum, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums, List<BaseItem> tempCostTabSums) {
        boolean result = false;
        FBJCostTabSum lastCostTabSum = null;
        for (BaseItem currentBaseItem : currentCostTabSums) {
            FBJCostTabSum tempCostTabSum = (FBJCostTabSum)currentBaseItem;
            if (costTabSum.isSimilarCostTabSum(tempCostTabSum)) {
                lastCostTabSum = tempCostTabSum;
            }
        }
        if (lastCostTabSum == null) {
            return result;
        }
        // Inserting at index+1 first and then adding the pending items at index puts the pending
        // items before the last similar entry and the new item right after it.
        int indexOfCurrentItem = newCostTabSums.indexOf(lastCostTabSum);
        newCostTabSums.add(indexOfCurrentItem + 1, costTabSum);
        newCostTabSums.addAll(indexOfCurrentItem, tempCostTabSums);
        tempCostTabSums.clear();
        return true;
    }


    private boolean execInsertSame(FBJCostTabSum costTabSum, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums, List<BaseItem> tempCostTabSums) {
        boolean result = false;
        for (BaseItem currentBaseItem : currentCostTabSums) {
            FBJCostTabSum tempCostTabSum = (FBJCostTabSum)currentBaseItem;
            if(costTabSum.isSameCostTabSum(tempCostTabSum)){
                tempCostTabSum.addCostTab(costTabSum);
                // A same entry absorbs the new table through addCostTab, so the new item itself is
                // not added to the result; pending items go just before the absorbing entry.
                newCostTabSums.addAll(newCostTabSums.indexOf(tempCostTabSum), tempCostTabSums);
                tempCostTabSums.clear();
                result = true;
                break;
            }
        }
        return result;
    }
    
    public List<BaseItem> makeTree2Flat(List<BaseItem> costTabSums){
        List<BaseItem> items = new ArrayList<BaseItem>();
        if(!CollectionUtil.isEmpty(costTabSums)){
            for (BaseItem baseItem : costTabSums) {
                Class[] types = {FBJCostTabSum.class};
                items.add(baseItem);
                items.addAll(baseItem.getChildItemByClass(types));
            }
            // Every item is collected before any clear call, and both roots and their collected
            // children are cleared.
            for (BaseItem baseItem : items) {
                baseItem.clear();
            }
            return items;
        }
        return items;
    }
    
    
    
}
