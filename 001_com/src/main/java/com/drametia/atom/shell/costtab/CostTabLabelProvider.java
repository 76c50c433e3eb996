/*
 * Colours cost item cells in the grid. The foreground turns red when a rate was modified on an
 * item not under a Quota. The background shows the uneditable colour for the AQWMSGF item while
 * the project locks it, and for reverse-rate fees under a reverse-rate style. Each element must be
 * a TreeNode whose data is a CalcCostItem, because both methods cast without checking.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * 费用项的前景色与背景色
 * 
 */
public class CostTabLabelProvider extends DefaultColumnLabelProvider {

    /**
     * @param fieldName
     * @param dataViewers
     */
    public CostTabLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(fieldName, dataViewers);
    }

    @Override
    public Color getForeground(Object element) {
        TreeNode node = (TreeNode) element;
        CalcCostItem calcCostItem = (CalcCostItem) node.getData();
        // Looks up the nearest owner of class Quota; the instanceof test below is false when none
        // is found.
        BaseItem item = calcCostItem.getOwnerItemByClass(Quota.class);
        boolean isJudgeChange = true;
        if (item instanceof Quota) {
            isJudgeChange = false;// 子目下的费用项不判断修改
        }
        // Red is used only when both conditions hold; otherwise the default colour from the
        // column's data viewer applies.
        if (isJudgeChange && calcCostItem.isRateModified()) {
            return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
        }
        return super.getForeground(element);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.CellLabelProvider#getBackground(java.lang.Object)
     */
    @Override
    public Color getBackground(Object element) {
        TreeNode node = (TreeNode) element;
        CalcCostItem calcCostItem = (CalcCostItem) node.getData();
        // When the root is not a Project, no background rule applies and the default colour is
        // returned.
        IBaseItem root = calcCostItem.getRoot();
        String reverseRateStyle = null;
        IProjectParam projectParam = null;

        if (root instanceof Project) {
            Project project = (Project) root;
            // The lock rule is checked first, so a locked AQWMSGF item gets the uneditable colour
            // whatever the reverse-rate style.
            if (project.isAQWMSGFLock() && StringUtil.sameStr("AQWMSGF", calcCostItem.getCode())) {
                // AQWMSGF锁定时显示不可编辑背景色
                return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
            }

            reverseRateStyle = project.getReverseRateStyle();
            projectParam = project.getProjectParam();

            // 逆推费率的费用项显示不可编辑背景色
            if (SystemParam.isOneOfReverseStyle(reverseRateStyle)) {
                // The fee test receives the project parameters, so whether an item counts as a
                // reverse-rate fee can depend on project settings.
                if (calcCostItem.isReverseRateFee(projectParam)) {
                    return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                }
            }
        }

        return super.getBackground(element);
    }

}
