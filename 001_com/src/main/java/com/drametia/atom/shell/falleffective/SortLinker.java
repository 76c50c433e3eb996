/*
 * Holds one JXConGroupSort with the quota wrappers and key/value conditions chosen under it, plus
 * a count of how often it was selected. Conditions are merged in through setConditions and turned
 * into "key:value;" text by the formatters, which either keep or skip entries whose value is "无".
 * newSameSortLinker copies all state into a new instance that has its own list and map but shares
 * the wrapper objects. The getters return the live list and map, so changes made by callers show
 * up here.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortLinker {

    private JXConGroupSort groupSort;//分类
    private List<QuotaWrapper> lstQuotaWrappers = new ArrayList<QuotaWrapper>();//分类内的指标
    /**
     * LinkedHashMap keeps insertion order, so the formatters list conditions in the order their
     * keys were first added, and updating an existing key keeps its place.
     */
    private Map<String, String> mapConditions = new LinkedHashMap();//分类内的条件

    /**
     * Raised only by addSelectedTimes and never reset here; newSameSortLinker carries the count
     * over.
     */
    private int selectedTimes = 0;//选择的次数

    public SortLinker(JXConGroupSort groupSort) {
        super();
        if (groupSort == null) {
            throw new IllegalArgumentException("参数不能为null");
        }
        this.groupSort = groupSort;

    }

    public JXConGroupSort getGroupSort() {
        return groupSort;
    }

    /**
     * Builds a new list on each call, in wrapper order; with no wrappers the result is an empty
     * list, never null.
     */
    public List<Quota> getQuotas() {
        List<Quota> lstQuotas = new ArrayList<Quota>();
        if (!lstQuotaWrappers.isEmpty()) {
            for (QuotaWrapper quotaWrapper : lstQuotaWrappers) {
                lstQuotas.add(quotaWrapper.getQuota());
            }
            return lstQuotas;
        }

        return lstQuotas;
    }

    public List<QuotaWrapper> getQuotaWrappers() {
        return lstQuotaWrappers;
    }

    public void addQuotaWrapper(QuotaWrapper quotaWrapper) {
        // contains uses equals, so a wrapper equal to one already present is not added a second
        // time.
        if (!lstQuotaWrappers.contains(quotaWrapper)) {
            lstQuotaWrappers.add(quotaWrapper);
        }
    }

    public void removeQuotaWrapper(QuotaWrapper quotaWrapper) {
        if (lstQuotaWrappers.contains(quotaWrapper)) {
            lstQuotaWrappers.remove(quotaWrapper);
        }
    }

    public void removeQuotaWrappers() {
        lstQuotaWrappers.clear();
    }

    public Map<String, String> getConditions() {
        return mapConditions;
    }

    /**
     * Merges the options into the conditions: with {A:1,B:2} and options {B:"",C:3}, B is removed
     * and C is appended, which gives {A:1,C:3}. A null or empty map changes nothing.
     */
    public void setConditions(Map<String, String> mapOptions) {

        //如果为空，则返回
        if ((mapOptions == null) || mapOptions.isEmpty()) {
            return;
        }

        //值为空的条件被移除；否则更新已有条件的值或增加新的条件
        for (Map.Entry<String, String> option : mapOptions.entrySet()) {
            if (StringUtil.isStringEmptyOrNull(option.getValue())) {
                mapConditions.remove(option.getKey());
            } else {
                mapConditions.put(option.getKey(), option.getValue());
            }
        }
    }

    public String getConditionWithNone() {
        StringBuffer stringBuffer = new StringBuffer();

        if (!mapConditions.isEmpty()) {
            for (Map.Entry<String, String> condition : mapConditions.entrySet()) {
                stringBuffer.append(condition.getKey());
                stringBuffer.append(":");
                stringBuffer.append(condition.getValue());
                stringBuffer.append(";");
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Same as getConditionWithNone but skips entries whose value is "无": {A:x,B:无} gives "A:x;",
     * and an empty map gives "".
     */
    public String getConditionWithoutNone() {
        StringBuffer stringBuffer = new StringBuffer();

        if (!mapConditions.isEmpty()) {
            for (Map.Entry<String, String> condition : mapConditions.entrySet()) {
                if (condition.getValue().equals("无")) {
                    continue;
                }

                stringBuffer.append(condition.getKey());
                stringBuffer.append(":");
                stringBuffer.append(condition.getValue());
                stringBuffer.append(";");
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Emits only the values in order, for example {A:x,B:无} gives "x;无;".
     */
    public String getOptionValueWithNone() {
        StringBuffer stringBuffer = new StringBuffer();

        if (!mapConditions.isEmpty()) {
            for (Map.Entry<String, String> condition : mapConditions.entrySet()) {
                stringBuffer.append(condition.getValue());
                stringBuffer.append(";");
            }
        }

        return stringBuffer.toString();
    }

    public void addSelectedTimes() {
        selectedTimes++;
    }

    public boolean isSelectedFirstTime() {
        // True only when the count is exactly 1; 0 or 2 and above give false.
        if (selectedTimes == 1) {
            return true;
        }

        return false;
    }

    /**
     * 新生成一个具有相同属性的SortLinker
     *
     * @return
     */
    public SortLinker newSameSortLinker() {
        SortLinker sortLinker = new SortLinker(groupSort);
        // The copy gets its own list and map, so later adds or removes on either linker do not
        // affect the other, though the wrapper objects are shared.
        sortLinker.lstQuotaWrappers.addAll(lstQuotaWrappers);
        sortLinker.mapConditions.putAll(mapConditions);
        sortLinker.selectedTimes = selectedTimes;

        return sortLinker;
    }
}
