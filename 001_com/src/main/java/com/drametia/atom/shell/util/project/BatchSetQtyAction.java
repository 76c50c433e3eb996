/*
 * Collects the listings and quotas that a batch quantity edit may touch, checks the pricing mode
 * and the lock flags, and only then opens a quantity dialog or a quantity-coefficient dialog on
 * them. There are two entry paths: one starts from a single tree node and walks its listing
 * children, and the other starts from a right-click selection and expands any captions in it. Both
 * paths fill the shared listings and quotas fields, which the dialog constructors receive, so each
 * public method runs its check method first. A failing check shows an information message, returns
 * false, and opens no dialog.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.speclisting.BatchModifyQtyCoefDialog;
import com.drametia.atom.shell.speclisting.BatchModifyQtyDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class BatchSetQtyAction {
    /**
     * Replaced on every check call, so it holds meaningful data only right after a successful
     * check.
     */
    private List<Listing> listings;// 当前选中清单数组
    private List<Quota> quotas;// 当前选中定额数组

    private boolean isQuotaPrice(Project project) {
    	return project.isQuotaPricingType();
    }

    public void setQty(Shell shell, Project project, CostItem item) {
        if (checkAndFillViaItem(shell, project, item)) { // 启动新的dialog
            BatchModifyQtyDialog dialog = new BatchModifyQtyDialog(shell, project, listings, quotas);
            // Node path: the dialog also receives the node itself through setItem, which the
            // selection-list overloads never call.
            dialog.setItem(item);
            dialog.open();
        }
    }

    public void setQtyCoef(Shell shell, Project project, CostItem item) {
        if (checkAndFillViaItem(shell, project, item)) { // 启动新的dialog
            BatchModifyQtyCoefDialog dialog = new BatchModifyQtyCoefDialog(shell, project, listings, quotas);
            dialog.setItem(item);
            dialog.open();
        }
    }

    public void setQtyCoef(Shell shell, Project project, CostItem item, boolean mulCoef) {
        if (checkAndFillViaItem(shell, project, item)) { // 启动新的dialog
            // mulCoef is only passed on to the coefficient dialog; this class never reads it.
            BatchModifyQtyCoefDialog dialog = new BatchModifyQtyCoefDialog(shell, project, listings, quotas, mulCoef);
            dialog.setItem(item);
            dialog.open();
        }
    }

    private boolean checkAndFillViaItem(Shell shell, Project project, CostItem item) {
        if (project == null || item == null) {
            return false;
        }
        // A Caption supplies its related children, and any other node is asked for Listing-typed
        // children; in both cases only Listing instances survive the filter below.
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
                // Quotas come only from each listing's direct children, and only those
                // getNeedAjustquotas accepts, so a quota whose state forbids a quantity change or
                // that has a quantity reference item never reaches the dialog.
                List<Quota> needAjustquotas = getNeedAjustquotas(CollectionUtil.castDown(listing.getChildren(), Quota.class));
                quotas.addAll(needAjustquotas);
            }
        }
        String info = null;
        // Under listing pricing, an empty listing list ends the edit. Under quota pricing only the
        // filtered quota list matters, because listings are dropped just below.
        if (!quotaPrice && listings.isEmpty()) {
        	info ="当前节点下没有清单、定额，不需要进行调整。";
		}
        else if (quotaPrice) {//定额计价,只需要判断定额是否有
        	 if (quotas.isEmpty())//得到状态可更改的定额
        		info ="当前节点下没有定额，不需要进行调整。";
		}
        // Quota pricing never edits listing quantities, so listings are cleared even when some
        // were found.
        if (quotaPrice)//定额计价清单工程量抹掉
        	listings.clear();
        // Under listing pricing with the project's listing lock on, listings alone cannot be
        // edited. Example: 3 listings, 0 quotas and the lock on give the message, while 3 listings
        // and 1 quota go on.
        if (!quotaPrice && project.isListingLock() && listings.size() != 0 && quotas.size() == 0) {
            info = "当前节点下只有清单，由于工程清单锁定，因此无法修改清单。";
        }
        if (info != null) {
        	DialogAssistant.openInfomation(info);
        	return false;
		}
        // Starts empty and collects the labels of the locked kinds for the message in
        // checkQtyLock.
        StringBuffer buffer = new StringBuffer();
        if (checkQtyLock(shell, project, buffer)) {
            return false;
        }
        return true;
    }

    /**
     * Drops each kind whose quantity lock is on while its input-quantity lock is off, and returns
     * true only when that leaves nothing. Example: with 2 listings, 3 quotas and only the listing
     * lock on, listings are cleared, the buffer holds the listing label, 3 quotas remain and false
     * is returned, so the dialog opens for the quotas alone.
     */
    private boolean checkQtyLock(Shell shell, Project project, StringBuffer buffer) {
        if (project.isListingQtyLock() && !project.isListingInputQtyLock()&& !listings.isEmpty()) {
            buffer.append("清单");
            listings.clear();
        }
        if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock()&& !quotas.isEmpty()) {
            if (StringUtil.isStringEmptyOrNull(buffer.toString())) {
                buffer.append("定额");
            } else {
                // When both kinds are locked, a comma joins the second label, so one message names
                // both.
                buffer.append(",定额");
            }
            quotas.clear();
        }
        // buffer.length() > 0 stops empty input from producing a lock message: if both lists were
        // already empty, nothing was cleared and false is returned.
        if (listings.size() == 0 && quotas.size() == 0 && buffer.length() > 0) {
            DialogAssistant.openInfomation(buffer.toString() + "工程量被锁定，无法调整工程量");
            return true;
        }
        return false;
    }

    /**
     * Returns a new list in input order, empty for null or empty input, holding each quota whose
     * state allows a quantity change and that has no quantity reference item.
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
        if (checkAndFillViaList(shell, project, items)) { // 启动新的dialog
            // Selection path: no node is passed, so the dialog sees only the collected lists.
            BatchModifyQtyDialog dialog = new BatchModifyQtyDialog(shell, project, listings, quotas);
            dialog.open();
        }
    }

    public void setQtyCoef(Shell shell, Project project, List<BaseItem> items) {
        if (checkAndFillViaList(shell, project, items)) { // 启动新的dialog
            BatchModifyQtyCoefDialog dialog = new BatchModifyQtyCoefDialog(shell, project, listings, quotas);
            dialog.open();
        }
    }

    public void setQtyCoef(Shell shell, Project project, List<BaseItem> items, boolean mulCoef) {
        if (checkAndFillViaList(shell, project, items)) { // 启动新的dialog
            BatchModifyQtyCoefDialog dialog = new BatchModifyQtyCoefDialog(shell, project, listings, quotas, mulCoef);
            dialog.open();
        }
    }

    private boolean checkAndFillViaList(Shell shell, Project project, List<BaseItem> items) {
        if (project == null) {
            return false;
        }
        // Captions in the selection are expanded into their children and their listings' quotas.
        // An empty result shows a prompt worded for the pricing mode, naming quotas only under
        // quota pricing.
        List<BaseItem> src = buildNeedBatchSetQtyItems(items);
        if (CollectionUtil.isEmpty(src)) {
            boolean quotaPrice = isQuotaPrice(project);
            String info = quotaPrice ? "定额" : "清单、定额";
            DialogAssistant.openInfomation("请选择要调整的" + info);
            return false;
        }
        // Fresh lists are built from the expanded selection, and any item that is neither a
        // Listing nor a Quota is dropped. Unlike the node path, quotas are kept without the
        // getNeedAjustquotas filter, and listings are kept under quota pricing too.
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
            // This is the same listing-lock rule as the node path: under listing pricing, a locked
            // project rejects a selection made only of listings.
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
        // Order follows the selection, with each caption's expansion added right after the
        // caption. The contains checks keep an item that is selected both directly and through a
        // caption from appearing twice.
        List<BaseItem> srcs = new ArrayList<BaseItem>();
        if (CollectionUtil.isEmpty(items)) {
            return srcs;
        }
        for (BaseItem item : items) {
            if ((item instanceof Listing || item instanceof Quota) && !srcs.contains(item)) {
                srcs.add(item);
            }
            // Runs for every item; items that are not captions return at once.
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
        // Every calc child is added whatever its type; items other than listings and quotas are
        // filtered out later in checkAndFillViaList.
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
            // Only a listing's Quota children are pulled in, and those quotas are not expanded any
            // further.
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
