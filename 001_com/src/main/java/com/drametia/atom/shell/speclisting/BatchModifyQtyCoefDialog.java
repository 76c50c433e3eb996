/*
 * Dialog that lets the user scale or replace the quantity coefficient of the listings or quotas it
 * was given, with the new value typed as a constant arithmetic expression. When the dialog area is
 * built, adjustUI empties any list whose quantities the project has locked, shows a warning, and
 * decides which range radio button is enabled and selected. Every edit of the expression
 * reevaluates it through calcExpResult, which stores the number in result and its text, or an
 * error marker, in the hidden txtResult. okPressed validates that text, then applyQtyCoef packs
 * range, value and the mulCoef/isMul mode into an ApplyQtyCoefItem and runs an ApplyQtyCoefCommand
 * under a progress dialog, after which the project is recalculated.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.item.ApplyQtyCoefItem;
import com.drametia.atom.shell.command.speclisting.ApplyQtyCoefCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 批量调整工程量系数对话框
 *
 */
public class BatchModifyQtyCoefDialog extends CommonDialog {

    /**
     * Marker written into txtResult when the expression cannot be parsed or evaluated; okPressed
     * compares against it to refuse the adjustment.
     */
    private static final String UNABLE_TO_CALC = "无法计算";
    /**
     * Initial text of txtResult and the text shown again whenever the expression is blank.
     */
    private static final String EXPR_EMPTY = "请输入调整值表达式";

    private String operation;

    /**
     * Optional parent item; when set, the description names it instead of the selected rows.
     */
    private CostItem item;

    private Project project;
    /**
     * Held by reference, so the clear() in adjustUI on a locked range also empties the caller's
     * list.
     */
    private List<Listing> listings;
    private List<Quota> quotas;

    /**
     * Shared by the analyzer and the calculator so both resolve the same functions.
     */
    private FunctionInvoker functionInvoker = new FunctionInvoker();
    /**
     * Together with isMul this encodes the mode: × is mulCoef true and isMul true, ÷ is mulCoef
     * true and isMul false, and = is mulCoef false with isMul left as it was.
     */
    private boolean mulCoef = true;
    private boolean isMul = true;

    /**
     * Evaluation environment that throws ExpressionFormatException on any variable lookup, so an
     * input such as a+1 ends in the UNABLE_TO_CALC marker and only constant expressions yield a
     * value.
     */
    private IScript emptyEnv = new EmptyEnv() {
        @Override
        public IScript getObjectByName(String name) {
            throw new ExpressionFormatException("不支持变量计算");
        }

        @Override
        public Double getValueByName(String name) {
            throw new ExpressionFormatException("不支持变量计算");
        }
    };

    private Label despLabel;
    private Button listingButton;
    private Button quotaButton;
    private Button coefButton1;
    private Button coefButton2;
    private Button coefButton3;
    private Text text;
    private Label warningLabel;
    /**
     * Kept hidden, yet its text is the state that okPressed validates and parses for the divisor
     * check.
     */
    private Text txtResult;
    /**
     * Last value computed by calcExpResult; it is not reset on failure, so okPressed relies on the
     * UNABLE_TO_CALC check before using it.
     */
    private double result;

    /**
     * Instantiates a new batch modify qty dialog.
     *
     * @param parentShell the parent shell
     * @param project     the project
     * @param listings    the listings
     * @param quotas      the quotas
     */
    public BatchModifyQtyCoefDialog(Shell parentShell, Project project, List<Listing> listings, List<Quota> quotas) {
        super(parentShell);
        this.project = project;
        this.listings = listings;
        this.quotas = quotas;
    }

    /**
     * Instantiates a new batch modify qty dialog.
     *
     * @param parentShell the parent shell
     * @param project     the project
     * @param listings    the listings
     * @param quotas      the quotas
     * @param mulCoef     the mul coef
     */
    public BatchModifyQtyCoefDialog(Shell parentShell, Project project, List<Listing> listings, List<Quota> quotas, boolean mulCoef) {
        this(parentShell, project, listings, quotas);
        // Passing false starts the dialog with the = button selected instead of ×, while isMul
        // stays true.
        this.mulCoef = mulCoef;
    }

