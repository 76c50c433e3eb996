/*
 * Builds a dialog that adjusts one quota in two ways: typed numeric inputs for automatic
 * adjustments, and a checkable, reorderable grid of standard adjustments. createDialogArea builds
 * only the sections whose lists are non-empty, and the auto section stores each input Text in
 * textList in the same order as autoAdjusts. On OK, okPressed reads those texts and the grid's
 * checked rows, wraps the resulting commands in one MacroCommand, and executes it only if it holds
 * any. stdAdjComposite exists only when stdAdjusts was non-empty, and okPressed and the toolbar
 * reach it only under that same condition. A check box in the button bar flips a global auto-popup
 * setting.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.shell.command.quota.AutoAdjustQuotaCommand;
import com.drametia.atom.shell.command.quota.StdAdjustCommand;
import com.drametia.atom.shell.quota.util.StdAdjustInputUtil;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 定额换算对话框，包含自动换算和标准换算Composite
 *
 */
public class NewStandardAdjustDialog extends CommonDialog {
    private QueryStdQuotaAdjustComposite stdAdjComposite;// 标准定额换算
    private List<AutoAdjustDataModel> autoAdjusts;// 自动定额换算
    private List<StdAdjustDataModel> stdAdjusts;// 标准定额换算
    private Quota quota;

    /**
     * Input boxes for the automatic adjustments, filled in the order of autoAdjusts; okPressed
     * reads them back in this order and also passes their count.
     */
    private List<Text> textList = new ArrayList<Text>();

    public NewStandardAdjustDialog(Shell shell, Quota quota, List<AutoAdjustDataModel> autoAdjusts,
                                   List<StdAdjustDataModel> stdAdjusts) {
        super(shell);
        this.quota = quota;
        // autoAdjusts holds what AdjustGenerator.transform returns for this quota, while
        // stdAdjusts keeps the caller's list itself, which the grid composite may reorder in
        // place.
        this.autoAdjusts = AdjustGenerator.transform(autoAdjusts, quota);
        this.stdAdjusts = stdAdjusts;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        container.setLayout(new GridLayout(1, false));
        if (!CollectionUtil.isEmpty(autoAdjusts)) {
            createAutoAdjustComp(container);
        }
        // Each section is built only when its list is non-empty, so an empty or null stdAdjusts
        // leaves stdAdjComposite null.
        if (!CollectionUtil.isEmpty(stdAdjusts)) {
            Group stdGroup = createGroup(container, "肯定型换算", 1);
            stdGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
            // The toolbar is created before the grid so it sits above it; its handlers read
            // stdAdjComposite only when clicked, after the next statements have set it.
            createToolbar(stdGroup);
            stdAdjComposite = new QueryStdQuotaAdjustComposite(stdGroup, quota, stdAdjusts, SWT.NONE);
            stdAdjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        }

        return container;
    }

    /** 获取用户的输入 */
    private List<Double> getUserInputs() {
        List<Double> inputs = new ArrayList<Double>();
        for (Text text : textList) {
            try {
                // An entry that does not parse, such as an empty box or a lone '.', is skipped, so
                // the result can be shorter than textList.
                inputs.add(Double.valueOf(text.getText()));
            } catch (NumberFormatException e) {
            }
        }
        return inputs;
    }

    // 确保输入框内只输入数字
    private VerifyListener verifyListener = new VerifyListener() {
        // Only the typed character is checked: backspace and digits pass, and '.' passes only
        // while the box has no '.' yet; any other character is cancelled. Typing '.' into "12" is
        // accepted, but into "12.5" it is refused.
        public void verifyText(VerifyEvent e) {
            char c = e.character;
            Text text = (Text) e.widget;

            if (c == SWT.BS) {
                return;
            }

            if ((c < '0') || (c > '9')) {

                if ((c != '.') || (text.getText().indexOf(".") >= 0)) {
                    e.doit = false;
                    return;
                }
            }
        }
    };

