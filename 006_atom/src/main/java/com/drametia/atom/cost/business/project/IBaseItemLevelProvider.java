/*
 * Extends the level-provider contract with a settable level and a logical owner that is null
 * unless an implementor overrides getLogicOwner.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.support.intf.ILevelProvider;

public interface IBaseItemLevelProvider extends ILevelProvider
{
    /**
     * 该方法为默认接口，是逻辑上的BaseItem,而非物理上的。返回该baseitem在一个组里的逻辑owner，默认返回null
     * @return
     */
    default BaseItem getLogicOwner() { return null; }

    /**
     * 设置层级
     * @param level
     */
    void setLevel(int level);
}
