/*
 * Groups three rule tables into tabs of one folder, each a RuleComposite built with the same
 * FeeRateComposite. setRateRules picks the lists named "Quota", "StepCost" and "QT" out of the
 * given list and hands each one, with the same condition set, to its tab. refreshAll, resetAll and
 * changeEditStatus pass the same call on to all three tabs.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class RuleListTabComposite extends Composite {

    private RuleComposite quotaRuleComposite;
    private RuleComposite stepCostRuleComposite;
    private RuleComposite otherRuleComposite;

    /**
     * Tabs are created in the order quota, step-cost, other, so tab index 0, selected at the end,
     * is the quota table.
     */
    public RuleListTabComposite(Composite composite, int style,
                                FeeRateComposite feeRateComposite) {
        super(composite, style);
        setLayout(new FillLayout());

        //add tab item
        CTabFolder tabFolder = new CTabFolder(this, SWT.BORDER);
        tabFolder.setSimple(false);
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        // add tab1
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setText("子目费率表");
        quotaRuleComposite = new RuleComposite(tabFolder, 0, feeRateComposite);
        tabItem.setControl(quotaRuleComposite);

        // add tab2
        CTabItem tabItem_1 = new CTabItem(tabFolder, SWT.NONE);
        tabItem_1.setText("措施费率表");
        stepCostRuleComposite = new RuleComposite(tabFolder, 0, feeRateComposite);
        tabItem_1.setControl(stepCostRuleComposite);

        // add tab3
        CTabItem tabItem_2 = new CTabItem(tabFolder, SWT.NONE);
        otherRuleComposite = new RuleComposite(tabFolder, 0, feeRateComposite);
        tabItem_2.setControl(otherRuleComposite);
        tabItem_2.setText("规费及其他");

        tabFolder.setSelection(0);
    }

    /**
     * 改变菜单栏编辑状态.
     *
     * @param canEdit 是否可以编辑
     */
    public void changeEditStatus(boolean canEdit) {
        quotaRuleComposite.changeEditStatus(canEdit);
        stepCostRuleComposite.changeEditStatus(canEdit);
        otherRuleComposite.changeEditStatus(canEdit);
    }

    /**
     * rateRules 设置.
     *
     * @param rateRules 费率表列表
     * @param cs        条件集合
     */
    public void setRateRules(List<RuleList> rateRules, CondSet cs) {
        // 分类处理后传递给各页面
        RuleList quotaRules = null;
        RuleList stepCostRules = null;
        RuleList otherRules = null;
        // With a null list none of the lookups run, and every tab is given a null list.
        if (rateRules != null) {
            quotaRules = RuleUtil.getRuleListByName(rateRules, "Quota");
            stepCostRules = RuleUtil.getRuleListByName(rateRules, "StepCost");
            otherRules = RuleUtil.getRuleListByName(rateRules, "QT");
        }
        quotaRuleComposite.setRuleList(quotaRules, cs);
        stepCostRuleComposite.setRuleList(stepCostRules, cs);
        otherRuleComposite.setRuleList(otherRules, cs);
    }

    /**
     * Each tab keeps its own rule list; only the condition set is replaced.
     */
    public void refreshAll(CondSet cs) {
        quotaRuleComposite.refresh(cs);
        stepCostRuleComposite.refresh(cs);
        otherRuleComposite.refresh(cs);
    }

    /**
     * Copies defaults back into values in all three tables; a tab without a list, or with an empty
     * one, is left as it is.
     */
    public void resetAll() {
        quotaRuleComposite.restToDefault();
        stepCostRuleComposite.restToDefault();
        otherRuleComposite.restToDefault();
    }
}
