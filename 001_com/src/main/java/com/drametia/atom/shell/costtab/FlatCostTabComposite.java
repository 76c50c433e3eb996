/*
 * Hosts one flat cost table tab, chosen by the tab name, and forwards cost table loading, refresh
 * and common actions to a main cost tab composite. The step cost type gets a
 * StepCostTabMainComposite built with its own table scheme, and every other resolved type gets a
 * SumFlatCostTabMainComposite. When the name matches no type, no main composite is built, and
 * setCostTab, refreshCostTab and excuteCommonAction return without doing anything.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.frame.CTabItem.IFlatCostTabProvider;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 扁平造价表
 */
public class FlatCostTabComposite extends HComposite implements ICommonActionForView, IFlatCostTabProvider {
    /**
     * Null when the tab name did not resolve to a cost tab type.
     */
    protected FlatCostTabMainComposite      mainFlatCostTabCmp;

    protected UnitCostTabType.CostTabType           costTabType;

    public UnitCostTabType.CostTabType getCostTabType() {
        return costTabType;
    }

    public FlatCostTabComposite(Composite parent, int style, String tabName) {
        super(parent, style);

        // The fill layout is set before the type check, so it is set even on a tab with no main
        // composite.
        costTabType = UnitCostTabType.CostTabType.getTabCodeByName(tabName);
        this.setLayout(new FillLayout());
        if (costTabType == null) {
            return;
        }
        mainFlatCostTabCmp = createMainCostTabPart(this);
    }

    /**
     * 提供子类继承
     *
     * @param parent
     * @return
     */
    protected FlatCostTabMainComposite createMainCostTabPart(Composite parent) {
        // Subclasses may override this to supply another main composite. The step cost type is
        // built with the audit step cost table scheme file name.
        if (UnitCostTabType.CostTabType.STEP_COST == costTabType) {
            return new StepCostTabMainComposite(parent, "auditStepCostTabTableScheme.xml");
        }
        return new SumFlatCostTabMainComposite(parent, SWT.NONE);
    }

    public Project getProject() {
        return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
    }

    public void setCostTab(SpecListing specListing) {
        if (this.mainFlatCostTabCmp == null) {
            return;
        }
        // Looks up the listing's cost tab for this type, then gives it to the main composite along
        // with the listing, followed by the type code.
        CostTab costTab = UnitCostTabType.CostTabType.getCostTab(costTabType, specListing);
        mainFlatCostTabCmp.setCostTab(costTab, specListing);
        mainFlatCostTabCmp.setTabType(costTabType.getCode());
    }

    /**
     * 刷新造价表
     */
    @Override
    public void refreshCostTab() {
        if (this.mainFlatCostTabCmp == null) {
            return;
        }
        GridTreeViewer gridTreeViewer = mainFlatCostTabCmp.getGridTreeViewer();
        // Clears the selection before refreshing the main composite's grid.
        gridTreeViewer.getGrid()
                .deselectAll();
        gridTreeViewer.refresh();
    }

    @Override
    public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
        if (this.mainFlatCostTabCmp == null) {
            return;
        }
        this.mainFlatCostTabCmp.excuteCommonAction(commonActionIdEnum);
    }

    @Override
    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
        // The action status map is built with the flag true, whatever the tab currently shows.
        return CommonActionUtils.buildActionStatusMap(true);
    }

    public FlatCostTabMainComposite getMainFlatCostTabCmp() {
        return mainFlatCostTabCmp;
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        return this.mainFlatCostTabCmp.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return this.mainFlatCostTabCmp.getColumnGenerator();
    }

    /**
     * 接口专用
     *
     * @param costItem
     */
    @Override
    public void setCostTab(CostItem costItem) {
        // Cost items other than SpecListing are ignored.
        if (costItem instanceof SpecListing) {
            setCostTab((SpecListing)costItem);
        }
    }

    @Override
    public FlatCostTabMainComposite getMainComposite() {
        return this.mainFlatCostTabCmp;
    }

}
