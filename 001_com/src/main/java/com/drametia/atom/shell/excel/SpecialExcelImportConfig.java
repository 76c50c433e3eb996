/*
 * Fluent settings for a spreadsheet import. Each setter stores one option and returns this so
 * calls can be chained, and the getters are read by the chain factories when they pick the scanner
 * and dealer pairs. Defaults: spec rows, quota application, width-11 handling, automatic
 * sub-codes, spec merging and caption-type sections are on. Control prices, control totals,
 * features, changing quota properties and setting listing quantities by quota are off. Pricing is
 * LISTING, scanning is NUMBER, and the import position is GrpListing.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.PricingType;

public class SpecialExcelImportConfig {
    /**
     * Comma-separated list of quota code suffixes, kept as a single string.
     */
    public static final String QUOTA_SUFFIX_LIST = "T,H,S,换";
    /**
     * Selects how rows are classified; TupleChainFactory orders the listing and quota pairs
     * differently for each value.
     */
    public static enum ScanType{
        /**
         * 按序号扫描，由序号前缀区分是否是小节
         */
        NUMBER,
        /**
         * 按编码扫描
         */
        CODE;
    }
    private boolean isImportSpec = true;//是否导入专业和措施、其他
    private boolean isApplyQuota = true;//是否应用定额
    private boolean isImportCtrlPrice = false;//是否导入招标单价
    private boolean isImportCtrlTotal = false;//是否导入招标总价
    private boolean isFixWidth11Listing = true;//是否特殊处理宽度为11的问题
    private boolean isImportFeature = false;//是否导入工程特征
    private boolean isChangeQuotaProp = false;//是否导入清单时改变定额属性
    private boolean isAutoSetSubCode = true;//是否Excel导入定额的时候自动设置子目号
    private boolean isAutoCombineSpec = true;//是否自动合并专业
    /**
     * Class of the cost item that receives imported rows; a separate value from the importPosition
     * field of SheetContext.
     */
    private Class<? extends CostItem> importPosition = GrpListing.class;//导入到工程的那个位置上

    public SpecialExcelImportConfig importSpec(boolean isImportSpec) {//设置是否导入专业和措施、其他
        this.isImportSpec = isImportSpec;
        return this;
    }
    public SpecialExcelImportConfig applyQuota(boolean isApplyQuota) {//设置是否应用定额
        this.isApplyQuota = isApplyQuota;
        return this;
    }

    public SpecialExcelImportConfig importCtrlPrice(boolean isImportCtrlPrice) {//设置是否导入招标单价
        this.isImportCtrlPrice = isImportCtrlPrice;
        return this;
    }

    public SpecialExcelImportConfig importCtrlTotal(boolean isImportCtrlTotal) {//设置是否导入招标总价
        this.isImportCtrlTotal = isImportCtrlTotal;
        return this;
    }

    public SpecialExcelImportConfig fixWidth11Listing(boolean isFixWidth11Listing) {//设置是否特殊处理宽度为11的问题
        this.isFixWidth11Listing = isFixWidth11Listing;
        return this;
    }

    public SpecialExcelImportConfig changeQuotaProp(boolean changeQuotaProp) {//设置是否导入清单时改变定额属性
        this.isChangeQuotaProp = changeQuotaProp;
        return this;
    }

    public SpecialExcelImportConfig autoSetSubCode(boolean isAutoSetSubCode) {//设置是否导自动定子母目号
        this.isAutoSetSubCode = isAutoSetSubCode;
        return this;
    }

    /**
     * Null until escapeStr is called.
     */
    private String escapeStr;

    public SpecialExcelImportConfig escapeStr(String escapeStr) {//定额名称所在列在导入定额编号时要截取的子字符串的前缀字符串
        this.escapeStr = escapeStr;
        return this;
    }

    /**
     * Only LISTING enables the listing row pair in TupleChainFactory.bindScannerByType.
     */
    private PricingType type = PricingType.LISTING;//指定导入计价类型

    public SpecialExcelImportConfig pricingType(PricingType type) {//指定计价类型
        this.type = type;
        return this;
    }

    //定额计价清单导入时指定定额规则名称
    private String costQuotaName;

    public SpecialExcelImportConfig costQuotaName(String costQuotaName) {
        this.costQuotaName = costQuotaName;
        return this;
    }
    public SpecialExcelImportConfig importFeature(boolean importFeature) {
        this.isImportFeature = importFeature;
        return this;
    }

    private String specialSpec;
    public SpecialExcelImportConfig specialSpec(String specialSpec) {
        this.specialSpec = specialSpec;
        return this;
    }

    /**
     * NUMBER puts the listing pair before the quota pair in the chain; CODE reverses that order.
     */
    private ScanType scanType = ScanType.NUMBER;
    public SpecialExcelImportConfig scanType(ScanType scanType) {
        this.scanType = scanType;
        return this;
    }

    public ScanType getScanType() {
        return scanType;
    }

    public SpecialExcelImportConfig autoCombineSpec(boolean autoCombineSpec) {
        isAutoCombineSpec = autoCombineSpec;
        return this;
    }

    public SpecialExcelImportConfig importPosition(Class<? extends CostItem> importPosition) {
        this.importPosition = importPosition;
        return this;
    }

    /**
     * Passed to SectionRowScanner when the chain is built.
     */
    private boolean isCationType = true;

    public SpecialExcelImportConfig captionType(boolean captionType) {
        isCationType = captionType;
        return this;
    }

    public boolean isApplyQuota() {
        return isApplyQuota;
    }

    public boolean isImportCtrlPrice() {
        return isImportCtrlPrice;
    }

    public boolean isImportCtrlTotal() {
        return isImportCtrlTotal;
    }

    public boolean isFixWidth11Listing() {
        return isFixWidth11Listing;
    }

    public boolean isChangeQuotaProp() {
        return isChangeQuotaProp;
    }

    public boolean isAutoSetSubCode() {
        return isAutoSetSubCode;
    }

    public String getEscapeStr() {
        return escapeStr;
    }

    public boolean isImportFeature() {
        return this.isImportFeature;
    }

    public PricingType getType() {
        return type;
    }

    public String getSpecialSpec() {
        return specialSpec;
    }

    public boolean isImportSpec() {
        return isImportSpec;
    }

    public boolean isAutoCombineSpec() {
        return isAutoCombineSpec;
    }

    public Class<? extends CostItem> getImportPostion() {
        return this.importPosition;
    }

    public boolean isCationType() {
        return isCationType;
    }

    /**
     * False unless setSetListingQtyByQuota is called.
     */
    private boolean isSetListingQtyByQuota;

    public String getCostQuotaName() {
        return costQuotaName;
    }

    public boolean isSetListingQtyByQuota() {
        return isSetListingQtyByQuota;
    }

    public SpecialExcelImportConfig setSetListingQtyByQuota(boolean setListingQtyByQuota) {
        isSetListingQtyByQuota = setListingQtyByQuota;
        return this;
    }
}
