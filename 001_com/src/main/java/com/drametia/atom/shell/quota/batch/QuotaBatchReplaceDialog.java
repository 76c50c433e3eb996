/*
 * Shows a batch replacement editor for quotas: a scheme part on top, a grid of replacement rows
 * below, and applies the chosen replacements to the active project. The grid is linked to the top
 * part before the top part's schemes are executed. Saving a user scheme reads the grid rows and
 * drops rows with no new quota and repeated old-to-new pairs. It converts the rest into
 * QuotaReplaceModel records and stores them under a name taken from InputSchemeDialog. Applying
 * checks the code lock and the selection, asks for confirmation, then runs the replacement under a
 * progress dialog; the applied schemes are passed along only when the redo check box is ticked.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.atom.shell.quota.batch.util.QuotaTranSchemesManager;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class QuotaBatchReplaceDialog extends CommonDialog {
    //所有的替换模型
    private List<QuotaBatchReplaceModel> models;
    //表格分区
    private QuotaBatchReplaceMainComp    batchReplaceMainComp;
    //顶部方案分区
    private QuotaBatchReplaceTopComp     schemeComp;
    //基础数据
    private List<Quota>                  lstBaseItems;
    //原编号加规格是否重复，key为原编号加规格 value为集合包含所有新编号加规格.
    private Map<String, List<String>>    codeSepc       = new HashMap<>();
    //单位工程类型
    private String                       unitProjectType;
    //是否重新执行降效 默认重做
    private boolean                      redoFallEffect = true;
    //是否是17规范定额
    private boolean                      is17Quota;

    /**
     * Opens over the active workbench window's shell. With blockOnOpen false, open returns as soon
     * as the shell is shown instead of waiting for it to close.
     */
    public QuotaBatchReplaceDialog(List<QuotaBatchReplaceModel> models, List<Quota> quotas, String unitProjectType, boolean is17Quota) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        this.setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
        this.setBlockOnOpen(false);
        this.models = models;
        this.lstBaseItems = quotas;
        this.unitProjectType = unitProjectType;
        this.is17Quota = is17Quota;
    }

    @Override
    public boolean close() {
        return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout glComposite = new GridLayout(1, false);
        container.setLayout(glComposite);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(gridData);

        schemeComp = new QuotaBatchReplaceTopComp(container, SWT.NONE, lstBaseItems, unitProjectType, is17Quota);
        schemeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        batchReplaceMainComp = new QuotaBatchReplaceMainComp(container, SWT.NONE, models);
        batchReplaceMainComp.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The grid is handed to the top part before executeSchemes runs; this method keeps that
        // order.
        schemeComp.setQuotaGrid(batchReplaceMainComp);
        schemeComp.executeSchemes();

        return container;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Replaces the default button bar with two parts: the left part holds the save-scheme
        // button, and the right part holds the redo check box and the apply and cancel buttons.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout glComposite = new GridLayout(2, false);
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite leftButtonComposite = new Composite(composite, SWT.NONE);
        leftButtonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
        createCompositeForLeftButtonBar(leftButtonComposite);

        Composite rightButtonComposite = new Composite(composite, SWT.NONE);
        rightButtonComposite.setFont(parent.getFont());
        GridLayout glRightComposite = new GridLayout(3, false);
        rightButtonComposite.setLayout(glRightComposite);
        rightButtonComposite.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
        createButtonsForButtonBar(rightButtonComposite);

        glRightComposite.numColumns--;

        return composite;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("定额批量替换");
    }

    private void createCompositeForLeftButtonBar(Composite leftButtonComposite) {
        leftButtonComposite.setLayout(new GridLayout(2, false));
        WidgetFactory.createButton(leftButtonComposite, "存为用户方案", "", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveScheme();
            }
        });
    }

    /**
     * Stops without saving in three cases: an empty grid (silently), a grid where no row has a new
     * quota, and a grid whose rows are all dropped by changeModel. The last two show the same
     * message. After a successful save, the new name is added to the top part's list and the top
     * part is refreshed.
     */
    private void saveScheme() {
        List<QuotaBatchReplaceModel> tempModels = batchReplaceMainComp.getData();
        if (CollectionUtil.isEmpty(tempModels)) {
            return;
        }
        if (isEmpty(tempModels)) {
            openInformation("当前列表未进行任何替换，无法存为用户方案！");
            return;
        }

        InputSchemeDialog dialog = new InputSchemeDialog(this.getShell());
        if (dialog.open() != Window.OK) {
            return;
        }
        String dbName = dialog.getSchemeName();
        String schemeInfo = dialog.getSchemeInfo();
        List<QuotaReplaceModel> quotaReplaceModels = changeModel(tempModels);

        if (CollectionUtil.isEmpty(quotaReplaceModels)) {
            openInformation("当前列表未进行任何替换，无法存为用户方案！");
            return;
        }

        boolean flag = QuotaTranSchemesManager.getInstance().saveUserScheme(dbName, quotaReplaceModels, schemeInfo);

        if (!flag) {
            openInformation("保存方案失败！");
            return;
        }
        openInformation("保存方案成功！");
        schemeComp.addData(dbName);
        schemeComp.refreshAll();
    }

    /**
     * True when no row has a new quota; an empty list also yields true.
     */
    private boolean isEmpty(List<QuotaBatchReplaceModel> tempModels) {
        for (QuotaBatchReplaceModel quotaBatchReplaceModel : tempModels) {
            if (quotaBatchReplaceModel.getNewQuota() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     *  将数据转换为保存用户方案的数据
     */
    private List<QuotaReplaceModel> changeModel(List<QuotaBatchReplaceModel> tempModels) {
        List<QuotaReplaceModel> quotaReplaceModels = new ArrayList<>();
        // Cleared on each call, so duplicate detection covers only the rows of the current save.
        codeSepc.clear();
        for (QuotaBatchReplaceModel quotaBatchReplaceModel : tempModels) {
            QuotaReplaceModel model = new QuotaReplaceModel();
            Quota oldQuota = quotaBatchReplaceModel.getOldQuota();
            QuotaDataModel newQuota = quotaBatchReplaceModel.getNewQuota();    
            // Rows without a new quota or without a new number are skipped, as are repeated
            // old/new pairs rejected by isDataValidate.
            if (newQuota == null || newQuota.getNumber() == null)
                continue;
            if (!isDataValidate(oldQuota, newQuota))
                continue;
            model.setQno(oldQuota.getCode());
            model.setQname(oldQuota.getName());
            model.setUnit(oldQuota.getCalcUnit());
            model.setSpec(oldQuota.getQuotaDef());

            model.setNqno(newQuota.getNumber());
            model.setNname(StringUtil.getStringWhetherNull(newQuota.getName()));
            model.setNunit(StringUtil.getStringWhetherNull(newQuota.getUnit()));
            model.setNspec(StringUtil.getStringWhetherNull(newQuota.getSpec()));
            
            model.setRemark(setRemark(quotaBatchReplaceModel.getRemark()));
            // Coefficient from the new unit to the old calculation unit, with the old unit first
            // passed through getStringWhetherNull.
            model.setCoef(UnitSyncUtil.getRatio(newQuota.getUnit(), StringUtil.getStringWhetherNull(oldQuota.getCalcUnit())));
            quotaReplaceModels.add(model);
        }
        return quotaReplaceModels;
    }

    /**
     * Strips the multi-quota marker, then makes sure the user-defined marker is present. Example:
     * text A followed by "，" and MUL_QUOTA becomes A, then A plus "，" plus USER_DEFINE. An empty
     * remark, or one that was only MUL_QUOTA, becomes USER_DEFINE alone. A remark already holding
     * USER_DEFINE is returned as left after stripping.
     */
    private String setRemark(String remark) {
        if (StringUtil.isStringEmptyOrNull(remark)) {
            return QuotaBatchReplaceUtil.USER_DEFINE;
        }
        // The form with the full-width comma is removed first, so no dangling comma remains when
        // the marker followed other text.
        if (remark.contains("，" + QuotaBatchReplaceUtil.MUL_QUOTA)) {
            remark = remark.replace("，" + QuotaBatchReplaceUtil.MUL_QUOTA, "");
        }
        if (remark.contains(QuotaBatchReplaceUtil.MUL_QUOTA)) {
            remark = remark.replace(QuotaBatchReplaceUtil.MUL_QUOTA, "");
        }
        if (StringUtil.isStringEmptyOrNull(remark)) {
            return QuotaBatchReplaceUtil.USER_DEFINE;
        } else if (!remark.contains(QuotaBatchReplaceUtil.USER_DEFINE)) {
            return remark + "，" + QuotaBatchReplaceUtil.USER_DEFINE;
        } else {
            return remark;
        }
    }

    /**
     * @return 原编号和规格下新编号和规格未重复时返回true,重复时返回false
     */
    private boolean isDataValidate(Quota oldQuota, QuotaDataModel newQuota) {
        // Keys join code with definition, and number with spec, with no separator. Example: the
        // first row mapping old key A1s to new key B2t is kept and recorded. A later row with the
        // same old and new keys returns false. One with the same old key but new key C3t is kept
        // and added to the list.
        String oldKey = oldQuota.getCode() + oldQuota.getQuotaDef(), newKey = newQuota.getNumber() + newQuota.getSpec();
        //原编号是否存在
        boolean isContainsCode = codeSepc.containsKey(oldKey);
        if (!isContainsCode) {
            //如果不存在 则添加
            List<String> list = new ArrayList<>();
            list.add(newKey);
            codeSepc.put(oldKey, list);
            return true;
        } else {
            //如果编号存在, 判断新编号和规格是否相等
            List<String> list = codeSepc.get(oldKey);
            boolean contains = list.contains(newKey);
            if (contains) { //规格相同
                return false;
            } else { // 不同
                list.add(newKey);
                return true;
            }
        }

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Starts selected, matching the redoFallEffect default; each toggle copies the selection
        // into that field, which okPressed reads.
        WidgetFactory.createCheckButton(parent, "重新执行降效", true, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button btn = (Button) e.widget;
                redoFallEffect = btn.getSelection();
            }
        });
        Button button2 = createButton(parent, IDialogConstants.OK_ID, "应用", true);
        button2.setToolTipText("应用到当前选中的工程层次");
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);

    }

    @Override
    protected void okPressed() {
        // Checks run in order: a locked quota code stops first, then an empty selection, then the
        // user must confirm before undo/redo is discarded.
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project.isQuotaCodeLock()) {
            openInformation("定额编码被锁，无法进行定额替换，请解锁后再替换!");
            return;
        }
        final List<QuotaBatchReplaceModel> replaceModels = batchReplaceMainComp.getReplaceModels();
        if (CollectionUtil.isEmpty(replaceModels)) {
            openInformation("请至少选择一条定额进行替换!");
            return;
        }

        if (!openConfirm("批量替换将会导致当前工程的撤销重做失效，是否继续？")) {
            return;
        }
        ToolbarStatusHelper.diposeUndoRedoAction(CostAuditExecuteAction.getCurrentProject());
        ProgressDialog progress = new ProgressDialog(getShell(), "定额批量替换");
        progress.setCancelable(false);// 无法取消
        try {
            // fork is true, so the replacement runs off the UI thread, and cancelable is false.
            // replaceModels is final so the runnable can capture it.
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    JobProgress jobProgress = new JobProgress(monitor);
                    jobProgress.setMessage("正在批量替换定额，请等待...");
                    // With the check box ticked, the schemes applied in the top part are passed
                    // along; otherwise the overload without schemes is used.
                    if (redoFallEffect) {
                        QuotaBatchReplaceUtil.replaceQuotas(replaceModels, schemeComp.getApplySchemes());
                    } else {
                        QuotaBatchReplaceUtil.replaceQuotas(replaceModels);
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // On failure the user is told; the view still refreshes and the dialog still closes.
            e.printStackTrace();
            openInformation("批量替换定额失败，工程可能已被部分替换，请检查！");
        } catch (InterruptedException e) {
            // An interrupt is only printed; the refresh and close below still run.
            e.printStackTrace();
        }
        // Runs after success or failure alike, so the view reflects any partial change before the
        // dialog closes.
        ProjectViewUtils.refreshFocusTabItem();
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // Fixed starting size in pixels; the shell style still allows resizing and maximizing.
        return new Point(800, 700);
    }

    public List<QuotaBatchReplaceModel> getModels() {
        return models;
    }
}
