/*
 * Supplies BaseItem objects, with separate methods for creating a new one and getting one.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

public interface IBaseItemCreator {

    /**
     * 创建一个新实例
     *
     * @return
     */
    BaseItem createInstance();

    /**
     * 获取一个实例
     *
     * @return
     */
    BaseItem getInstance();
}
