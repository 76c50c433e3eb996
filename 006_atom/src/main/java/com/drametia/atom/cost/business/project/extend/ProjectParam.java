/*
 * Keeps a project's settings in a string-keyed map and reads them back through typed getters that
 * return a fixed default when a key is missing or holds another type. It also turns the project's
 * precision rules into lookup maps. The property, audit and unit precision maps are built lazily
 * from the owning project's rule lists on first lookup, or rebuilt by the public build methods.
 * Property lookups return the stored number negated, or -2 when the key is absent. Many setters
 * mark the owning project dirty, so the project must be set before they run. Filter maps and quota
 * fee-code keys live in transient fields and are not serialized.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ProjectParam implements IProjectParam , Serializable {
    private static final long serialVersionUID = -7683692321307141162L;

    private Project project;	//所属项目;

    /**
     * Serialized with the project. Values are boxed Boolean, Double, Integer or String, or a Map,
     * depending on which setter stored them, and the typed getters check the runtime type.
     */
    private Map<String, Object> paramStore;

    /**
     * Not serialized and created on the first addFilterStoreItem call. It maps each filter type to
     * its own map of items, so after deserialization it is null until an item is added again.
     */
    private transient Map<String, Object> tranParamStore;

    /**
     * Keys are "ClassSimpleName.propName" or "ELSE.propName", and values are the integers parsed
     * from rule values. Null until the first lookup or an explicit build.
     */
    private Map<String, Integer> precisionMapping;   //精度映射

    /**
     * Keys are lowercased unit names taken from the unit precision rules.
     */
    private Map<String, Integer> unitPrecisionMapping;   //单位映射

    /**
     * Same key layout as precisionMapping, built from the audit rules or, when the project has
     * none, from the precision rules.
     */
    private Map<String, Integer> auditPreMapping;   //审计精度映射

    /**
     * Fee code to precision key cache. Only setQuotaCostTabTotalPreKey fills it, and each
     * buildPrecisionMapping call empties it.
     */
    private transient Map<String, String> quotaCostTabTotalPreKeyMap;   //定额项定额费用合计精度

    /**
     * Audit counterpart of the cache above, also emptied by buildPrecisionMapping.
     */
    private transient Map<String, String> quotaAuditCostTabTotalPreKeyMap;

    //定额材料数\单价是否使用单位精度
    private boolean listingUsedUnitPre; //清单使用单位精度（清单材料处理）
    private boolean quotaUsedUnitPre;   //定额使用单位精度（定额材料处理）

    public Map<String, Integer> getUnitPrecisionMapping() {
        return unitPrecisionMapping;
    }

    /**
     * Unlike setPrecisionMapping, this marks the project dirty, so the project must not be null.
     */
    public void setUnitPrecisionMapping(Map<String, Integer> unitPrecisionMapping) {
        this.unitPrecisionMapping = unitPrecisionMapping;
        project.setDirty(true);
    }

    public Map<String, Integer> getAuditPreMapping() {
        return auditPreMapping;
    }

    public void setAuditPreMapping(Map<String, Integer> auditPreMapping) {
        this.auditPreMapping = auditPreMapping;
        project.setDirty(true);
    }

    @Override
    public boolean isListingUsedUnitPre() {
        return listingUsedUnitPre;
    }

    @Override
    public void setListingUsedUnitPre(boolean listingUsedUnitPre) {
        this.listingUsedUnitPre = listingUsedUnitPre;
        project.setDirty(true);
    }

    @Override
    public boolean isQuotaUsedUnitPre() {
        return quotaUsedUnitPre;
    }

    @Override
    public void setQuotaUsedUnitPre(boolean quotaUsedUnitPre) {
        this.quotaUsedUnitPre = quotaUsedUnitPre;
        project.setDirty(true);
    }

    /**
     * The precision maps start null and are built on first lookup; paramStore starts empty.
     */
    public ProjectParam(Project project){
        this.project = project;
        this.paramStore = new HashMap<String,Object>();
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * A missing key and a non-Boolean value both give false, so an unset flag looks the same as
     * one set to false. getBoolParam with a default, or getCalcJGParam, can tell them apart.
     */
    public boolean getBoolParam(String paramName){
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Boolean)
            return ((Boolean)obj).booleanValue();
        else
            return false;
    }

    /**
     * Only a boxed Double matches, so an Integer stored under the name yields 0.0, not its value.
     */
    public double getDoubleParam(String paramName)
    {
        Object obj=this.paramStore.get(paramName);
        if (obj instanceof Double)
            return ((Double)obj).doubleValue();
        else
            return 0.0;
    }

    public int getIntParam(String paramName){
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Integer)
            return ((Integer)obj).intValue();
        else
            return 0;
    }

    public int getIntParamDef (String paramName, int defValue) {
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Integer)
            return ((Integer)obj).intValue();
        return defValue;
    }

    @Override
    public int getPrecision(Object sender, String propName) {
        // Looks up a key built from the sender's simple class name, then falls back to "ELSE". For
        // example, a Quota asking for "total" tries "Quota.total", then "ELSE.total". If both are
        // missing it returns -2; otherwise it returns the stored value negated, so a stored 3
        // gives -3.
        String className = sender.getClass().getSimpleName();
        String property = className + "." + propName;
        // Called only so that precisionMapping is built on first use; its return value is dropped.
        this.getPrecision(property);
        Integer value = precisionMapping.get(property);
        if(value == null){
            property = "ELSE" + "." + propName;
            value = precisionMapping.get(property);
        }
        return (value == null ? -2 : -value);
    }

    public int getPrecision(String property) {
        // Looks up the complete key as given, with no ELSE fallback.
        if(this.precisionMapping == null){
            this.buildPrecisionMapping(project.getPrecisionRules());
        }
        Integer value = precisionMapping.get(property);
        return (value == null ? -2 : -value);
    }

    @Override
    public int getAuditPrecision(Object sender, String propName) {
        // Same key layout and ELSE fallback as getPrecision, but checked against the audit
        // mapping.
        String className = sender.getClass().getSimpleName();
        String property = className + "." + propName;
        // Called only to build auditPreMapping lazily; its result is discarded.
        this.getAuditPrecision(property);
        Integer value = this.auditPreMapping.get(property);
        if (value == null) {
            value = getDefaultPre(this.auditPreMapping, propName);
        }
        return (value == null ? -2 : -value);
    }

    public int getAuditPrecision(String property) {
        if (this.auditPreMapping == null) {
            // Audit rules take priority. The plain precision rules are used only when the project
            // returns no audit rule list.
            RuleList ruleList = project.getAuditPreRules();
            if (ruleList == null) {
                ruleList = project.getPrecisionRules();
            }
            this.buildAuditPreMapping(ruleList);
        }
        Integer value = this.auditPreMapping.get(property);
        return (value == null ? -2 : -value);
    }

    @Override
    public int getUnitPre(Object sender, String propName, String unit) {
        // For a Listing or Quota sender whose unit flag is off, the property precision is
        // returned. Otherwise the unit is trimmed and lowercased and looked up first, so " M3 "
        // uses key "m3". A unit hit is returned as stored in the unit map, and a miss falls back
        // to getPrecision. Senders of any other class always consult the unit map.
        if (this.isUsedUnitPre(sender)) {   //获取原寸;
            return this.getPrecision(sender, propName);
        }
        if(this.unitPrecisionMapping == null){
            this.buildUnitPrecisionMapping(project.getUnitPrecisionRules());
        }
        Integer value = unitPrecisionMapping.get(StringUtil.getStringWhetherNull(unit).trim().toLowerCase());
        if(value == null){
            value = getPrecision(sender, propName);
        }
        return value;
    }

    private boolean isUsedUnitPre(Object sender) {
        // True when unit precision is switched off for the sender's kind: a Listing with
        // listingUsedUnitPre false, or a Quota with quotaUsedUnitPre false.
        return ((sender instanceof Listing) && !this.listingUsedUnitPre) ||
                ((sender instanceof Quota) && !this.quotaUsedUnitPre);
    }

    private Integer getDefaultPre(Map<String, Integer> map, String propName) {
        return map.get("ELSE" + "." + propName);
    }

    public String getStringParam(String paramName){
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof String)
            return (String) obj;
        else
            return null;
    }

    /**
     * Null names are ignored, so nothing is stored and the project is not marked dirty. Setting
     * the value a parameter already has does not mark the project dirty either.
     */
    public void setBoolParam(String paramName,boolean paramVal){
        if(paramName!=null){
            // put returns the previous value, so a single call both stores the value and detects a
            // change. An old Integer 1 replaced by the int 1 counts as equal, but an old Double
            // 1.0 replaced by the int 1 marks the project dirty.
            if (!Objects.equals(this.paramStore.put(paramName, paramVal), paramVal))
                this.project.setDirty(true);
        }
    }

    public void setDoubleParam(String paramName,double paramVal){
        if(paramName!=null){
            if (!Objects.equals(this.paramStore.put(paramName, paramVal), paramVal))
                this.project.setDirty(true);
        }
    }

    public void setIntParam(String paramName,int paramVal){
        if(paramName!=null){
            if (!Objects.equals(this.paramStore.put(paramName, paramVal), paramVal))
                this.project.setDirty(true);
        }
    }

    public void setStringParam(String paramName,String paramVal){
        // Storing null under a new name leaves the project clean, because put returns null for an
        // absent key and null equals null.
        if(paramName!=null){
            if (!Objects.equals(this.paramStore.put(paramName, paramVal), paramVal))
                this.project.setDirty(true);
        }
    }

    public Map<String, Object> getParamStore() {
        return paramStore;
    }

    public void setParamStore(Map<String, Object> paramStore) {
        // Replaces the whole store without marking the project dirty; later getters and prefix
        // scans use the new map.
        this.paramStore = paramStore;
    }

    public void buildPrecisionMapping(RuleList precisionRules){
        // After rebuilding from the given rules, it empties both quota fee-code key caches. Keys
        // cached against the previous mapping must be set again through
        // setQuotaCostTabTotalPreKey.
        this.precisionMapping = buildPrecisionMapping(this.precisionMapping, precisionRules);
        if (this.quotaCostTabTotalPreKeyMap != null) {
            this.quotaCostTabTotalPreKeyMap.clear();
        }
        if (this.quotaAuditCostTabTotalPreKeyMap != null) {
            this.quotaAuditCostTabTotalPreKeyMap.clear();
        }
    }

    //由项目规则转换成map
    private Map<String, Integer> buildPrecisionMapping(Map<String, Integer> precisionMapping, RuleList precisionRules) {
        // The incoming map is ignored and a fresh map is always returned. A null or empty rule
        // list therefore yields an empty map, and every lookup then gives -2.
        precisionMapping = null;
        precisionMapping = new HashMap<String,Integer>();
        if(precisionRules != null && precisionRules.size() > 0){
            List<Rule> rules = precisionRules.getItems();
            for(Rule rule : rules){
                this.procRuleToValue(precisionMapping, rule);
            }
        }
        return precisionMapping;
    }

    public void buildAuditPreMapping(RuleList auditPreRules) {
        this.auditPreMapping = buildPrecisionMapping(this.auditPreMapping, auditPreRules);
    }

    public void buildUnitPrecisionMapping(RuleList unitPrecisionRules) {
        this.unitPrecisionMapping = buildUnitPrecisionMapping(this.unitPrecisionMapping, unitPrecisionRules);
    }

    //由项目规则转换成map
    private Map<String, Integer> buildUnitPrecisionMapping(Map<String, Integer> precisionMapping, RuleList precisionRules) {
        precisionMapping = null;
        precisionMapping = new HashMap<String,Integer>();
        if(precisionRules != null && precisionRules.size() > 0){
            List<Rule> rules = precisionRules.getItems();
            for(Rule rule : rules){
                this.procUnitRuleToValue(precisionMapping, rule);
            }
        }
        return precisionMapping;
    }

    private void procRuleToValue(Map<String, Integer> precisionMapping, Rule parent) {
        // Each top-level rule names a property by its code, and each of its children names a
        // class, giving the key "childName.parentCode". For example, parent code "total" with
        // child "Quota", whose value is blank and whose default is "3", stores "Quota.total" as 3.
        // A parent with no children adds nothing.
        if(parent == null || parent.branchSize() <= 0){
            return;
        }
        String propName = parent.getCode();
        List<Rule> rules = parent.getItems();
        for(Rule rule : rules){
            String name = rule.getName();
            String propertyName = name + "." + propName;
            int num = 0;
            String value = rule.getValue();
            // Blank means null or whitespace only. When both the value and the default are blank,
            // the entry is 0, which getPrecision returns as 0 rather than the -2 used for missing
            // keys.
            if(isContentEmpty(value)){
                value = rule.getDefValue();
            }
            if(!isContentEmpty(value)){
                // The text is parsed untrimmed, so anything other than a plain integer, including
                // digits padded with spaces, throws NumberFormatException and stops the whole
                // build.
                num = Integer.valueOf(value);
            }
            precisionMapping.put(propertyName, num);
        }
    }

    private void procUnitRuleToValue(Map<String, Integer> precisionMapping, Rule rule) {
        // Handles flat rules: each rule's lowercased name becomes the key, with the same value,
        // default and 0 fallback as procRuleToValue.
        String name = rule.getName();
        int num = 0;
        String value = rule.getValue();
        if(isContentEmpty(value)){
            value = rule.getDefValue();
        }
        if(!isContentEmpty(value)){
            num = Integer.valueOf(value);
        }
        // Lookups lowercase the unit as well, so unit matching ignores case.
        precisionMapping.put(StringUtil.getStringWhetherNull(name).toLowerCase(), num);
    }

    private boolean isContentEmpty(String str){
        if(str == null || str.trim().length() == 0){
            return true;
        }else{
            return false;
        }
    }

    public Map<String, Integer> getPrecisionMapping() {
        return precisionMapping;
    }

    public void setPrecisionMapping(Map<String, Integer> precisionMapping) {
        this.precisionMapping = precisionMapping;
    }

    public List getValuesPrefix(String partKey){
        // Collects values, not keys, in the map's iteration order; an empty prefix matches every
        // key.
        List result = new ArrayList();
        Iterator<String> iterator = paramStore.keySet().iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            if (key.startsWith(partKey))
                result.add(paramStore.get(key));
        }
        return result;
    }

    public void clearKeyPrefix(String preKey){
        Iterator<String> iterator = paramStore.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            if (key.startsWith(preKey))
                iterator.remove();
        }
    }

    public void clearReportKeyPrefix(String preKey){
        Iterator<String> iterator = paramStore.keySet().iterator();
        List<String> findKeys = new ArrayList();
        // Keys are gathered first and removed afterwards, because removing from the map during the
        // key-set scan would fail. The four header and footer keys checked below survive even when
        // they match the prefix.
        while (iterator.hasNext())
        {
            String key = iterator.next();
            if (key.startsWith(preKey))
                findKeys.add(key);
        }
        if (findKeys.size() > 0){
            for (String key : findKeys){
                if("RCP.HEADER.LOCATION".equals(key) || "RCP.FOOTER.LOCATION".equals(key) ||
                        "RCP.HEADER".equals(key) || "RCP.FOOTER".equals(key)){
                    continue;
                }
                paramStore.remove(key);
            }
        }
    }

    public boolean hasReportKeyPrefix(String preKey){
        // Uses the same matching and exclusions as clearReportKeyPrefix, so it reports whether
        // that call would remove anything.
        Iterator<String> iterator = paramStore.keySet().iterator();
        List<String> findKeys = new ArrayList();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            if (key.startsWith(preKey))
                findKeys.add(key);
        }
        if (findKeys.size() > 0){
            for (String key : findKeys){
                if("RCP.HEADER.LOCATION".equals(key) || "RCP.FOOTER.LOCATION".equals(key) ||
                        "RCP.HEADER".equals(key) || "RCP.FOOTER".equals(key)){
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public void clearKey(String key){
        if (key != null)
            paramStore.remove(key);
    }

    public boolean hasKey(String key){
        if (StringUtil.isStringEmptyOrNull(key))
            return false;
        return paramStore.containsKey(key);
    }

    /**
     * Replaced by a clone in assignForReport when the source instance has one.
     */
    private GCTZManager tzManager;

    public GCTZManager getTzManager()
    {
        return tzManager;
    }

    public void setTzManager(GCTZManager tzManager)
    {
        this.tzManager = tzManager;
    }

    /**
     * 获取对象参数
     * @param key
     * @return
     */
    public Object getObjectParam(String key){
        return this.paramStore.get(key);
    }

    /**
     * 设定对象参数
     * @param key
     * @param value
     */
    public void setObjectParam(String key,Object value){
        // Stores the value without a change check and without marking the project dirty, unlike
        // the typed setters.
        this.paramStore.put(key, value);
    }

    public String getStringParam(String paramName,String defValue)
    {
        // Falls back to the default when the stored value is missing, is not a String, or is
        // rejected by StringUtil.isStringEmptyOrNull.
        String value = getStringParam(paramName);
        if (StringUtil.isStringEmptyOrNull(value))
            value = defValue;

        return value;
    }

    public boolean getBoolParam(String paramName,boolean defValue){
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Boolean)
            return (Boolean)obj;
        return defValue;
    }

    @Override
    public boolean hasPrecisionKey(String key) {
        // Does not trigger the lazy build, so before the first precision lookup it returns false
        // for every key.
        if(this.precisionMapping != null && this.precisionMapping.containsKey(key)){
            return true;
        }
        return false;
    }

    public void clearTranParamStore(){
        if(this.tranParamStore != null){
            this.tranParamStore.clear();
        }
    }

    public Map<String, Object> getFilterStore(String filterType){
        // Returns the live nested map, so later calls see changes made to it. Returns null when
        // nothing was ever added or the entry is not a Map.
        if(this.tranParamStore == null){
            return null;
        }
        Object object = this.tranParamStore.get(filterType);
        if(object instanceof Map){
            return (Map<String, Object>)object;
        }
        return null;
    }

    public void clearFilterStore(String filterType){
        Map<String, Object> filterStore = this.getFilterStore(filterType);
        if(filterStore == null){
            return;
        }
        filterStore.clear();
    }

    public void addFilterStoreItem(String filterType, String paramName, Object value){
        // Creates the outer store and the per-type map on demand. A non-Map value already stored
        // under the filter type is overwritten by a new map.
        if(this.tranParamStore == null){
            this.tranParamStore = new HashMap<String,Object>();
        }
        Map<String, Object> filterStore = this.getFilterStore(filterType);
        if(filterStore == null){
            filterStore = new HashMap<String,Object>();
            this.tranParamStore.put(filterType, filterStore);
        }
        filterStore.put(paramName, value);
    }

    public void removeFilterStoreItem(String filterType, String paramName){
        Map<String, Object> filterStore = this.getFilterStore(filterType);
        if(filterStore == null){
            return;
        }
        if(filterStore.containsKey(paramName)){
            filterStore.remove(paramName);
        }
    }

    @Override
    public void setMapParam(String paramName, Map map) {
        // Stores the map itself and marks the project dirty on every call, without the change
        // check used by the typed setters.
        if(StringUtil.isStringEmptyOrNull(paramName)){
            return;
        }
        this.paramStore.put(paramName, map);
        this.project.setDirty(true);
    }

    @Override
    public Map getMapParam(String paramName) {
        // A missing or non-Map entry gives a new empty map that is not stored, so putting entries
        // into it changes nothing in the store.
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Map)
            return (Map)obj;

        return new HashMap();
    }

    public void assignForReport(ProjectParam src) throws CloneNotSupportedException {
        // Merges rather than replaces. Each map that is non-null in src is copied into this
        // instance's existing map, so keys found only here remain, and values are shared rather
        // than copied. A null source map sets the target to null. The quota fee-code key caches
        // and the project reference are not copied.
        if (src.paramStore == null){
            this.paramStore = null;
        } else {
            if (this.paramStore == null) {
                this.paramStore = new HashMap<>();
            }
            this.paramStore.putAll(src.paramStore);
        }

        if (src.tranParamStore == null){
            this.tranParamStore = null;
        } else {
            if (this.tranParamStore == null) {
                this.tranParamStore = new HashMap<>();
            }
            this.tranParamStore.putAll(src.tranParamStore);
        }

        if (src.precisionMapping == null){
            this.precisionMapping = null;
        } else {
            if (this.precisionMapping == null) {
                this.precisionMapping = new HashMap<>();
            }
            this.precisionMapping.putAll(src.precisionMapping);
        }

        if (src.unitPrecisionMapping == null){
            this.unitPrecisionMapping = null;
        } else {
            if (this.unitPrecisionMapping == null) {
                this.unitPrecisionMapping = new HashMap<>();
            }
            this.unitPrecisionMapping.putAll(src.unitPrecisionMapping);
        }

        if (src.auditPreMapping == null){
            this.auditPreMapping = null;
        } else {
            if (this.auditPreMapping == null) {
                this.auditPreMapping = new HashMap<>();
            }
            this.auditPreMapping.putAll(src.auditPreMapping);
        }
        this.listingUsedUnitPre = src.listingUsedUnitPre;
        this.quotaUsedUnitPre = src.quotaUsedUnitPre;

        if (src.tzManager != null) {
            this.tzManager = (GCTZManager) src.tzManager.clone();
        }
    }

    /**
     * 获取布尔参数，未设置时返回null
     * @param paramName
     * @return
     */
    public Boolean getCalcJGParam(String paramName){
        Object obj = this.paramStore.get(paramName);
        if (obj instanceof Boolean)
            return (Boolean)obj;
        else
            return null;
    }

    /**
     * 设定布尔参数
     * @param paramName
     * @param value
     */
    public void setCalcJGParam(String paramName, Boolean value){
        // Passing null stores a null entry. After that, getCalcJGParam returns null again while
        // hasKey reports the key as present. The project is marked dirty on every call.
        if(StringUtil.isStringEmptyOrNull(paramName)){
            return;
        }

        this.paramStore.put(paramName, value);
        this.project.setDirty(true);
    }

    @Override
    public String getQuotaCostTabTotalPreKey(boolean isAudit, String feeCode) {
        // Each cache is created only by setQuotaCostTabTotalPreKey. Before any set, this returns
        // null; after buildPrecisionMapping empties the cache, it returns null for every fee code.
        if (isAudit) {
            if (this.quotaAuditCostTabTotalPreKeyMap == null) {
                return null;
            }
            return this.quotaAuditCostTabTotalPreKeyMap.get(feeCode);
        }

        if (this.quotaCostTabTotalPreKeyMap == null) {
            return null;
        }
        return this.quotaCostTabTotalPreKeyMap.get(feeCode);
    }

    @Override
    public void setQuotaCostTabTotalPreKey(boolean isAudit, String feeCode, String key) {
        if (isAudit) {
            if (this.quotaAuditCostTabTotalPreKeyMap == null) {
                this.quotaAuditCostTabTotalPreKeyMap = new HashMap<>();
            }
            this.quotaAuditCostTabTotalPreKeyMap.put(feeCode, key);
        } else {
            if (this.quotaCostTabTotalPreKeyMap == null) {
                this.quotaCostTabTotalPreKeyMap = new HashMap<>();
            }
            this.quotaCostTabTotalPreKeyMap.put(feeCode, key);
        }
    }

    @Override
    public boolean hasAuditPrecisionKey(String key) {
        // Like hasPrecisionKey, this does not build the mapping first.
        if(this.auditPreMapping != null){
            return this.auditPreMapping.containsKey(key);
        }
        return false;
    }

    @Override
    public int getUnitPre(String propName, String unit) {
        // Only quotaUsedUnitPre is consulted, whoever the caller is. propName is used as a
        // complete mapping key, so no class prefix or ELSE fallback applies, and a missing key
        // gives -2.
        if (!this.quotaUsedUnitPre) {   //获取原寸;
            return this.getPrecision(propName);
        }

        if(this.unitPrecisionMapping == null){
            this.buildUnitPrecisionMapping(project.getUnitPrecisionRules());
        }
        Integer value = unitPrecisionMapping.get(StringUtil.getStringWhetherNull(unit).trim().toLowerCase());
        if(value == null){
            value = getPrecision(propName);
        }
        return value;
    }

    //材料是否需要处理废料金额
    public boolean needHandlerJGWaste(Material material) {
        // All three conditions must hold: the material is flagged not to calculate the waste, its
        // waste rate is non-zero according to NumberUtil.doubleIsZero, and it is not a percent
        // material.
        if (material.isNotCalcJGWaste() && !NumberUtil.doubleIsZero(material.getJgWasteRate()) && !material.isPercentMaterial()) {
            return true;
        }

        return false;
    }

    //获取人工费动态指数
    public double getRGFDynamicIndex() {
        // Defaults to 1.0, unlike getDoubleParam, when the key is missing or not a Double.
        Object obj = this.paramStore.get("RGF_DYNAMIC_INDEX");
        if (obj instanceof Double)
            return ((Double)obj).doubleValue();

        return 1.0;
    }

    //设置动态指数
    public void setRGFDynamicIndex(double value){
        // Goes through setDoubleParam, so the project is marked dirty only when the value changes.
        this.setDoubleParam("RGF_DYNAMIC_INDEX", value);
    }

    //设置建材人工动态指数
    public void setJCRGFDynamicIndex(Double value) {
        // Stores directly, so null is accepted and the project is marked dirty even when the value
        // is unchanged.
        this.paramStore.put("JC_RGF_DYNAMIC_INDEX", value);
        this.project.setDirty(true);
    }

    //获取建材人工动态指数
    public Double getJCRGFDynamicIndex() {
        // Returns null both when the key is unset and when null was stored.
        Object obj = this.paramStore.get("JC_RGF_DYNAMIC_INDEX");
        if (obj instanceof Double)
            return ((Double)obj).doubleValue();

        return null;
    }

    //设置建材MON文件
    public void setJCMonFile(String value) {
        this.setStringParam("JC_MON_FILE", value);
    }

    //获取建材MON文件
    public String getJCMonFile() {
        Object obj = this.paramStore.get("JC_MON_FILE");
        if (obj instanceof String)
            return (String) obj;

        return null;
    }

    //设置建材JXTB文件
    public void setJCJXTBFile(String value) {
        this.setStringParam("JC_JXTB_FILE", value);
    }

    //获取建材JXTB文件
    public String getJCJXTBFile() {
        Object obj = this.paramStore.get("JC_JXTB_FILE");
        if (obj instanceof String)
            return (String) obj;

        return null;
    }

    //获取费用项锁定到的tabItem的名称
    public String getLockTabItemName() {
        // No setter for this key exists in this class; the value is whatever was stored under it.
        Object obj = this.paramStore.get("LOCK_CTABITEM");
        if (obj instanceof String)
            return (String) obj;

        return null;
    }

    public Boolean getExcludeJG() {
        Object obj = this.paramStore.get("EXCLUDE_JG");
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return null;
    }

    public void setExcludeJG(Boolean excludeJG) {
        // Does not mark the project dirty, unlike setCalcJGParam, which stores Boolean values the
        // same way.
        this.paramStore.put("EXCLUDE_JG", excludeJG);
    }

}
