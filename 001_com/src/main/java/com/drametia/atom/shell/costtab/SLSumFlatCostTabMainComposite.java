/*
 * Summary cost-table grid for project-level SL tables. Its tab type is the loaded table's code,
 * and it offers as template names the quota's project tables with that code plus the user's custom
 * templates. Checkboxes are not painted, and the isZD column's background marks cells that cannot
 * be edited. Assign actions are left out of the toolbar.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.action.CustomCostTabService;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class SLSumFlatCostTabMainComposite extends SumFlatCostTabMainComposite {
    public SLSumFlatCostTabMainComposite(Composite parent, String schemeName) {
        super(parent, schemeName);
    }

    @Override
    public String getCustomTabType() {
        // With no table loaded, the parent's tab type is used.
        if (costTab == null) {
            return super.getCustomTabType();
        }
        return costTab.getCode();
    }

    @Override
    protected List<String> getCostTabNames(Project project, String type) {
        ArrayList<String> tabNames = new ArrayList<>();

        List<CostTab> costTabs = project.getCostQuota().getAllCostTabsByType("Project");
        if (!CollectionUtil.isEmpty(costTabs)) {
            for (CostTab costTab : costTabs) {
                // Only tables whose code equals the current tab type are offered, e.g. tab type
                // "ZDJE" keeps only tables coded "ZDJE".
                if (StringUtil.sameStr(getCustomTabType(), costTab.getCode())) {
                    tabNames.add(costTab.getName());
                }
            }
        }
        // Custom templates get a prefix so they can be told apart from quota tables in the list.
        List<String> customTabNames = CustomCostTabService.getCustomCostTabNames(getCustomTabType());
        if (!customTabNames.isEmpty()) {
            for (String tab : customTabNames) {
                tabNames.add("{用户模板}" + tab);
            }
            // Both branches return the same list; it holds the quota names followed by any
            // prefixed custom names.
            return tabNames;
        } else {
            return tabNames;
        }
    }

    @Override
    protected void initCostItemDataViewer() {
        calcCostItemDataViewer = new SLCalcCostItemDataViewer(this);
        getColumnGenerator().registDataViewer(FlatCalcCostItem.class, calcCostItemDataViewer);
    }

    @Override
    protected void handleGridViewer() {
        super.handleGridViewer();
        // Checkboxes are not painted in the grid.
        getGrid().setPaintCheckBox(false);
        // Runs after the parent's setup so this label provider replaces the one set for isZD.
        setUnEditableLabelProvider();
    }

    @Override
    protected void customToolTip() {
        getGrid().setCustomToolTip(true);
        new SLFlatCosTabToolTip(getGrid(), 2, false);
    }

    //--shows the isZD column as uneditable for parent items and fixed codes
    private void setUnEditableLabelProvider() {
        GridViewerColumn gridViewerColumn = getColumnGenerator().getColumnViewers().get("isZD");
        // If the scheme has no isZD column, the default label provider stays.
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setLabelProvider(new CheckColumnLabelProvider("isZD", getColumnGenerator().getDataViewers()) {
            @Override
            public Color getBackground(Object element) {
                TreeNode node = (TreeNode) element;
                FlatCalcCostItem item = (FlatCalcCostItem) node.getData();
                // Rows with children get the read-only color, as do rows whose code is in the data
                // viewer's uneditable set.
                if (item.hasChildren()) {
                    return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                } else if (SLCalcCostItemDataViewer.unEditCodes.contains(item.getCode())) {
                    return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                } else {
                    return super.getBackground(element);
                }
            }
        });
    }

    /**
     * Left empty so this tab gets no assign actions in its toolbar.
     */
    @Override
    protected void createAssignAction(ToolBarManager tbMgr) {
        // no assignment actions on this tab
    }
}
