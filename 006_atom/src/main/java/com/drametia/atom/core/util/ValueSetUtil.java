/*
 * Reads a named value from an IValueSet and returns 0 when it is absent (null). getFormatValue
 * also passes a found value through FuncMath.roundFloatTo(total, -2).
 */
package com.drametia.atom.core.util;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.script.FuncMath;

public class ValueSetUtil {

    public static double getValue(String flag,IValueSet resValueSet){
        Double total = resValueSet.getValue(flag);
        // A missing flag and a stored 0 both come back as 0, so callers cannot tell them apart.
        if(total==null){
            return 0;
        }
        return total;
    }

    public static double getFormatValue(String flag,IValueSet resValueSet){
        Double total = resValueSet.getValue(flag);
        if(total==null){
            return 0;
        }
        return FuncMath.roundFloatTo(total, -2);
    }
}
