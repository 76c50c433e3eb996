/*
 * Dialog that lists quotas whose cost-item rates differ from their fee rule defaults and restores
 * them on request. It only reads the helper's quota list into the grid, so that list must be
 * filled by checkQuotas beforehand or the grid is empty. Each restore button gathers
 * QuotaDefRateItem children, runs a RestoreQuotaDefRateCommand through execute, then resets the
 * grid input from the same list. Restore selected takes ticked rates only and restore all takes
 * every rate. Both skip quotas rejected by QuotaDefSingleton.isCurSpec unless the grid's check box
 * is on.
 */
package com.drametia.atom.shell.quota.rate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.command.quota.RestoreQuotaDefRateCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RestoreQuotaDefRateDialog extends CommonDialog {

    private RestoreQuotaDefRateUtil util;
    private RestoreQuotaDefRateComposite mainComp;

    /**
     * Custom button ids passed to createButton and matched in buttonPressed; they must not clash
     * with standard JFace ids such as CANCEL_ID.
     */
    private static int BUTTON_ID_RESTOR_SELECT = 1025;
    private static int BUTTON_ID_RESTOR_ALL = 1026;

    public RestoreQuotaDefRateDialog(Shell parentShell, RestoreQuotaDefRateUtil util) {
        super(parentShell);
        this.util = util;

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BUTTON_ID_RESTOR_SELECT, "恢复选中项", false);
        createButton(parent, BUTTON_ID_RESTOR_ALL, "恢复全部", false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainContainer = (Composite) super.createDialogArea(parent);
        mainContainer.setLayout(new FillLayout());

        mainComp = new RestoreQuotaDefRateComposite(mainContainer, SWT.NONE, "restoreQuotaDefRateGridScheme.xml");

        // With no helper the grid gets no input.
        if (util != null) {
            mainComp.setInput(util.getQuotaNeedRestore());
        }

        return mainContainer;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (BUTTON_ID_RESTOR_SELECT == buttonId) {
            restoreSelect();
        } else if (BUTTON_ID_RESTOR_ALL == buttonId) {
            restoreAll();
        } else {
            // Any other id, here only the close button, goes to the inherited handling.
            super.buttonPressed(buttonId);
        }
    }

    private void restoreSelect() {
        // This is the same list object the grid was given, so the selection flags set in the grid
        // are read back here.
        List<QuotaItem> items = util.getQuotaNeedRestore();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        List<QuotaDefRateItem> selectedItems = CollectionUtil.createList();
        boolean containOtherQuota = mainComp.isContainOtherQuota();
        for (QuotaItem qItem : items) {
            // A quota's rates count only if the check box is on or isCurSpec accepts the quota.
            // The quota row's own selected flag is not consulted here, only each child's.
            if (containOtherQuota || QuotaDefSingleton.isCurSpec(qItem.getQuota())) {
                if (qItem.subSize() > 0) {
                    for (BaseItem bItem : qItem.getChildren()) {
                        if (bItem instanceof QuotaDefRateItem && bItem.isSelected()) {
                            selectedItems.add((QuotaDefRateItem) bItem);
                        }
                    }
                }
            }
        }

        if (CollectionUtil.isEmpty(selectedItems)) {
            return;
        }
        //执行命令
        this.execute(new RestoreQuotaDefRateCommand(util.getProject(), selectedItems));
        // Resetting the input redraws the grid after the command has run.
        mainComp.setInput(util.getQuotaNeedRestore());

    }

    private void restoreAll() {
        List<QuotaItem> items = util.getQuotaNeedRestore();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        List<QuotaDefRateItem> quotaDefRateItems = CollectionUtil.createList();
        boolean containOtherQuota = mainComp.isContainOtherQuota();
        for (QuotaItem qItem : items) {
            if (containOtherQuota || QuotaDefSingleton.isCurSpec(qItem.getQuota())) {
                if (qItem.subSize() > 0) {
                    for (BaseItem bItem : qItem.getChildren()) {
                        // Unlike restoreSelect, the selected flag is ignored, so every rate row of
                        // each eligible quota is restored.
                        if (bItem instanceof QuotaDefRateItem) {

                            quotaDefRateItems.add((QuotaDefRateItem) bItem);
                        }
                    }
                }
            }
        }
        if (CollectionUtil.isEmpty(quotaDefRateItems)) {
            return;
        }
        //执行命令
        this.execute(new RestoreQuotaDefRateCommand(util.getProject(), quotaDefRateItems));
        mainComp.setInput(util.getQuotaNeedRestore());

    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("恢复独立取费定额系统默认费率");
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(500, 550);
    }

}
