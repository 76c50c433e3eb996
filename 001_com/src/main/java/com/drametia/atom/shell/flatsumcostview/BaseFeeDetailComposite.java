/*
 * Shows the fee-detail Survey for a selected CostItem as an expanded tree grid, with
 * SumFeeDataViewer rendering the SurveyItem rows. setInput gets a fresh survey copy from
 * FeeSurveyManager for the configured survey file. It passes an area from the item's own survey to
 * the viewer, binds the copy to the item, computes it and displays it.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.project.dialog.SumFeeDataViewer;
import com.drametia.basic.ui.grid.BaseLevelGridComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BaseFeeDetailComposite extends BaseLevelGridComposite {

    /**
     * The default survey file name is always replaced by the constructor argument.
     */
    protected String feeSurveyName = "FeeDetaiSurvey.xml";
    protected SumFeeDataViewer dataViewer;

    public BaseFeeDetailComposite(Composite parent, String feeSurveyName) {
        // Uses the default grid scheme sumFeeDetailGridScheme.xml.
        this(parent, "sumFeeDetailGridScheme.xml", feeSurveyName);
    }

    public BaseFeeDetailComposite(Composite parent, String schemeName, String feeSurveyName) {
        super(parent, schemeName, SWT.NONE);
        this.feeSurveyName = feeSurveyName;
        dataViewer = new SumFeeDataViewer();
        // SurveyItem rows are drawn through dataViewer and supplied by a
        // SummaryItemContentProvider.
        registDataViewer(dataViewer, new Class[]{SurveyItem.class}).setContentProvider(new SummaryItemContentProvider());
    }

    /**
     * 设置数据源
     *
     * @param costItem
     */
    public void setInput(CostItem costItem) {
        Survey disSurvey = getFeeDetailSurvey(costItem);
        // A null item or an unresolved survey clears the grid instead of showing stale data.
        if (disSurvey == null || costItem == null) {
            super.setInput(null);
            return;
        }
        if (costItem instanceof ISurvey) {
            // 计算折算指标。
            Survey survey = null;
            // A SpecListing takes its area from its owner, which is cast to UnitProject, instead
            // of from its own survey.
            if (costItem instanceof SpecListing) {
                // 清单项的折算指标取单位工程的折算指标。
                survey = ((UnitProject) costItem.getOwner()).getSurvey();
            } else {
                survey = ((ISurvey) costItem).getSurvey();
            }
            setArea(SurveyUtil.getSurveyArea(survey));
        }
        // The owner is bound before calcSurvey so the calculation runs against this item. The
        // survey is a copy returned by FeeSurveyManager, so the cached survey object stays
        // unowned.
        disSurvey.setOwner(costItem);
        disSurvey.calcSurvey();
        super.setInput(disSurvey);
        gridTreeViewer.expandAll();
    }

    /**
     * 获取取费明细说明
     *
     * @param costItem
     * @return
     */
    protected Survey getFeeDetailSurvey(CostItem costItem) {
        return FeeSurveyManager.getManager().getFeeSurvey(costItem, feeSurveyName);
    }

    public void setArea(double area) {
        // Does nothing while dataViewer is unset.
        if (dataViewer != null) {
            dataViewer.setArea(area);
        }
    }
}
