/*
 * Script environment that answers variable lookups from an internal ValueSet, so amounts built up
 * with add, setValue or addAll can be read by name.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.variable.VariableMap;

/**
 * Description  :  以ValueSet保存取值的脚本环境
 *
 */
public class EnvWithValueSet implements IScript {
    private ValueSet vs = new ValueSet();

    public Double getValueByName(String name) {
        return vs.getValue(name);
    }

    /**
     * Offers no nested objects, so every name resolves only through getValueByName.
     */
    public IScript getObjectByName(String name) {
        return null;
    }

    public void getVariables(VariableMap map) {
    }

    public void addAll(ValueSet vs){
        if(vs == null || vs.count() <= 0) return;
        vs.addTo(this.vs);
    }
    public void add(String flag,double value){
        vs.add(flag, value);
    }
    public void setValue(String flag,double value){
        vs.setValue(flag, value);
    }
    
    public void clear(){
        vs.clear();
    }

    /**
     * Adds this environment's values into the given set; a null target is ignored.
     */
    public void addTo(ValueSet vs){
        if(vs == null || this.vs == null) return;
        this.vs.addTo(vs);
    }
}
