/*
 * Dialog that lets the user pick one fee category from a given list and apply it to a batch of
 * quotas through BatchSetQFLBCommand. Each category becomes a radio button that stores its text in
 * selectedQFLB, and when exactly one quota is passed its current category is preselected. A check
 * box controls whether the rates of independent-fee quotas are updated as well, and OK runs the
 * command only once a category is chosen. With isNeedNotice set, the button bar gets fixed-size OK
 * and Cancel buttons plus a do-not-show-again box that switches the automatic popup setting off.
 */
package com.drametia.atom.shell.quota.qflb;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.quota.BatchSetQFLBCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * @function
 * 批量设置定额取费类别对话框
 */
public class BatchSetQFLBDialog extends CommonDialog {

    private Project project;
    private List<String> qflbList;
    private List<Quota> quotas;
    private String selectedQFLB;
    /**
     * Tracks the update-rate check box; it is set to true in createDialogArea because the
     * programmatic setSelection fires no selection event.
     */
    private boolean updateNoTemplateQuotaRate;
    /**
     * Chooses between the inherited button bar and the one with fixed-size buttons and the
     * do-not-show-again box.
     */
    private boolean isNeedNotice = false;
    private Button btnNotice;

    /**
     * 构造函数
     *
     * @param parentShell
     */
    public BatchSetQFLBDialog(Shell parentShell, Project project, List<String> qflbList, List<Quota> quotas,
            boolean isNeedNotice) {
        super(parentShell);
        this.project = project;
        this.qflbList = qflbList;
        this.quotas = quotas;
        this.isNeedNotice = isNeedNotice;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        Group group = new Group(container, SWT.NONE);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        group.setLayout(new GridLayout(1, true));
        group.setText("选择取费类别");
        createQFLBCompArea(group);

        Button btnUpdateNoTempQuota = new Button(container, SWT.CHECK);
        btnUpdateNoTempQuota.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
        btnUpdateNoTempQuota.setSelection(true);
        btnUpdateNoTempQuota.setText("根据设定的取费类别更新独立取费定额费率");
        btnUpdateNoTempQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateNoTemplateQuotaRate = btnUpdateNoTempQuota.getSelection();
            }
        });
        btnUpdateNoTempQuota.setSelection(true);
        updateNoTemplateQuotaRate = true;
        container.pack();
        return container;
    }

    private void createQFLBCompArea(Group group) {
        // With no categories no radio buttons are made, selectedQFLB stays null, and OK only shows
        // the reminder message.
        if (CollectionUtil.isEmpty(qflbList)) {
            return;
        }
        List<Button> buttons = new ArrayList<Button>();
        for (String qflb : qflbList) {
            HButton btn = new HButton(group, SWT.RADIO);
            buttons.add(btn);
            btn.setText(qflb);
            btn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    if (e.widget instanceof HButton) {
                        // Stores the clicked radio's label as the category to apply.
                        selectedQFLB = ((HButton) e.widget).getText();
                    }
                }
            });
        }
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        // Preselection applies only to a single quota; with several quotas no radio is ticked and
        // the user has to pick one.
        if (quotas.size() != 1) {
            return;
        }
        Quota quota = quotas.get(0);
        for (Button button : buttons) {
            // sameStr compares the button label with the quota's current category. For example, a
            // quota in category 'B' ticks only the 'B' radio and sets selectedQFLB, so OK works
            // without a click, while every other radio is explicitly unticked.
            boolean selection = StringUtil.sameStr(button.getText(), quota.getQFLB());
            if (selection) {
                selectedQFLB = button.getText();
            }
            button.setSelection(selection);
        }
    }

    /**
     * 对话框命名
     *
     * @param newShell
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // A null or empty list counts as 0. For example, three quotas give the title 调整取费类别（3条定额）,
        // and one quota gives the plain title.
        int quotaCount = CollectionUtil.isEmpty(quotas) ? 0 : quotas.size();
        if (quotaCount == 1) {
            newShell.setText("调整取费类别");
        } else {
            newShell.setText("调整取费类别（" + quotaCount + "条定额）");
        }
    }

    protected void okPressed() {
        // Keeps the dialog open with a reminder until a category has been chosen.
        if (StringUtil.isStringEmptyOrNull(selectedQFLB)) {
            DialogAssistant.openInfomation("请先选择要设置的取费类别");
            return;
        }
        execute(new BatchSetQFLBCommand(project, quotas, selectedQFLB, updateNoTemplateQuotaRate));
        // The superclass call closes the dialog, and only after the command has been executed.
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (isNeedNotice) {
            // A single GridData gives both buttons a 65 by 25 size.
            GridData gridData = new GridData();
            gridData.heightHint = 25;
            gridData.widthHint = 65;
            Button btnOk = createButton(parent, IDialogConstants.OK_ID, "确定", true);
            btnOk.setLayoutData(gridData);
            Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
            btnCancel.setLayoutData(gridData);
        } else {
            super.createButtonsForButtonBar(parent);
        }
    }

    @Override
    protected Composite createLeftCustomButtonBar(Composite parent) {
        Composite composite = super.createLeftCustomButtonBar(parent);
        if (isNeedNotice) {
            // 更新GRIDLAYOUT
            GridLayout layout = (GridLayout) composite.getLayout();
            // Adds one column so the new check box gets its own cell next to the existing
            // controls.
            layout.numColumns = layout.numColumns + 1;
            layout.marginWidth = 5;
            btnNotice = new Button(composite, SWT.CHECK);
            btnNotice.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
            btnNotice.setText("不再弹出对话框");
            btnNotice.setSelection(false);
            btnNotice.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Ticking the box passes false, which switches automatic popup off; unticking
                    // it passes true again.
                    CostItemUtil.setAutoPopBatchSetQFLB(!btnNotice.getSelection());
                }
            });
        }
        return composite;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Uses CommonDialog's custom button bar instead of the standard one.
        return this.createCustomButtonBar(parent);
    }
}
