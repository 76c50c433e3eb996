/*
 * Dialog that copies prices from source quotas onto the target quotas the user has ticked, grouped
 * in one MacroCommand. It splits the area between ApplyPriceLeftComposite and
 * ApplyPriceRightComposite, makes the right panel a property-change listener of the left, and
 * gives both the project that owns currentItem. Ticked targets live in ApplyQuotaPriceManager's
 * static map; on OK, doApply reads each left-panel quota's targets from that map and builds one
 * price command per target. close clears the map, so ticks never carry over to the next opening.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.quota.ModifyListingQuotaPriceCommand;
import com.drametia.atom.shell.command.quotaconv.ReverseContentCommand;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * 应用议价到相同定额的对话框
 */
public class ApplyPriceToSameQuotaDialog extends CommonDialog {
    /**
     * 当前选中的条目
     */
    private CostItem currentItem;
    /**
     * 左侧树
     */
    private ApplyPriceLeftComposite leftComposite;

    /**
     * Right panel, which receives the left panel's property changes.
     */
    private ApplyPriceRightComposite rightComposite;

    /**
     * 选中的定额
     */
    private List<Quota> selectQuotas;

    /**
     * Both arguments are only stored; they are first used when the dialog area is created.
     */
    public ApplyPriceToSameQuotaDialog(Shell parentShell, List<Quota> selectQuotas, CostItem currentItem) {
        super(parentShell);
        this.currentItem = currentItem;
        this.selectQuotas = selectQuotas;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite com1 = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.fillDefaults().extendedMargins(5, 5, 15, 0).applyTo(com1);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(com1);//把上面内容撑开

        HSimpleSashForm sashForm = new HSimpleSashForm(com1, SWT.LEFT | SWT.HORIZONTAL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);

        leftComposite = new ApplyPriceLeftComposite(sashForm, currentItem);

        rightComposite = new ApplyPriceRightComposite(sashForm);
        // Registered before initData runs, so any change the left panel raises while being filled
        // can reach the right panel.
        leftComposite.addPropertyChangeListener(rightComposite);
        initData();
        // Weights 65 and 85 give the left panel about 43% of the width (65 of 150).
        sashForm.setWeights(new int[] { 65, 85 });
        // Returns the sash form rather than the outer composite.
        return sashForm;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // May be null when currentItem's root is not a Project; both panels then receive null.
        Project project = getProject();
        leftComposite.setProject(project);
        leftComposite.setSelectQuotas(selectQuotas);

        rightComposite.setProject(project);
    }

    /**
     * 获取当前的工程
     * 
     * @return
     */
    private Project getProject() {
        // currentItem must be non-null, as its root is read directly.
        IBaseItem root = currentItem.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }
        return (Project) root;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量应用议价到相同定额");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK_ID button routes to okPressed; neither button is the default button.
        Button btnApply = createButton(parent, IDialogConstants.OK_ID, "确定", false);
        btnApply.setImage(ShareIcons.getIcons("ok.png"));
        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
        btnCancel.setImage(ShareIcons.getIcons("cancel.png"));
    }

    @Override
    protected Point getInitialSize() {
        return new Point(950, 600);
    }

    @Override
    public boolean close() {
        // Runs on every close, cancel or successful OK, so ticked associations are discarded each
        // time.
        leftComposite.removePropertyChangeListener(rightComposite);
        ApplyQuotaPriceManager.clear();
        return super.close();
    }

    /**
     * 确定按钮触发事件
     */
    @Override
    protected void okPressed() {
        // When doApply returns false the dialog stays open for the user to tick targets.
        if (!doApply()) {
            return;
        }
        DialogAssistant.openInfomation("成功应用议价!");

        super.okPressed();
    }

    /**
     * 应用
     * 
     * @return
     */
    private boolean doApply() {
        List<Quota> currentInputs = leftComposite.getCurrentInputs();
        if (CollectionUtil.isEmpty(currentInputs)) {
            // No inputs count as success, so okPressed shows its message and closes without
            // running a command.
            return true;//自动关闭对话框
        }
        if (!hasCheckQuota(currentInputs)) {
            DialogAssistant.openInfomation("请选择需要应用的定额!");
            return false;//未选择定额，不关闭对话框
        }
        MacroCommand macroCommand = new MacroCommand("批量应用议价到相同定额");
        for (Quota quota : currentInputs) {
            // Targets are looked up under the source quota; sources with nothing ticked are
            // skipped.
            List<CheckQuota> checkQuotas = ApplyQuotaPriceManager.getQuota2CheckQuotasMap().get(quota);
            if (CollectionUtil.isEmpty(checkQuotas)) {
                continue;
            }

            // The reverse flag comes from the source quota and is applied to each of its targets
            // together with the source's price.
            boolean isReverse = quota.isReversePrice();

            for (CheckQuota checkQuota : checkQuotas) {

                Quota applyQuota = checkQuota.getQuota();

                UndoableCommand command = modifyQuotaPrice(applyQuota, quota.getPrice(), isReverse);
                if (command == null) {
                    continue;
                }
                macroCommand.addCommands(command);

            }

        }

        // All collected commands run together as one MacroCommand.
        this.execute(macroCommand);
        return true;
    }

    /**
     * 是否选中定额
     * 
     * @param currentInputs
     * @return
     */
    private boolean hasCheckQuota(List<Quota> currentInputs) {
        // Returns true as soon as any input has a non-empty list of ticked targets.
        if (CollectionUtil.isEmpty(currentInputs)) {
            return false;
        }
        for (Quota quota : currentInputs) {
            List<CheckQuota> values = ApplyQuotaPriceManager.getQuota2CheckQuotasMap().get(quota);
            if (!CollectionUtil.isEmpty(values)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用定额的单价
     * 
     * @param quota
     * @param newValue 新的单价
     * @param isReverse 是否反算
     * @return
     */
    private UndoableCommand modifyQuotaPrice(Quota quota, Double newValue, boolean isReverse) {

        // The calc-type flag depends on the target: on the reverse path it is set when the target
        // uses CONSULTED_PRICE, otherwise when it uses TOTAL_PRICE. For a non-reverse source, a
        // TOTAL_PRICE target gets ModifyListingQuotaPriceCommand(target, price, true) and a
        // UNIT_PRICE target gets the same command with false.
        boolean isModifyType = false;
        if (isReverse) {

            //只有原来的计算方式为议价才需要处理
            if (CalcType.CONSULTED_PRICE == quota.getCalcType()) {
                isModifyType = true;
            }

            return new ReverseContentCommand(quota, newValue, isModifyType);
        }
        else {
            if (CalcType.TOTAL_PRICE == quota.getCalcType()) {
                isModifyType = true;
            }

            return new ModifyListingQuotaPriceCommand(quota, newValue, isModifyType);
        }
    }

}
