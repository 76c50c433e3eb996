/*
 * Shows, for one selected quota, the quotas it is related to and lets the user pick automatic or
 * manual summary. The constructor classes the quota as main when it has referenced quotas and as a
 * sub quota when it has main quotas, and it lists whichever of the two was taken. The summary
 * radios are preset from the quota and enabled only for a sub quota whose project is not quantity
 * locked. The dialog area builds the widgets, fills the message and list, then sets the radios'
 * enabled state, and the outcome is exposed through isMainQuota and isAutoSummary.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Title: 查看定额关联对话框
 * </p>
 */

public class FallEffectRelationDialog extends CommonDialog {
    // 选中的定额
    private Quota selectedQuota;
    /**
     * Stays empty when the quota has neither referenced nor main quotas.
     */
    private List<Quota> lstRelationQuota = new ArrayList<Quota>(); // 关联的定额
    /**
     * Defaults to true, so a quota with neither list is treated as main.
     */
    private boolean isMainQuota = true;
    /**
     * Starts true and changes only through the radios or a sub quota's stored isAutoSum.
     */
    private boolean autoSummary = true; // 是否自动汇总

    private Label lblMessage;
    private org.eclipse.swt.widgets.List lstRelationDetail;
    private Button btnAutoSummary;
    private Button btnManualSummary;

    public FallEffectRelationDialog(Shell parentShell, Quota selectedQuota) {
        super(parentShell);
        this.selectedQuota = selectedQuota;
        if (selectedQuota.getRefQuotas() != null) { //如果是主定额
            this.lstRelationQuota = selectedQuota.getRefQuotas();
            this.isMainQuota = true;
        }

        // Checked second, so when both lists are non-null this one wins and the quota is treated
        // as a sub quota listing its main quotas.
        if (selectedQuota.getMainQuotas() != null) { //如果是子定额(基础定额和汇料定额)
            this.lstRelationQuota = selectedQuota.getMainQuotas();
            this.isMainQuota = false;
        }
    }

    // 此方法用于创建对话框的内容区域
    protected Control createDialogArea(Composite parent) {
        // 构造对话框内容区域底层panel
        Composite composite = (Composite) super.createDialogArea(parent);

        composite.setLayout(new GridLayout());

        // The widgets must exist before the message, list and enabled state are set by the next
        // two calls.
        createControls(composite);
        setRelationMessage2Controls();
        setButtonEnabled();

        return composite;
    }

    private void createControls(Composite parent) {
        Group grpRelation = new Group(parent, SWT.NONE);
        grpRelation.setFont(ResourceManager.getFont("宋体", 10, 2052));
        grpRelation.setText("定额关联");
        grpRelation.setLayout(new GridLayout());
        grpRelation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // SWT.WRAP lets a long message wrap within the group's width.
        lblMessage = new Label(grpRelation, SWT.WRAP);
        lblMessage.setFont(ResourceManager.getFont("宋体", 10, 2052));
        lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        lstRelationDetail = new org.eclipse.swt.widgets.List(grpRelation,
                SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        lstRelationDetail.setFont(ResourceManager.getFont("宋体", 10, 2052));
        lstRelationDetail
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Group grpSummaryType = new Group(parent, SWT.NONE);
        grpSummaryType.setFont(ResourceManager.getFont("宋体", 10, 2052));
        grpSummaryType.setText("定额汇总方式");
        grpSummaryType.setLayout(new GridLayout(2, true));
        grpSummaryType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));

