/*
 * Keyed store of project parameters, with typed getters and setters for string, int, boolean,
 * double, object and map values; some getters take a default. It also answers precision queries by
 * key, optionally per target, in normal and audit variants, plus unit-specific precision. Keys can
 * be listed or cleared by prefix.
 */
package com.drametia.atom.core.costintf;

import java.util.List;
import java.util.Map;

public interface IProjectParam {

    public String getStringParam(String param);

    public String getStringParam(String param, String defalutValue);

    public void setStringParam( String param, String value);

    public int    getIntParam(String param);

    public void setIntParam( String param, int value);

    public boolean  getBoolParam(String param);

    public boolean  getBoolParam(String param, boolean defalutValue);

    public void setBoolParam( String param, boolean value);

    public double   getDoubleParam(String param);

    public void setDoubleParam( String param, double value);

    public int   getPrecision(Object target, String param);

    public int getPrecision(String param);

    public boolean hasPrecisionKey(String param);

    /**
     * Audit precision has its own lookup and key check, alongside the normal precision methods
     * above.
     */
    public int   getAuditPrecision(Object target, String param);

    public int getAuditPrecision(String param);

    public boolean hasAuditPrecisionKey(String param);

    public int   getUnitPre(Object target, String param, String unit);

    public int getUnitPre(String param, String unit);

    public List getValuesPrefix(String prefix);

    public void clearKeyPrefix(String namePrefix);

    public void clearReportKeyPrefix(String namePrefix);

    public boolean hasReportKeyPrefix(String namePrefix);

    public void clearKey(String param);
    public boolean hasKey(String param);

    /**
     * Listing and quota calculations each have their own unit-precision switch, read back through
     * the two is methods.
     */
    public void setListingUsedUnitPre(boolean createRule);
    public void setQuotaUsedUnitPre(boolean pre);
    public boolean isListingUsedUnitPre();
    public boolean isQuotaUsedUnitPre();

    public Object getObjectParam(String param);
    public void setObjectParam(String param, Object value);

    public void setMapParam(String param, Map map);
    public Map getMapParam(String param);

    /**
     * The quota cost-table total precision key is kept per cost-table code, separately for audit
     * and non-audit use.
     */
    public String getQuotaCostTabTotalPreKey(boolean isAudit, String costTablCode);
    public void setQuotaCostTabTotalPreKey(boolean isAudit, String costTablCode, String preKey);
}
