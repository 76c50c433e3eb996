/*
 * Supplies a script environment with no variables: object lookups by name return this same empty
 * environment, value lookups give null, and listing variables adds nothing.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;

public class EmptyEnv implements IScript {
    @Override
    public IScript getObjectByName(String name) {
        return this;
    }

    @Override
    public Double getValueByName(String name) {
        return null;
    }

    /**
     * 获取变量列表
     *
     */
    @Override
    public void getVariables(VariableMap varMap) {

    }
}