    /**
     * Sets the item.
     *
     * @param item the new item
     */
    public void setItem(CostItem item) {
        // Must be called before the dialog is opened, because adjustUI reads item only while the
        // dialog area is created.
        this.item = item;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, false));
        Composite labelComposite = new Composite(composite, SWT.NONE);
        labelComposite.setLayout(new GridLayout(2, false));
        despLabel = new Label(labelComposite, SWT.WRAP);

        createRangeButtons(composite);

        createQtyCoef(composite);

        createResultArea(composite);

        warningLabel = new Label(composite, SWT.NONE);
        warningLabel.setForeground(ResourceManager.getColor(0, 0, 255));

        // Runs last because it writes to despLabel, warningLabel and both range buttons, which
        // must already exist.
        adjustUI();
        return composite;
    }

    private void createResultArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        composite.setLayout(layout);
        Label label = new HLabel(composite, SWT.NONE);
        label.setText("计算结果");
        label.setForeground(ResourceManager.getColor(0, 0, 255));
        label.setFont(ResourceManager.getFont("宋体", 12, SWT.BOLD));
        // The caption and the result box are both created invisible, so the result area only
        // carries state for validation.
        label.setVisible(false);

        txtResult = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        txtResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtResult.setFont(ResourceManager.getFont("宋体", 12, SWT.NONE));
        txtResult.setText(EXPR_EMPTY);
        txtResult.setVisible(false);


    }

    private void createRangeButtons(Composite composite) {
        Group group = new Group(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gridData.verticalIndent = 5;
        group.setLayoutData(gridData);
        group.setText("可选范围");
        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        rowLayout.justify = true;
        group.setLayout(rowLayout);

        // Selections given here are provisional; adjustUI overwrites the enabled and selected
        // state of both buttons.
        listingButton = WidgetFactory.createRadioButton(group, "清单", buildRangeListener(), true);
        // The caption's promise is kept by getNeedAjustquotas, which drops quotas that have a
        // referenced quantity item.
        quotaButton = WidgetFactory.createRadioButton(group, "定额(关联定额工程量系数不会被调整)", buildRangeListener());
    }

    /**
     * 创建工程量系数调整模块
     *
     * @param composite
     */
    private void createQtyCoef(Composite composite) {
        // 工程量系数调整
        Group group = new HGroup(composite, SWT.NONE);
        group.setText("调整方式");
        GridLayout layout = new GridLayout(5, false);
        layout.verticalSpacing = 10;
        group.setLayout(layout);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
        Label label = new Label(group, SWT.NONE);
        label.setText("工 程 量 系 数");
        label.setFont(ResourceManager.getFont("宋体", 13, SWT.NONE));
        // 做 = 和乘除的分组
        Group coefGroup = new Group(group, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
        gridData.verticalIndent = 1;
        coefGroup.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        coefGroup.setLayout(gridLayout);
        // The initial selection follows mulCoef: true picks ×, false picks =. Creation order ×, ÷,
        // = sets the on-screen order, which differs from the numbering of the button fields.
        coefButton1 = WidgetFactory.createRadioButton(coefGroup, "×", coefButtonListener(), mulCoef);
        coefButton3 = WidgetFactory.createRadioButton(coefGroup, "÷", coefButtonListener());
        coefButton2 = WidgetFactory.createRadioButton(coefGroup, "=", coefButtonListener(), !mulCoef);
        text = new Text(group, SWT.BORDER);
        text.setFont(ResourceManager.getFont("宋体", 16, SWT.NONE));
        GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        textGridData.heightHint = 50;
        text.setLayoutData(textGridData);
        // Set before the listener is attached, so no evaluation runs while txtResult, created
        // later in createResultArea, does not yet exist.
        text.setText("");
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Reevaluates on every keystroke so txtResult reflects the current text whenever
                // OK is pressed.
                calcExpResult(text.getText());
            }
        });
    }

    private void createButtons(Composite composite) {
        Group group = new Group(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gridData.verticalIndent = 5;
        group.setLayoutData(gridData);
        group.setText("调整方式");
        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        rowLayout.justify = true;
        group.setLayout(rowLayout);

        coefButton1 = WidgetFactory.createRadioButton(group, "调整工程量乘系数", coefButtonListener(), true);
        coefButton2 = WidgetFactory.createRadioButton(group, "调整工程量系数", coefButtonListener());
    }

    private SelectionListener buildRangeListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

            }
        };
    }

    private SelectionListener coefButtonListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The checks read the radio state after the change; the = branch leaves isMul
                // untouched.
                if (coefButton1.getSelection()) {
                    BatchModifyQtyCoefDialog.this.mulCoef = true;
                    BatchModifyQtyCoefDialog.this.isMul = true;
                } else if (coefButton2.getSelection()) {
                    BatchModifyQtyCoefDialog.this.mulCoef = false;
                } else if (coefButton3.getSelection()) {
                    BatchModifyQtyCoefDialog.this.mulCoef = true;
                    BatchModifyQtyCoefDialog.this.isMul = false;
                }
            }
        };


    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量调整工程量系数");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(550, 300);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "调整(&S)", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
    }

    private void calcExpResult(String text) {
        // A blank expression shows the prompt and leaves result unchanged.
        if ("".equals(text.trim())) {
            txtResult.setText(EXPR_EMPTY);
            return;
        }
        int precision = getPrecision(project);
        ExpressionAnalyzer analyzer = new ExpressionAnalyzer();
        String rpn = null;
        try {
            // Parsing converts the infix text into an RPN string; syntax errors stop here with the
            // marker.
            rpn = analyzer.analyze(text, functionInvoker);
        } catch (ExpressionFormatException e) {
            txtResult.setText(UNABLE_TO_CALC);
            return;
        }
        try {
            // Evaluation failures, including any variable reference rejected by emptyEnv, also end
            // with the marker. On success the value is rounded with getPrecision and both result
            // and the displayed text are updated; for example 2*3 is evaluated to 6 before
            // rounding.
            result = new ExpressionCalculator().calc(rpn, functionInvoker, emptyEnv);
            result = FuncMath.roundFloatTo(result, precision);
            String calcResult = StringUtil.formatDecimalByDef(result);
            txtResult.setText(calcResult);
        } catch (ExpressionFormatException e) {
            txtResult.setText(UNABLE_TO_CALC);
            return;
        }
    }

    @Override
    protected void okPressed() {
        // Checks run in order: a range chosen, a non-blank expression, a computable value, and for
        // ÷ a non-zero divisor. Each failure shows a message and keeps the dialog open. The first
        // check also fires when adjustUI has disabled both range buttons.
        if (!listingButton.getSelection() && !quotaButton.getSelection()) {
            DialogAssistant.openInfomation("请选择应用范围");
            return;
        }
        if ("".equals(text.getText().trim())) {
            DialogAssistant.openInfomation("请填写要调整的系数");
            text.setFocus();
            return;
        }
        if (UNABLE_TO_CALC.equals(txtResult.getText())) {
            DialogAssistant.openInfomation("要调整的系数无法计算，不能进行调整");
            text.setFocus();
            return;
        }
        // Only the ÷ mode (mulCoef true, isMul false) is checked for zero, and the value is
        // reparsed from the displayed text rather than taken from result.
        if (mulCoef && !isMul && NumberUtil.doubleIsZero(Double.valueOf(txtResult.getText()))) {
            DialogAssistant.openInfomation("要除的系数为0，不能进行调整");
            text.setFocus();
            return;
        }
        // applyQtyCoef reports its own failures without rethrowing, so the project is recalculated
        // and the dialog closes in either case.
        applyQtyCoef(result);
        project.calc();
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        super.cancelPressed();
    }

    private void applyQtyCoef(final double value) {
        // Selections are read into finals before the runnable starts, so the runnable touches no
        // widgets.
        final boolean applyToListing = listingButton.getSelection();
        final boolean applyToQuota = quotaButton.getSelection();
        ProgressDialog dialog = new ProgressDialog(getShell(), "设置工程量系数");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // Total work units are the listing count when the listing range applies, plus
                    // the filtered quota count when the quota range applies; for example, the
                    // quota range with 5 quotas, one not modifiable and one with a referenced
                    // quantity item, gives 3.
                    int size = 0;
                    if (applyToListing) {
                        size += listings.size();
                    }
                    // Filtered even when only listings apply; the list is then still passed to the
                    // item, but its size is not counted.
                    List<Quota> needAjustquotas = getNeedAjustquotas();
                    if (applyToQuota) {
                        size += needAjustquotas.size();
                    }
                    monitor.beginTask("批量调整工程量系数中…", size);
                    final IProgressTool progressTool = new JobProgress(monitor);
                    // The item carries the range flags, value, mode and the monitor-backed
                    // progress tool to the command.
                    ApplyQtyCoefItem item = generateApplyQtyCoefItem(value, applyToListing, applyToQuota, needAjustquotas, progressTool);

                    // The command is handed to the dialog's execute, and monitor.done() follows
                    // once it returns.
                    execute(new ApplyQtyCoefCommand(item));
                    monitor.done();
                }

                private ApplyQtyCoefItem generateApplyQtyCoefItem(final double value, final boolean applyToListing,
                                                                  final boolean applyToQuota, List<Quota> needAjustquotas, final IProgressTool progressTool) {
                    ApplyQtyCoefItem item = new ApplyQtyCoefItem();
                    item.setApplyToListing(applyToListing);
                    item.setApplyToQuota(applyToQuota);
                    item.setListings(listings);
                    item.setQuotas(needAjustquotas);
                    item.setValue(value);
                    item.setOperation(operation);
                    item.setProgressTool(progressTool);
                    item.setMulCoef(mulCoef);
                    item.setMul(isMul);
                    return item;
                }
            });
        } catch (InvocationTargetException e) {
            // A failure inside the runnable arrives wrapped here and is shown as a generic failure
            // message; an interruption is only printed.
            e.printStackTrace();
            DialogAssistant.openInfomation("调整工程量系数失败");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private List<Quota> getNeedAjustquotas() {
        List<Quota> needAdjQuotas = new ArrayList<Quota>();
        // No quotas yields an empty list, which gives zero quota work units.
        if (CollectionUtil.isEmpty(quotas)) {
            return needAdjQuotas;
        }
        for (Quota quota : quotas) {
            //遍历定额,当定额工程量系数可以调整
            if (QuotaModifyJudgeService.isQtyModifiable(quota)) {
                //判断关联工程量
                if (quota.hasRefQtyItem()) {
                    //不予处理
                } else {
                    // A quota is kept only when its quantity is modifiable and it has no
                    // referenced quantity item.
                    needAdjQuotas.add(quota);
                }
            }
        }
        return needAdjQuotas;
    }

    private void adjustUI() {
        StringBuilder sb = new StringBuilder();
        // Listings are cleared only when the project is not quota-priced and either the listing
        // lock or the listing quantity lock is on; the range name is then appended to the warning.
        if (!listings.isEmpty()) { // 如果有清单, 才有清单锁定和清单工程量锁定
            if (!project.isQuotaPricingType() && (project.isListingLock() || project.isListingQtyLock())) {
                listings.clear();
                sb.append("清单");
            }
        }
        // The quota quantity lock empties the quota list in the same way.
        if (!quotas.isEmpty()) { // 如果有定额的锁定关联判断, 否则不用提示警告
            if (project.isQuotaQtyLock()) {
                quotas.clear();
                sb.append("定额");
            }
        }
        // Both locks concatenate as 清单定额 in the message; with no lock, no warning text is set.
        if (!StringUtil.isStringEmptyOrNull(sb.toString())) {
            warningLabel.setText(String.format("注意：工程中%s工程量被锁定，无法修改其工程量", sb.toString()));
        }
        // Example: a quota-priced project with 3 listings and 2 unlocked quotas disables the
        // listing button, selects the quota button, and describes the range as 选中的定额中所有.
        boolean hideListingRelated = project.isQuotaPricingType() || listings.isEmpty();
        if (hideListingRelated) {
            listingButton.setEnabled(false);
            listingButton.setSelection(false);
            if (quotas.isEmpty()) {
                quotaButton.setEnabled(false);
                quotaButton.setSelection(false);
            } else {
                quotaButton.setSelection(true);
            }
        } else {
            // 默认选择清单
            listingButton.setSelection(true);

            // In listing mode the quota button stays enabled only when quotas remain, and it
            // starts unselected either way.
            if (quotas.isEmpty()) {
                quotaButton.setEnabled(false);
            }
            // 清单和定额不能同时选择
            quotaButton.setSelection(false);
        }
        // An item name takes precedence; otherwise the text lists the ranges still available, for
        // example 选中的清单定额中所有 when both remain.
        if (item != null) {
            despLabel.setText(String.format("【%s】下所有", item.getName()));
        } else {
            sb = new StringBuilder("选中的");
            if (!hideListingRelated) {
                sb.append("清单");
            }
            if (!quotas.isEmpty()) {
                sb.append("定额");
            }
            sb.append("中所有");
            despLabel.setText(sb.toString());
        }
    }

    /**
     * 获取计算结果的精度
     *
     * @param project
     * @return
     */
    private int getPrecision(Project project) {
        // Ignores project and returns a fixed value that calcExpResult hands to
        // FuncMath.roundFloatTo.
        return -5;
    }
}
