/*
 * Lets the user set the fee rate on every quota selected in the project tree through a dialog, and
 * refreshes the views when the dialog returns OK.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.speclisting.BatchSetRateOfCostDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * 批量设置子目费率
 *
 */

public class BatchSetQuotaFeeRateAction extends ProjectTreeAction {

    /**
     * Holds the same provider as the superclass; it is used to read the selected quotas.
     */
    private IProjectTreeCompositeProvider projectTreeComposite;

    public BatchSetQuotaFeeRateAction(IProjectTreeCompositeProvider prjTreeProvider, ProjectActionGrp prjActionGrp) {
        super(prjTreeProvider, prjActionGrp);
        this.projectTreeComposite = prjTreeProvider;
        setText("批量设置子目费率");
    }

    @Override
    public void run() {
        // With no quotas selected, an info message is shown and no dialog opens.
        List<Quota> selectQuotas = this.projectTreeComposite.getSelectQuotas();
        if(CollectionUtil.isEmpty(selectQuotas)) {
            DialogAssistant.openInfomation("当前节点下没有定额，无法调整费率！");
            return;
        }
        BatchSetRateOfCostDialog dialog = new BatchSetRateOfCostDialog(Display.getCurrent().getActiveShell(), selectQuotas);
        // The SELECTCOSTITEM action and the tab refresh run only after OK; cancelling leaves the
        // views as they are.
        if (dialog.open() == Window.OK) {
            // 刷新界面
            this.prjActionGrp.runAction("SELECTCOSTITEM");
            this.prjTreeProvider.getProjectDetailView().refreshAllTabItems();
        }
    }

}
