/*
 * Holds an expression text together with a cached numeric result. calc evaluates the text through
 * the shared CalcObj once, then returns the cached value until setExpr changes the text.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.support.tools.StringUtil;

import java.io.Serializable;

public class Expression implements Serializable, Cloneable {
    private static final long serialVersionUID = 2943895126429509407L;

    public boolean isCalced() {
        return calced;
    }

    public void setCalced(boolean calced) {
        this.calced = calced;
    }

    public String getExpr() {
        return expr;
    }

    public double calc(IScript env) {
        // A later call with a different env still returns the cached value, and a format error
        // caches 0.
        if (!calced) {
            CalcObj calcObj = CalcObj.getCalcObjInstance();
            value = calcObj.calc(expr, env);
            calced = true;
        }
        return value;
    }

    public void setExpr(String expr) {
        // Null becomes an empty string; setting the same text again keeps the cached value.
        expr = (expr == null ? "" : expr);
        if (!expr.equals(this.expr)) {
            this.expr = expr;
            calced = false;
        }
    }

    public void putExpr(String newExpr) {
        // Unlike setExpr, this does not clear calced, so an earlier result stays cached.
        this.expr = StringUtil.getStringWetherNull(newExpr);
    }

    public double getValue() {
        return value;
    }

    public double roundCalc(IScript env, int dec) {
        calc(env);
        // The rounded value replaces the cache, so later calc calls return the rounded figure.
        value = FuncMath.roundFloatTo(value, dec);
        return value;
    }

    private String expr = "";
    private double value = 0.0D;
    private boolean calced = false;


    public void assign(Expression exp) {
        if (exp == null)
            return;
        // Copies only the text; the value and calced state of exp are not taken over.
        setExpr(exp.getExpr());
    }

    public Expression clone()
            throws CloneNotSupportedException {
        // The fields are a String and primitives, so the shallow copy is independent of the
        // original.
        return (Expression) Expression.super.clone();
    }

    public void setValue(double value) {
        // Does not change calced; if nothing has been computed yet, the next calc overwrites this
        // value.
        this.value = value;
    }
}
