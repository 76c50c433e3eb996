/*
 * Wraps the RCJCoefAdjust list that QuotaRCJCoefAjustHandler reads, where each entry groups
 * coefficients under one code.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.List;

public class QuotaRCJCoefAjust {
    private List<RCJCoefAdjust> rcjCoefAdjusts;

    public List<RCJCoefAdjust> getRcjCoefAdjusts() {
        return rcjCoefAdjusts;
    }

    public void setRcjCoefAdjusts(List<RCJCoefAdjust> rcjCoefAdjusts) {
        this.rcjCoefAdjusts = rcjCoefAdjusts;
    }
}
