/*
 * Hosts one summary cost-table grid for a project and forwards viewer access, refresh and common
 * actions to it. The constructor sets a fill layout, then builds the grid part through the
 * overridable createMainCostTabPart, which uses the subclass's scheme name. setCostTab finds the
 * project's cost table by the code stored at construction. Composites registered through
 * addUpdateNotify are each told to refresh when notifyUpdateUI runs.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.IFlatCostTabProvider;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.widget.HComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class SLProjectFlatCostTabComposite extends HComposite implements ICommonActionForView, IFlatCostTabProvider {

    private SLSumFlatCostTabMainComposite tabMainComposite;
    /**
     * Code used by setCostTab to pick this tab's table from the project.
     */
    public String costTabCode;
    // 需同步刷新的成本反分界面（表达式修改后通知其刷新两个分表）
    private List<SLCBFFlatCostTabComposite> updateNotifies = new ArrayList<SLCBFFlatCostTabComposite>();

    /**
     * createMainCostTabPart and getSchemeName are called here, before any subclass field
     * initializers run, so overrides must not read their own instance fields.
     */
    public SLProjectFlatCostTabComposite(Composite parent, int style, String costTabCode) {
        super(parent, style);
        this.costTabCode = costTabCode;
        setLayout(new FillLayout());
        // The layout is set first so the single child built here fills the whole composite.
        tabMainComposite = createMainCostTabPart(this);
    }

    protected SLSumFlatCostTabMainComposite createMainCostTabPart(Composite parent) {
        return new SLSumFlatCostTabMainComposite(parent, getSchemeName());
    }

    protected abstract String getSchemeName();

    /**
     * No duplicate check: a composite added twice is refreshed twice per notification.
     */
    public void addUpdateNotify(SLCBFFlatCostTabComposite notify) {
        updateNotifies.add(notify);
    }

    /**
     * 通知登记的界面刷新
     */
    public void notifyUpdateUI() {
        for (SLCBFFlatCostTabComposite notify : updateNotifies) {
            notify.updateUIByNotify();
        }
    }

    @Override
    public void setCostTab(CostItem costItem) {
        // Any item that is not a Project leaves the current table untouched.
        if (!(costItem instanceof Project)) {
            return;
        }
        Project project = (Project) costItem;
        CostTab costTab = project.getCostTabByCode(costTabCode);
        tabMainComposite.setCostTab(costTab, project);
        tabMainComposite.setTabType("Project");
        tabMainComposite.setGridFooterVisible(true);
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        return tabMainComposite.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return tabMainComposite.getColumnGenerator();
    }

    @Override
    public void refreshCostTab() {
        GridTreeViewer gridTreeViewer = tabMainComposite.getGridTreeViewer();
        // Selection is cleared before refresh so no stale rows stay selected against the reloaded
        // data.
        gridTreeViewer.getGrid().deselectAll();
        gridTreeViewer.refresh();
    }

    @Override
    public FlatCostTabMainComposite getMainComposite() {
        return tabMainComposite;
    }

    @Override
    public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
        // Guards a call that arrives without a built grid part; the action is then dropped.
        if (tabMainComposite == null) {
            return;
        }
        tabMainComposite.excuteCommonAction(commonActionIdEnum);
    }

    @Override
    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
        return CommonActionUtils.buildActionStatusMap(true);
    }
}
