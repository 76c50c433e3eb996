/*
 * Works out the audit total precision for a calculated cost item in a cost table. It asks the
 * table's owner for that precision under the code "ZJHZ", and also tells the owner whether the
 * item is the table's sum item.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

public class FBJNormalCalcCostItemAudit extends NormalCalcCostItemAudit {


    /**
     * 如果费用表的父项实现了精度控制，按"ZJHZ"取审核合计精度，否则返回-2
     * @param projParam
     * @param calcCostItem
     * @param ct
     * @return
     */
    @Override
    protected int getTotalDec(IProjectParam projParam, CalcCostItem calcCostItem, CostTab ct){
        int totalDec = -2;
        if(ct.getOwner() instanceof ICostTabPrecisionCtrl){
            ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)ct.getOwner();
            // The flag is only passed on. The owner alone decides what precision a sum item gets
            // compared with an ordinary row.
            boolean isSumCode = ct.isSumItem(calcCostItem);
            totalDec = iPc.getAuditCostTabTotalPrecision(projParam, "ZJHZ","", isSumCode);
        }

        return totalDec;
    }

}
