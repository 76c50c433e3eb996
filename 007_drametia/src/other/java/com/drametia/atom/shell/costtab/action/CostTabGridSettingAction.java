/*
 * Toolbar action that opens the grid group configuration dialog for the current cost tab's grid,
 * using the given scheme name. When the item selected in the project detail view has a contract,
 * the dialog is tied to this action class.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.basic.ui.action.HAction;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.swt.widgets.Display;

/**
 * 清单计价页面工具栏设置action
 *
 */
public class CostTabGridSettingAction extends HAction {

    /**
     * Read only when run is called, so a provider set through the setter is used on the next run.
     */
    private IGridTreeViewerProvider gridTreeProvider;

    /**
     * Passed unchanged to the dialog; it can be replaced through the setter before the next run.
     */
    private String schemeName;

    public CostTabGridSettingAction(IGridTreeViewerProvider gridTreeProvider, String schemeName) {
        super();
        this.gridTreeProvider = gridTreeProvider;
        this.schemeName = schemeName;
    }

    /**
     * @param gridTreeProvider the gridTreeProvider to set
     */
    public void setGridTreeProvider(IGridTreeViewerProvider gridTreeProvider) {
        this.gridTreeProvider = gridTreeProvider;
    }

    /**
     * @param schemeName the schemeName to set
     */
    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // The dialog is parented to the active shell of the current display, so run must be called
        // on the UI thread.
        GridGroupConfigDialog dialog =  
                new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), gridTreeProvider.getGridTreeViewer(), schemeName);
        // The contract check uses whichever item is selected in the project detail view when the
        // action runs.
        IProgressSettlementService psService = (IProgressSettlementService) ServiceFactory.createService(IProgressSettlementService.class);
        CostItem selItem = ProjectDetailViewUtil.getProjectDetailView().getSelectedItem();
        // 存在合同时按本类区分配置
        if (psService.hasContract(selItem)) {
            // Without a contract no owning class is set, and the dialog keeps its default
            // configuration grouping.
            dialog.setBelongCls(CostTabGridSettingAction.class);
        }
        dialog.open();
    }
}
