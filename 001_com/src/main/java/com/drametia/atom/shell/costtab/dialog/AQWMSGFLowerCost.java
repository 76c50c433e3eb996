/*
 * Checks the project's safety and civilized construction fee (the AQWMSGF value) against a minimum
 * for each contracting group and can write the missing amounts back into the project.
 * checkLowerCost reads the cached groups, each a name plus unit project ids. It sums each group's
 * unit fees, compares the sum with a minimum derived from the group's area, builds the report text
 * and fills lowerCosts with one AdjustControl tree per group. applyLowerCosts depends on that list
 * from the last check: it spreads each group's minimum over the tree's SpecListing leaves, sets
 * each leaf's control total and recalculates the project.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQWMSGFLowerCost {

    //所属工程
    private Project project;

    //最低控制数据
    private List<AdjustControl> lowerCosts;

    //是否错误
    private boolean error;

    //错误信息
    private StringBuilder info;

    //错误信息
    private static final String FB_INFO = "%d）%s面积：%.3f㎡，当前安全文明施工费：%.2f元，最低应为%.2f元,";

    public AQWMSGFLowerCost(Project project) {
        this.project = project;
    }

    /**
     * Returns true only when at least one group's summed unit fee is below its minimum; info then
     * also ends with a question asking whether to adjust. Every false return still leaves readable
     * text in info, starting with the project total.
     */
    public boolean checkLowerCost(int dec) {
        this.error = false;
        lowerCosts = new ArrayList<>();
        info = new StringBuilder();

        //首先获取整个工程对应的安全文明施工费
        Double aqf = project.getValueByName("AQWMSGF");
        // A missing project value is reported as 0.00 rather than failing.
        aqf = aqf == null ? 0d : aqf;
        info.append("当前工程的安全文明施工费为").append(FormatUtil.formatDecimal(aqf, 2)).append("元。\n");

        Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();
        // Without cached groups nothing can be checked, so only the hint to set the contract areas
        // is added.
        if (cachFBUnitProjects == null || cachFBUnitProjects.isEmpty()) {
            info.append("当前工程未设置发包面积，请到“计算安全文明施工费”功能中设置");
            return false;
        }
        List<UnitProject> unitPrjs = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitPrjs)) {
            // Here info holds only the project total line.
            return false;
        }
        StringBuilder fbInfo = new StringBuilder();
        int index = 1;
        for (Iterator<Tuple<String, List<Long>>> iterator = cachFBUnitProjects.iterator(); iterator.hasNext(); ) {
            Tuple<String, List<Long>> fb = iterator.next();
            // A group with no unit ids has neither a report line nor an adjustment tree.
            if (CollectionUtil.isEmpty(fb.right())) {
                continue;
            }
            List<UnitProject> fbUnits = new ArrayList<>();
            for (UnitProject unitProject : unitPrjs) {
                // Units are matched by id against the project's unit projects, so ids with no
                // matching unit are ignored.
                if (fb.right().contains(unitProject.getId())) {
                    fbUnits.add(unitProject);
                }
            }
            double aqwmsgf = 0;
            for (UnitProject unitProject : fbUnits) {
                Double aq = unitProject.getValueByName("AQWMSGF");
                aqwmsgf += aq == null ? 0d : aq;
            }
            // The sum is rounded to two decimals before the comparison, so differences below 0.005
            // do not count as a failure.
            aqwmsgf = FuncMath.roundFloatTo(aqwmsgf, 2);
            //获取发包面积
            double fbmj = (double) fbUnits.get(0).getValueByName("FBMJ");
            //计算最低应取的安全文明施工费
            double minAQWSGF = calcMinAQWMSGF(fbmj);
            if (minAQWSGF > aqwmsgf) {
                // index grows only for failing groups, so the report numbers them 1, 2, 3 with no
                // gaps.
                fbInfo.append(String.format(FB_INFO, (index++), fb.left(), fbmj, aqwmsgf, minAQWSGF)).append("低于规定。\n");
                error = true;
            }
            //构建最低应收的安全文明施工费调整项
            buildLowerCosts(fb, fbUnits, minAQWSGF, dec);
        }
        if (this.error) {
            info.append("以下发包或者单位工程不符合规定：\n");
            info.append(fbInfo);
            info.append('\n');
            info.append("\n是否根据规定，自动调整不满足规定的单位工程的安全文明施工费？\n");
            return true;
        }
        return false;
    }

    /**
     * Builds a three-level tree: a group node, which is a new CostItem named after the group and
     * owned by the project, then one node per unit, then one node per direct SpecListing child of
     * that unit.
     */
    private void buildLowerCosts(Tuple<String, List<Long>> fb, List<UnitProject> fbUnits, double minAQWSGF, int dec) {
        AdjustControl ac = new AdjustControl();
        CostItem ci = new CostItem();
        ci.setOwner(project);
        ci.setName(fb.left());
        ac.setCostItem(ci);
        ac.setMinAQWMSGF(minAQWSGF);
        // setDec comes after setCostItem, so the caller's precision replaces the one setCostItem
        // worked out from the project.
        ac.setDec(dec);
        lowerCosts.add(ac);

        for (UnitProject unitPrj : fbUnits) {
            AdjustControl uac = new AdjustControl();
            uac.setCostItem(unitPrj);
            uac.setDec(dec);
            ac.addItem(uac);
            List<BaseItem> children = unitPrj.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                continue;
            }
            for (BaseItem baseItem : children) {
                if (baseItem instanceof SpecListing) {
                    AdjustControl sac = new AdjustControl();
                    CostItem spec = (CostItem) baseItem;
                    sac.setCostItem(spec);
                    sac.setDec(dec);
                    uac.addItem(sac);
                }
            }
        }
    }

    private double calcMinAQWMSGF(double area) {
        // Example: an area of 1500 gives round(1500 * 80, 2) = 120000.00, and any area of 2000 or
        // more gives 160000; at 2000 both branches give the same value.
        return area >= 2000 ? 160000d : FuncMath.roundFloatTo(area * 80, 2);
    }

    public boolean hasError() {
        return error;
    }

    public String getInfo() {
        // Returns an empty string before the first check.
        return info == null ? "" : info.toString();
    }

    /**
     * Collects the SpecListing nodes in depth-first order. It stops at the first SpecListing on
     * each path and does not look below it.
     */
    private void getSpecListingAdjustItems(List<AdjustControl> children, AdjustControl adjustItems) {
        if (adjustItems.getCostItem() instanceof SpecListing) {
            children.add(adjustItems);
        } else {
            List<AdjustControl> items = adjustItems.getItems();
            if (CollectionUtil.isEmpty(items)) {
                return;
            }
            for (AdjustControl adjustControl : items) {
                getSpecListingAdjustItems(children, adjustControl);
            }
        }
    }

    //清除所有的调整单个项目的安全文明施工费的值
    public void clearAllCtrlTotal() {
        // Covers every SpecListing in the project, not only those in lowerCosts, and does not
        // depend on a prior check.
        List<SpecListing> allSpec = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(allSpec)) {
            return;
        }
        for (SpecListing specListing : allSpec) {
            IScript object = specListing.getObjectByName("CS");
            if (object instanceof StepCost) {
                CostTab costTab = ((StepCost) object).getCostTab();
                int idx = costTab.getItemIndexByCode("AQWMSGF");
                if (idx >= 0) {
                    CalcCostItem item = (CalcCostItem) costTab.getItem(idx);
                    // Only the tab item whose code is AQWMSGF is reset; sheets without a StepCost
                    // "CS" object or without that item are skipped.
                    item.setCtrlTotal(0);
                }
            }
        }
    }

    public void applyLowerCosts(boolean applyAll) {
        for (AdjustControl lowerCost : lowerCosts) {
            // With applyAll false, a group is changed only when its summed leaf value is below its
            // minimum; all other groups are skipped entirely.
            if (!applyAll) {
                if (lowerCost.getAqwmsgf() < lowerCost.getMinAQWMSGF()) {
                    lowerCost.setAqwmsgf(lowerCost.getMinAQWMSGF());
                } else {
                    continue;
                }
            } else {
                // setAqwmsgf spreads the minimum over the group's SpecListing leaves in proportion
                // to their base values, so the leaves read afterwards already hold their shares.
                lowerCost.setAqwmsgf(lowerCost.getMinAQWMSGF());
            }
            List<AdjustControl> children = new ArrayList<>();
            getSpecListingAdjustItems(children, lowerCost);
            for (AdjustControl childItem : children) {
                SpecListing specListing = (SpecListing) childItem.getCostItem();
                IScript object = specListing.getObjectByName("CS");
                if (object instanceof StepCost) {
                    CostTab costTab = ((StepCost) object).getCostTab();
                    int idx = costTab.getItemIndexByCode("AQWMSGF");
                    if (idx >= 0) {
                        // The leaf's share becomes the control total of the AQWMSGF item; leaves
                        // without a StepCost or without that item keep their old control total.
                        CalcCostItem item = (CalcCostItem) costTab.getItem(idx);
                        //设置控制量
                        item.setCtrlTotal(childItem.getAqwmsgf());
                    }
                }
            }
        }
        //重新计算
        project.setReverseWhenZero(false);
        // The reverse-calculation settings are set before calc so that the recalculation uses
        // them.
        project.setReverseRateStyle("RevLock");
        project.calc();
    }

}
