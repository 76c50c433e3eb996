/*
 * Supplies neutral defaults and two audit helpers for the zero filters. isInAudit tells whether
 * the item has a current audit, and isZeroValue checks a named field across all of the item's
 * audits through the progress-settlement service.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class PSAbstractZeroFilter extends AbstractZeroFilter {

    /**
     * The defaults match nothing, admit no item and give no parameter name.
     */
    @Override
    protected boolean doFilter(BaseItem item) {
        return false;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return false;
    }

    @Override
    protected String getFilterParamName() {
        return null;
    }

    /**
     * Stops at the first audit whose value is not zero, so values 0, 0, 3.5 return false at the
     * third. An empty audit list returns true.
     */
    protected boolean isZeroValue(BaseItem item, String fieldName) {
        boolean psAuditZero = true;
        IProgressSettlementService psService = ServiceFactory.createService(IProgressSettlementService.class);
        List<String> auditNames = psService.getAuditNames(item);
        for (String auditName : auditNames) {
            double psAudit = PSConstantUtil.getDoubleValue(item, auditName, fieldName);
            if (!NumberUtil.doubleIsZero(psAudit)) {
                psAuditZero = false;
                break;
            }
        }
        return psAuditZero;
    }

    /**
     * A non-empty current audit name means the item is in an audit; null or empty means it is not.
     */
    public boolean isInAudit(BaseItem item) {

        IProgressSettlementService psService = ServiceFactory.createService(IProgressSettlementService.class);

        String curAuditName = psService.getCurAuditName(item);
        return !StringUtil.isStringEmptyOrNull(curAuditName);
    }
}
