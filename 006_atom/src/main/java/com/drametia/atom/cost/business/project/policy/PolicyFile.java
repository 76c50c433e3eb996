/*
 * Holds one policy file's descriptive fields (name, title, detail, message, dates, version)
 * together with the adjustment lists it carries, grouped by kind, plus a calculation rule.
 * Instances sort by publish date through compareTo, and a missing date counts as zero, so undated
 * files sort first. summary() gives a lightweight copy that keeps only the descriptive fields and
 * versions, and leaves every adjustment, the rule, the message and the flags unset. Dates are
 * shown through one shared year-month-day pattern, and a null date is shown as an empty string.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.rule.Rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PolicyFile implements Comparable<PolicyFile> {
    /**
     * These two flags are marked transient, so serializers that honour that modifier leave them
     * out. They hold runtime state only, default to false, and change only through setSelected and
     * markMissing.
     */
    private transient boolean missing = false;
    private transient boolean selected = false;
    private int version;
    /**
     * 文件名
     */
    private String name;
    /**
     * 标题
     */
    private String title;
    /**
     * 摘要说明
     */
    private String detail;
    /**
     * 提示信息
     */
    private String message;

    /**
     * Boxed, so it can be null as well as true or false; callers that unbox the value from
     * isJYJS() must handle null.
     */
    private Boolean isJYJS;
    /**
     * 发布日期
     */
    private Date publishDate;
    /**
     * 执行日期
     */
    private Date execDate;
    private List<MaterialPolicyAdjust> materialAdjusts;
    private List<QuotaPolicyAdjust> quotaAdjusts;
    private List<FeeRatePolicyAdjust> feeRateAdjusts;
    private List<CostTabPolicyAdjust> costTabAdjusts;
    /**
     * 价差调整
     */
    private List<MatePriceDiffAdjust> matePriceDiffAdjusts;
    private List<ContentCoefAjust> contentCoefAdjusts;
    /**
     * Copied by summary() together with version, unlike the adjustment lists above it.
     */
    private String contentAdjustVersion;

    private List<SysCostTabPolicyAdjust> sysCostTabAdjusts;
    private List<CondSetPolicyAdjust> condSetAdjusts;
    private BaseMonFilePolicyAdjust baseMonAdjust;
    private UseMatePriceAdjust useMatePriceAdjust;
    private QuotaRCJCoefAjust quotaRCJCoefAdjust;

    /**
     * Not copied by summary(), so a summary always has a null rule.
     */
    private Rule calcRule;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<MaterialPolicyAdjust> getMaterialAdjusts() {
        return materialAdjusts;
    }

    public List<QuotaPolicyAdjust> getQuotaAdjusts() {
        return quotaAdjusts;
    }

    public void setQuotaAdjusts(List<QuotaPolicyAdjust> quotaAdjusts) {
        this.quotaAdjusts = quotaAdjusts;
    }

    public void setMaterialAdjusts(List<MaterialPolicyAdjust> materialAdjusts) {
        this.materialAdjusts = materialAdjusts;
    }

    public List<FeeRatePolicyAdjust> getFeeRateAdjusts() {
        return feeRateAdjusts;
    }

    public void setFeeRateAdjusts(List<FeeRatePolicyAdjust> feeRateAdjusts) {
        this.feeRateAdjusts = feeRateAdjusts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public Date getExecDate() {
        return execDate;
    }

    public void setExecDate(Date execDate) {
        this.execDate = execDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compares publish times in milliseconds after mapping a null date to 0. For example, an
     * undated file sorts before any file published after 1970, and two undated files compare
     * equal.
     */
    @Override
    public int compareTo(PolicyFile o) {
        return getFormatDate(this).compareTo(getFormatDate(o));
    }

    /**
     * Returns a boxed Long so that Long.compareTo can do the comparison.
     */
    private Long getFormatDate(PolicyFile file) {
        return file.publishDate == null ? 0L : file.publishDate.getTime();
    }

    public boolean isMissing() {
        return missing;
    }

    public void markMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * The new object shares the same Date instances rather than copies of them. The adjustment
     * lists, calcRule, message, missing and selected stay at null or false.
     */
    public PolicyFile summary() {
        PolicyFile sum = new PolicyFile();
        sum.name = name;
        sum.publishDate = publishDate;
        sum.execDate = execDate;
        sum.title = title;
        sum.detail = detail;
        sum.contentAdjustVersion = contentAdjustVersion;
        sum.version = version;
        sum.isJYJS = isJYJS;
        return sum;
    }

    /**
     * One formatter is shared by every instance; month and day are padded to two digits.
     */
    private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * A null date yields "" instead of throwing, so getPublishStr and getExecStr are safe on
     * undated files.
     */
    private String getDateStr(Date date) {
        return date == null ? "" : DISPLAY_FORMAT.format(date);
    }

    public String getPublishStr() {
        return this.getDateStr(this.publishDate);
    }

    public String getExecStr() {
        return this.getDateStr(this.execDate);
    }

    public List<CostTabPolicyAdjust> getCostTabAdjusts() {
        return costTabAdjusts;
    }

    public void setCostTabAdjusts(List<CostTabPolicyAdjust> costTabAdjusts) {
        this.costTabAdjusts = costTabAdjusts;
    }

    public List<MatePriceDiffAdjust> getMatePriceDiffAdjusts() {
        return matePriceDiffAdjusts;
    }

    public void setMatePriceDiffAdjusts(List<MatePriceDiffAdjust> matePriceDiffAdjusts) {
        this.matePriceDiffAdjusts = matePriceDiffAdjusts;
    }

    public String getContentAdjustVersion() {
        return contentAdjustVersion;
    }

    public void setContentAdjustVersion(String contentAdjustVersion) {
        this.contentAdjustVersion = contentAdjustVersion;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<ContentCoefAjust> getContentCoefAdjusts() {
        return contentCoefAdjusts;
    }

    public void setContentCoefAdjusts(List<ContentCoefAjust> contentCoefAdjusts) {
        this.contentCoefAdjusts = contentCoefAdjusts;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SysCostTabPolicyAdjust> getSysCostTabAdjusts() {
        return sysCostTabAdjusts;
    }

    public void setSysCostTabAdjusts(List<SysCostTabPolicyAdjust> sysCostTabAdjusts) {
        this.sysCostTabAdjusts = sysCostTabAdjusts;
    }

    public List<CondSetPolicyAdjust> getCondSetAdjusts() {
        return condSetAdjusts;
    }

    public void setCondSetAdjusts(List<CondSetPolicyAdjust> condSetAdjusts) {
        this.condSetAdjusts = condSetAdjusts;
    }

    public UseMatePriceAdjust getUseMatePriceAdjust() {
        return useMatePriceAdjust;
    }

    public void setUseMatePriceAdjust(UseMatePriceAdjust useMatePriceAdjust) {
        this.useMatePriceAdjust = useMatePriceAdjust;
    }

    /**
     * Returns the boxed value unchanged, so the result may be null.
     */
    public Boolean isJYJS() {
        return isJYJS;
    }

    public void setJYJS(Boolean JYJS) {
        isJYJS = JYJS;
    }

    public BaseMonFilePolicyAdjust getBaseMonAdjust() {
        return baseMonAdjust;
    }

    public void setBaseMonAdjust(BaseMonFilePolicyAdjust baseMonAdjust) {
        this.baseMonAdjust = baseMonAdjust;
    }

    public QuotaRCJCoefAjust getQuotaRCJCoefAdjust() {
        return quotaRCJCoefAdjust;
    }

    public void setQuotaRCJCoefAdjust(QuotaRCJCoefAjust quotaRCJCoefAdjust) {
        this.quotaRCJCoefAdjust = quotaRCJCoefAdjust;
    }

    public Rule getCalcRule() {
        return calcRule;
    }

    public void setCalcRule(Rule calcRule) {
        this.calcRule = calcRule;
    }
}
