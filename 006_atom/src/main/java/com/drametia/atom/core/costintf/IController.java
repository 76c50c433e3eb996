/*
 * Edit contract for row-based tables: insert or delete rows by row index, then commit with apply
 * or discard with cancel.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.Map;

public interface IController {

    void insertItem(int rowIndex, BaseItem newItem);

    /**
     *
     * @param rowArray 被删除的行的索引值数组
     * @return 返回处理之后的公式数据，key为公式对应的行号，value为公式字符串，行号从0开始，下同
     */
    Map<Integer, String> deleteItem(int[] rowArray);

    void apply();

    void cancel();

}
