/*
 * Turns the listing items of one unit project into report sentences about audit differences of a
 * single sign. getValue walks each listing group's listings, asks buildListingDetail for a line,
 * and numbers each kept line by advancing rowNo. Subclasses choose the sign through isParseDiff.
 * Differences that pass the sign test but not the export threshold go into excludeNum and
 * excludeDiffTotal and come out as one closing line. totalDiff gathers every difference that
 * passes the sign test, exported or not, and only setStartNo clears it, so callers set the start
 * number before each unit.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;
import com.drametia.atom.cost.business.project.audit.AuditSumaryUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsGrpListingParse extends BaseAuditParamParse {

    /**
     * 排除的项目合计数量
     */
    private int excludeNum = 0;
    /**
     * 排除的项目差异值
     */
    private double excludeDiffTotal = 0d;

    @Override
    public List<String> getValue(CostItem cItem) {
        // 每个单位工程单独统计排除项
        excludeNum = 0;
        excludeDiffTotal = 0d;
        // The item must be a UnitProject; any other type fails this cast.
        UnitProject unit = (UnitProject) cItem;
        List<GrpListing> grps = unit.getChildrenByClass(GrpListing.class);
        // A unit with no listing groups yields null rather than an empty list, and callers test
        // the result with CollectionUtil.isEmpty.
        if (CollectionUtil.isEmpty(grps)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (GrpListing grp : grps) {
            List<Listing> listings = grp.getChildrenByClass(Listing.class);
            if (CollectionUtil.isEmpty(listings)) {
                continue;
            }
            for (Listing listing : listings) {
                String detail = buildListingDetail(listing, config);
                if (StringUtil.isStringEmptyOrNull(detail)) {
                    continue;
                }
                result.add(detail);
                // rowNo moves only when a line is actually added, so the next line's getNoPrefix
                // gives the next number.
                rowNo++;
            }
        }
        // 其他项目清单合计
        String excludeSumm = getExludeSummary();
        // The closing line for excluded items comes after all detail lines and also takes a row
        // number.
        if (!StringUtil.isStringEmptyOrNull(excludeSumm)) {
            result.add(excludeSumm);
            rowNo++;
        }
        return result;
    }

    /**
     * Gives null when nothing was excluded. Otherwise it builds the sign word from the summed
     * excluded difference and its absolute value rounded to two places; for example, three
     * excluded items summing to -42.31 give count 3, 核减 and 42.31.
     */
    private String getExludeSummary() {
        if (excludeNum == 0) {
            return null;
        }
        return String.format("其他%d项清单项目合计%s%s元", excludeNum, getHZHJ(excludeDiffTotal),
                StringUtil.formatDecimalByDef(
                        FuncMath.roundFloatTo(Math.abs(excludeDiffTotal), 2)));
    }

    /**
     * 解析该差异值要不要输出，比如只出差增，只出差减
     */
    protected abstract boolean isParseDiff(double totalDiff);

    /**
     * 构建清单项目摘要，不输出的差异返回空串；未达到导出条件的差异计入排除项
     */
    public String buildListingDetail(Listing listing, AuditExportConfig config) {
        ListingAudit audit = AuditSumaryUtil.getListingAudit(listing);
        if (audit == null) {
            return "";
        }
        // A zero difference means the item is unchanged, so it yields no line and no count.
        double lisingAuditDiff = audit.getTotalDiff(listing);
        if (lisingAuditDiff == 0) {
            return "";
        }
        if (!isParseDiff(lisingAuditDiff)) {
            return "";
        }
        double auditTotal = audit.getAuditTotal();
        // This runs before the export check, so excluded items still count toward the parent's
        // totals.
        totalDiff += lisingAuditDiff;
        // Items below the export threshold drop their detail line and feed the single closing line
        // instead.
        if (!AuditSumaryUtil.isExport(config, auditTotal, lisingAuditDiff)) {
            excludeDiffTotal += lisingAuditDiff;
            excludeNum++;
            return "";
        }
        double auditQty = audit.getAuditQty();
        double qty = listing.getQty();
        double auditPrice = audit.getAuditPrice();
        double price = listing.getPrice();
        // A missing unit becomes an empty string, so the sentence never prints null.
        String calcUnit = StringUtil.isStringEmptyOrNull(listing.getCalcUnit()) ? "" : listing.getCalcUnit();
        String hzhjStr = getHZHJ(lisingAuditDiff);
        // 输出用取绝对值
        lisingAuditDiff = Math.abs(lisingAuditDiff);
        List<String> anayResult = new ArrayList<>();
        // If the audit-side total is zero the reason is the whole item (核增项目), and if the listing
        // total is zero it is 核减项目. Otherwise quantity and unit price are compared separately.
        if (NumberUtil.doubleIsZero(auditTotal)) {
            anayResult.add("核增项目");
        } else if (NumberUtil.doubleIsZero(listing.getTotal())) {
            anayResult.add("核减项目");
        } else {
            // 两边合价均不为0，分别比较工程量和单价
            if (!NumberUtil.doubleIsZero(Math.abs(qty - auditQty))) {
                anayResult.add(new StringBuilder("工程量").append(hzhjStr).toString());
            }
            if (!NumberUtil.doubleIsZero(Math.abs(auditPrice - price))) {
                anayResult.add(new StringBuilder("单价").append(hzhjStr).toString());
            }
        }
        // When both totals are nonzero but quantity and price match, no reason is found and no
        // line is written, although the difference is already in totalDiff.
        if (CollectionUtil.isEmpty(anayResult)) {
            return "";
        }
        String result = anayResult.get(0);
        // When both reasons apply, for example for a decrease parser, the reason reads
        // 工程量核减与单价核减同时影响.
        if (anayResult.size() > 1) {
            result = new StringBuilder(StringUtil.join(anayResult, "与")).append("同时影响").toString();
        }
        // The audit object's quantity, price and total fill the submitted-price half of the
        // sentence; the listing's own values fill the after-audit half.
        return String.format("%s%s %s  送审价为工程量%s%s*单价%s元/%s=%s元，" +
                        "审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s。",
                getNoPrefix(), listing.getDispCode(), listing.getName(),
                StringUtil.formatDecimalByDef(auditQty), calcUnit,
                StringUtil.formatDecimalByDef(auditPrice), calcUnit,
                StringUtil.formatDecimalByDef(auditTotal),
                StringUtil.formatDecimalByDef(qty), calcUnit,
                StringUtil.formatDecimalByDef(price), calcUnit,
                StringUtil.formatDecimalByDef(listing.getTotal()),
                hzhjStr, StringUtil.formatDecimalByDef(lisingAuditDiff),
                result);
    }

}
