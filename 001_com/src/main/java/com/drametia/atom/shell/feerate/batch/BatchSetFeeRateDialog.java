/*
 * Lets the user edit the active project's fee-rate rules in bulk and then writes the result back
 * into the project. The project's rate rules are regrouped by rule code into one classification
 * per code, and each classification holds new Rule objects, one per unit type. Each classification
 * gets its own tab, and every toolbar action changes the values of these Rule objects. Every
 * action then calls refreshControl so all tabs show the new values. Applying writes the edited
 * rules into the project's rule lists, then runs rate application and recalculation on every unit
 * project and on the project.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleClassification;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.SimpleViewPolicyDialog;
import com.drametia.atom.shell.project.rate.JGTJJJSetDialog;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.feerate.service.BatchSetFeeRateModel;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 批量设置费率对话框.
 *
 */
public class BatchSetFeeRateDialog extends CommonDialog {

    /**
     * 项目
     */
    private Project project;

    /**
     * 按费用项目分页的页签
     */
    private CTabFolder specTabFolder;

    /**
     * 所有的费用项目列表
     */
    private List<RuleClassification> ruleClassifys;

    /**
     * 是否保留用户费率
     */
    private boolean remainUserRate = false;

    /**
     * The shell can be resized and maximized. The project is captured here, before
     * createDialogArea runs, because building the tabs reads the project's rate rules.
     */
    public BatchSetFeeRateDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
        initProject();
    }

    private void initProject() {
        // The dialog works on whichever project is active when it is constructed; later activation
        // changes are not followed.
        this.project = ProjectViewUtils.getActiveProject();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new FillLayout());
        // The dialog area is a FillLayout, so the tab folder created below fills it completely.
        createFeeRateComposite(composite);
        return composite;
    }

    /**
     * Builds the classifications first and creates tabs only when there are some. If the project
     * has no rate rules, specTabFolder stays null and the area is left empty; refreshControl
     * checks for that null.
     */
    private void createFeeRateComposite(Composite composite) {
        Tuples<String, List<RuleList>> rateRules = project.getRateRuleTuples();
        genRuleClassifys(rateRules);
        if (CollectionUtil.isEmpty(ruleClassifys)) {
            return;
        }
        specTabFolder = new CTabFolder(composite, SWT.BORDER);
        specTabFolder.setSimple(false);
        specTabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(
                SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
        // There is one tab per classification, titled with the classification name. The tab-based
        // actions later find their classification by comparing the selected tab's text to that
        // name. They do not stop at the first match, so two classifications with the same name are
        // both edited.
        for (RuleClassification classification : ruleClassifys) {
            CTabItem tabItem = new CTabItem(specTabFolder, SWT.NONE);
            tabItem.setText(classification.getName());
            SetFeeRateComposite ruleComposite = new SetFeeRateComposite(specTabFolder, SWT.NONE);
            ruleComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
            tabItem.setControl(ruleComposite);
            ruleComposite.setRuleClassification(classification);
        }
        // The first tab starts selected, so tab-based actions have a selection as soon as the
        // dialog opens.
        specTabFolder.setSelection(0);
    }

    /**
     * Builds a borderless two-column strip with a left arrow and a right arrow button and places
     * it in the tab folder's top-right corner. The strip uses zero margins and spacing so the two
     * buttons sit flush.
     */
    private void createShowListPart() {
        Composite showListCmp = new HComposite(specTabFolder, SWT.BORDER);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        showListCmp.setLayout(layout);
        GridData layoutData = new GridData();
        showListCmp.setLayoutData(layoutData);

        HButton leftBtn = new HButton(showListCmp, SWT.LEFT | SWT.ARROW);

        leftBtn.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);

        HButton rightBtn = new HButton(showListCmp, SWT.RIGHT | SWT.ARROW);

        rightBtn.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);
        specTabFolder.setTopRight(showListCmp);
    }

    /**
     * codeSet maps a rule code to its classification, so rules with the same code in different
     * unit types share one classification. ruleClassifys keeps the order in which codes first
     * appear. Example: unit type A has rules X and Y, and unit type B has X; the result is X
     * (holding A and B entries) followed by Y.
     */
    private void genRuleClassifys(Tuples<String, List<RuleList>> rateRules) {
        ruleClassifys = new ArrayList<>();
        Map<String, RuleClassification> codeSet = new HashMap<>();
        for (Tuple<String, List<RuleList>> tuple : rateRules.getTuples()) {
            genClassifysFromRuleList(tuple.left(), tuple.right(), codeSet);
        }
        // Each classification is finished with combinRules only after all unit types have been
        // scanned, so every unit type's entry is present when it runs.
        combineRules();
    }

    private void combineRules() {
        if (CollectionUtil.isEmpty(ruleClassifys)) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {
            classification.combinRules();
        }
    }

    /**
     * Entries with an empty unit type or no rule lists are skipped, and so are rule lists without
     * items.
     */
    private void genClassifysFromRuleList(String unitType, List<RuleList> ruleLists,
            Map<String, RuleClassification> codeSet) {
        if (StringUtil.isStringEmptyOrNull(unitType) || CollectionUtil.isEmpty(ruleLists)) {
            return;
        }
        for (RuleList ruleList : ruleLists) {
            List<Rule> items = ruleList.getItems();
            if (CollectionUtil.isEmpty(items)) {
                continue;
            }
            for (Rule rule : items) {
                RuleClassification ruleClassify = codeSet.get(rule.getCode());
                if (ruleClassify == null) {
                    ruleClassify = new RuleClassification(rule.getCode(), rule.getName());
                    codeSet.put(rule.getCode(), ruleClassify);
                    ruleClassifys.add(ruleClassify);
                }
                // A new Rule object, filled from the project rule by assign, is stored under its
                // unit type. Actions in this dialog change that object rather than the rule object
                // held in the project's list.
                Rule newRule = new Rule("", "");
                newRule.assign(rule);
                ruleClassify.addTmpRule(unitType, newRule);
            }
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量设置费率");

    }

    @Override
    protected Point getInitialSize() {
        // The dialog opens at 850 by 600 pixels.
        return new Point(850, 600);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Uses the custom button bar from CommonDialog instead of the standard OK and Cancel row.
        return super.createCustomButtonBar(parent);
    }

    /**
     * Left empty, so no buttons are added on the custom bar's left side; every action lives in the
     * right-hand toolbar.
     */
    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {

    }

    /**
     * Builds the toolbar, with each item bound to one action. Apply and cancel are the last two
     * items, and the project is only changed when apply is chosen.
     */
    protected Composite createRightCustomButtonBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData());
        composite.setFont(parent.getFont());
        ToolBar toolBar = WidgetFactory.createToolBar(composite, SWT.FLAT | SWT.RIGHT);
        WidgetFactory.createToolItem(toolBar, "统一费率值", setRateListener());
        WidgetFactory.createToolItem(toolBar, "调整费率", adjustCoefListener());
        WidgetFactory.createToolItem(toolBar, "调整全部费率", adjustAllCoefListener());
        WidgetFactory.createToolItem(toolBar, "恢复默认费率 ", recoverLisener());
        WidgetFactory.createToolItem(toolBar, "恢复全部默认费率 ", recoverAllLisener());
        // The price-adjustment-fund item is offered only when the project's policy has that fund,
        // or when its cost quota passes the is13FJCostQuota check.
        if (PolicyAssistant.hasJGTJJJ(project) || CostQuotaUtil.is13FJCostQuota(project)) {
            WidgetFactory.createToolItem(toolBar, "调整价格调节基金 ", ajustJGTJJJListener());
        }
        WidgetFactory.createToolItem(toolBar, "按下浮率调整 ", ShareIcons.getIcons("按限价批量设置费率.png"),
                setMinRateListener());
        WidgetFactory.createToolItem(toolBar, "应用到工程 ", ShareIcons.getIcons("ok.png"), applyListener());
        WidgetFactory.createToolItem(toolBar, "取消 ", ShareIcons.getIcons("cancel.png"), closeListener());
        return composite;
    }

    private SelectionListener ajustJGTJJJListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                adjustJGTJJJ();
            }
        };
    }

    /**
     * The dialog's single rate is given to two options, with codes JGTJJJ and JGTJJJQY. They are
     * applied in value mode, so every leaf under a top-level rule with one of those codes gets
     * that rate directly rather than a percentage of its default. Cancelling the dialog changes
     * nothing.
     */
    protected void adjustJGTJJJ() {
        JGTJJJSetDialog dialog = new JGTJJJSetDialog(getShell());
        if (dialog.open() == Window.OK) {
            ManualRateInfo rateInfo = dialog.getRateInfo();
            List<FeeRateDictOption> options = new ArrayList<>();
            FeeRateDictOption feeRateJGTJJJ = new FeeRateDictOption("价格调节基金", "JGTJJJ", false, null);
            feeRateJGTJJJ.setValue(rateInfo.getRate());
            options.add(feeRateJGTJJJ);

            FeeRateDictOption feeRateJGTJJJQY = new FeeRateDictOption("价格调节基金企业核定", "JGTJJJQY", false, null);
            feeRateJGTJJJQY.setValue(rateInfo.getRate());
            options.add(feeRateJGTJJJQY);
            setRateByOptions(options, false);
            refreshControl();
        }
    }

    private SelectionListener setMinRateListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setMinRate();
            }
        };
    }

    protected void openCancelLimitPriceDialog() {
        // The policy file path is built from the cost-quota directory, a folder name and a file
        // name.
        File file = FileUtil.build(SystemPathInfo.getCostQuatoFilePath(),
                "限价政策", "厦建价[2021]11号.pol");
        // If the policy file is missing, only an information message is shown and no dialog opens.
        if (!file.exists()) {
            DialogAssistant.openInfomation("根据厦建价[2021]11号通知，限价控制线标准已终止执行。");
            return;
        }
        SimpleViewPolicyDialog dialog = new SimpleViewPolicyDialog(ShellUtils.getActiveShell());
        dialog.open();
    }

    /**
     * Free users get no response from this action. On OK, the chosen model, named by its left
     * value, is applied to every classification and recorded on the project.
     */
    protected void setMinRate() {
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
        }
        SetMinFeeRateDialog feeRateDialog = new SetMinFeeRateDialog(ShellUtils.getActiveShell(), project);
        if (feeRateDialog.open() == Window.OK) {
            Tuple<String, BatchSetFeeRateModel> model = feeRateDialog.getBatchSetFeeRateModel();
            doApplyByFixRate(model);
        }
    }

    /**
     * A null model resets all rules to their defaults and then passes a null name and null items
     * to changeAdjustRateFileName.
     */
    private void doApplyByFixRate(Tuple<String, BatchSetFeeRateModel> model) {
        applyFixRate(model == null ? null : model.right());
        String name = model == null ? null : model.left();
        List<FeeRateDictOption> items = model == null ? null : model.right().getItems();
        project.changeAdjustRateFileName(name, items);
    }

    /**
     * A model with no items resets every rule to its default. Otherwise its items are applied in
     * percent mode, where each value is a percentage of the rule's default value.
     */
    private void applyFixRate(BatchSetFeeRateModel model) {
        if (model == null || CollectionUtil.isEmpty(model.getItems())) {
            resetAll();
        } else {
            setRateByOptions(model.getItems(), true);
        }
        refreshControl();
    }

    /**
     * Options are matched against the code of each top-level rule in each classification. That
     * code is handed unchanged down the recursion, so every leaf under a matching rule receives
     * the option value, whatever its own code is.
     */
    private void setRateByOptions(List<FeeRateDictOption> options, boolean isCalByPercent) {
        if (CollectionUtil.isEmpty(options)) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {
            List<Rule> rules = classification.getRuleList();
            if (CollectionUtil.isEmpty(rules)) {
                return;
            }
            for (Rule element : rules) {
                settingRuleWithIterative(element, element.getCode(), options, isCalByPercent);
            }
        }
    }

    /**
     * A rule with child items is only a container: the method recurses into its children and sets
     * nothing on it. Only leaf rules, those with no items, get a value, and only when an option
     * matches the inherited code.
     */
    private void settingRuleWithIterative(Rule rule, String code, List<FeeRateDictOption> options,
            boolean isCalByPercent) {
        if (rule == null) {
            return;
        }
        List<Rule> rules = rule.getItems();
        if (!CollectionUtil.isEmpty(rules)) {
            for (Rule element : rules) {
                settingRuleWithIterative(element, code, options, isCalByPercent);
            }
            return;
        }
        FeeRateDictOption option = getFeeRateDictOptionByCode(code, options);
        if (option != null) {
            if (isCalByPercent) {
                calcByPercent(rule, option.getValue());
            } else {
                calcByValue(rule, option.getValue());
            }

        }
    }

    /**
     * Returns the first option whose code equals the given code. It returns null when the code is
     * empty or null, when the list is empty, or when nothing matches.
     */
    private FeeRateDictOption getFeeRateDictOptionByCode(String code, List<FeeRateDictOption> options) {
        if (StringUtil.isStringEmptyOrNull(code) || CollectionUtil.isEmpty(options)) {
            return null;
        }
        for (FeeRateDictOption option : options) {
            if (StringUtil.sameStr(code, option.getCode())) {
                return option;
            }
        }
        return null;
    }

    /**
     * Sets the rule to stackValue percent of its default, so the base is always the default and
     * never the current value. Example: default "12.5" with 80 gives 12.5 × 80 / 100 = 10,
     * formatted by formatDecimalByDef. A null percentage leaves the rule untouched.
     */
    private void calcByPercent(Rule rule, Double stackValue) {
        if (stackValue == null) {
            return;
        }

        String srcValue = rule.getDefValue();
        String newStr = "";
        if (StringUtil.isStringEmptyOrNull(srcValue)) {
            // An empty default is treated as "0", so the numeric branch below yields 0.
            srcValue = "0";
        }

        // A percentage within 1e-6 of 100 copies the default text exactly, including a non-numeric
        // expression, without reformatting it.
        if (Math.abs(stackValue - 100) < 1e-6) {
            newStr = srcValue;
        } else {
            try {
                double value = Double.valueOf(srcValue);
                // If either the default or the percentage is zero, the result is written as 0
                // directly.
                newStr = StringUtil
                        .formatDecimalByDef(value == 0 || stackValue == 0 ? 0 : value * stackValue / 100.0d);
            } catch (NumberFormatException e) {
                // A default that does not parse as a number, such as a formula, is kept as text
                // and wrapped. Example: default "A+B" with 90 becomes "(A+B)*90.0/100".
                newStr = new StringBuilder("(").append(srcValue).append(")*").append(stackValue).append("/100")
                        .toString();
            }

        }

        rule.setValue(newStr);
    }

    /**
     * Replaces the rule's value with stackValue formatted by formatDecimalByDef, ignoring the
     * default. A null value leaves the rule unchanged.
     */
    private void calcByValue(Rule rule, Double stackValue) {
        if (stackValue == null) {
            return;
        }
        String newStr = "";
        try {
            double value = Double.valueOf(stackValue);
            newStr = StringUtil.formatDecimalByDef(value);
        } catch (NumberFormatException e) {
            return;
        }
        rule.setValue(newStr);
    }

    private SelectionListener adjustAllCoefListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAdjustAllCoef();
            }

        };
    }

    /**
     * Asks for one coefficient and applies it to every classification, not just the selected tab.
     * Cancelling the input dialog changes nothing.
     */
    protected void doAdjustAllCoef() {
        String coef = getCoef();
        if (coef == null) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {

            List<Rule> ruleList = classification.getRuleList();
            adjustAllCoef(ruleList, coef);
        }
        refreshControl();
    }

    /**
     * Rules with more than one branch are treated as groups and the method recurses into their
     * items. Every other rule gets the rate formatted with formatDecimalKeep3Digits. The entered
     * number is stored as-is, so 50 means the value 50.
     */
    private void setRate(List<Rule> items, double rate) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (Rule rule : items) {
            if (rule.branchSize() > 1) {
                setRate(rule.getItems(), rate);
            } else {
                rule.setValue(StringUtil.formatDecimalKeep3Digits(rate));
            }
        }
    }

    /**
     * Each top-level rule goes through doingAjustCoef, which decides between recursing and
     * scaling.
     */
    private void adjustAllCoef(List<Rule> items, String coef) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (Rule rule : items) {
            doingAjustCoef(rule, coef);
        }
    }

    private SelectionListener adjustCoefListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAdjustCoef();
            }
        };
    }

    private SelectionListener setRateListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSetRate();
            }
        };
    }

    /**
     * Applies one entered rate to the classification whose name matches the selected tab. Nothing
     * happens if no tab is selected or the input is cancelled.
     */
    protected void doSetRate() {

        CTabItem selection = specTabFolder.getSelection();
        if (selection == null) {
            return;
        }
        String text = selection.getText();
        Double inputRate = getInputRate();
        if (inputRate == null) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {
            if (StringUtil.sameStr(classification.getName(), text)) {
                List<Rule> ruleList = classification.getRuleList();
                setRate(ruleList, inputRate);
            }
        }
        refreshControl();
    }

    /**
     * Same as doAdjustAllCoef, but limited to the classification whose name matches the selected
     * tab.
     */
    protected void doAdjustCoef() {
        CTabItem selection = specTabFolder.getSelection();
        if (selection == null) {
            return;
        }
        String text = selection.getText();
        String coef = getCoef();
        if (coef == null) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {
            if (StringUtil.sameStr(classification.getName(), text)) {
                List<Rule> ruleList = classification.getRuleList();
                adjustAllCoef(ruleList, coef);
            }
        }
        refreshControl();
    }

    /**
     * Uses the same branchSize > 1 test as setRate and doingReset to decide whether a rule is a
     * group to recurse into or a rule whose value is set directly.
     */
    private void doingAjustCoef(Rule rule, String coef) {
        if (rule.branchSize() > 1) {
            setRuleValueByRate(rule, coef);
        } else {

            setRuleRate(rule, coef);
        }

    }

    protected void setRuleValueByRate(Rule rule, String value) {
        List<Rule> items = rule.getItems();
        setChildrenRuleRate(items, value);
    }

    /**
     * Walks nested groups to any depth and scales every non-group rule with the same coefficient
     * text.
     */
    private void setChildrenRuleRate(List<Rule> items, String value) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (Rule rule : items) {
            if (rule.branchSize() > 1) {
                setChildrenRuleRate(rule.getItems(), value);
            } else {
                setRuleRate(rule, value);
            }
        }
    }

    /**
     * Scales the rule's default, not its current value, so applying 0.5 twice still gives half the
     * default. With a numeric default, the product is computed in BigDecimal and rounded to 3
     * decimals with CEILING. Example: 0.5 × 7.351 = 3.6755, which becomes 3.676.
     */
    private void setRuleRate(Rule rule, String value) {
        String defValue = rule.getDefValue();
        if (NumberUtil.isDouble(defValue)) {
            BigDecimal bd = new BigDecimal(value).multiply(new BigDecimal(defValue));
            rule.setValue(StringUtil.formatDecimalByDef(bd.setScale(3, RoundingMode.CEILING).doubleValue()));
        } else {
            // For a non-numeric default, the coefficient is parsed as a double to choose among
            // three cases: zero gives "0", one copies the default text, and any other value builds
            // a formula string.
            double val = Double.valueOf(value);
            if (NumberUtil.doubleIsZero(val)) {
                rule.setValue("0");
            } else if (NumberUtil.sameDouble(val, 1.0)) {
                rule.setValue(rule.getDefValue());
            } else {
                // Example: default "A+B" with coefficient 1.2 becomes "(A+B)*" followed by 1.2
                // formatted by formatDecimalByDef.
                rule.setValue(
                        new StringBuilder("(").append(defValue).append(")*")
                                .append(StringUtil.formatDecimalByDef(Double.valueOf(val)))
                                .toString());
            }

        }

    }

    /**
     * The validator keeps OK unusable until NumberUtil.isDouble accepts the text. OK returns the
     * parsed Double, and cancelling returns null, which callers treat as "do nothing".
     */
    private Double getInputRate() {
        InputCommonDialog input = new InputCommonDialog(getShell(), "统一费率值(批量设置当前费用项的费率)", "请输入费率(%):", "",
                new IInputValidator() {
                    @Override
                    public String isValid(String newText) {
                        if (!NumberUtil.isDouble(newText)) {
                            return "请输入费率，例如50";
                        }
                        return null;
                    }
                });
        if (input.open() == Window.OK) {

            return Double.valueOf(input.getValue());
        }
        return null;
    }

    /**
     * Returns the raw validated text rather than a number, so setRuleRate can build its BigDecimal
     * from exactly what the user typed. Cancelling returns null.
     */
    private String getCoef() {
        InputCommonDialog input = new InputCommonDialog(getShell(), "调整费率(以默认费率为调整基数)", "请输入调整系数:", "",
                new IInputValidator() {
                    @Override
                    public String isValid(String newText) {
                        if (!NumberUtil.isDouble(newText)) {
                            return "请输入比例值，例如0.5";
                        }
                        return null;
                    }
                });
        if (input.open() == Window.OK) {

            return input.getValue();
        }
        return null;
    }

    private SelectionListener applyListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyFeeRate();
            }
        };
    }

    /**
     * Reads a three-way answer from the message dialog. Status 0 applies and also overwrites rates
     * the user had changed in the project. Status 1 applies but keeps those user-changed rates.
     * Any other status returns without applying and leaves the dialog open.
     */
    protected void applyFeeRate() {
        SetFeeRateMessageDialog messageDialog = new SetFeeRateMessageDialog(getShell(),
                "确定应用费率修改应用到工程中？\n选“是”，应用费率到工程，修改过的费率会更新；\n选“否”，应用费率到工程，修改过的费率不更新；\n选“取消”，不应用费率。");
        int status = messageDialog.open();
        if (status == 0) {
            remainUserRate = false;
        } else if (status == 1) {
            remainUserRate = true;
        } else {
            return;
        }
        // remainUserRate must be set before applyRate, because every apply step in doApplyRate and
        // its helpers reads it. The dialog closes only after applying finishes.
        applyRate();
        close();
    }

    private SelectionListener closeListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        };
    }

    private SelectionListener recoverAllLisener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                recoverAllRate();
            }
        };
    }

    private SelectionListener recoverLisener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                recoverRate();
            }

        };
    }

    /**
     * Asks for confirmation, then resets only the classification shown in the selected tab.
     */
    protected void recoverRate() {
        if (!openQuestion("是否把当前费率恢复为默认费率？")) {
            return;
        }
        resetDefault();
    }

    private void resetDefault() {
        CTabItem selection = specTabFolder.getSelection();
        if (selection == null) {
            return;
        }
        String text = selection.getText();
        // Every classification whose name equals the tab text is reset; for each non-group rule,
        // value is set back to defValue.
        for (RuleClassification classification : ruleClassifys) {
            if (StringUtil.sameStr(classification.getName(), text)) {
                List<Rule> ruleList = classification.getRuleList();
                doingRest(ruleList);
            }
        }
        refreshControl();
    }

    /**
     * Asks for confirmation, then resets every classification.
     */
    private void recoverAllRate() {
        if (!openQuestion("是否把所有费率恢复为默认费率？")) {
            return;
        }
        resetAll();
    }

    /**
     * Resets without asking. applyFixRate calls it directly when a fixed-rate model is empty.
     */
    private void resetAll() {
        for (RuleClassification classification : ruleClassifys) {
            List<Rule> ruleList = classification.getRuleList();
            doingRest(ruleList);
        }
        refreshControl();
    }

    /**
     * Redraws every tab's SetFeeRateComposite so it shows the values changed in the Rule objects.
     * When no tabs were built, nothing is done.
     */
    private void refreshControl() {
        if (specTabFolder != null) {
            for (CTabItem cTabItem : specTabFolder.getItems()) {
                Control control = cTabItem.getControl();
                if (control instanceof SetFeeRateComposite) {
                    SetFeeRateComposite composite = (SetFeeRateComposite) control;
                    composite.refresh();
                }
            }
        }

    }

    private void doingRest(List<Rule> items) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (Rule rule : items) {
            doingReset(rule);
        }
    }

    /**
     * A rule with more than one branch is reset through its children; any other rule takes its
     * default value.
     */
    private void doingReset(Rule rule) {
        if (rule.branchSize() > 1) {
            doingRest(rule.getItems());
        } else {
            rule.setValue(rule.getDefValue());
        }
    }

    /**
     * The edited rules are written into the project's rule lists first, on the calling thread.
     * Only then does the project-wide application run inside the progress dialog, so that work
     * sees the new rates. Either exception from the runnable is printed, and the project tree is
     * refreshed afterwards either way.
     */
    private void applyRate() {
        applyRateToProject();
        ProgressDialog dialog = new ProgressDialog(getShell(), "批量设置工程费率");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                // The task length is given as UNKNOWN because no step in doApplyRate reports
                // progress.
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在批量设置工程费率… …", IProgressMonitor.UNKNOWN);
                    doApplyRate();
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        refresh();
    }

    /**
     * Reads the project's rule lists afresh, keyed by unit type, so the replacements below go
     * straight into those lists. A classification holding one rule is pushed to every unit type
     * that has its code. A classification holding several rules has each rule routed to a single
     * unit type. Classifications with no rules are skipped.
     */
    private void applyRateToProject() {
        Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();

        for (RuleClassification ruleClassify : ruleClassifys) {
            List<Rule> ruleList = ruleClassify.getRuleList();
            if (CollectionUtil.isEmpty(ruleList)) {
                continue;
            }
            if (ruleList.size() == 1) {
                Rule rule = ruleList.get(0);
                applyToAllUnitProjects(ruleClassify, rule, rateRuleTuples);
                continue;
            }
            for (Rule rule : ruleList) {
                applyToUnitProject(ruleClassify, rule, rateRuleTuples);
            }
        }
    }

    /**
     * Finds the unit-type entry whose key equals the rule's name; if none exists, the rule is
     * dropped silently.
     */
    private void applyToUnitProject(RuleClassification ruleClassify, Rule rule,
            Tuples<String, List<RuleList>> rateRuleTuples) {
        if (rule == null) {
            return;
        }
        Tuple<String, List<RuleList>> findTuple = rateRuleTuples.findFirstByLeft(rule.getName());
        if (findTuple == null) {
            return;
        }
        List<RuleList> right = findTuple.right();
        if (CollectionUtil.isEmpty(right)) {
            return;
        }

        for (RuleList list : right) {
            // In each list under that unit type, the rule with the classification's code is
            // removed. A new Rule filled from the edited rule is inserted at the same index, so
            // the list keeps its order and length. Name and code are set again after assign, so
            // the inserted rule carries the classification's name and code.
            int index = list.indexOf(ruleClassify.getCode());
            if (index >= 0) {
                list.getItems().remove(index);
                Rule newRule = new Rule(ruleClassify.getCode(), ruleClassify.getName());
                newRule.assign(rule);
                newRule.setName(ruleClassify.getName());
                newRule.setCode(ruleClassify.getCode());
                list.getItems().add(index, newRule);
            }
        }
    }

    /**
     * Same replacement as applyToUnitProject, but across every unit type's lists. A list without
     * the classification's code is left alone, because indexOf returns a negative index.
     */
    private void applyToAllUnitProjects(RuleClassification ruleClassify, Rule rule,
            Tuples<String, List<RuleList>> rateRuleTuples) {
        if (rule == null) {
            return;
        }
        for (Tuple<String, List<RuleList>> tuple : rateRuleTuples) {
            List<RuleList> right = tuple.right();
            if (CollectionUtil.isEmpty(right)) {
                continue;
            }

            for (RuleList list : right) {
                int index = list.indexOf(ruleClassify.getCode());
                if (index >= 0) {
                    list.getItems().remove(index);
                    Rule newRule = new Rule(ruleClassify.getCode(), ruleClassify.getName());
                    newRule.assign(rule);
                    newRule.setName(ruleClassify.getName());
                    newRule.setCode(ruleClassify.getCode());
                    list.getItems().add(index, newRule);
                }
            }
        }
    }

    /**
     * Runs in a fixed order, and every step passes remainUserRate. First, rates are applied to
     * each unit project. Next come the template cost tables, then the quota rates, then the
     * component cost tables. The project is notified downward, and market prices are recalculated
     * when a material list exists. The full project calculation runs last, so it sees all the
     * applied rates.
     */
    protected void doApplyRate() {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (!CollectionUtil.isEmpty(unitProjects)) {
            for (UnitProject unitProject : unitProjects) {
                FeeRateService.applyRates(unitProject, remainUserRate);
            }
        }

        // 各明细项模板
        applyCostTabtemplate();

        // 应用定额费率
        FeeRateService.applyRateForQuota(project, remainUserRate);

        // 组价模板计算
        applyComponentCostTab();

        // 调用工程的计算通知并进行计算
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);

        MaterialList materialList = project.getMaterialList();
        if (materialList != null) {
            materialList.recalcMarketPrice();
        }

        // 重新进行工程计算
        project.calc();
    }

    /**
     * Re-applies rates to each unit project's component cost table, using the project's cost
     * quota.
     */
    private void applyComponentCostTab() {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            RateApplyDealer.getRateApply().applyToComponentCostTab(project.getCostQuota(), unitProject,
                    unitProject.getComponentCostTab(), remainUserRate);
        }
    }

    /**
     * Each unit project gets a new LevelRateTable before its template cost table is applied. Each
     * spec listing then gets a new table if it has its own rate table, or null otherwise. Its
     * template is applied the same way.
     */
    private void applyCostTabtemplate() {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            unitProject.setRateTable(new LevelRateTable());
            RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unitProject,
                    unitProject.getCostTabTemplate(), remainUserRate);
            List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
            if (CollectionUtil.isEmpty(speclistings)) {
                continue;
            }
            for (SpecListing specListing : speclistings) {
                if (specListing.hasOwnRateTab()) {
                    specListing.setRateTable(new LevelRateTable());
                } else {
                    specListing.setRateTable(null);
                }
                RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), specListing,
                        specListing.getCostTabTemplate(), remainUserRate);
            }
        }
    }

    /**
     * Refreshes the project tree of the active detail view so it shows the recalculated values.
     * Nothing happens when no such view is active.
     */
    private void refresh() {
        ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
        if (view == null) {
            return;
        }
        view.getProjectTreeComposite().refresh();
    }
}
