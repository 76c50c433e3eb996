/*
 * Holds a cost-index variable's code, name and value text, and exposes the code and name through
 * getters and setters.
 */
package com.drametia.atom.shell.costtab.var;

// ============================================================================
//
// 成本指标变量:编码、名称及取值
//
// ============================================================================
public class Var {
    // 变量编码
    private String varCode;

    // 变量名称
    private String varName;

    /**
     * 变量值(xml中的varValue属性);表格中该列按变量编码对应的表达式计算显示。
     */
    private String varValue;

    /**
     * Returned as stored, with no default, so it is null until it is set.
     */
    public String getVarCode() {
        return varCode;
    }

    public void setVarCode(String varCode) {
        this.varCode = varCode;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

}
