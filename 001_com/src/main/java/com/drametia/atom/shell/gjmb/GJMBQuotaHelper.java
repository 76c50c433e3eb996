/*
 * Returns mbQty × coef in double arithmetic, or 0 for a null quota.
 */
package com.drametia.atom.shell.gjmb;

public class GJMBQuotaHelper {
    public static double getGJMBQuotaQty(GJMBQuota gjmbQuota) {
        if(gjmbQuota == null) {
            return 0;
        }
        
        return gjmbQuota.getMbQty() * gjmbQuota.getCoef();
    }
}
