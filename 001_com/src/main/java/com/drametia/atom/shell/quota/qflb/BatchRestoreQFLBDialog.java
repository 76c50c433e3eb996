/*
 * Dialog that shows the quotas collected by a BatchRestoreQFLBUtil and restores their default fee
 * category on request. createDialogArea builds the grid and fills it from the util's list. Each
 * restore button gathers either the ticked rows or every row, drops rows that fail the
 * current-spec check unless the include-other box is ticked, and runs a BatchRestoreQFLBCommand
 * with the composite's sync-rate flag. After each run the grid gets the util's list again, and the
 * dialog stays open until Close is pressed. The list holds whatever the util's last checkQuotas
 * call collected, so a new util gives an empty grid.
 */
package com.drametia.atom.shell.quota.qflb;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.command.quota.BatchRestoreQFLBCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * @function 批量恢复上下文
 */
public class BatchRestoreQFLBDialog extends CommonDialog {

    private BatchRestoreQFLBUtil util;
    private BatchRestoreQFLBComposite mainComp;
    /**
     * Custom button ids handled by buttonPressed; any other id, Cancel included, goes to the
     * default handling.
     */
    private static int BUTTON_ID_RESTOR_SELECT = 1025;
    private static int BUTTON_ID_RESTOR_ALL = 1026;

    /**
     * 构造函数
     *
     * @param parentShell
     */
    public BatchRestoreQFLBDialog(Shell parentShell, BatchRestoreQFLBUtil util) {
        super(parentShell);
        this.util = util;
    }

    /*
     * (非 Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BUTTON_ID_RESTOR_SELECT, "恢复选中项", false);
        createButton(parent, BUTTON_ID_RESTOR_ALL, "恢复全部", false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    protected void buttonPressed(int buttonId) {
        if (BUTTON_ID_RESTOR_SELECT == buttonId) {
            // The restore handlers do not call the superclass, so the dialog stays open for
            // further restores.
            restoreSelect();
        } else if (BUTTON_ID_RESTOR_ALL == buttonId) {
            restoreAll();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void restoreSelect() {
        List<QuotaRestorQFLBItem> items = util.getQuotaNeedRestore();
        // Collects the rows whose selected flag was set in the grid, for example by the select-all
        // or select-none buttons.
        List<QuotaRestorQFLBItem> selectedItems = CollectionUtil.createList(new QuotaRestorQFLBItem[0]);
        for (QuotaRestorQFLBItem item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        //不包含非本专业和补充
        if (!mainComp.isContainOtherQuota()) {
            // filterQuotas returns a new list holding only the rows whose quota passes
            // QuotaDefSingleton.isCurSpec; an empty input returns null instead of an empty list.
            selectedItems = filterQuotas(selectedItems);
        }
        // When there is nothing to restore, no command runs and the grid is left unchanged.
        if (CollectionUtil.isEmpty(selectedItems)) {
            return;
        }
        execute(new BatchRestoreQFLBCommand(util.getProject(), selectedItems, mainComp.isSynQuotaRate()));
        // Passes the util's list to the grid again so the viewer reloads after the command.
        mainComp.setInput(util.getQuotaNeedRestore());
    }

    private void restoreAll() {
        List<QuotaRestorQFLBItem> items = util.getQuotaNeedRestore();
        List<QuotaRestorQFLBItem> selectedItems = CollectionUtil.createList(new QuotaRestorQFLBItem[0]);
        // A separate list is built, so the filtering and the command never work on the util's own
        // list.
        selectedItems.addAll(items);
        //不包含非本专业和补充
        if (!mainComp.isContainOtherQuota()) {
            selectedItems = filterQuotas(selectedItems);
        }
        if (CollectionUtil.isEmpty(selectedItems)) {
            return;
        }
        execute(new BatchRestoreQFLBCommand(util.getProject(), selectedItems, mainComp.isSynQuotaRate()));
        mainComp.setInput(util.getQuotaNeedRestore());
    }

    /**
     * 过滤掉不是当前清单规范的
     *
     * @param items
     * @return
     */
    private List<QuotaRestorQFLBItem> filterQuotas(List<QuotaRestorQFLBItem> items) {
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        List<QuotaRestorQFLBItem> result = new ArrayList<QuotaRestorQFLBItem>();
        for (QuotaRestorQFLBItem item : items) {
            if (QuotaDefSingleton.isCurSpec(item.getQuota())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 创建对话框区
     *
     * @param parent
     * @return
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainContainer = (Composite) super.createDialogArea(parent);

        mainContainer.setLayout(new FillLayout());

        // The composite gets the grid scheme file name; both restore handlers rely on mainComp
        // being set here.
        mainComp = new BatchRestoreQFLBComposite(mainContainer, SWT.NONE, "restoreQFLBGridScheme.xml");
        // With a null util the grid gets no input.
        if (util != null) {
            mainComp.setInput(util.getQuotaNeedRestore());
        }

        return mainContainer;
    }

    /*
     * (非 Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("恢复默认取费类别");
    }

    /*
     * (非 Javadoc)
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    protected Point getInitialSize() {
        // Fixed starting size of 500 by 550 pixels.
        return new Point(500, 550);
    }

}
