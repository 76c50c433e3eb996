/*
 * Clears the pre-audit quantity and price (the IAudit value) of selected captions, listings and
 * quotas, with undo and progress reporting. The constructor expands the selection downward: a
 * caption pulls in its calc children of class Listing, and a listing pulls in its Quota children.
 * Each item's current audit is recorded in costItemTuples in the order the items are found.
 * execute nulls the audits of quotas first, then listings, then captions, notifying each item
 * before clearing it, and then recalculates the owning Project. undo writes the saved audits back
 * in recorded order and recalculates again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

public class ClearAuditCommand extends UndoableCommand implements IProgressCommand {
    private JobProgress progressTool;
    private List<Caption> captions;
    private List<Listing> listings;
    private List<Quota> quotas;
    /**
     * 记录每个节点(定额、清单、章节)之前的审前量价
     */
    private Tuples<CostItem, IAudit> costItemTuples = Tuples.create();

    public ClearAuditCommand(JobProgress progressTool, List<BaseItem> selectItems) {
        this.progressTool = progressTool;
        captions = new ArrayList<>();
        listings = new ArrayList<>();
        quotas = new ArrayList<>();
        for (BaseItem item : selectItems) {
            backupItem(item);
        }
    }

    /**
     * Listings and quotas already collected are skipped, so an item reached both directly and
     * through its parent is backed up once; captions have no such check, so a caption selected
     * twice is recorded twice.
     */
    private void backupItem(BaseItem item) {
        // 当前是章节
        if (item instanceof Caption) {
            backupCaptions((Caption) item);
        } else if (item instanceof Listing) {
            // 当前是清单
            if (listings.contains(item)) {
                return;
            }

            backupListings((Listing) item);
        } else if (item instanceof Quota) {
            // 当前是定额
            if (quotas.contains(item)) {
                return;
            }
            backupQuotas((Quota) item);
        }
    }

    private void backupCaptions(Caption item) {
        captions.add(item);
        // 当前章节之前的审前量价备份
        costItemTuples.add(item, item.getAudit());
        // 章节下的所有清单
        List<BaseItem> list = item.getCalcChildrenByClass(Listing.class);
        // A caption with no listing children still has its own audit recorded above.
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        for (BaseItem listItem : list) {
            if (listings.contains(listItem)) {
                continue;
            }
            backupListings(((Listing) listItem));
        }

    }

    private void backupListings(Listing item) {
        listings.add(item);
        // 当前清单之前的审前量价备份
        costItemTuples.add(item, item.getAudit());
        // 清单下的所有定额
        List<BaseItem> list = item.getChildren();
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        // Children that are not Quota instances are ignored, so only direct quota children of a
        // listing are cleared.
        for (BaseItem quotaItem : list) {
            if (!(quotaItem instanceof Quota) || quotas.contains((quotaItem))) {
                continue;
            }
            backupQuotas(((Quota) quotaItem));
        }
    }

    private void backupQuotas(Quota item) {
        quotas.add(item);
        // 当前定额之前的审前量价备份
        costItemTuples.add(item, item.getAudit());
    }

    @Override
    public Result execute() {
        // 定额
        for (Quota item : quotas) {
            // 报文
            item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
            // 清空审前量价
            item.setAudit(null);
            progressTool.updateProgress(1);
        }
        // 清单
        for (Listing item : listings) {
            // 报文
            item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
            // 清空审前量价
            item.setAudit(null);
            progressTool.updateProgress(1);
        }
        // 章节
        for (Caption item : captions) {
            // 报文
            item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
            // 清空审前量价
            item.setAudit(null);
            progressTool.updateProgress(1);
        }
        // Uses the first recorded item's root, so the selection must yield at least one caption,
        // listing or quota; all items are taken to share that root, and no Project recalculation
        // runs when the root is of another type.
        CostItem baseItem = costItemTuples.get(0).left();
        // 项目
        if (baseItem.getRoot() instanceof Project) {
            ((Project) baseItem.getRoot()).calcAudit();
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "清空选中对象的审前量价";
    }

    @Override
    public Result undo() {
        // Unlike execute, each item is notified after its audit has been set back.
        for (Tuple<CostItem, IAudit> costItemITuple : costItemTuples) {
            // 还原节点(定额、清单、章节)的审前量价
            CostItem item = costItemITuple.left();
            item.setAudit(costItemITuple.right());
            // 报文
            item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);

            progressTool.updateProgress(1);
        }
        CostItem baseItem = costItemTuples.get(0).left();
        // 项目
        if (baseItem.getRoot() instanceof Project) {
            ((Project) baseItem.getRoot()).calcAudit();
        }

        return Result.ok();
    }

    public String getRedoTaskName() {
        return "正在清空审前量价，请等待";
    }

    /**
     * One unit per recorded audit; each list entry adds exactly one tuple, so this equals the
     * updateProgress calls made by execute and by undo.
     */
    public int getRedoWorkCount() {
        return costItemTuples.size();
    }

    public String getUndoTaskName() {
        return "正在撤销清空审前量价，请等待";
    }

    public int getUndoWorkCount() {
        return costItemTuples.size();
    }

    @Override
    public void setProgressTool(IProgressTool progressTool) {
        // Accepts only a JobProgress; any other IProgressTool throws ClassCastException here.
        this.progressTool = (JobProgress) progressTool;
    }
}
