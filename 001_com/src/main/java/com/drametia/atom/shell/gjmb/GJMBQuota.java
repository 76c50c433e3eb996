/*
 * Holds one quota row: a code, a definition, a quantity that addQty can increase, and a
 * coefficient. GJMBListing.addNumber and GJMBQuotaHelper both read the product of mbQty and coef
 * from it.
 */
package com.drametia.atom.shell.gjmb;

import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;

public class GJMBQuota {
    private String quotaCode;
    private String quotaDef;
    private double mbQty;
    private double coef;
    
    public GJMBQuota() {
        
    }
    
    public GJMBQuota(String quotaCode, String quotaDef, double mbQty, double coef) {
        this.quotaCode = quotaCode;
        this.quotaDef = quotaDef;
        this.mbQty = mbQty;
        this.coef = coef;        
    }
    
    
    
    public String getQuotaCode() {
        return quotaCode;
    }
    
    public void setQuotaCode(String quotaCode) {
        this.quotaCode = quotaCode;
    }
    
    public String getQuotaDef() {
        return quotaDef;
    }
    
    public void setQuotaDef(String quotaDef) {
        this.quotaDef = quotaDef;
    }
    
    public double getMbQty() {
        return mbQty;
    }
    
    public void setMbQty(double mbQty) {
        this.mbQty = mbQty;
    }
    
    /**
     * Repeated calls add into mbQty in plain double arithmetic; starting from zero, adding 1.5 and
     * then 2 gives 3.5.
     */
    public void addQty(double qty) {
        this.mbQty += qty;
    }
    
    public double getCoef() {
        return coef;
    }
    public void setCoef(double coef) {
        this.coef = coef;
    }



    /**
     * Copies the code, definition and coefficient but leaves mbQty as it is, so a quantity set
     * before this call survives it; a null model throws NullPointerException.
     */
    public void setModel(GJMBQuotaModel model) {
        this.quotaCode = model.getQuotaNo();
        this.quotaDef = model.getQuotaDef();
        this.coef = model.getCoef();
    }
    
    
}
