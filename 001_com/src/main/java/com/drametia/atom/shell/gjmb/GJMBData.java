/*
 * Wraps a GJMBModel with a quantity and a type tag taken from the prefix of the model's number.
 * setModel sets the tag, and getCalcQty multiplies the quantity by 0.001 only while the tag is
 * "GJ"; every other tag returns the quantity unchanged.
 */
package com.drametia.atom.shell.gjmb;

import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;

public class GJMBData {
    private GJMBModel model;
    private double qty = 0;
    
    /**
     * Defaults to "GJ". setModel overwrites it only when the number starts with "MB", "JMB" or
     * "MMB", and a null model or empty number keeps whatever value was there before.
     */
    private String type = "GJ";
    
    public GJMBData() {
    }
    
    
    
    public GJMBModel getModel() {
        return model;
    }



    public void setModel(GJMBModel model) {
        this.model = model;     
        
        if(model == null) {
            return;
        }
        if(StringUtil.isStringEmptyOrNull(model.getGjmbNo())) {
            return;
        }
        // At most one of these checks can match, because none of the three prefixes begins with
        // another.
        if(model.getGjmbNo().startsWith("MB")) {
            this.type = "MB";
        }
        
        if(model.getGjmbNo().startsWith("JMB")) {
            this.type = "JMB";
        }
        
        if(model.getGjmbNo().startsWith("MMB")) {
            this.type = "MMB";
        }
    }



    public double getCalcQty() {
        if("GJ".equals(type)) {//公斤转吨
            // Scaling through BigDecimal keeps the decimal digits, so qty 2500 gives 2.5.
            BigDecimal bigQty = BigDecimal.valueOf(this.qty).multiply(BigDecimal.valueOf(0.001));
            return bigQty.doubleValue();
        } else {
            return this.qty;
        }
    }    
    
    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }
    
    

    public String getType() {
        return type;
    }



    public void setType(String type) {
        this.type = type;
    }



    /**
     * With no model this returns an empty string; otherwise it returns the model's number as it
     * is.
     */
    public String getGJMBNo() {
        if(this.model == null) {
            return "";
        }
        return this.model.getGjmbNo();
    }
}
