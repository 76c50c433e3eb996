/*
 * Builds the Q/T cost tab from a custom summary grid and a trimmed detail panel that share one
 * sash form. setCostTab picks the layout per project: for projects of the listing calc type whose
 * quota area lacks a fixed prefix, the detail panel is hidden and the main grid gets the table
 * directly; otherwise both are shown and the parent class fills them.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SLQTFlatCostTabComposite extends QTFlatCostTab17Composite {
    public SLQTFlatCostTabComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected SumFlatCostTabMainComposite createQTCostTabPart(HSimpleSashForm sashForm) {
        return new SLQTSumFlatCostTabMainComposite(sashForm);
    }

    @Override
    protected void createQTDetailPart(HSimpleSashForm sashForm, SumFlatCostTabMainComposite mainFlatCostTabCmp) {
        //--other costTab part
        otherCostTabCompsite = new FlatCostTabDetailComposite(sashForm, SWT.NONE, mainFlatCostTabCmp) {

            @Override
            protected void createJRGTabItem() {
            }

            @Override
            protected void createRGJCTabItem() {
                super.createRGJCTabItem();
            }

            @Override
            protected void updateDayWork(CostItem data) {
            }

            @Override
            public void refreshRGJCVisible(SpecListing specListing) {
                super.refreshRGJCVisible(specListing);
            }

            @Override
            protected void createZCBFWFTabItem() {
            }

            @Override
            protected void createZYGCZGJTabItem() {
            }

            @Override
            protected void createZLJTabItem() {
            }
        };
    }

    @Override
    public void setCostTab(SpecListing specListing) {
        Project activeProject = getProject();
        if (activeProject.isSListingCalcType() && !activeProject.getCostQuota().getArea().startsWith("厦门")) {
            HSimpleSashForm parent = (HSimpleSashForm) otherCostTabCompsite.getParent();
            // Weights 100 and 0 give the whole sash to the main grid, and the detail panel is also
            // hidden.
            parent.setWeights(new int[]{100, 0});
            otherCostTabCompsite.setVisible(false);

            // The table is chosen from costTabType and the listing here instead of through
            // super.setCostTab.
            CostTab costTab = UnitCostTabType.CostTabType.getCostTab(costTabType, specListing);
            mainFlatCostTabCmp.setCostTab(costTab, specListing);
            mainFlatCostTabCmp.setTabType(costTabType.getCode());
        } else {
            ((HSimpleSashForm) otherCostTabCompsite.getParent()).setWeights(new int[]{40, 60});
            otherCostTabCompsite.setVisible(true);
            super.setCostTab(specListing);
            // Selects the first detail tab after the parent has filled the panels.
            otherCostTabCompsite.tabCostTable.setSelection(0);
        }
    }
}
