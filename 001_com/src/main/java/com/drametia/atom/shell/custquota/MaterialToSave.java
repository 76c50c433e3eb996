/*
 * Serializable record for one material to write into the material library. It holds identity
 * fields copied from a Material, a conflict flag, an operation code, library info, a new code and
 * the source Material itself. Content2MateSaveUtil.genMaterialToSave fills these through setters;
 * newCode is set only through the nine-argument constructor or setNewCode.
 */
package com.drametia.atom.shell.custquota;

import com.drametia.atom.cost.business.listing.Material;

import java.io.Serializable;

// ============================================================================
//
// 用来存储需要保存到materialLib中的材料；
//
// ============================================================================
public class MaterialToSave implements Serializable {
    /**
     * Fixed version id, so a serialized form stays readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 7310562174372829388L;

    /**
     * Key for duplicate detection; it is trimmed before comparing, so it must be non-null.
     */
    private String materialCode;

    /**
     * Mate code used for the library lookups.
     */
    private String mateMaterialCode;

    private String name;

    private String unit;

    private String spec;

    // true 表示无冲突
    private boolean notConflict;

    /**
     * One of MaterialTypeUtil.OPERATE's entries when a library conflict exists, otherwise null.
     */
    private String operate;

    private String newCode;

    /**
     * Holds SYS_CODE_TAG for a system-library hit, or the custom library's description text for a
     * custom hit.
     */
    private String dbInfo;

    /**
     * Source material; the nine-argument constructor leaves it null.
     */
    private Material material;

    public MaterialToSave() {
    }

    /**
     * Sets every field except material.
     */
    public MaterialToSave(String materialCode, String mateMaterialCode, String name, String unit, String spec, boolean notConflict,
            String operate, String newCode, String dbInfo) {
        this.materialCode = materialCode;
        this.mateMaterialCode = mateMaterialCode;
        this.name = name;
        this.unit = unit;
        this.spec = spec;
        this.notConflict = notConflict;
        this.operate = operate;
        this.newCode = newCode;
        this.dbInfo = dbInfo;
    }

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    public String getMateMaterialCode() {
        return mateMaterialCode;
    }

    public void setMateMaterialCode(String mateMaterialCode) {
        this.mateMaterialCode = mateMaterialCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public boolean isNotConflict() {
        return notConflict;
    }

    public void setNotConflict(boolean notConflict) {
        this.notConflict = notConflict;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getNewCode() {
        return newCode;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public String getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(String dbInfo) {
        this.dbInfo = dbInfo;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

}