        // 自动汇总
        btnAutoSummary = new Button(grpSummaryType, SWT.RADIO);
        btnAutoSummary.setFont(ResourceManager.getFont("宋体", 10, 2052));
        btnAutoSummary.setText("自动汇总");
        btnAutoSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        btnAutoSummary.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only a radio that becomes selected updates autoSummary; the deselect event the
                // other radio fires leaves the value alone.
                if (btnAutoSummary.getSelection()) {
                    autoSummary = true;
                } else {
                    btnAutoSummary.setSelection(false);
                }
            }
        });

        // 手动汇总
        btnManualSummary = new Button(grpSummaryType, SWT.RADIO);
        btnManualSummary.setFont(ResourceManager.getFont("宋体", 10, 2052));
        btnManualSummary.setText("手动汇总");
        btnManualSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        btnManualSummary.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (btnManualSummary.getSelection()) {
                    autoSummary = false;
                } else {
                    btnManualSummary.setSelection(false);
                }
            }
        });

        // For a main quota the radios stay unselected and autoSummary keeps its default true;
        // setButtonEnabled disables them in that case.
        if (!isMainQuota) {
            // 初始化下汇总方式
            boolean autoSum = selectedQuota.isAutoSum();
            btnAutoSummary.setSelection(autoSum);
            btnManualSummary.setSelection(!autoSum);
            autoSummary = autoSum;
        }

    }

    private void setRelationMessage2Controls() {
        if (isMainQuota) {
            // The wording follows isMainQuota, naming related quotas for a main quota and base
            // quotas for a sub quota.
            lblMessage.setText("定额" + selectedQuota.getCode() + "关联的定额有：");
        } else {
            lblMessage.setText("定额" + selectedQuota.getCode() + "关联的基础定额有：");
        }

        // Cleared before filling so a repeat call does not duplicate entries; each entry is code
        // then name separated by a space, so code 1-1 with name X shows as "1-1 X".
        lstRelationDetail.removeAll();
        for (Quota quota : lstRelationQuota) {
            lstRelationDetail.add(quota.getCode() + " " + quota.getName());
        }

    }

    private void setButtonEnabled() {
        // 当是主定额 或 工程锁量时 汇总方式按钮置为不可用
        if (isMainQuota || isQtyLocked()) {
            btnAutoSummary.setEnabled(false);
            btnManualSummary.setEnabled(false);
        } else {
            btnAutoSummary.setEnabled(true);
            btnManualSummary.setEnabled(true);
        }
    }

    /**
     * True only when the root item is a Project whose quota quantity is locked while its input
     * quantity is not; a null quota or a root that is not a Project counts as unlocked.
     */
    private boolean isQtyLocked() {
        if (selectedQuota == null) {
            return false;
        }

        IBaseItem root = selectedQuota.getRoot();
        if (!(root instanceof Project)) {
            return false;
        }

        Project project = (Project) root;
        if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock()) {
            return true;
        }
        return false;
    }

    // 此方法用于创建对话框的底层区域
    protected void createButtonsForButtonBar(Composite parent) {
        // The cast requires the button bar parent to use a GridLayout.
        GridLayout glParent = (GridLayout) parent.getLayout();
        glParent.horizontalSpacing = 10; // 按钮之间的间隔
        glParent.marginWidth = 4; // 按钮栏的边距
        glParent.marginHeight = 0;
        glParent.marginTop = 5;
        glParent.marginBottom = 10;
        // 用givenLabel和givenId构造一个定制的Button
        createButton(parent, IDialogConstants.OK_ID, "确定(&O)", false);
        // Both buttons close the dialog; the return code of open tells OK and Cancel apart.
        createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
    }

    // 此方法用于创建标题栏
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // 设置标题栏文本
        newShell.setText("查看定额关联");
    }

    // 此方法用于指定初始大小
    protected Point getInitialSize() {
        return new Point(350, 400);
    }

    /**
     * Reports the classification made in the constructor; nothing changes it afterwards.
     */
    public boolean isMainQuota() {
        return isMainQuota;
    }

    /**
     * Holds the last radio selection, or the initial value if no radio was clicked, whichever
     * button closed the dialog.
     */
    public boolean isAutoSummary() {
        return autoSummary;
    }

    // 此方法用于指定初始位置
    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Position comes from DialogUtil's centring calculation for the given size.
        return DialogUtil.getCenterInitialLocation(initialSize);
    }

}
