package com.drametia.atom.core.costintf;

import com.drametia.atom.core.variable.VariableMap;

/**
 * Scripts nest, since getObjectByName returns another IScript.
 */
public interface IScript {

    // 根据变量名获取 scriptvalue
    public Double getValueByName(String varName);

    // 根据变量名获取 scriptobject
    public IScript getObjectByName(String varName);

    // 将 script 本身及其 subs 中的变量记录到 variables 中去
    public void getVariables(VariableMap variables);
}
