/*
 * Collects the general paste options for pasting clipboard content into the target's project, and
 * writes them into the shared ClipBoardOptionContext. createControl builds the option groups in a
 * fixed top-to-bottom order. Some groups appear only under conditions: a different material
 * library, a SpecListing clipboard, or a differing quota area, policy files or EXCLUDE_JG flag.
 * saveBasicOption copies the widget states into the context and runs on every getNextPage call.
 * Ticking the material-library box converts the clipboard materials inside the wizard container's
 * progress runner, and showing the page resets the paste-material handler to step 0.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext.AdjustQtyOption;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext.ConflictOption;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext.PastePositionOption;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.shell.speclisting.ProjectCalculationUtil;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.atom.transfer.setting.MateDest.MateDB;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BasicWizardPage extends WizardPage {
    /**
     * Option object shared with the rest of the paste flow; saveBasicOption writes most values
     * here, and createPolicySetting sets the apply-policy flag directly.
     */
    private ClipBoardOptionContext context;

    private HButton btnAutoListing;

    private HButton btnResetQty;

    private HButton btnSame;

    private HButton btnConflict;

    private HButton btnRemainQuotaQFLB;

    private HButton btnRemainQuotaCostTab;

    private HButton btnCopy;

    private HButton btnProject;

    private HButton btnApplyPolicy;

    private HButton btnHoldSepcFee;

    private HButton btnPasteBefore;

    private HButton btnPasteAfter;

    private HButton btnAdjustQty;

    /**
     * Material destination of the target's project, built once in the constructor and compared by
     * source key with the clipboard model's destination.
     */
    private MateDest desMateDest;

    /**
     * Clipboard content being pasted; its class type, quota area, policies and material
     * destination decide which groups are shown.
     */
    private ClipModel model;

    private Project project;

    private BaseItem target;

    public BasicWizardPage(ClipBoardOptionContext context, BaseItem target, ClipModel model) {
        super("Basic");
        this.setTitle("常规选项");
        this.setDescription("粘贴对象参数设置");
        this.context = context;
        this.model = model;
        this.target = target;
        // The target's root must be a Project, otherwise this cast throws ClassCastException.
        project = (Project)target.getRoot();
        desMateDest = MateDestUtil.createDestFrom(project);
    }

    /**
     * 材料库是否不同，若不同需进行转换
     */
    private void doMateDBTrans() {
        // Nothing to convert when either side has no material destination.
        if (model.getMateDest() == null || desMateDest == null) {
            return;
        }
        // Source keys are compared ignoring case here, so keys differing only in case count as the
        // same library.
        if (model.getMateDest().getSourceKey().equalsIgnoreCase(desMateDest.getSourceKey())) {
            return;
        }
        // Codes are filled while the model still holds its old destination; swapping the
        // destination first would lose the source library the codes come from.
        MateCodeUtil.fillMateCodes(model.getMateDest(), model.getMaterialList());
        // After this the model's key matches the project's, so a repeated call returns at the key
        // check above.
        model.setMateDest(desMateDest.newCopy());
    }

    @Override
    public void createControl(Composite parent) {

        // Each create call adds its group to this container, so the call order below is the
        // on-screen order.
        Composite cmpContainer = new HComposite(parent, SWT.NONE);
        cmpContainer.setLayout(new GridLayout());

        createListingAndQuotaSetting(cmpContainer);

        createDiffMateDBSetting(cmpContainer);

        createSameMaterialSetting(cmpContainer);

        createConflictMateSetting(cmpContainer);

        createPolicySetting(cmpContainer);

        createSpecListingFeeSetting(cmpContainer);

        createQuotaSetting(cmpContainer);

        setControl(cmpContainer);
    }

    protected void createPastePositionSetting(Composite cmpContainer) {
        // Compares exact runtime classes, so a subclass of the clipboard type does not get the
        // position radios; without them btnPasteBefore stays null and saveBasicOption leaves the
        // position option untouched.
        if(target.getClass() == model.getClipClassType()) {
            HGroup grpContainer = WidgetFactory.createGroup(cmpContainer, "粘贴位置设置", 2, false);
            grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            this.btnPasteBefore = WidgetFactory.createRadioButton(grpContainer, 
                    "选择对象之前", null, true);
            btnPasteBefore.setLayoutData(
                    new GridData(SWT.LEFT, SWT.CENTER, true, false));

            this.btnPasteAfter = WidgetFactory.createRadioButton(grpContainer, 
                    "选择对象之后", null);
            btnPasteAfter.setLayoutData(
                    new GridData(SWT.LEFT, SWT.CENTER, true,false));
            grpContainer.setToolTipText("该选项适用于剪切板工程类型与粘贴工程类型相同");
        }
    }

    private void createPolicySetting(Composite cmpContainer) {
        List<PolicyFile> lastPolicyFiles = project.getExecutor().getLastPolicyFiles();
        // The group appears when the quota areas differ, the policy file sets differ, or only one
        // project excludes EXCLUDE_JG; it has only a label, no choice.
        if( !project.getCostQuotaArea().equals(model.getCostQuotaArea())||
                  PolicyAssistant.hasDifferFiles(lastPolicyFiles, model.getPolicys())||
                  hasDifferJGJR()
                ){
            HGroup group = WidgetFactory.createGroup(cmpContainer, "政策文件设置", 1, false);
            group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            new HLabel(group, SWT.NONE).setText("政策文件将根据当前工程进行调整");
            // With no button to read, apply-policy is forced on here; saveBasicOption overrides it
            // only if btnApplyPolicy exists.
            context.setAppyPolicy(true);
            
        }
    }
    
    private boolean hasDifferJGJR(){
        Project modeProject = model.getProject();
        if(modeProject==null||project==null){
            return false;
        }
        // XOR of the two EXCLUDE_JG flags, each defaulting to false: current true and clipboard
        // unset gives true ^ false = true, while both true gives false.
        return   project.getProjectParam().getBoolParam("EXCLUDE_JG", false)^modeProject.getProjectParam().getBoolParam("EXCLUDE_JG", false);
    }
    private void createQuotaSetting(Composite cmpContainer) {
        HGroup grpContainer = new HGroup(cmpContainer, SWT.NONE);
        grpContainer.setText("定额取费设置");
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(2, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        grpContainer.setLayout(layout);
        // Defaults: keep the clipboard fee category off, keep independent fee tables on.
        this.btnRemainQuotaQFLB = WidgetFactory.createCheckButton(grpContainer, 
                    "保持剪切板中定额取费类别", false, null);
        this.btnRemainQuotaQFLB.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,false));
        
        this.btnRemainQuotaCostTab = WidgetFactory.createCheckButton(grpContainer, 
                    "保留独立取费定额费用表", true, null);
        this.btnRemainQuotaCostTab.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        // When the clipboard manager reports a different cost quota for this project, both boxes
        // start cleared.
        if(ClipBoardManager.getInstance().hasDifCostQutoa(project)){
            this.btnRemainQuotaQFLB.setSelection(false);
            this.btnRemainQuotaCostTab.setSelection(false);
        }
    }

    private void createSpecListingFeeSetting(Composite parent) {
        // Only a SpecListing clipboard gets this group; otherwise btnHoldSepcFee stays null and
        // saveBasicOption skips it.
        if(this.model.getClipClassType() == SpecListing.class) {
            HGroup grpContainer = new HGroup(parent, SWT.NONE);
            grpContainer.setText("取费设置");
            GridLayout layout = new GridLayout(1, true);
            layout.marginHeight = 10;
            layout.marginWidth = 10;
            grpContainer.setLayout(layout);
            grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            btnHoldSepcFee = WidgetFactory.createCheckButton(grpContainer, "保持剪切板中分部工程独立取费", false, null);
            // With differing quota areas the box is disabled at its default of unticked, so false
            // is saved.
            if( !project.getCostQuotaArea().equals(model.getCostQuotaArea())){
                btnHoldSepcFee.setEnabled(false);
            }
            
        }
    }

    private void createConflictMateSetting(Composite parent) {
        HGroup grpContainer = new HGroup(parent, SWT.NONE);
        grpContainer.setText("冲突材料设置");

        GridLayout layout = new GridLayout(3, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        grpContainer.setLayout(layout);

        // Three radios in one group; re-encode starts selected, and saveBasicOption maps project
        // to DES, clipboard to SRC and anything else to RECODE.
        btnConflict = WidgetFactory.createRadioButton(grpContainer, 
                "重编码剪切板材料", null, true);
        btnConflict.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, true, false));

        btnProject = WidgetFactory.createRadioButton(grpContainer, 
                "取当前工程材料", null);
        btnProject.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
                false));

        btnCopy = WidgetFactory.createRadioButton(grpContainer, 
                "取剪切板材料", null);
        btnCopy.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private void createSameMaterialSetting(Composite parent) {
        HGroup grpContainer = new HGroup(parent, SWT.NONE);
        grpContainer.setText("相同材料设置");

        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        grpContainer.setLayout(layout);
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Starts ticked; the box spans both layout columns.
        btnSame = WidgetFactory.createCheckButton(grpContainer, "自动合并相同材料",
                true, null);
        btnSame.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    }

    private void createListingAndQuotaSetting(Composite parent) {
        HGroup grpContainer = new HGroup(parent, SWT.NONE);
        grpContainer.setText("清单定额设置");
        GridLayout layout = new GridLayout(3, true);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        grpContainer.setLayout(layout);
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnAutoListing = WidgetFactory.createCheckButton(grpContainer,
                "自动生成清单顺序码", true, null);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(btnAutoListing);
        // judgeCanAutoListing returns true when auto numbering is not possible, hence the
        // negation. A disabled box keeps its default tick, so saveBasicOption still stores true.
        btnAutoListing.setEnabled( !judgeCanAutoListing());

        btnResetQty = WidgetFactory.createCheckButton(grpContainer, "清空清单定额工程量",
                false, null);

        btnAdjustQty = WidgetFactory.createCheckButton(grpContainer, "定额取粘贴位置的清单工程量", false,
                null);

        // Enabled only for a Quota clipboard under listing calculation; when disabled it stays
        // unticked and never yields USING_LISTING.
        btnAdjustQty.setEnabled(judgeCanAdjustQty());
        if (btnAdjustQty.isEnabled()) {
            btnAdjustQty.setSelection(false);
        }

        addSelectionListener();
    }

    /**
     * @return true 不可以自动计算
     */
    private boolean judgeCanAutoListing() {
        // Returns false only when the clipboard is not a Quota and the project is not
        // quota-calculated; either condition alone gives true.
        if (model.getClipClassType() != Quota.class && !ProjectCalculationUtil.isQuotaCalcType()) {
            return false;
        }
        return true;
    }

    /**
     * 剪切板为定额且按清单计算时可用
     */
    private boolean judgeCanAdjustQty() {
        if (model.getClipClassType() == Quota.class
                && ProjectCalculationUtil.isListingCalculate()) {
            return true;
        }
        return false;
    }

    private void addSelectionListener() {
        // Wires the two quantity boxes so ticking one clears the other; both may still be
        // unticked.
        btnResetQty.addSelectionListener(adjustQtyListener(btnResetQty, 
                btnAdjustQty));
        btnAdjustQty.addSelectionListener(adjustQtyListener(btnAdjustQty, 
                btnResetQty));
    }

    private SelectionAdapter adjustQtyListener(final HButton btnCurrent, 
                                               final HButton btnOther) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The listener acts only on a tick; unticking leaves the other box unchanged.
                if (btnCurrent.getSelection()) {
                    btnOther.setSelection(false);
                }
            }
        };
    }

    @Override
    public boolean canFlipToNextPage() {
        // Depends only on a next page existing; because getNextPage is overridden, each call also
        // saves the options into the context.
        if (getNextPage() != null) {
            return true;
        }
        return false;
    }

    private void createDiffMateDBSetting(Composite parent) {
        // Case-sensitive comparison; assumes the model's material destination is non-null.
        if ( !model.getMateDest().getSourceKey().equals(desMateDest.getSourceKey())) {
            HGroup grpContainer = new HGroup(parent, SWT.NONE);
            grpContainer.setText("材料库设置");

            GridLayout layout = new GridLayout(1, true);
            layout.marginWidth = 10;
            layout.marginHeight = 10;
            grpContainer.setLayout(layout);
            grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            String srcMateName = getMateName(model.getMateDest().getSourceKey());
            String desMateName = getMateName(desMateDest.getSourceKey());

            String info = String.format(
                    "切换剪切板工程使用的材料库（%s）为当前工程材料库（%s）", 
                    srcMateName, desMateName);
            // The box is not kept in a field and is never read by saveBasicOption; its only effect
            // is the conversion run by its listener.
            WidgetFactory.createCheckButton(grpContainer, info, false, 
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            Button btn = (Button)e.widget;
                            // Disabling the box on the first tick keeps the conversion from
                            // running twice.
                            btn.setEnabled(false);
                            doTransMateDBChange();
                        }
                    });

        }
    }

    private String getMateName(String key) {
        // Display name of a material library for the given source key.
        return MateDB.getName(key);
    }

    public void saveBasicOption() {
        context.setAutoListingCode(btnAutoListing.getSelection());

        setAdjustQty();
        
        // Writes the merge flag only when it differs from the context's current value; the
        // conflict option below follows the same pattern.
        if (context.isMergeSameMate() != btnSame.getSelection()) {
            context.setMergeSameMate(btnSame.getSelection());
        }

        context.setRemainQFLB(btnRemainQuotaQFLB.getSelection());
        context.setRemainQuotaCostTab(btnRemainQuotaCostTab.getSelection());

        // btnApplyPolicy is never created in this class, so the value set in createPolicySetting
        // stands.
        if(btnApplyPolicy != null) {
            context.setAppyPolicy(btnApplyPolicy.getSelection());
        }
        
        if(btnPasteBefore != null) {
            // The before/after radios belong to one group, so exactly one is selected and
            // unselected before means AFTER.
            if(btnPasteBefore.getSelection()) {
                context.setPositionOption(PastePositionOption.BEFORE);
            } else {
                context.setPositionOption(PastePositionOption.AFTER);
            }
        }
        
        if(btnHoldSepcFee!= null) {
            context.setHoldSpecListingFee(btnHoldSepcFee.getSelection());
        }

        // Any state other than project or clipboard, including neither being selected, falls back
        // to RECODE.
        ConflictOption confOpt = null;
        if (btnProject.getSelection()) {
            confOpt = ConflictOption.DES;
        } else if (btnCopy.getSelection()) {
            confOpt = ConflictOption.SRC;
        } else {
            confOpt = ConflictOption.RECODE;
        }
        if (confOpt != context.getConflictOption()) {
            context.setConflictOption(confOpt);
        }
    }

    private void setAdjustQty() {
        // Neither box ticked gives NONE. If both were ticked, CLEAR wins because it is checked
        // first, though the listeners normally prevent that.
        if (!btnResetQty.getSelection() && !btnAdjustQty.getSelection()) {
            context.setAdjustQtyOption(AdjustQtyOption.NONE);
            return;
        }
        if (btnResetQty.getSelection()) {
            context.setAdjustQtyOption(AdjustQtyOption.CLEAR);
            return;
        }
        if(btnAdjustQty.getSelection()) {
            context.setAdjustQtyOption(AdjustQtyOption.USING_LISTING);
        }
    }

    private void doTransMateDBChange() {
        try {
            // fork=true runs doMateDBTrans off the UI thread and cancelable=false disables cancel,
            // so the conversion must not touch widgets.
            getContainer().run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor
                        ) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("转换材料库中……", IProgressMonitor.UNKNOWN);
                    doMateDBTrans();
                }
            });
        } catch (InvocationTargetException e) {
            // Failures are only printed; the checkbox stays disabled even if conversion did not
            // complete.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public IWizardPage getNextPage() {
        // Saving before delegating makes the context match the widgets whenever the wizard asks
        // for the following page.
        saveBasicOption();
        return super.getNextPage();
    }
    
    
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(visible) {
            // Each time this page becomes visible, the paste-material handler goes back to its
            // first step.
            CopyNPasteHandler.getPasteMateHandler().gotoStep(0);
        }
    }
}
