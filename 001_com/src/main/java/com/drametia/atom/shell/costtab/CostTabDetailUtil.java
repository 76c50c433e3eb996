/*
 * Removes from the cost tree each selected grid row whose data is exactly the given class,
 * notifying the owner and recalculating the project after each removal.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;

import org.eclipse.nebula.widgets.grid.GridItem;

public  class CostTabDetailUtil {
    /**
     * 删除选中行中指定类型的费用项
     * @param dealClass
     * @param items
     */
    public static void deleteItem(Class<?> dealClass, GridItem[] items) {
        if (items == null || items.length == 0) {
            return;
        }

        // Rows are walked from the last selected to the first.
        for (int index = items.length - 1; index >= 0; index--) {
            Object object = items[index].getData();

            // An exact class match is required, so subclasses of dealClass are skipped; the
            // CostItem test allows the cast below.
            if ((object != null) && (object.getClass().equals(dealClass)) && (object instanceof CostItem)) {
                CostItem data = (CostItem) object;
                // The owner must be a CostItem, and its root a Project, for the casts here and
                // below.
                CostItem parent = (CostItem) data.getOwner();
                parent.delete(data);
                // 通知上级并重新计算工程
                parent.calcNotify(parent, IMessage.MsgType.UPMSG_TYPE);
                ((Project) parent.getRoot()).calc();
            }
        }
    }
}
