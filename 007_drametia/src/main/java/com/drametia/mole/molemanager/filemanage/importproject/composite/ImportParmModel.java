/*
 * Carries the options of one project import as plain mutable fields, with no validation or logic.
 * Booleans start false and strings start null until a setter runs. Nothing here reads a file or a
 * widget, so whoever fills it must copy in each value. That includes the file path, the category,
 * and flags such as control price import, caption type and reapplying quotas.
 */
package com.drametia.mole.molemanager.filemanage.importproject.composite;

public class ImportParmModel {

    /**
     * The boolean fields keep their "is" prefix, but their accessors follow the JavaBeans form
     * isX/setX. The bean property is therefore named autoListingCode, not isAutoListingCode, and
     * likewise for the others.
     */
    private boolean isAutoListingCode;

    private boolean isImportCtrl;

    private boolean isCaptionType;

    private String wjmc;

    private String version;

    private boolean dealBiding;

    private String filePath;

    //是否重套定额
    private boolean applyQuota = false;

    private String bzlb;


    public boolean isAutoListingCode() {
        return isAutoListingCode;
    }

    public void setAutoListingCode(boolean isAutoListingCode) {
        this.isAutoListingCode = isAutoListingCode;
    }

    public boolean isImportCtrl() {
        return isImportCtrl;
    }

    public void setImportCtrl(boolean isImportCtrl) {
        this.isImportCtrl = isImportCtrl;
    }

    public boolean isCaptionType() {
        return isCaptionType;
    }

    public void setCaptionType(boolean isCaptionType) {
        this.isCaptionType = isCaptionType;
    }

    public String getWjmc() {
        return wjmc;
    }

    public void setWjmc(String wjmc) {
        this.wjmc = wjmc;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public boolean isDealBiding() {
        return dealBiding;
    }

    public void setDealBiding(boolean dealBiding) {
        this.dealBiding = dealBiding;
    }


    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isApplyQuota() {
        return applyQuota;
    }

    /**
     * applyQuota is set to false explicitly, but that is the same as the default for a boolean
     * field.
     */
    public void setApplyQuota(boolean applyQuota) {
        this.applyQuota = applyQuota;
    }

    public String getBzlb() {
        return bzlb;
    }

    public void setBzlb(String bzlb) {
        this.bzlb = bzlb;
    }

}