    /**
     * 自动换算
     *
     * @param container
     * @wbp.parser.entryPoint
     */
    private void createAutoAdjustComp(Composite container) {
        // Four columns give one row per auto adjustment: the name label, the input box, the unit
        // label and the min/max hint.
        Group autoComp = createGroup(container, "自动换算", 4);
        autoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for (AutoAdjustDataModel adjust : autoAdjusts) {
            Label lblAdjName = new Label(autoComp, SWT.NONE);
            String adjName = StringUtil.getStringWhetherNull(adjust.getName());
            // The name is left-padded with the full-width space U+3000 before it is shown.
            adjName = StringUtil.fillLeftString(adjName, '\u3000', 3);
            lblAdjName.setText(adjName);

            Text txtTime = new Text(autoComp, SWT.RIGHT | SWT.BORDER | SWT.SHADOW_ETCHED_IN | SWT.SINGLE);
            if (adjust.getInput() == null) {// 自动换算 更改输入框默认值为基价
                // 去掉小数末尾多余的0
                String reformatXNum = String.format("%.2f", Double.valueOf(adjust.getBaseAmount()))
                        .replaceAll("\\.0+$", "").replaceAll("(\\.[^0]*)0+$", "$1");
                // The format gives two decimals, and the two replacements then drop trailing
                // zeros: 12.50 becomes "12.5", 3.00 becomes "3", and 2.05 stays "2.05".
                txtTime.setText(reformatXNum);
            } else {
                txtTime.setText(adjust.getInput());
            }
            // With all the text selected, the first keystroke replaces the default value.
            txtTime.selectAll();
            // The verify listener is attached after the initial setText, so the default or stored
            // value is never filtered by it.
            txtTime.addVerifyListener(verifyListener);
            textList.add(txtTime);
            txtTime.setLayoutData(new GridData(50, SWT.DEFAULT));

            Label lblUnit = new Label(autoComp, SWT.NONE);
            lblUnit.setText(StringUtil.getStringWhetherNull(adjust.getUnit()));

            Label lblNotice = new Label(autoComp, SWT.NONE);
            Double max = adjust.getMax();
            Double min = adjust.getMin();
            String showMax = "";
            String showMin = "";
            // A bound is shown only when it is present and above 0.0000001, so a zero or negative
            // limit produces no text; the min part carries its own leading full-width comma.
            if (!StringUtil.isEmpty(max) && max > 0.0000001) {
                showMax = "最大值：" + StringUtil.formatDecimalByDef(max);
            }
            if (!StringUtil.isEmpty(min) && min > 0.0000001) {
                showMin = "，最小值：" + StringUtil.formatDecimalByDef(min);
            }

            String expr = String.format("%s%s", showMax, showMin);
            lblNotice.setText(expr);
            lblNotice.setForeground(ColorUtils.COLOR_BLUE);
        }
        autoComp.pack();
    }

    /**
     * Titled group whose GridLayout has the given number of columns, with columns not forced to
     * equal width.
     */
    private Group createGroup(Composite parent, String title, int column) {
        Group grp = new Group(parent, SWT.NONE);
        grp.setLayout(new GridLayout(column, false));
        grp.setText(title);
        return grp;
    }

