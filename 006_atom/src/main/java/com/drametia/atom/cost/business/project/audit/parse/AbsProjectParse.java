/*
 * Builds the project-level section of the audit conclusion. It runs one unit-project parser over
 * every unit project, joins their lines and puts a heading carrying the summed difference in
 * front. The unit parser comes from setUnitProjectParse and must be set before getValue.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 工程核减结论、工程核增结论导出生成
 */
public abstract class AbsProjectParse extends BaseAuditParamParse {

    private AbsUnitProjectParse unitProjectParse;

    public void setUnitProjectParse(AbsUnitProjectParse unitProjectParse) {
        this.unitProjectParse = unitProjectParse;
    }

    @Override
    public String getNoPrefix() {
        // rowNo goes through NumberUtil.transIntToGB and is wrapped in full-width parentheses.
        return new StringBuilder("（").append(NumberUtil.transIntToGB(rowNo)).append("）").toString();
    }

    @Override
    public List<String> getValue(CostItem cItem) {
        Project project = (Project) cItem;
        List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(units)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // The start number is set once, before the loop, so unit headings keep counting across
        // units; the same call zeroes the unit parser's totalDiff.
        unitProjectParse.setAuditConfig(config);
        unitProjectParse.setStartNo(1);
        // 子单位工程
        for (UnitProject unit : units) {
            List<String> unitSummarys = unitProjectParse.getValue(unit);
            if (CollectionUtil.isEmpty(unitSummarys)) {
                continue;
            }
            // This is read after each unit's getValue, which reassigns the unit parser's
            // totalDiff, so each unit is added exactly once.
            totalDiff += unitProjectParse.getTotalDiff();
            result.addAll(unitSummarys);
        }
        if (!CollectionUtil.isEmpty(result)) {
            // 工程费部分(共核减XXX元)
            int totalDec = project.getProjectParam().getAuditPrecision(project, "Total");
            String hzhj = getHZHJ(totalDiff);
            result.add(0, String.format("%s工程费%s部分(共%s%s元):", getNoPrefix(),hzhj,hzhj,
                    StringUtil.formatDecimalByDef(Math.abs(FuncMath.roundFloatTo(totalDiff, totalDec)))));
            rowNo++;
        }
        return result;
    }

    /**
     * 解析该差异值要不要输出，比如只出差增，只出差减
     */
    protected abstract boolean isParseDiff(double totalDiff);

}
