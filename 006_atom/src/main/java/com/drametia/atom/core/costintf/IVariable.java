/*
 * A named, comparable variable with a description and a number or object type, whose value is read
 * against an IScript.
 */
package com.drametia.atom.core.costintf;

public interface IVariable extends Comparable<IVariable>{

    enum  VarType {NUMBER, OBJECT};
    public void setCode(String code);
    public String getCode();

    public void setDescription(String description);
    public String getDescription();

    public void setVarType(VarType varType);
    public VarType getVarType();

    public Double getVarValue(IScript  item);
}