    /**
     * Select-all, select-none, move-up and move-down items, each delegating to the grid; moving
     * acts on the grid's first selected row.
     */
    private void createToolbar(Composite container) {
        ToolBar toolBar = WidgetFactory.createToolBar(container);
        WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.markSelect(true);
            }
        });
        WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.markSelect(false);
            }
        });
        WidgetFactory.createToolItem(toolBar, "上移", ShareIcons.getIcons("上移.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.move(true);
            }
        });
        WidgetFactory.createToolItem(toolBar, "下移", ShareIcons.getIcons("下移.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stdAdjComposite.move(false);
            }
        });
    }

    /**
     * Adds no buttons; the check box and the OK and Cancel buttons are built in createButtonBar
     * instead.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    /** 获取"自动弹出"配置项的值 */
    private boolean getAutoPopup(Quota quota) {
        // Reads a global setting through CostItemUtil; the check box handler writes the same
        // setting.
        return CostItemUtil.isAutoPopStdAdjust();
    }

    private SelectionListener buildAutoPopupHandler() {
        SelectionListener listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button button = (Button) e.widget;
                // The box means "do not pop up again", so its state is the inverse of the setting:
                // the notice appears only when the setting was on and the box has just been
                // checked, and the setting is then stored as the opposite of the box.
                boolean origAutoPop = getAutoPopup(quota);
                // 原来自动弹出，现在点击了不自动弹出提示
                if (origAutoPop && button.getSelection()) {
                    openInformation("选择不再自动弹出后，可以在工具栏中的【工程参数设置】中重新开启。");
                }
                CostItemUtil.setAutoPopStdAdjust(!button.getSelection());
            }
        };
        return listener;
    }

    /** 创建左右的按钮，而不是居中 */
    @Override
    protected Control createButtonBar(Composite parent) {
        // Three columns: the check box takes the spare width on the left, and the two buttons sit
        // right-aligned after it.
        Composite cmpbar = new Composite(parent, SWT.NONE);
        cmpbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpbar.setLayout(new GridLayout(3, false));

        Button autoPopupBtn = new Button(cmpbar, SWT.CHECK);
        autoPopupBtn.setText("不再弹出对话框");
        autoPopupBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        boolean isAutoPopup = getAutoPopup(quota);
        // Checked means the dialog will not pop up automatically, hence the negation.
        autoPopupBtn.setSelection(!isAutoPopup);
        autoPopupBtn.addSelectionListener(buildAutoPopupHandler());

        // Uses the standard OK and Cancel ids; the true argument marks the adjust button as the
        // default one.
        Button btnAdjust = super.createButton(cmpbar, IDialogConstants.OK_ID, "  换  算(&A) ", true);
        btnAdjust.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        Button btnCancel = super.createButton(cmpbar, IDialogConstants.CANCEL_ID, "  取  消(&C) ", false);
        btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        return cmpbar;
    }

    /**
     * 点击确定按钮后，执行自动换算和标准换算命令
     */
    @Override
    protected void okPressed() {
        // All commands go into one macro so the auto and standard adjustments run together; it is
        // executed only if something was added, and the dialog closes either way.
        MacroCommand command = new MacroCommand("定额换算");
        // The auto command is added whenever auto adjustments exist, even if every input still
        // holds its default; it gets the parsed inputs and the number of input boxes.
        if (!CollectionUtil.isEmpty(autoAdjusts)) {
            // 自动换算
            command.addCommands(new UndoableCommand[] { new AutoAdjustQuotaCommand(quota, null, null, autoAdjusts,
                    getUserInputs(), textList.size()) });

        }
        if (!CollectionUtil.isEmpty(this.stdAdjusts)) {
            // 标准换算
            List<StdAdjustDataModel> stdAdjusts = stdAdjComposite.getSelectedStdAdjusts();
            // The quota's current adjustment names, in order, are compared with the checked rows
            // in grid order.
            List<String> origAdjustNames = quota.getAdjustNameList();
            // The names of every row, checked or not, go to the command along with the checked
            // models.
            Set<String> names = getAllStdNames();
            // The standard command is added only when the selection changed, after the input step
            // runs on the checked models; rows checked through select-all have not gone through
            // the grid's per-row input call.
            if (isStdAdjustChange(stdAdjusts, origAdjustNames)) {
                StdAdjustInputUtil.handleInput(stdAdjusts);
                command.addCommands(new UndoableCommand[] { new StdAdjustCommand(quota, names, stdAdjusts) });
            }
        }
        if (command.size() > 0) {
            execute(command);
        }
        super.okPressed();
    }

    /**
     * function:所有标准换算的名称
     *
     * @return
     */
    public Set<String> getAllStdNames() {
        // Needs stdAdjComposite to exist, which holds only if stdAdjusts was non-empty when the
        // dialog area was built; duplicate names collapse into one entry.
        List<StdAdjustDataModel> allList = stdAdjComposite.getStdAdjustDataModels();
        Set<String> names = new HashSet<String>();
        if (!CollectionUtil.isEmpty(allList)) {
            for (StdAdjustDataModel sdm : allList) {
                names.add(sdm.getName());
            }
            return names;
        }
        return names;
    }

    // 标准换算是否发生了变化
    private boolean isStdAdjustChange(List<StdAdjustDataModel> newStdAdjusts, List<String> origAdjustNames) {
        // Compares by position, so order counts: checked [A, B] against stored [B, A] is a change,
        // and so is [A] against [A, B], while both empty or null is no change.
        if (CollectionUtil.isEmpty(newStdAdjusts) && CollectionUtil.isEmpty(origAdjustNames)) {
            return false;
        }
        int newSize = newStdAdjusts == null ? 0 : newStdAdjusts.size();
        int origSize = origAdjustNames == null ? 0 : origAdjustNames.size();
        if (newSize != origSize) {// 不相等就是变化了
            return true;
        }

        // The sizes are equal here, so indexing both lists below newSize stays in range.
        for (int index = 0; index < newSize; index++) {
            if (!StringUtil.sameStr(origAdjustNames.get(index), newStdAdjusts.get(index).getName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Point getInitialSize() {
        int adjSize = autoAdjusts == null ? 0 : autoAdjusts.size();
        int stdSize = stdAdjusts == null ? 0 : stdAdjusts.size();

        // With no standard adjustments the base dialog size is used, however many auto rows there
        // are.
        if (stdSize > 0) {
            // 尺寸刚刚够好，使标准换算显示上下滚动条
            return new Point(500, 580);
        }

        return super.getInitialSize();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title is the quota's code and name separated by a space.
        newShell.setText(String.format("%s %s", quota.getCode(), quota.getName()));

    }

    @Override
    protected boolean isResizable() {
        // Resizable, so the grid can be enlarged beyond the initial size.
        return true;
    }

}
