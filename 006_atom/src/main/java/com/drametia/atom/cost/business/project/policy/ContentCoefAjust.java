/*
 * Holds one consumption coefficient entry from a policy file: a cno key and the qtyCoef that
 * ContentCoefHandler multiplies matching quantities by.
 */
package com.drametia.atom.cost.business.project.policy;

public class ContentCoefAjust {

    private String cno;
    private double qtyCoef;
    public String getCno() {
        return cno;
    }
    public void setCno(String cno) {
        this.cno = cno;
    }
    public double getQtyCoef() {
        return qtyCoef;
    }
    public void setQtyCoef(double qtyCoef) {
        this.qtyCoef = qtyCoef;
    }
    
}
