/*
 * Decides whether an equipment item is listed under a cost item. A MateEquipment is judged by its
 * quantities, a UserEquipment by its own occurIn test, and any other subclass is hidden. While the
 * root Project is in auditing, an item is shown if either its own quantity or its audit quantity
 * for that cost item is non-zero; otherwise only its own quantity counts.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.NumberUtil;

/**
 * 工料机过滤帮助类
 */
public class EquipmentFilterHelper {

    /** 指定工料机是否需要展示 */
    public static boolean canShow(Equipment element, CostItem costItem) {
        if (element instanceof MateEquipment) {
            MateEquipment equipment = (MateEquipment) element;
            return canMateEquipShow(equipment, costItem);
        } else if (element instanceof UserEquipment) {
            UserEquipment equipment = (UserEquipment) element;
            return equipment.occurIn(costItem);
        }
        return false;
    }


    public static boolean canMateEquipShow(Equipment equipment, CostItem costItem) {
        // A root that is not a Project counts as not being in auditing.
        IBaseItem root = costItem.getRoot();

        boolean isInAuditing = false;
        if (root instanceof Project) {
            Project project = (Project) root;
            isInAuditing = project.isInAuditing();
        }
        if (isInAuditing) {
            // Example: quantity 0 with audit quantity 3 is shown during auditing but hidden
            // otherwise.
            return filtByAudit(equipment, isInAuditing, costItem);
        }
        return isQtyNotZero(equipment, costItem);
    }

    /** 通过审计计量方式过滤*/
    private static boolean filtByAudit(Equipment equipment, boolean isInAuditing, CostItem costItem) {
        return isDoubleQtyNotZero(equipment, isInAuditing, costItem);
    }


    /** 工程量不为0或者审计工程量不为0 */
    private static boolean isDoubleQtyNotZero(Equipment equipment, boolean isInAuditing, CostItem costItem) {
        if (!isQtyNotZero(equipment, costItem) && !isAuditQtyNotZero(equipment, isInAuditing, costItem)) {
            return false;
        }
        return true;
    }

    private static boolean isQtyNotZero(Equipment equipment, CostItem costItem) {
        // Tests zero through NumberUtil.doubleIsZero rather than comparing with == 0.
        return !NumberUtil.doubleIsZero(equipment.getQty(costItem.getId()));
    }

    /** 审计工程量不为0 -- 只在审计的时候才判断*/
    private static boolean isAuditQtyNotZero(Equipment equipment, boolean isInAuditing, CostItem costItem) {
        if (!isInAuditing) return false;
        EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
        // Missing audit data counts as a zero audit quantity.
        if (equipmentAudit != null) {
            double auditAllQty = equipmentAudit.getAuditAllQty(costItem.getId());
            return !NumberUtil.doubleIsZero(auditAllQty);
        }
        return false;
    }
}
