/*
 * Defines bit flags kept in a BaseItem's integer tag, and tests items for them; one tag can carry
 * several flags combined with bitwise OR.
 */
package com.drametia.atom.cost.business.constant;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/***
 *
 *   标记常量定义类
 */

public class TagDef {


    /**
     * 内容合并的第二阶段,生成内容的标记
     *
     */
    public static final int CONTENT_GEN_BY_FALLEFFECT = 1 << 9;

    /**
     * 清单在概算费用生成流程中生成的标记，用于设置概算属性
     *
     */
    public static int QUOTA_GEN_BY_FALLEFFECT = 1 << 10;


    /**
     * 由构件明细获得的清单打标记
     *
     */
    public static int LISTING_GEN_BY_GJMB = 1 << 8;

    /**
     * 生成概算时，由构件明细获得的清单打标记
     *
     */
    public static int QUOTA_GEN_BY_GJMB = 1 << 7;

    /**
     * 由综合单价生成的内容打标记
     *
     */
    public static int CONTENT_GEN_BY_PRICE = 1 << 6;

    /**
     * 当海南项目附属项目有人工、材料、机械费用时，生成的概算增加“合价调整”概算文件
     *
     */
    public static int QUOTA_GEN_BY_HNTTZF = 1 << 5;

    /**1.清单标记,用于标记是否在内容生成之时,计算 **/
    public static int LISTING_CALC_TYPE = 1 << 1;

    public static int SIMULATION_LISTING_CALC_TYPE = 1 << 2;

    /**
     * 2.仅用于根据指定的概算生成内容时打标记.
     */
    public static int QUOTA_CALC_TYPE = 1 << 3;

    /**
     * 判断实体是否包含指定标记的全部位
     */
    public static boolean hasTag(BaseItem item, int tag) {
        if (item == null) {
            return false;
        }

        // Every bit of the mask must be set: with tag 0b0110, mask 0b0010 gives true and mask
        // 0b1010 gives false. A mask of 0 is true for any non-null item.
        if ((item.getTag() & tag) == tag) {
            return true;
        }

        return false;
    }


    /**
     * A null item or a zero tag counts as initial, meaning no flags are set.
     */
    public static boolean isInitTag(BaseItem item) {
        if (item == null) {
            return true;
        }

        if (item.getTag() == 0) {
            return true;
        }

        return false;
    }


}
