/*
 * Converts a given list of quotas to replacement quotas inside a progress dialog, then
 * recalculates the project and refreshes the detail view. run takes the Project from the cost
 * item's root and stores it in a field that doReplaceQuotas and afterReplaceQuotas both read, so
 * both depend on that assignment happening first. QuotaBatchReplace17Util produces the replacement
 * models. A model without a new quota only sets a remark on the old quota. A model with a new
 * quota first has the old quota's links and fall-effect settings removed, then goes through
 * ListingInsertAndReplaceUtil, and its remark is set on the quota that call returns. Exceptions
 * from the dialog are printed, and the steps after it still run.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplace17Util;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 批量数据替换中的 17 定概转换
 */
public class QuotaBatchReplaceAction {
    /**
     * Passed on to genQuotaReplaceModels, which decides its effect.
     */
    private boolean needRemark;
    private List<Quota> quotas;
    private CostItem costItem;
    /**
     * Assigned in run from the root of costItem; null until then, and the helper methods read it.
     */
    private Project project;

    /**
     * @param costItem 用于获得所属的工程
     */
    public QuotaBatchReplaceAction(boolean needRemark, CostItem costItem, List<Quota> quotas) {
        this.needRemark = needRemark;
        this.costItem = costItem;
        this.quotas = quotas;
    }

    public void run() {
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }

        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        project = (Project) root;

        ProgressDialog dialog = new ProgressDialog(shell, "旧定额转17定额数据");

        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // UNKNOWN total work, because the number of models is known only after
                    // genQuotaReplaceModels has run inside this task.
                    monitor.beginTask("正在转换定额数据… …", IProgressMonitor.UNKNOWN);
                    doReplaceQuotas();
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs once the dialog returns, whether or not the conversion threw, so recalculation and
        // the completion message follow every attempt that gets past the root check.
        afterReplaceQuotas(shell);
    }

    /**
     * 转换完成之后的逻辑
     */
    private void afterReplaceQuotas(Shell shell) {
        ToolbarStatusHelper.diposeUndoRedoAction(project);
        // For a project in auditing, the audit notification is sent before calc.
        if (project.isInAuditing()) {
            project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        }
        project.calc();
        ProjectDetailView detailView = ProjectViewUtils.getActiveProjectDetailView();
        if (detailView != null)
            detailView.refreshAllTabItems();
        DialogAssistant.openInfomation("数据转换完成！");
    }

    private void doReplaceQuotas() {
        List<QuotaBatchReplaceModel> quotaReplaceModels = QuotaBatchReplace17Util.genQuotaReplaceModels(project, quotas,
                needRemark);
        if (CollectionUtil.isEmpty(quotaReplaceModels))
            return;
        for (QuotaBatchReplaceModel model : quotaReplaceModels) {
            QuotaDataModel newQuotaModel = model.getNewQuota();
            Quota oldQuota = model.getOldQuota();
            // With no new quota, the old quota stays and only a non-empty remark is written to it;
            // with a new quota, the remark goes to the quota that replaceQuota returns.
            if (newQuotaModel == null) {
                if (!StringUtil.isStringEmptyOrNull(model.getRemark()))
                    oldQuota.setRemark(model.getRemark());
            } else {
                Quota quota = replaceQuota(oldQuota, newQuotaModel, model.getNewQty());
                if (!StringUtil.isStringEmptyOrNull(model.getRemark()))
                    quota.setRemark(model.getRemark());
            }
        }
    }

    /**
     * 重定额过程
     */
    private static Quota replaceQuota(Quota oldQuota, QuotaDataModel newQuota, double qty) {
        // The old quota's reference links and fall-effect settings are cleared before
        // replaceDataViaDialog receives it.
        delFalleffect(oldQuota);
        Quota quota = (Quota) ListingInsertAndReplaceUtil.replaceDataViaDialog(oldQuota, newQuota);
        String qtyExpr = FormatUtil.roundDecimal(qty, -7);
        oldQuota.setQtyExpr(qtyExpr);
        oldQuota.setReversePrice(false);
        return quota;
    }

    private static void delFalleffect(Quota quota) {
        // The referenced quotas are copied into a separate list first, so they can still be
        // visited after unlinkAllRefQuotas has run.
        List<Quota> refQuotas = new ArrayList<>();
        List<Quota> linkQuotas = quota.getRefQuotas();
        if (!CollectionUtil.isEmpty(linkQuotas)) {
            refQuotas.addAll(linkQuotas);
        }
        quota.unlinkAllRefQuotas();
        // The fall-effect list is cleared before doAdjust, and the chapter and options only after
        // it; if the adjustment fails, the exception is printed and the clearing goes on.
        quota.setFallEffectList(null);
        try {
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        quota.setFallEffectChapter(null);
        quota.setFallEffectOptions(null);

        delRefQuotas(refQuotas);
    }

    private static void delRefQuotas(List<Quota> refQuotas) {
        if (CollectionUtil.isEmpty(refQuotas))
            return;
        // A formerly linked quota is deleted from its owner only when it has no main quotas left;
        // for example, one still linked to another main quota is kept.
        for (Quota refQuota : refQuotas) {
            List<Quota> lstMainQuotas = refQuota.getMainQuotas();
            if (!CollectionUtil.isEmpty(lstMainQuotas))
                continue;
            BaseItem owner = (BaseItem) refQuota.getOwner();
            owner.delete(refQuota);
        }
    }
}
