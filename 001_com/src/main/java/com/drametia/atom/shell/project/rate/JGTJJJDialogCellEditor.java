/*
 * Cell editor for the JGTJJJ row: its button opens JGTJJJSetDialog and, on OK, writes the chosen
 * rate to JGTJJJ and JGTJJJQY on the active project, recalculates it and calls
 * refeashFeeRateSetComposite, which FeeRateSetComposite overrides to refill its grid.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.mole.feerate.service.BatchSetSingleFeeRate;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JGTJJJDialogCellEditor extends DialogCellEditorEx {

    public JGTJJJDialogCellEditor(Composite parent) {
        super(parent);
    }


    /**
     * Works on the active project from ProjectHelperManager, not one passed in, and returns null
     * in every case, so the rate reaches the model through BatchSetSingleFeeRate and not as the
     * editor's value. Cancel changes nothing.
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        JGTJJJSetDialog dialog = new JGTJJJSetDialog(cellEditorWindow.getShell());
        if (dialog.open() == Dialog.OK) {
            ManualRateInfo rateInfo = dialog.getRateInfo();
            // apply the selected rate to JGTJJJ
            BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate("JGTJJJ", StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
            Project project=ProjectHelperManager.getInstance().getActiveProject();
            bssfr.execute(project);
            // and to JGTJJJQY
            BatchSetSingleFeeRate qyBssfr = new BatchSetSingleFeeRate("JGTJJJQY", StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
            qyBssfr.execute(project);
            project.calc();
            refeashFeeRateSetComposite();
        }

        return null;
    }

    /**
     * Empty hook called after a rate is applied; subclasses override it to refresh their view.
     */
    protected void refeashFeeRateSetComposite() {

    }
}
