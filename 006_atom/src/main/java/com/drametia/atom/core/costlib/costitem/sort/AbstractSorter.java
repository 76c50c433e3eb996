/*
 * Orders a list of items by walking their references depth first: procItem splits an item's
 * expression (from getItemToken), resolves each name through indexOfItem, recurses into the item
 * it finds, then appends the current item. checkCostTab and outputSortedItems share the tags, the
 * output array and its position, so work done by one carries over to the other. outputSortedItems
 * drops the item list, so it has to be the last call made on a sorter.
 */
package com.drametia.atom.core.costlib.costitem.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CostItem类数组排序
 *
 */
public abstract class AbstractSorter<T> {

    /**
     * Next free slot in calcIndexs, which is also the number of items appended so far.
     */
    private int position = 0;
    private List<T> cciList;
    private int[] calcTags;      // 和计算项目列表一一对应,元素值: 0 未处理 1 正在处理 2 处理完毕
    private int[] calcIndexs;     // 排序后的计算项对应cciList中下标的数组

    public AbstractSorter(List<T> toSortList) {
        // Copies the element references into a private list, so later changes to the caller's list
        // do not change what is sorted; both arrays match its size and every tag starts at 0.
        this.cciList = new ArrayList<>(toSortList.size());
        int size = toSortList.size();
        for (int i = 0; i < size; i++) {
            this.cciList.add(toSortList.get(i));
        }
        this.calcTags = new int[size];
        this.calcIndexs = new int[size];
    }


    /**
     * @param token   某个计算项目的表达式中的变量部分
     * @param cciList 寻找的目标列表
     * @return 计算项目字符串token在列表中的下标
     */
    protected abstract int indexOfItem(String token, List<T> cciList);

    protected abstract String getItemToken(T item);

    /**
     * 递归循环方式处理
     *
     * @param idx 某个待处理的项目在cciList列表中的下标
     * @return true正常 false 出现循环引用
     */
    private boolean procItem(int idx) {
        boolean result = true;
        int tag = this.calcTags[idx];
        if (tag == 0) {   // 节点未处理过
            this.calcTags[idx] = 1;  // 修改当前项目的标志
            T cci = this.cciList.get(idx);
            // Splits on + - * / ^ ( ) , and the multiplication and division signs, so "B+C*2"
            // yields the tokens B, C and 2.
            StringTokenizer st = new StringTokenizer(getItemToken(cci), "+-*/\u00d7\u00f7^(),");
            String token;
            while (st.hasMoreElements()) {
                token = (st.nextToken()).trim();
                if ("".equals(token)) {
                    continue;
                }

                // Tokens starting with a digit are literals, and names that indexOfItem resolves
                // to -1 are skipped. Example: A="B+C", B="1", C="B*2" at indices 0, 1, 2 gives
                // calcIndexs [1,2,0].
                if (!Character.isDigit(token.charAt(0))) {   // 不是数字
                    int itemIdx = this.indexOfItem(token, this.cciList);
                    if (itemIdx >= 0) {  // 如果找到根节点
                        // Once result is false, the && skips the call, so this item's remaining
                        // references are left for the outer loop to reach.
                        result = result && procItem(itemIdx); // 处理此节点
                    }
                }
            }

            // The item is appended only after all of its resolved references have been visited.
            calcIndexs[position] = idx;
            position++;
            this.calcTags[idx] = 2;
        } else if (tag == 1) {   // 节点正在处理中 ,出现重复
            result = false;     // 表示出现了编码的循环引用关系
        }
        return result;
    }

    /**
     * 将排好的计算项目按顺序放到目标列表中
     *
     * @param target 排序后的放置计算项目列表目标表
     * @return 将排序后的叶子编码节点按顺序放到目标列表中
     */
    public int[] outputSortedItems(List<T> target) {
        target.clear();
        int index = 0;
        // Every index is visited and only tag-0 items are appended, so each item is added once and
        // position ends at size; the cycle flag returned by procItem is not used here.
        while (index < cciList.size()) {
            procItem(index++);
        }

        for(int i=0;i<calcIndexs.length;i++){
            target.add(cciList.get(calcIndexs[i]));
        }
        // The sorter has no item list after this call; the returned array is a copy of the sorted
        // indices.
        this.cciList = null;
        return Arrays.copyOf(calcIndexs, calcIndexs.length);
    }

    /**
     * @return true:正确， false：出错
     */
    public boolean checkCostTab() {
        int index = 0;
        // Stops at the first cycle, leaving later items unprocessed.
        while (index < cciList.size()) {
            if (!procItem(index++)) {
                return false;
            }
        }
        return true;
    }
}
