/*
 * Gathers listings and quotas exactly as BatchSetQtyAction does and runs the same pricing-mode and
 * lock checks. Instead of opening a dialog, it then hands the result to
 * ApplyQtyExprToValueCommand, executed through CommandHistoryManager under a progress dialog. The
 * check methods fill the shared listings and quotas fields, and applyQtyExpr reads those fields
 * inside its runnable, so it runs only after a successful check. A failing check shows an
 * information message, and no command is executed.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.command.speclisting.ApplyQtyExprToValueCommand;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class BatchSetQtyToValAction {
    /**
     * Replaced on every check call; applyQtyExpr reads whatever the last check left here.
     */
    private List<Listing> listings;// 当前选中清单数组
    private List<Quota> quotas;// 当前选中定额数组

    private boolean isQuotaPrice(Project project) {
    	return project.isQuotaPricingType();
    }

    public void setQty(Shell shell, Project project, CostItem item) {
        if (checkAndFillViaItem(shell, project, item)) { // 启动应用公式
        	// Node path: unlike the dialog action, the node itself is not passed on, only the
        	// collected lists.
        	applyQtyExpr(shell, project);
        }
    }

    private boolean checkAndFillViaItem(Shell shell, Project project, CostItem item) {
        if (project == null || item == null) {
            return false;
        }
        // A Caption gives its related children, and any other node is asked for Listing-typed
        // children; only Listing instances are kept either way.
        List<BaseItem> children = null;
        if (item instanceof Caption) {
        	children = item.getRelatedChildren();
        }else {
            Class<?>[] types =new Class<?>[] { Listing.class };
            children = item.getChildItemByClass(types, types);
		}
        listings = TypeCastUtil.filterAndCastToType(children, Listing.class);
        quotas = new ArrayList<Quota>();
        boolean quotaPrice = isQuotaPrice(project);
        if (!listings.isEmpty()) {
            for (Listing listing : listings) {
                // Only direct Quota children of each listing are gathered, filtered by
                // getNeedAjustquotas to those that are quantity-modifiable and have no quantity
                // reference item.
                List<Quota> needAjustquotas = getNeedAjustquotas(CollectionUtil.castDown(listing.getChildren(), Quota.class));
                quotas.addAll(needAjustquotas);
            }
        }
        String info = null;
        // Listing pricing needs at least one listing. Quota pricing needs at least one filtered
        // quota, because its listings are cleared next.
        if (!quotaPrice && listings.isEmpty()) {
        	info ="当前节点下没有清单、定额，不需要进行调整。";
		}
        else if (quotaPrice) {//定额计价,只需要判断定额是否有
        	 if (quotas.isEmpty())//得到状态可更改的定额
        		info ="当前节点下没有定额，不需要进行调整。";
		}
        // Under quota pricing the command receives no listings, even when the node has some.
        if (quotaPrice)//定额计价清单工程量抹掉
        	listings.clear();
        // A project-wide listing lock under listing pricing rejects a node that yields listings
        // but no quotas; with any quota present, the run goes on.
        if (!quotaPrice && project.isListingLock() && listings.size() != 0 && quotas.size() == 0) {
            info = "当前节点下只有清单，由于工程清单锁定，因此无法修改清单。";
        }
        if (info != null) {
        	DialogAssistant.openInfomation(info);
        	return false;
		}
        // Collects the labels of the locked kinds, starting from empty.
        StringBuffer buffer = new StringBuffer();
        if (checkQtyLock(shell, project, buffer)) {
            return false;
        }
        return true;
    }

    /**
     * Clears each kind whose quantity lock is on and whose input-quantity lock is off. It blocks,
     * returning true, only when both lists end up empty and something was cleared. Example: with 4
     * listings and 0 quotas and the listing lock on, listings are cleared and the buffer holds the
     * listing label, so the message is shown and true is returned.
     */
    private boolean checkQtyLock(Shell shell, Project project, StringBuffer buffer) {
        if (project.isListingQtyLock() && !project.isListingInputQtyLock()&& !listings.isEmpty()) {
            buffer.append("清单");
            listings.clear();
        }
        if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock()&& !quotas.isEmpty()) {
            // The comma is added only when the listing label is already present.
            if (StringUtil.isStringEmptyOrNull(buffer.toString())) {
                buffer.append("定额");
            } else {
                buffer.append(",定额");
            }
            quotas.clear();
        }
        if (listings.size() == 0 && quotas.size() == 0 && buffer.length() > 0) {
            DialogAssistant.openInfomation(buffer.toString() + "工程量被锁定，无法调整工程量");
            return true;
        }
        return false;
    }

    /**
     * Builds a new list, empty for null or empty input, keeping in order the quotas that
     * QuotaModifyJudgeService allows to change and that have no quantity reference item.
     */
    public static List<Quota> getNeedAjustquotas(List<Quota> quotas) {
        List<Quota> needAdjQuotas = new ArrayList<Quota>();
        if (CollectionUtil.isEmpty(quotas)) {
            return needAdjQuotas;
        }
        for (Quota quota : quotas) {
            if (QuotaModifyJudgeService.isQtyModifiable(quota)//状态判定可修改
                    && !quota.hasRefQtyItem()) {//无工程量参照项
                needAdjQuotas.add(quota);
            }
        }
        return needAdjQuotas;
    }

    // 右键批量
    public void setQty(Shell shell, Project project, List<BaseItem> items) {
        if (checkAndFillViaList(shell, project, items)) { // 启动应用公式
            // Selection path: runs the same command once checkAndFillViaList accepts the
            // selection.
            applyQtyExpr(shell, project);
        }
    }
    private void applyQtyExpr(Shell shell, Project project){
        // The runnable reads the listings and quotas fields directly, so it applies whatever the
        // preceding check left there.
        ProgressDialog dlg = new ProgressDialog(shell, "设置工程量");
        try {
            dlg.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    
                    IProgressTool progressTool = new JobProgress(monitor);
                    // One work unit per listing and one per quota: for example, 2 listings and 5
                    // quotas give 7. With 0, the runnable returns before beginTask, so no task
                    // starts and no command runs.
                    int size = 0;
                    size += listings.size();
                    size += quotas.size();
                    
                    if ( size == 0) return ;// 可能listing 和 quota 都没有值
                    monitor.beginTask("批量调整工程量中…", size);
                    
                    // The global allow-adjust-by-ratio flag is switched off only while the command
                    // runs; its earlier value is saved first.
                    boolean oldAllowAdjustQtyByRatio = CostItemUtil.isAllowAdjustQtyByRatio();
                    CostItemUtil.setAllowAdjustQtyByRatio(false);
                    try {
                    	ApplyQtyExprToValueCommand cmd = new ApplyQtyExprToValueCommand(listings, quotas, progressTool);
                        CommandHistoryManager.getInstance().execute(project, cmd);
                    } finally {
                        // finally restores the saved flag even when the command throws, so later
                        // edits see the original setting.
                        CostItemUtil.setAllowAdjustQtyByRatio(oldAllowAdjustQtyByRatio);
                    }
                    // Reached only when the command returns normally.
                    monitor.done();
                    
                }
            });
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private boolean checkAndFillViaList(Shell shell, Project project, List<BaseItem> items) {
        if (project == null) {
            return false;
        }
        // Captions are expanded into their calc children and their listings' quotas. An empty
        // result shows a prompt that names quotas only under quota pricing.
        List<BaseItem> src = buildNeedBatchSetQtyItems(items);
        if (CollectionUtil.isEmpty(src)) {
            boolean quotaPrice = isQuotaPrice(project);
            String info = quotaPrice ? "定额" : "清单、定额";
            DialogAssistant.openInfomation("请选择要调整的" + info);
            return false;
        }
        // Only Listing and Quota items are kept. Quotas here are not filtered by
        // getNeedAjustquotas, and listings stay under quota pricing.
        listings = new ArrayList<Listing>();
        quotas = new ArrayList<Quota>();
        for (BaseItem item : src) {
            if (item instanceof Listing) {
                listings.add((Listing) item);
            } else if (item instanceof Quota) {
                Quota quota = (Quota) item;
                quotas.add(quota);
            }
        }
        // 最后判断清单,定额的锁定状态
        if (!project.isQuotaPricingType()&& project.isListingLock() && listings.size() != 0 && quotas.size() == 0) {
            // Listing pricing with the project listing lock rejects a selection made only of
            // listings.
            DialogAssistant.openInfomation("当前只选择了清单，由于工程清单锁定，因此无法调整工程量。");
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        if (checkQtyLock(shell, project, buffer)) {
            return false;
        }
        return true;
    }

    /**
     * build 需要调整工程量 定额 或 清单
     * 
     * @param items
     * @return
     */
    private List<BaseItem> buildNeedBatchSetQtyItems(List<BaseItem> items) {
        // Keeps selection order, with each caption's expansion inserted after it; the contains
        // checks keep duplicates out.
        List<BaseItem> srcs = new ArrayList<BaseItem>();
        if (CollectionUtil.isEmpty(items)) {
            return srcs;
        }
        for (BaseItem item : items) {
            if ((item instanceof Listing || item instanceof Quota) && !srcs.contains(item)) {
                srcs.add(item);
            }
            // Called for every item; items that are not captions return immediately.
            buildBatchSetQtyCaptionItems(srcs, item);
        }
        return srcs;
    }

    // 选中项中包含Caption，则应该把其下的所有清单和定额调整
    private void buildBatchSetQtyCaptionItems(List<BaseItem> srcs, BaseItem item) {
        if (!(item instanceof Caption)) {
            return;
        }
        Caption caption = (Caption) item;
        // All calc children are added regardless of type, and checkAndFillViaList later keeps only
        // listings and quotas.
        List<BaseItem> children = caption.getCalcChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (BaseItem child : children) {
            if (!srcs.contains(child)) {
                srcs.add(child);
            }
            if (!(child instanceof Listing)) {
                continue;
            }
            Listing listing = (Listing) child;
            // Each listing contributes its Quota children, skipping any already collected.
            List<BaseItem> quotas = listing.getChildItemByClass(Quota.class);
            if (CollectionUtil.isEmpty(quotas)) {
                continue;
            }
            for (BaseItem baseItem : quotas) {
                if (!srcs.contains(baseItem)) {
                    srcs.add(baseItem);
                }
            }
        }
    }
}
