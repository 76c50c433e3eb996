/*
 * Dialog for adjusting the selected quota items. The user picks an operator and coefficient for
 * the quota itself, for labour, machinery, material, main-material and equipment quantities, and
 * for three fee rows, and each non-empty entry becomes an adjustment expression string. okPressed
 * runs the whole flow: it reads the checked table rows, rejects an empty form, collects the
 * trimmed coefficients, checks them through judgeCoef, builds expressions in fillAdjExpr and runs
 * AdjustQuotaRCJCommand under a progress dialog. The excluded material codes chosen through the
 * extra button and the owner-supplied checkbox are shared state that gets folded into the
 * expressions. With a single quota the selection list is hidden and the dialog is narrower.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.command.quota.AdjustQuotaRCJCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.detail.ExcludeMateDialog;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class AdjustRCJDialog extends CommonDialog {

    /**
     * Custom button id one above CLIENT_ID. buttonPressed intercepts it, so choosing excluded
     * materials opens a sub-dialog without closing this one.
     */
    private static final int SET_EXCLUDE_MATE_ID = IDialogConstants.CLIENT_ID+1;

    /**
     * Quota items given to the constructor. Table row i is built from quotas[i], and getSelected
     * depends on that index match.
     */
    private Quota[] quotas;
    /**
     * Coefficient inputs, one per AdjustType. Each is paired with the toolbar of the same suffix,
     * whose selected item supplies the operator.
     */
    private Text txtQuota;
    private Text txtRG;
    private Text txtJX;
    private Text txtCL;
    private Text txtZC;
    private Text txtSB;
    private Text txtRGF;
    private Text txtJXF;
    private Text txtCLF;

    /**
     * Operator toolbars built by createOperationToolBar, each holding the radio items ＋, －, ×, ÷
     * in that order. judgeCoef reads index 3 as the division item.
     */
    private ToolBar toolBarQuota;
    private ToolBar toolBarRG;
    private ToolBar toolBarJX;
    private ToolBar toolBarCL;
    private ToolBar toolBarZC;
    private ToolBar toolBarSB;
    private ToolBar toolBarRGF;
    private ToolBar toolBarJXF;
    private ToolBar toolBarCLF;

    /**
     * Check boxes that append [Z] or [S] markers to the quota and material expressions. btnJG adds
     * <JG> to the six quantity expressions.
     */
    private Button btnQuotaMainMate;
    private Button btnQuotaEquipment;
    private Button btnCLMainMate;
    private Button btnJG;
    //定额列表
    private Table quotaTable;
    private CheckboxTableViewer checkboxTableViewer;

    /**
     * Material codes to leave unadjusted. The list starts empty and is replaced whenever the
     * exclude dialog is confirmed. It is appended to the quantity expressions but not to the fee
     * ones.
     */
    private List<String> excludeMates;
    /**
     * Quotas that were checked when OK was pressed. initJGStatus also reads it to find the
     * project, so it is null until the first OK.
     */
    private List<Quota> selected;
    /**
     * Each expression string paired with its type. okPressed builds it and hands it to the adjust
     * command.
     */
    private Tuples<String,AdjustType> adjExprTuples;

    /**
     * For a single quota the shell style becomes trim plus primary-modal. Together with the hidden
     * list and the narrower size, this gives a compact one-item dialog. The length is read here,
     * so the array must not be null.
     */
    public AdjustRCJDialog(Shell parentShell,Quota... quotas) {
        super(parentShell);
        this.quotas = quotas;
        this.excludeMates = new ArrayList<>();
        if(quotas.length == 1){
            int style = SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL;
            super.setShellStyle(style);
        }

    }


    /**
     * Builds the adjustment grid and the quota list side by side in two columns.
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));

        addAdjustRCPCom(container);
        // 创建定额列表
        createQuotaList(container);

        // These listeners must be added after addAdjustRCPCom, because the toolbars and texts are
        // created there and are null before it. Clicking any operator item moves focus to that
        // row's coefficient text and selects it, so the number can be typed straight away.
        addToolBarListener(toolBarQuota, txtQuota);
        addToolBarListener(toolBarRG, txtRG);
        addToolBarListener(toolBarJX, txtJX);
        addToolBarListener(toolBarCL, txtCL);
        addToolBarListener(toolBarZC, txtZC);
        addToolBarListener(toolBarSB, txtSB);

        addToolBarListener(toolBarRGF, txtRGF);
        addToolBarListener(toolBarJXF, txtJXF);
        addToolBarListener(toolBarCLF, txtCLF);

        //清空容器的Tab顺序
        Control[] tabList = new Control[0];
        // An empty tab list on the outer container keeps the quota list out of tab traversal. The
        // adjustment group sets its own order over the nine texts.
        container.setTabList(tabList);
        return container;
    }

    /**
     * 添加ToolBar选择事件监听
     * @param toolBar
     * @param text
     */
    private void addToolBarListener(ToolBar toolBar,final Text text) {
        // Every item in the toolbar gets the listener, including items disabled in fee or quota
        // rows.
        for (ToolItem toolItem : toolBar.getItems()) {
            toolItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    setTextFocus(text);
                }
            });
        }
    }

    /**
     * 创建定额列表Group
     * @param container
     */
    private void createQuotaList(Composite container) {
        Group group = new Group(container, SWT.NONE);
        group.setText("选择的定额列表");
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        group.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginTop = 5;
        gridLayout.marginLeft = 5;
        gridLayout.marginRight = 5;
        group.setLayout(gridLayout);

        // 构建全选、全不选图标按钮
        createSelectToolBar(group);

        // The checkbox viewer only supplies the table. Rows are filled directly as TableItems in
        // initializeQuotaTable, not through a content provider.
        checkboxTableViewer = CheckboxTableViewer.newCheckList(group, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        quotaTable = checkboxTableViewer.getTable();
        quotaTable.setLayoutData(new GridData(GridData.FILL_BOTH));

        initializeQuotaTable();
        // With one quota the group is hidden, but its single row is still created and checked, so
        // getSelected still returns that quota.
        if(quotas.length == 1){
            group.setVisible(false);
        }
    }

    /**
     * 构建全选、全不选图标按钮
     * @param group
     */
    private void createSelectToolBar(Group group) {

        // Toolbar above the list holding the check-all and uncheck-all items.
        ToolBar toolBar = new ToolBar(group,SWT.FLAT | SWT.RIGHT );
        toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        WidgetFactory.createToolItem(toolBar,"全选",ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Sets every quota row in the table to checked.
                setToolItemChecked(true);
            }
        });

        WidgetFactory.createToolItem(toolBar,"全不选",ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setToolItemChecked(false);
            }
        });
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The exclude button uses the custom id, so buttonPressed routes it to setExcludeMates. OK
        // is the default button and leads to okPressed.
        createButton(parent, SET_EXCLUDE_MATE_ID, "设置不调整的材料", false);
        createButton(parent, IDialogConstants.OK_ID, "换算(&A)", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "关 闭(&C)", false);
    }

    /**
     * 设置不调整的材料
     */
    private void setExcludeMates(){
        // With no quotas there are no materials to offer, so nothing opens.
        if(quotas == null || quotas.length == 0) return;
        List<Material> materials = new ArrayList<>();
        for(Quota quota:quotas){
            // Quotas without children are skipped before getChildren is read.
            if(quota.subSize() == 0) continue;
            List<BaseItem> children = quota.getChildren();
            for(BaseItem baseItem:children){
                // Only Content children carry a material; other child kinds are ignored. The
                // contains check keeps each material once across all quotas, so a material shared
                // by two quotas is listed once.
                if(baseItem instanceof Content){
                    Material material = ((Content)baseItem).getMaterial();
                    if(material != null && !materials.contains(material)){
                        materials.add(material);
                    }
                }
            }
        }

        // An empty collection means no quota had a material, so the user is told instead of being
        // shown an empty chooser.
        if(CollectionUtil.isEmpty(materials)){
            openInformation("定额中没有材料");
            return;
        }

        // The current exclusion list is passed in so earlier choices carry over. On cancel,
        // excludeMates keeps its previous contents.
        ExcludeMateDialog dialog = new ExcludeMateDialog(getShell(),materials,excludeMates);
        if(dialog.open() == OK){
            excludeMates = dialog.getExcludeMateCodes();
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The custom id opens the chooser and keeps the dialog open. OK and Cancel fall through to
        // the default handling.
        if(SET_EXCLUDE_MATE_ID == buttonId){
            setExcludeMates();
        }else{
            super.buttonPressed(buttonId);
        }
    }

    /**
     * 获取需要调整的定额列表
     * @return
     */
    private List<Quota> getSelected() {
        // Walks the rows by index and maps each checked row back to the quota at the same position
        // in quotas.
        List<Quota> selected = new ArrayList<>();
        TableItem[] items = quotaTable.getItems();
        for(int i=0;i<items.length;i++){
            TableItem item = items[i];
            if(item.getChecked()){
                selected.add(quotas[i]);
            }
        }
        return selected;
    }

    protected void okPressed() {
        // Steps run in a fixed order: selection, all-empty check, number check, expression
        // building. Each failure returns early and leaves the dialog open with its input intact.
        selected = getSelected();
        if (selected.isEmpty()) {
            DialogAssistant.openInfomation("请选择要执行调整的定额");
            return;
        }

        //如果所有调整系数都为空，则提示为空
        if(isAllCoefEmpty(txtQuota,txtRG,txtCL,txtZC,txtSB,txtJX,txtRGF,txtJXF,txtCLF)){
            DialogAssistant.openInfomation("请输入调整系数！");
            return;
        }

        //收集非空的调整系数（去除首尾空格）
        Tuples<String, AdjustType> numberTuples = fillAdjustNumLists();

        //验证数据，不为负数，除数不为0
        if (!validateNumber(numberTuples)) return;

        //生成调整表达式字符串
        adjExprTuples = fillAdjExpr(numberTuples);

        // Collects quotas the command could not adjust. It is passed into the command and read
        // only after run returns, where its size decides the message.
        List<Quota> errors = new ArrayList<>();
        ProgressDialog dialog = new ProgressDialog(getShell(),"调整人材机");
        try {
            // The runnable starts a task sized by the number of selected quotas. It wraps the
            // monitor in JobProgress so the command can report progress against it.
            dialog.run(true,false,new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("批量调整人材机中",selected.size());
                    IProgressTool progressTool = new JobProgress(monitor);
                    // The command receives the selected quotas, the built expressions and the
                    // errors list to fill.
                    execute(new AdjustQuotaRCJCommand(progressTool,selected,adjExprTuples,errors));
                    monitor.done();
                }
            });
            //提示错误的定额
            showErrorIfExist(errors);
        } catch (InvocationTargetException e) {
            // A failure inside the runnable shows a message, but the flow still goes on to
            // recalculation, clearing and closing below.
            e.printStackTrace();
            DialogAssistant.openInfomation("调整人材机失败！");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // selected is non-empty here because of the check at the top. Only the root of the first
        // selected quota is recalculated, and only when it is a Project.
        IBaseItem root = selected.get(0).getRoot();
        if(root instanceof Project){
            ((Project)root).calc();
        }
        //清空所有信息
        clearTextInfo();
        // Closes the dialog after the texts have been reset.
        super.okPressed();
    }

    /**
     * 提示整个过程中失败的定额
     * @param errors
     */
    private void showErrorIfExist(List<Quota> errors) {
        // An empty list shows a success notification. Otherwise the count is reported; for
        // example, two failures give "有2个换算失败！".
        if(CollectionUtil.isEmpty(errors)){
            Notifier.notifySuccess(ShellUtils.getActiveShell(),"添加换算成功！");
        }else{
            StringBuilder failMessage = new StringBuilder("有").append(errors.size()).append("个换算失败！");
            DialogAssistant.openInfomation(failMessage.toString());
        }
    }

    /**
     * 清空所有文本框内容
     */
    private void clearTextInfo() {
        // Resets only the nine texts and the owner-supplied box. Operator choices and the
        // main-material and equipment boxes keep their state.
        txtQuota.setText("");
        txtRG.setText("");
        txtJX.setText("");
        txtCL.setText("");
        txtZC.setText("");
        txtSB.setText("");

        txtRGF.setText("");
        txtCLF.setText("");
        txtJXF.setText("");

        initJGStatus();

        // Focus returns to the first coefficient row.
        txtQuota.setFocus();
    }
    /* 初始化甲供状态 */
    private void initJGStatus() {
        // Before any OK, the project comes from the active project view. After an OK, it comes
        // from the root of the first selected quota, cast to Project.
        Project project = null;
        if(CollectionUtil.isEmpty(selected)){
            project = ProjectViewUtils.getActiveProject();
        }else{
            IBaseItem root = selected.get(0).getRoot();
            project = (Project)root;
        }

        // In model mode the box is forced checked and locked; otherwise it is unchecked and
        // editable. This runs at creation and on every clear, so a manual choice is reset each
        // time.
        btnJG.setEnabled(!project.isInModel());
        btnJG.setSelection(project.isInModel());
    }

    /**
     *  是否所有调整系数都为空
     * @param texts
     * @return
     */
    private boolean isAllCoefEmpty(Text... texts){
        // Returns false at the first non-empty text, so true means all given texts are empty.
        for(Text text:texts){
            if(!StringUtil.isStringEmptyOrNull(text.getText())){
                return false;
            }
        }
        return true;
    }

    /**
     * 调整数据填充
     * @return
     */
    private Tuples<String,AdjustType> fillAdjustNumLists(){
        // Fixed pairing of type to text, in row order, so numberTuples come out in that same
        // order.
        Tuples<AdjustType,Text> tuples = Tuples.create();
        tuples.addTuple(AdjustType.QUOTA,txtQuota)
                .addTuple(AdjustType.RG,txtRG)
                .addTuple(AdjustType.JX,txtJX)
                .addTuple(AdjustType.CL,txtCL)
                .addTuple(AdjustType.ZC,txtZC)
                .addTuple(AdjustType.SB,txtSB)
                .addTuple(AdjustType.RGF,txtRGF)
                .addTuple(AdjustType.JXF,txtJXF)
                .addTuple(AdjustType.CLF,txtCLF);

        Tuples<String,AdjustType> numberTuples = Tuples.create();
        for (Tuple<AdjustType,Text> tuple:tuples){
            Text text = tuple.right();
            // Emptiness is tested on the raw text, but the trimmed value is stored. For example, "
            // 1.5 " in the labour row stores "1.5" with RG.
            if (!StringUtil.isStringEmptyOrNull(text.getText())){
                numberTuples.addTuple(text.getText().trim(),tuple.left());
            }
        }
        return numberTuples;
    }

    /**
     * 填充调整表达式（需正确符号的）
     * @param numberTuples
     */
    private Tuples<String,AdjustType> fillAdjExpr(Tuples<String,AdjustType> numberTuples){
        // The <JG> marker is computed once. It is appended to the six quantity expressions and
        // never to the fee ones.
        String exJG = (btnJG.getSelection() ? ("<JG>") : (""));
        Tuples<String,AdjustType> tuples = Tuples.create();
        for (Tuple<String,AdjustType> tuple : numberTuples) {
            StringBuilder adjExpr = new StringBuilder();
            // Absolute value of the parsed number, formatted by formatDecimalByDef. Validation has
            // already rejected negatives, so the sign of an adjustment comes only from the
            // operator.
            String coef = StringUtil.formatDecimalByDef(Math.abs(Double.valueOf(tuple.left())));
            switch (tuple.right()) {
                case QUOTA://定额
                    // Quota expressions have no letter prefix. For example, × with "1.1" and the
                    // default main-material box gives "*", the formatted coefficient, "[Z]", then
                    // <JG> if checked and the exclusion part.
                    adjExpr.append(new StringBuilder() .append(getOperator(toolBarQuota)).append(coef).toString());
                    if (btnQuotaMainMate.getSelection()){// 含主材
                        adjExpr.append("[Z]");
                    }
                    if (btnQuotaEquipment.getSelection()){// 定额含设备
                        adjExpr.append("[S]");
                    }
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case RG://人工
                    // Labour example: ÷ with "2" gives "R/" and the formatted 2, then "<JG>" if
                    // the box is checked, then the exclusion part from QuotaAdjustUtil.
                    adjExpr.append(new StringBuilder("R")
                            .append(getOperator(toolBarRG)).append(coef).toString());
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case JX://机械
                    adjExpr.append(new StringBuilder("J")
                            .append(getOperator(toolBarJX)).append(coef).toString());
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case CL://材料
                    adjExpr.append(new StringBuilder("C")
                            .append(getOperator(toolBarCL)).append(coef).toString());
                    // Only the material row has its own main-material box. The main-material row
                    // itself gets no [Z].
                    if (btnCLMainMate.getSelection()){//含主材
                        adjExpr.append("[Z]");
                    }
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case ZC://主材
                    adjExpr.append(new StringBuilder("Z")
                            .append(getOperator(toolBarZC)).append(coef).toString());
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case SB://设备
                    // Same shape as the other quantity rows: letter, operator, coefficient, then
                    // the JG and exclusion suffixes.
                    adjExpr.append(new StringBuilder("S")
                            .append(getOperator(toolBarSB)).toString()).append(coef);
                    adjExpr.append(exJG);
                    adjExpr.append(QuotaAdjustUtil.buildExcludes(excludeMates));
                    break;
                case RGF://人工费
                    // Fee expressions are a bracketed tag, an operator and a coefficient, with no
                    // JG or exclusion suffix. For example, "[RGF]+" followed by the formatted
                    // coefficient.
                    adjExpr.append(new StringBuilder("[RGF]").append(getOperator(toolBarRGF)).append(coef).toString());
                    break;
                case CLF://材料费
                    adjExpr.append(new StringBuilder("[CLF]").append(getOperator(toolBarCLF)).append(coef).toString());
                    break;
                case JXF://机械费
                    adjExpr.append(new StringBuilder("[JXF]").append(getOperator(toolBarJXF)).append(coef).toString());
                    break;
            }
            // Each listed type yields a non-empty string, so only a type without a case here would
            // be dropped.
            if (!StringUtil.isStringEmptyOrNull(adjExpr.toString())) {
                tuples.addTuple(adjExpr.toString(),tuple.right());
            }
        }
        return tuples;
    }

    /**
     * 验证数据是否负数
     * @param numberTuples
     * @return
     */
    private boolean validateNumber(Tuples<String,AdjustType> numberTuples){
        // Stops at the first invalid field, so only one message is shown and focus lands on that
        // field.
        for(Tuple<String,AdjustType> tuple:numberTuples){
            double number = 1;
            switch(tuple.right()){
                case QUOTA:
                    number = judgeCoef(tuple,toolBarQuota,txtQuota);
                    break;
                case RG:
                    number = judgeCoef(tuple,toolBarRG,txtRG);
                    break;
                case JX:
                    number = judgeCoef(tuple,toolBarJX,txtJX);
                    break;
                case CL:
                    number = judgeCoef(tuple,toolBarCL,txtCL);
                    break;
                case ZC:
                    number = judgeCoef(tuple,toolBarZC,txtZC);
                    break;
                case SB:
                    number = judgeCoef(tuple,toolBarSB,txtSB);
                    break;
                case RGF:
                    number = judgeCoef(tuple, toolBarRGF, txtRGF);
                    break;
                case CLF:
                    number = judgeCoef(tuple,toolBarCLF,txtCLF);
                    break;
                case JXF:
                    number = judgeCoef(tuple,toolBarJXF,txtJXF);
                    break;
                default:
                    return false;
            }
            // -1 is the failure value from judgeCoef. Negatives are rejected there, so an accepted
            // coefficient can never equal -1.
            if(NumberUtil.sameDouble(number, -1D)){
                return false;// 验证失败
            }
        }
        return true;
    }

    /**
     * 获取工具条选中的运算符
     * @param toolBar
     * @return
     */
    private String getOperator(ToolBar toolBar) {
        // Scans in toolbar order ＋, －, ×, ÷ and returns the ASCII operator of the first selected
        // item, so the earliest selected item wins. Returns null when none is selected.
        ToolItem[] toolItems = toolBar.getItems();
        for (ToolItem toolItem : toolItems) {
            if (toolItem.getSelection()) {
                // Full-width symbols shown on the toolbar are mapped to the ASCII characters used
                // in the expression string.
                if (toolItem.getText().equals("＋")) {
                    return "+";
                } else if (toolItem.getText().equals("－")) {
                    return "-";
                } else if (toolItem.getText().equals("×")) {
                    return "*";
                } else if (toolItem.getText().equals("÷")) {
                    return "/";
                }
            }
        }
        return null;
    }

    /**
     * 调整系数验证
     * @param tuple
     * @param toolBar
     * @param text
     * @return
     */
    private double judgeCoef(Tuple<String,AdjustType> tuple,ToolBar toolBar,Text text) {
        //调整数，必须为非负数
        double number = 1;
        // Non-numeric input such as "abc" throws here. The non-negative message is shown, the text
        // is focused and -1 is returned.
        try {
            number = Double.valueOf(tuple.left());
        } catch (NumberFormatException e) {
            openInformation("请输入非负数。");
            setTextFocus(text);
            return -1D;
        }
        // A negative value fails. Zero passes unless the divide item at index 3 is selected, so
        // "0" with ÷ fails while "0" with × is accepted.
        if (number < 0) {
            openInformation("请输入非负数。");
            setTextFocus(text);
            return -1D;
        } else if (toolBar.getItem(3).getSelection()
                && NumberUtil
                .doubleIsZero(number)) {
            openInformation("除数不能为0,请输入正数。");
            setTextFocus(text);
            return -1D;
        }
        return number;
    }

    //设置文本框获取焦点
    private void setTextFocus(Text text) {
        // Selecting before focusing lets the next keystroke replace the old value.
        text.selectAll();
        text.setFocus();
    }

    //定额列表构建
    private void initializeQuotaTable() {

        // A single column holds the "code：name" text and starts 200 pixels wide.
        TableColumn column = new TableColumn(quotaTable, SWT.CHECK);
        column.setWidth(200);

        quotaTable.addListener(SWT.Resize,new Listener() {
            public void handleEvent(Event event) {
                // On resize the column follows the table's client width but never drops below 200.
                quotaTable.getColumn(0).setWidth(Math.max(quotaTable.getClientArea().width,200));
            }
        });

        for(Quota quota:quotas){
            TableItem item = new TableItem(quotaTable, SWT.NONE);
            String code = StringUtil.getStringWhetherNull(quota.getCode());
            String name = StringUtil.getStringWhetherNull(quota.getName());
            // The code is padded on the right to ten characters so names line up. For example,
            // "A1-1" is followed by six spaces, then the full-width colon and the name.
            item.setText(String.format("%-10s：%s",code,name));
            // Every row starts checked, so OK without touching the list adjusts all quotas.
            item.setChecked(true);
        }
    }

    //调整人材机组件整合
    private void addAdjustRCPCom(Composite container) {
        // Group holding every adjustment row. It does not grab extra width, so the quota list gets
        // the spare space.
        Group group = new Group(container, SWT.NONE);
        group.setText("调整");
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = false;
        group.setLayoutData(gridData);
        // Six columns. Each row uses a label, an operator toolbar, a two-column text and two
        // trailing cells, so every row builder must fill exactly six cells or later rows shift.
        GridLayout gridLayout = new GridLayout(6, false);
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 10;
        group.setLayout(gridLayout);


        // Rows must be created in this order because the grid places children one after another.
        createTopInfoRow(group);
        createQuotaRow(group);
        createRGRow(group);
        createJXRow(group);

        createCLRow(group);
        createZCRow(group);
        createSBRow(group);

        // 中间分隔说明行
        Label lblBlank = new HLabel(group, SWT.NONE);
        lblBlank.setText("以下换算增加其他人工费、其他机械费、其他材料费");
        lblBlank.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 6, 1));
        // 人工费
        createRGFRow(group);

        createJXFRow(group);
        // 材料费
        createCLFRow(group);

        // The key and focus listeners reference all nine texts, so this must run after the last
        // row is built.
        buildKeyEvent();

        // Tab moves through the nine coefficient texts only, skipping toolbars and check boxes.
        Control[] tabList = new Control[] { txtQuota, txtRG, txtJX,
                txtCL, txtZC, txtSB,txtRGF, txtJXF, txtCLF };
        group.setTabList(tabList);
    }

    /**
     * Machinery-fee row: label, operator toolbar limited to add or subtract, two-column text, and
     * two filler cells.
     */
    private void createJXFRow(Group group) {
        // 机械费
        Label lbl = new HLabel(group, SWT.NONE);
        lbl.setText("机械费");
        lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarJXF = createOperationToolBar(group);
        toolBarJXF.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // Fee rows allow only ＋ and －, and ＋ is selected. Because getOperator takes the first
        // selected item, "+" is returned even if × also stays selected.
        for (ToolItem toolItem : toolBarJXF.getItems()) {
            if ("＋".equals(toolItem.getText())) {
                toolItem.setSelection(true);
                toolItem.setEnabled(true);
            } else {
                toolItem.setEnabled("－".equals(toolItem.getText()));
            }
        }
        // 系数
        txtJXF = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtJXF.setText("");
        txtJXF.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Material-fee row, built the same way as the other fee rows.
     */
    private void createCLFRow(Group group) {
        // 材料费
        Label lbl = new HLabel(group, SWT.NONE);
        lbl.setText("材料费");
        lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarCLF = createOperationToolBar(group);
        toolBarCLF.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        for (ToolItem toolItem : toolBarCLF.getItems()) {
            if ("＋".equals(toolItem.getText())) {
                toolItem.setSelection(true);
                toolItem.setEnabled(true);
            } else {
                toolItem.setEnabled("－".equals(toolItem.getText()));
            }
        }
        // 系数
        txtCLF = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtCLF.setText("");
        txtCLF.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Labour-fee row, the first fee row under the separator label.
     */
    private void createRGFRow(Group group) {
        // 人工费
        Label lblRG = new HLabel(group, SWT.NONE);
        lblRG.setText("人工费");
        lblRG.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarRGF = createOperationToolBar(group);
        toolBarRGF.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        for (ToolItem toolItem : toolBarRGF.getItems()) {
            if ("＋".equals(toolItem.getText())) {
                toolItem.setSelection(true);
                toolItem.setEnabled(true);
            } else {
                toolItem.setEnabled("－".equals(toolItem.getText()));
            }
        }
        // 系数
        txtRGF = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtRGF.setText("");
        txtRGF.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * 上方位置信息
     * @param group
     */
    private void createTopInfoRow(Group group) {
        // 说明:
        Label lblInfo = new HLabel(group, SWT.NONE);
        // Info line spanning all six columns.
        lblInfo.setText("说明：只对系数不为空的项目进行调整。");
        lblInfo.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));
        // 空列，占用第一列
        Label lblBlank = new HLabel(group, SWT.NONE);
        lblBlank.setText("");
        lblBlank.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        Label lblOperation = new HLabel(group, SWT.NONE);
        lblOperation.setText("运算符");
        lblOperation.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
        // 系数
        Label lblNum = new HLabel(group, SWT.NONE);
        lblNum.setText("系数");
        lblNum.setLayoutData(
                new GridData(SWT.END, SWT.CENTER, false, true, 1, 1));
        // 清除按钮
        Button btnClean = new HButton(group, SWT.PUSH);
        btnClean.setText("清空");
        btnClean.setToolTipText("清空系数");
        btnClean.setLayoutData(
                new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1));
        // Clear resets the texts and the owner-supplied box and refocuses the quota text.
        btnClean.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                clearTextInfo();
            }
        });
        // 不调整甲供材料复选框
        btnJG = WidgetFactory.createCheckButton(
                group, "不调整甲供材料", null);
        btnJG.setLayoutData(
                new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 2, 1));
        // Called here so the box reflects the project at once. selected is still null, so the
        // active project is used.
        initJGStatus();
    }

    /**
     * Material row; its main-material box spans the last two cells.
     */
    private void createCLRow(Group group) {
        // 材料用量
        Label lblCL = new HLabel(group, SWT.NONE);
        lblCL.setText("材料用量");
        lblCL.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarCL = createOperationToolBar(group);
        toolBarCL.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 系数
        txtCL = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtCL.setText("");
        txtCL.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 含主材复选框
        btnCLMainMate = new HButton(group, SWT.CHECK);
        btnCLMainMate.setText("含主材");
        btnCLMainMate.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
    }

    /**
     * Machinery-quantity row with all four operators enabled and × preselected.
     */
    private void createJXRow(Group group) {
        // 机械用量
        Label lblJX = new HLabel(group, SWT.NONE);
        lblJX.setText("机械用量");
        lblJX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarJX = createOperationToolBar(group);
        toolBarJX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 系数
        txtJX = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtJX.setText("");
        txtJX.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Main-material row, filled with two empty cells.
     */
    private void createZCRow(Group group) {
        // 主材用量
        Label lblJX = new HLabel(group, SWT.NONE);
        lblJX.setText("主材用量");
        lblJX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarZC = createOperationToolBar(group);
        toolBarZC.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 系数
        txtZC = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtZC.setText("");
        txtZC.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Equipment row, filled with two empty cells.
     */
    private void createSBRow(Group group) {
        // 设备用量
        Label lblJX = new HLabel(group, SWT.NONE);
        lblJX.setText("设备用量");
        lblJX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarSB = createOperationToolBar(group);
        toolBarSB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 系数
        txtSB = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtSB.setText("");
        txtSB.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Labour-quantity row, filled with two empty cells.
     */
    private void createRGRow(Group group) {
        // 人工用量
        Label lblRG = new HLabel(group, SWT.NONE);
        lblRG.setText("人工用量");
        lblRG.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarRG = createOperationToolBar(group);
        toolBarRG.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 系数
        txtRG = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtRG.setText("");
        txtRG.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 空位
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
    }

    /**
     * Quota row, whose last two cells hold the main-material and equipment boxes.
     */
    private void createQuotaRow(Group group) {
        // 定额
        Label lblQuota = new HLabel(group, SWT.NONE);
        lblQuota.setText("定额");
        lblQuota.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 操作符
        toolBarQuota = createOperationToolBar(group);
        toolBarQuota.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // The quota row only scales, so ＋ and － are disabled, leaving × (preselected) and ÷.
        for (ToolItem toolItem : toolBarQuota.getItems()) {
            toolItem.setEnabled(toolItem.getText()
                    .equals("×") || toolItem.getText().equals("÷"));
        }
        // 系数
        txtQuota = new HText(group, SWT.BORDER | SWT.RIGHT);
        txtQuota.setText("");
        txtQuota.setFocus();
        txtQuota.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
        // 含主材复选框
        btnQuotaMainMate = new HButton(group, SWT.CHECK);
        btnQuotaMainMate.setText("含主材");
        // Main material is included by default for the quota row.
        btnQuotaMainMate.setSelection(true);
        btnQuotaMainMate.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // 定额含设备复选框
        btnQuotaEquipment = new Button(group, SWT.CHECK);
        btnQuotaEquipment.setText("含设备");
        btnQuotaEquipment.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
    }

    /**
     * Item order matters: judgeCoef treats index 3 as division, and getOperator returns the first
     * selected item in this order.
     */
    private ToolBar createOperationToolBar(Group group) {
        // 操作符
        ToolBar toolBar = new ToolBar(group, SWT.HORIZONTAL);
        // 加
        ToolItem tolItmPlus = new ToolItem(toolBar, SWT.RADIO);
        tolItmPlus.setText("＋");
        // 减
        ToolItem tolItmMinus = new ToolItem(toolBar, SWT.RADIO);
        tolItmMinus.setText("－");
        // 乘
        ToolItem tolItmMulti = new ToolItem(toolBar, SWT.RADIO);
        tolItmMulti.setText("×");
        // × is selected by default in every row; fee rows additionally select ＋.
        tolItmMulti.setSelection(true);
        // 除
        ToolItem tolItmDivide = new ToolItem(toolBar, SWT.RADIO);
        tolItmDivide.setText("÷");
        return toolBar;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Point getInitialSize() {
        // The wider size leaves room for the visible quota list; a single quota gets the narrow
        // size.
        if(quotas.length > 1){
            return new Point(720, 500);
        }else{
            return new Point(385, 500);
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = "调整人材机";
        if(quotas.length == 1){
            // For example, three quotas give "调整人材机(选择3条定额)", and one gives the title followed by
            // its code and name in parentheses.
            title = String.format("%s(%s %s)",title,quotas[0].getCode(),quotas[0].getName());
        }else{
            title = String.format("%s(选择%d条定额)",title,quotas.length);
        }
        newShell.setText(title);
    }


    /**
     * Builds a key listener that, on Enter, moves focus to the given target text. It passes every
     * key event to EventUtil.inputDigit.
     */
    private KeyAdapter addKeyEvent(final Text text) {
        return new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                char c = e.character;
                // The target is the next row's text. selectAll lets the user overwrite its value
                // right away.
                if (c == SWT.CR) {
                    text.selectAll();
                    text.setFocus();
                }
                EventUtil.inputDigit(e);
            }

        };
    }

    private FocusListener addFocusListener(final Text text) {
        return new FocusListener() {
            public void focusLost(FocusEvent e) {
            }

            public void focusGained(FocusEvent e) {
                text.selectAll();
            }

        };
    }

    /**
     * 添加键盘事件处理
     */
    private void buildKeyEvent() {
        // Enter chains Quota → RG → JX → CL → back to Quota, and RGF → JXF → CLF → Quota. ZC and
        // SB get no key or focus listener here.
        txtQuota.addKeyListener(addKeyEvent(txtRG));
        txtRG.addKeyListener(addKeyEvent(txtJX));
        txtJX.addKeyListener(addKeyEvent(txtCL));
        txtCL.addKeyListener(addKeyEvent(txtQuota));

        // Tabbing or clicking into these texts selects their whole content.
        txtQuota.addFocusListener(addFocusListener(txtQuota));
        txtRG.addFocusListener(addFocusListener(txtRG));
        txtJX.addFocusListener(addFocusListener(txtJX));

        txtCL.addFocusListener(addFocusListener(txtCL));

        txtRGF.addKeyListener(addKeyEvent(txtJXF));
        txtJXF.addKeyListener(addKeyEvent(txtCLF));
        txtCLF.addKeyListener(addKeyEvent(txtQuota));

        txtRGF.addFocusListener(addFocusListener(txtRGF));
        txtJXF.addFocusListener(addFocusListener(txtJXF));
        txtCLF.addFocusListener(addFocusListener(txtCLF));

    }

    /**
     * 设置定额列表所有行的勾选状态
     * @param checkedFlag
     */
    private void setToolItemChecked(boolean checkedFlag){
        // Sets the check state of every quota row in the table.
        TableItem[] items = quotaTable.getItems();
        for(TableItem item:items){
            item.setChecked(checkedFlag);
        }
    }

    /**
     * One value per input row. fillAdjustNumLists, validateNumber and fillAdjExpr each map or
     * switch over it, so a new value needs a text, a toolbar and a case in all three.
     */
    public enum AdjustType {
        QUOTA,// 定额
        RG,// 人工
        JX,// 机械
        CL,// 材料
        ZC,// 主材
        SB,// 设备
        RGF,// 人工费
        CLF,// 材料费
        JXF;// 机械费
    }
}
