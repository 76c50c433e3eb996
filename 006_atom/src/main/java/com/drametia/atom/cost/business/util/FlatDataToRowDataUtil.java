/*
 * Rebuilds a tree from items listed depth-first with levels, attaching each item under the nearest
 * open ancestor through BaseItem.add and returning only top-level items. A stack holds the open
 * ancestors: an item is pushed only when the next item is deeper, and entries are popped when the
 * level falls.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 平级数据转换为行对应的数据结构
 */
public class FlatDataToRowDataUtil {
    /**
     * 扁平结构转树状Row列表结构
     *
     * @param itemList
     * @return
     */
    public List<BaseItem> getRowList(List<? extends IFlatTree> itemList) {
        List<BaseItem> rowList = new ArrayList<>();
        if (itemList == null) {
            return rowList;
        }
        int preLevel = -1;
        Stack<BaseItem> parentStack = new Stack<>();
        for (int i = 0; i < itemList.size(); i++) {
            IFlatTree item = itemList.get(i);
            // Every element must also be a BaseItem, or this cast throws ClassCastException.
            BaseItem row = (BaseItem) item;
            if (!parentStack.isEmpty() && preLevel > item.getLevel()) {
                IFlatTree parentFlatItem = (IFlatTree)parentStack.peek(); // 获取父节点信息
                // Example: levels 1,2,3,1. At the last item the top of the stack is the level-2
                // row, so j runs from 1 to 2 and two entries are popped, which makes the item a
                // new root.
                for (int j = item.getLevel(); j <= parentFlatItem.getLevel() && !parentStack.isEmpty(); j++) { // 将父节点出栈
                    parentStack.pop();
                }
            }
            // 推入出栈list中
            if (parentStack.isEmpty()) { // 无父节点，表明为父类
                rowList.add(row);
            } else {
                BaseItem node = parentStack.peek();
                node.add(row);
            }
            // 确定是否拥有子节点，有子节点则将其推入父节点的栈
            if (i + 1 < itemList.size() && hasChildren(item, itemList.get(i + 1))) {
                parentStack.push(row);
            }

            preLevel = item.getLevel(); // 更新preLevel
        }

        return rowList;
    }

    /**
     * 是否有子节点
     *
     * @param item
     * @param iFlatTree
     * @return
     */
    private boolean hasChildren(IFlatTree item, IFlatTree iFlatTree) {
        boolean result = false;
        // A null next item, or one at the same or a shallower level, means no children.
        if (iFlatTree != null && iFlatTree.getLevel() > item.getLevel()) {
            return true;
        }
        return result;
    }
}
