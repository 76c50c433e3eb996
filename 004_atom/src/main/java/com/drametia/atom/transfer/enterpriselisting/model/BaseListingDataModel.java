/*
 * Holds the shared fields of a listing entry: id, number, name, section code, unit, a definition
 * string, feature text and an internal code. getFeatures splits the feature text into parts.
 * getInerCode falls back to the number when no internal code is set. Clone writes fields into an
 * instance the caller supplies, so subclasses can create their own type and then have the base
 * fields filled.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class BaseListingDataModel {
    private long id;
    private String number;
    private String name;
    // 节点sectionNode
    private String sectionCode;
    // 单位
    private String unit;
    // sql
    private transient String listingDef;
    private Tuples<String, Integer> listingWorkContentTuples;
    private String inerCode;
    private String feature;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSectionCode() {
        return sectionCode;
    }

    public void setSectionCode(String sectionCode) {
        this.sectionCode = sectionCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getListingDef() {
        return listingDef;
    }

    public void setListingDef(String listingDef) {
        this.listingDef = listingDef;
    }

    public Tuples<String, Integer> getListingWorkContentTuples() {
        return listingWorkContentTuples;
    }

    public void setListingWorkContentTuples(Tuples<String, Integer> listingWorkContentTuples) {
        this.listingWorkContentTuples = listingWorkContentTuples;
    }

    /**
     * 拆分后的清单特征
     */
    public List<String> getFeatures() {
        // Null or empty feature text gives null rather than an empty list, so callers must check
        // for null.
        if (StringUtil.isStringEmptyOrNull(feature)) {
            return null;
        }
        // Splits on the literal "//": "a//b//c" gives [a, b, c], and String.split drops trailing
        // empty parts, so "a//" gives [a].
        String[] split = feature.split("//");
        return CollectionUtil.asList(split);
    }

    public String getInerCode() {
        // With no internal code set, the listing number stands in for it.
        if (StringUtil.isEmpty(inerCode)) {
            return number;
        }
        return inerCode;
    }

    public void setInerCode(String inerCode) {
        this.inerCode = inerCode;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    /**
     * Overwrites model's fields with this object's values; listingWorkContentTuples is not copied,
     * so model keeps its own value for it.
     */
    public void Clone(BaseListingDataModel model) {
        model.id=id;
        model.name=name;
        model.number=number;
        model.sectionCode=sectionCode;
        model.unit=unit;
        model.listingDef=listingDef;
        model.inerCode=inerCode;
        model.feature=feature;
    }
}
