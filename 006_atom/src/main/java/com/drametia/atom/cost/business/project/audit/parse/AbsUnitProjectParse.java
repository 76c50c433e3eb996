/*
 * Builds the lines for one unit project: listing-item lines first, then the fee line, then a
 * heading put at the top with the unit's combined difference. Both child parsers must be set
 * before getValue. Each call restarts listing numbering at 1 and carries fee numbering on from
 * where the listings stopped, while this parser's own rowNo numbers the unit headings.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsUnitProjectParse extends BaseAuditParamParse {

    private AbsGrpListingParse grpListingParse;
    private AbsUnitCostTabParse unitCostTabParse;

    public void setGrpListingParse(AbsGrpListingParse grpListingParse) {
        this.grpListingParse = grpListingParse;
    }

    public void setUnitCostTabParse(AbsUnitCostTabParse unitCostTabParse) {
        this.unitCostTabParse = unitCostTabParse;
    }

    @Override
    public String getNoPrefix() {
        // Headings use the plain number followed by 、, for example 2、.
        return new StringBuilder().append(rowNo).append("、").toString();
    }

    /**
     * 生成单位工程摘要：标题行、分部清单明细、其他费用
     *
     * @param cItem 单位工程
     */
    @Override
    public List<String> getValue(CostItem cItem) {
        UnitProject unit = (UnitProject) cItem;
        List<String> result = new ArrayList<>();
        // 分部清单
        grpListingParse.setAuditConfig(config);
        grpListingParse.setStartNo(1);
        List<String> listingSummary = grpListingParse.getValue(unit);
        if (!CollectionUtil.isEmpty(listingSummary)) {
            result.addAll(listingSummary);
        }
        // 其他费用和措施项目费用
        unitCostTabParse.setAuditConfig(config);
        // This is read after the listing parser has run, so the fee line takes the next number;
        // three listing lines from 1 leave it at 4.
        unitCostTabParse.setStartNo(grpListingParse.getRowNo());
        List<String> costTabSummary = unitCostTabParse.getValue(unit);
        if (!CollectionUtil.isEmpty(costTabSummary)) {
            result.addAll(costTabSummary);
        }

        if (!CollectionUtil.isEmpty(result)) {
            // This assigns rather than adds, so each unit's total replaces the previous one. For
            // example, -1200.456 and -300 round to -1500.46, so the heading shows 核减 with 1500.46
            // as the amount.
            totalDiff = FuncMath.roundFloatTo(grpListingParse.getTotalDiff() + unitCostTabParse.getTotalDiff(), 2);
            // XXX单位工程(共核减XXX元)
            result.add(0, String.format("%s%s(共%s%s元)", getNoPrefix(), unit.getName(), getHZHJ(totalDiff),
                    StringUtil.formatDecimalByDef(Math.abs(totalDiff))));
            // rowNo advances only when a heading is written, so units without lines take no
            // number.
            rowNo++;
        }
        return result;
    }

    /**
     * 解析该差异值要不要输出，比如只出差增，只出差减
     */
    protected abstract boolean isParseDiff(double totalDiff);

}
