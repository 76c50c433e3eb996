/*
 * Decides whether a material is cement from its resource type and its name, and keeps the "SNYL"
 * flag on a Material in step with that decision.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.support.tools.StringUtil;

/**
 * 水泥材料的判断与标识处理。
 *
 */
public class CementMaterialDealer
{
    /**
     * 函数功能：
     * 判断指定名称的材料是否为水泥。<br>
     * @param mateName 材料名称
     * @param rcjType 人材机类型
     * @return 是否为水泥
     */
    public static boolean isCementMaterial(String mateName, String rcjType)
    {
        if (StringUtil.isStringEmptyOrNull(mateName))
        {
            return false;
        }
        // Only type "C" counts, and the trimmed name must end with 水泥; for example, " 普通水泥 " with
        // type "C" passes, while the same name with any other type fails.
        if ("C".equals(rcjType) && mateName.trim().endsWith("水泥"))
        {
            return true;
        }
        return false;
    }

    /**
     * 函数功能：<br>判断材料是否是水泥。<br>是，则在其内设置"SNYL"标识；<br>不是，则去除"SNYL"标识。<br>
     * @param mate 材料
     */
    public static void updateCementMateFlag(Material mate)
    {
        if (mate == null)
        {
            return;
        }
        // Both branches matter: the flag is also removed when a material no longer qualifies, so
        // it always follows the current name and type.
        if (CementMaterialDealer.isCementMaterial(mate.getName(), mate.getRCJType()))
        {
            mate.addMateFlag("SNYL");
        }
        else
        {
            mate.removeMateFlag("SNYL");
        }
    }
}
