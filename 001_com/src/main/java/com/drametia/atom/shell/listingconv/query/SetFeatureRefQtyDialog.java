/*
 * Builds a listing's project-feature text from its quotas. The user picks one of three radio
 * options that decide whether each quota's quantity and unit are appended, plus a check box for
 * standard adjustment text. On OK each quota becomes one line, optionally prefixed with a sequence
 * number, and the whole text goes to ProjectFeatureCompositeControl.modifyTxtProjectFeature before
 * the dialog closes. okPressed reads the widgets created in createDialogArea, so it relies on the
 * dialog area having been built.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.control.ProjectFeatureCompositeControl;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * 项目特征设置定额
 */
public class SetFeatureRefQtyDialog extends CommonDialog {
    /** 只带定额名字**/
    private Button btnQName;
    /** 定额工程量不一致时带上定额工程量**/
    private Button btnDifQty;
    /** 定额工程量**/
    private Button btnQQty;
    /** 附带定额调整信息**/
    private Button btnStdButton;

    /**
     * Receives the generated feature text when OK is pressed.
     */
    private ProjectFeatureCompositeControl cntrl;

    /**
     * Each element is cast to Quota in okPressed, so the list must hold only quotas.
     */
    private List<BaseItem> lstQuota;

    /**
     * When true each line is prefixed with its 1-based number.
     */
    private boolean seq;

    private Listing listing;

    /**
     * 设置项目特征窗体
     */
    public SetFeatureRefQtyDialog(Shell shell, ProjectFeatureCompositeControl cntrl, List<BaseItem> lstQuota, Listing listing, boolean seq) {
        super(shell);
        this.cntrl = cntrl;
        this.lstQuota = lstQuota;
        this.seq = seq;
        this.listing = listing;

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginTop = 10;
        gridLayout.marginWidth = 10;
        composite.setLayout(gridLayout);
        createQuotaRefQty(composite);

        return composite;
    }

    private void createQuotaRefQty(Composite composite) {
        Group container = new Group(composite, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 15;
        container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        container.setLayout(gridLayout);
        btnQName = new Button(container, SWT.RADIO);
        // The radios share one Group, so one option is selected and "name only" is the default.
        btnQName.setSelection(true);
        btnQName.setText("只引用定额名称");
        btnDifQty = new Button(container, SWT.RADIO);
        btnDifQty.setText("清单定额工程量不一致时附带定额工程量");
        btnQQty = new Button(container, SWT.RADIO);
        btnQQty.setSelection(false);
        btnQQty.setText("定额附带工程量");

        // Adjustment text is off by default.
        btnStdButton = new Button(container, SWT.CHECK);
        btnStdButton.setSelection(false);
        btnStdButton.setText("包含肯换");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(300, 245);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("设置清单项目特征");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "设置(&S)", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
    }

    @Override
    protected void okPressed() {
        StringBuffer strbufQuotaName = new StringBuffer();
        // Compared with each quota's quantity; it is unboxed to double, so the listing quantity
        // must be non-null.
        Double qty = listing.getQty();
        String format = getFeatureCodeStyle();
        // Example: two quotas named A and B, seq true, format "%d.", name only gives
        // "1.A\r\n2.B\r\n"; every line, the last included, ends with CRLF.
        for (int index = 0; index < lstQuota.size(); index++) {
            Quota quota = (Quota) lstQuota.get(index);
            if (seq) {
                strbufQuotaName.append(String.format(format, index + 1));
            }
            strbufQuotaName.append(genFeaturByQuota(quota, qty));
            strbufQuotaName.append("\r\n");
        }
        cntrl.modifyTxtProjectFeature(strbufQuotaName.toString());
        super.okPressed();

    }

    private String getFeatureCodeStyle() {
        // The listing root is cast to Project; an empty or missing parameter falls back to "%d.".
        Project project = (Project) listing.getRoot();
        String stringParam = project.getProjectParam().getStringParam("LISTING_FEATURE_CODE_TYLE");
        if (StringUtil.isStringEmptyOrNull(stringParam)) {
            stringParam = "%d.";
        }

        return stringParam;
    }

    private String genFeaturByQuota(Quota quota, double qty) {
        String StdAdjustStr = "";
        // Adjustment text is appended only when the box is ticked and the quota has adjustments.
        if (btnStdButton.getSelection()) {
            if (quota.hasAdjusts()) {
                StdAdjustStr = quota.getStdAdjustStr();
            }
        }
        if (btnQName.getSelection()) {

            return StringUtil.getStringWhetherNull(quota.getName()) + StdAdjustStr;
        } else if (btnDifQty.getSelection() && !NumberUtil.sameDouble(qty, quota.getQty())) {
            return StringUtil.getStringWhetherNull(quota.getName()) + ":" + StringUtil.formatDoubleValue(quota.getQty())
                    + StringUtil.getStringWhetherNull(quota.getCalcUnit()) + StdAdjustStr;
        } else if (btnQQty.getSelection()) {
            return StringUtil.getStringWhetherNull(quota.getName()) + ":" + StringUtil.formatDoubleValue(quota.getQty())
                    + StringUtil.getStringWhetherNull(quota.getCalcUnit()) + StdAdjustStr;
        } else {
            // Reached when the differing-quantity option is chosen but the quantities match,
            // giving the name alone.
            return StringUtil.getStringWhetherNull(quota.getName()) + StdAdjustStr;
        }
    }
}
