/*
 * Decides whether a report row is dropped. isFilter checks four things in a fixed order: the row
 * must be a BaseItem, the subclass must claim its kind, the subclass's global parameter must be
 * switched on, and only then does doFilter judge the value. Subclasses supply the three hooks. The
 * parameter is read from GlobalParams on every call, so switching it takes effect on the next row
 * without rebuilding the filter.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.reportctrl.datasource.IReportDSFilter;

/**
 * Base of the report zero-value filters. A row is dropped when it is a BaseItem of the kind the
 * filter claims (isNeedCls), the filter's report parameter is switched on ("T" or true), and
 * doFilter judges it zero.
 */
public abstract class AbstractZeroFilter implements IReportDSFilter {

    @Override
    public boolean isFilter(Object data) {
        // Rows that are not BaseItems are always kept.
        if (!(data instanceof BaseItem)) {
            return false;
        }
        BaseItem item = (BaseItem) data;
        if (!isNeedCls(item)) {
            return false;
        }
        String paramName = getFilterParamName();
        // A null parameter name means this filter never drops anything. Checking the switch before
        // doFilter means doFilter only runs while the parameter is on.
        if (paramName == null || !isParamOn(GlobalParams.getParams().getProperty(paramName))) {
            return false;
        }
        return doFilter(item);
    }

    private static boolean isParamOn(String property) {
        if (property == null || property.trim().isEmpty()) {
            return false;
        }
        // Only the exact text "T" or any casing of "true" switches the filter on; for example "t"
        // or "Y" leave it off.
        return "T".equals(property) || Boolean.parseBoolean(property);
    }

    /**
     * @return true when the item is zero and must not be printed
     */
    protected abstract boolean doFilter(BaseItem item);

    /**
     * @return whether this filter judges items of the item's kind
     */
    protected abstract boolean isNeedCls(BaseItem item);

    /**
     * @return the report parameter that switches this filter on, or null for never
     */
    protected abstract String getFilterParamName();
}
