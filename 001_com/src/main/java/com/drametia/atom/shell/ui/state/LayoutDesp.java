/*
 * Holds one layout entry: a stored split ratio, plus a default ratio that is used when the stored
 * ratio is zero.
 */
package com.drametia.atom.shell.ui.state;

public class LayoutDesp {
   
    private float ratio;
    private float defRatio;
    
    public float getRatio() {
        return ratio;
    }
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
    public float getDefRatio() {
        return defRatio;
    }
    public void setDefRatio(float defRatio) {
        this.defRatio = defRatio;
    }
    
    
}
