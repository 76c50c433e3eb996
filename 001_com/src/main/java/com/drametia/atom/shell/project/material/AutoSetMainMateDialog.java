/*
 * Dialog that marks the project's main materials and equipment automatically. The user enters a
 * share in percent (default 70), may set a ± risk range (default 5), and may set a base price from
 * either the info price or the market price. The batch button checks this input, hands it to
 * MainMateNSBUtil and then ends with okPressed. A separate button opens the material merge wizard
 * without closing this dialog. The controls are built in createDialogArea and are read only when a
 * button is pressed.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.NumberUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 自动设置主要材料对话框
 */
public class AutoSetMainMateDialog extends CommonDialog
{

    private Project project;

    /** 比例 */
    private Text txtPercent;

    /** 风险幅度 */
    private Text txtFXFD;

    /** 处理风险幅度标识 */
    private Button btnFXFD;

    /** 标准价标识 */
    private Button btnStdPrice;

    /** 按信息价取价标识 */
    private Button btnByMonPrice;

    /** 按市场价取价标识 */
    private Button btnByMarketPrice;

    /** 保留已勾选 */
    private Button btnRemainSelected;

    public AutoSetMainMateDialog(Shell parentShell, Project project)
    {
        super(parentShell);
        this.project = project;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("自动勾选主要材料设备");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // CLIENT_ID is not a standard close button; buttonPressed routes it to the merge wizard.
        createButton(parent, IDialogConstants.CLIENT_ID, "整理合并材料", false);

        createButton(parent, IDialogConstants.OK_ID, "批量勾选", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    private void createContent(Composite parent)
    {
        createFirstRow(parent);
        createSecondRow(parent);
        createThirdRow(parent);
    }

    private void createThirdRow(Composite parent)
    {
        Composite container = new HComposite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns hold the checkbox and the two radio buttons in one line. Because the
        // radios share this parent they are exclusive, and the info price is picked by default.
        GridLayout layout = new GridLayout(3, false);
        container.setLayout(layout);

        btnStdPrice = new HButton(container, SWT.CHECK);
        btnStdPrice.setSelection(true);
        btnStdPrice.setText("设置基准价为：");

        btnByMonPrice = new HButton(container, SWT.RADIO);
        btnByMonPrice.setSelection(true);
        btnByMonPrice.setText("信息价" + "(信息价为空时取市场价)");

        btnByMarketPrice = new HButton(container, SWT.RADIO);
        btnByMarketPrice.setText("市场价");
    }

    private void createSecondRow(Composite parent)
    {
        Composite container = new HComposite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: the checkbox, a narrow number field and the percent label.
        GridLayout layout = new GridLayout(3, false);
        container.setLayout(layout);

        btnFXFD = new HButton(container, SWT.CHECK);
        btnFXFD.setSelection(true);
        btnFXFD.setText("设置风险幅度：±");

        txtFXFD = new Text(container, SWT.BORDER | SWT.RIGHT);
        txtFXFD.setText("5");
        GridData layoutData = new GridData();
        layoutData.widthHint = 30;
        txtFXFD.setLayoutData(layoutData);

        HLabel lbPer = new HLabel(container, SWT.NONE);
        lbPer.setText("%");
    }

    private void createFirstRow(Composite parent)
    {
        Composite container = new HComposite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Four columns: label, percent field, percent sign and the keep-selected checkbox.
        GridLayout layout = new GridLayout(4, false);
        container.setLayout(layout);

        HLabel lbPer = new HLabel(container, SWT.NONE);
        lbPer.setText("自动勾选材料和设备比例：");

        txtPercent = new Text(container, SWT.BORDER | SWT.RIGHT);
        txtPercent.setText("70");
        // Selecting the default text lets the first keystroke replace it.
        txtPercent.selectAll();
        GridData layoutData = new GridData();
        layoutData.widthHint = 30;
        txtPercent.setLayoutData(layoutData);

        lbPer = new HLabel(container, SWT.NONE);
        lbPer.setText("%     ");

        btnRemainSelected = new HButton(container, SWT.CHECK);
        btnRemainSelected.setSelection(true);
        btnRemainSelected.setText("保留已勾选主要材料设备");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite)super.createDialogArea(parent);
        createContent(container);
        return container;
    }

    @Override
    protected Point getInitialSize()
    {
        return new Point(450, 250);
    }

    private Double getPercent()
    {
        // Returns the entered number as is, so "70" gives 70.0, not 0.7. Text that
        // NumberUtil.isDouble rejects gives null, so the caller can ask again.
        String text = txtPercent.getText();
        if (!NumberUtil.isDouble(text))
        {
            return null;
        }
        return Double.valueOf(text);
    }

    private Double getFXFD()
    {
        // Uses the same parsing as getPercent; null is an error only when the risk checkbox is
        // ticked.
        String text = txtFXFD.getText();
        if (!NumberUtil.isDouble(text))
        {
            return null;
        }
        return Double.valueOf(text);
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        // The merge button keeps this dialog open; the batch button goes past okPressed only when
        // its input is valid.
        if (buttonId == IDialogConstants.CLIENT_ID)
        {
            checkMate();
        }
        else if (buttonId == IDialogConstants.OK_ID)
        {
            handleMainMate();
        }
        else
        {
            super.buttonPressed(buttonId);
        }
    }

    private void handleMainMate()
    {
        // The percent is always required. On bad input the field gets focus, a message is shown
        // and the dialog stays open.
        Double percent = getPercent();
        if (percent == null)
        {
            txtPercent.setFocus();
            openInformation("请输入主要材料设备比例");
            return;
        }

        Double fxfd = getFXFD();
        // The risk value is checked only when its box is ticked; otherwise any text in that field
        // is ignored.
        if (btnFXFD.getSelection() && fxfd == null)
        {
            txtFXFD.setFocus();
            openInformation("请输入风险幅度");
            return;
        }

        MainMateNSBUtil util = new MainMateNSBUtil();
        // The main items are chosen first. The risk range and base price steps run after that,
        // each only when its checkbox is ticked.
        util.autoCheckMainMate(project, percent, btnRemainSelected.getSelection());

        if (btnFXFD.getSelection())
        {
            util.setFXFD(project, fxfd);
        }

        if (btnStdPrice.getSelection())
        {
            // Only the info-price radio is read: true means info price and false means the market
            // price. The before-tax choice comes from the project.
            util.setStandPrice(project, btnByMonPrice.getSelection(), project.isUseBeforeTaxPrice());
        }

        super.okPressed();
    }

    /**
     * 合并重复材料
     * 
     */
    private void checkMate()
    {
        // The wizard works on the same project; its dialog opens at 750 by 500, and its result is
        // not read here.
        MaterialCombineWizard wizard = new MaterialCombineWizard(project);
        MaterialCombineWizardDialog dialog = new MaterialCombineWizardDialog(getShell(), wizard);
        dialog.setPageSize(750, 500);
        dialog.open();
    }
}
