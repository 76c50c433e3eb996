/*
 * Holds one adjustment group: a comma-separated set of fee project types, a name, an index and an
 * ordered list of TZXM items. The lookup methods scan the item list in order and return the first
 * item whose tzmc matches exactly, by prefix or by substring, so list order decides ties. Cloning
 * copies the group and each of its items, so a clone's list can be edited without touching the
 * source.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业的调整
 *
 */
public class GCTZ implements Cloneable {

    /**
     * 多选，逗号分割
     */
    private String      feeProjectType;

    /**
     * Lazily created by getTzxms when null, so that getter never returns null; setTzxms may still
     * store null directly.
     */
    private List<TZXM>  tzxms;


    public String getFeeProjectType() {
        return feeProjectType;
    }


    public void setFeeProjectType(String feeProjectType) {
        this.feeProjectType = feeProjectType;
    }


    public List<TZXM> getTzxms() {
        if (tzxms == null) {
            tzxms = new ArrayList<TZXM>();
        }

        return tzxms;
    }


    public void setTzxms(List<TZXM> tzxms) {
        this.tzxms = tzxms;
    }


    public GCTZ(String feeProjectType){
        this.feeProjectType = feeProjectType;
        this.tzxms = new ArrayList<TZXM>();
    }

    public GCTZ(){
        this.tzxms = new ArrayList<TZXM>();
    }

    public String getVersion() {
        return version;
    }


    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 版本
     */
    private String              version;


    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the field references, so the list is replaced below to avoid sharing
        // it with the original.
        GCTZ newGCTZ = (GCTZ) super.clone();

        // A null or empty source list yields a fresh empty list, so the clone never shares or
        // keeps a null list.
        if (CollectionUtil.isEmpty(this.tzxms)) {
            newGCTZ.tzxms = new ArrayList<TZXM>();
        } else {
            List<TZXM> newTZXM = new ArrayList<TZXM>();
            for (TZXM tzxm : tzxms) {
                newTZXM.add((TZXM) tzxm.clone());
            }
            newGCTZ.setTzxms(newTZXM);
        }

        return newGCTZ;
    }


    public TZXM getTZXMByName(String name) {
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }

        if (CollectionUtil.isEmpty(this.tzxms)) {
            return null;
        }

        for (TZXM xm : this.tzxms) {
            if (name.equals(xm.getTzmc())) {
                return xm;
            }
        }

        return null;
    }


    /**
     * Returns the first item in list order whose name starts with the argument, e.g. items "A.1"
     * then "A.2" searched with "A." give "A.1".
     */
    public TZXM getTZXMByPrefixName(String name) {
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }

        if (CollectionUtil.isEmpty(this.tzxms)) {
            return null;
        }

        for (TZXM xm : this.tzxms) {
            if (xm.getTzmc().startsWith(name)) {
                return xm;
            }
        }

        return null;
    }


    public TZXM getTZXMByMatchName(String name) {
        if (StringUtil.isStringEmptyOrNull(name)) {
            return null;
        }

        if (CollectionUtil.isEmpty(this.tzxms)) {
            return null;
        }

        for (TZXM xm : this.tzxms) {
            if (xm.getTzmc().contains(name)) {
                return xm;
            }
        }

        return null;
    }

    /**
     * 描述
     */
    private String name;

    /**
     * 索引
     */
    private long tzsy;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public long getTzsy() {
        return tzsy;
    }


    public void setTzsy(long tzsy) {
        this.tzsy = tzsy;
    }

}
