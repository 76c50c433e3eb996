/*
 * Acts as a script environment over a list of scripts. A numeric name picks one item by position.
 * Any other name replaces each list entry, in place, with that entry's own lookup result and
 * returns this same environment, so dotted names narrow every item. Values are summed across all
 * items.
 */
package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;

import java.util.List;

/**
 * 类别的SUM:i表达式中的计算环境
 *
 */
public class SumChildScriptEnv implements IScript {

    private List<IScript> itemList;

    public SumChildScriptEnv(List<IScript> itemList) {
        this.itemList = itemList;
    }

    @Override
    public IScript getObjectByName(String name) {
        // With no items, any name resolves to this environment.
        if (itemList == null || itemList.isEmpty())
            return this;
        int index = 0;
        try {
            // "2" returns itemList.get(2); an out-of-range number returns null.
            index = Integer.valueOf(name);
            if (index < 0 || index >= itemList.size())
                return null;
            return itemList.get(index);
        } catch (NumberFormatException e1) {
            for (int i = 0; i < itemList.size(); i++) {
                IScript isc = itemList.get(i);
                if (isc != null) {
                    // Mutates the shared list: [a,b] with name "X" becomes [a.X, b.X], and later
                    // lookups start from those.
                    itemList.set(i, isc.getObjectByName(name));
                }
            }
        }
        return this;
    }

    @Override
    public Double getValueByName(String name) {
        // Null items and null values are skipped, so an empty list gives 0.0, not null.
        double result = 0;
        if (itemList != null && !itemList.isEmpty()) {
            for (IScript isc : itemList) {
                if (isc != null) {
                    Double value = isc.getValueByName(name);
                    if (value != null) {
                        result += value;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void getVariables(VariableMap varMap) {
        return;
    }
}
