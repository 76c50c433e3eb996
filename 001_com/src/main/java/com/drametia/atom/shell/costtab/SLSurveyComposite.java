/*
 * Adjusts the project survey grid for SL projects. The pricing-method row is locked, both in the
 * editor check and in its background color, unless the global setting allows changing the listing
 * type. Only quota files whose names contain "17" are offered, and the compile-type row uses a
 * fixed edit type. When the pricing method changes and the setting allows it, the owning project's
 * tabs are rebuilt.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.survey.SurveyColumnLabelProvider;
import com.drametia.atom.shell.survey.SurveyComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class SLSurveyComposite extends SurveyComposite {
    public SLSurveyComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected boolean viewerEditorCanEdit(Object element) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        //--the pricing method is only editable when changing the listing type is allowed
        if ("计价方式".equalsIgnoreCase(item.getName()) && !GlobalParams.canChangeSLListingType()) {
            return false;
        }
        return super.viewerEditorCanEdit(element);
    }

    @Override
    protected String[] getCostQuotaFiles() {
        String[] costQuotaFiles = super.getCostQuotaFiles();
        // An empty or null result is returned as is.
        if (CollectionUtil.isEmpty(costQuotaFiles)) {
            return costQuotaFiles;
        }

        List<String> files = new ArrayList<>();
        for (String fileName : costQuotaFiles) {
            // Keeps names containing "17", e.g. {"A17.xml", "B12.xml"} becomes {"A17.xml"}; an
            // array with no match becomes empty.
            if (fileName.contains("17")) {
                files.add(fileName);
            }
        }

        return files.toArray(new String[0]);
    }

    @Override
    protected String getEditType(SurveyItem item, boolean is17CostQuota) {
        if (StringUtil.sameStr(item.getName(), "编制类型")) {
            // The compile-type row always gets this edit type, whatever is17CostQuota says.
            return "2017模拟清单编制类型";
        }
        return super.getEditType(item, is17CostQuota);
    }

    @Override
    protected void handleColumnViewerLabelProvider(ColumnGenerator generator) {
        super.handleColumnViewerLabelProvider(generator);
        String key = "data.value";
        GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(key);
        // If the grid has no value column, the parent's label provider stays.
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setLabelProvider(new SurveyColumnLabelProvider(key, generator.getDataViewers()) {
            @Override
            public Color getBackground(Object element) {
                TreeNode node = (TreeNode) element;
                SurveyItem item = (SurveyItem) node.getData();
                //--the pricing method is only editable when changing the listing type is allowed
                if (StringUtil.sameStr("计价方式", item.getName()) && !GlobalParams.canChangeSLListingType()) {
                    return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                }
                return super.getBackground(element);
            }
        });
    }

    @Override
    protected void setCalcType(Object value, SurveyItem item) {
        // The parent stores the new value first, so the refresh below sees the changed pricing
        // method.
        super.setCalcType(value, item);
        //--refresh the project's tabs after the pricing method changes
        if (GlobalParams.canChangeSLListingType()) {
            // The survey item's owner's owner is taken as the project; any other owner skips the
            // refresh.
            IScript owner = item.getOwner().getOwner();
            if (owner instanceof Project) {
                Project project = (Project) owner;
                // The tab items are rebuilt for the new pricing method, then the composite is
                // refreshed.
                refreshTabItems(project);
                refreshComposit();
            }
        }
    }

}
