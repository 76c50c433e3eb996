/*
 * Undoable command that strips the fall-effect data from a set of quotas and then deletes the
 * referenced quotas left without a use. The constructor takes all the undo state before any change
 * is made. It clones each quota's fall-effect list, records each quota's referenced quotas, backs
 * up adjusts through QuotaAdjustCommandUtil, and takes a memento of the fallEffectChapter and
 * fallEffectOptions fields. The first execute records one delete sub-command per removed
 * referenced quota, and redo replays exactly those. Undo reverses the sub-commands and then
 * restores the memento, the adjusts, the fall-effect lists and the links, in that order.
 */
package com.drametia.atom.shell.command.speclisting.falleffect;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteFalleffectCommand extends UndoableCommand implements IProgressCommand {
    /**
     * Each target paired with a copy of its referenced quotas at construction, or an empty list
     * when it had none; restoreFalleffectLink relinks from this on undo.
     */
    private Tuples<Quota, List<Quota>> linkTuple = Tuples.create();
    /**
     * Each target paired with a clone of its fall-effect list at construction, or null when it had
     * none.
     */
    private Tuples<Quota, FallEffectList> effectTuples = Tuples.create();
    /**
     * Holds entries only for quotas that had adjusts at construction.
     */
    private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<>();
    private List<Quota> targets = new ArrayList<>();
    private Tuples<Object, MementoUtil.DynamicMemento> memento;
    /**
     * 级联执行的子命令（删除关联引用子工料机）
     */
    private List<ICommand> commands = new ArrayList<>();
    /**
     * Union of all targets' referenced quotas; being a set, a quota referenced by several targets
     * is considered for deletion once.
     */
    private Set<Quota> refQuotas;

    public DeleteFalleffectCommand(List<Quota> quotas) {
        targets.addAll(quotas);
        refQuotas = new HashSet<>();
        for (Quota quota : quotas) {
            if (quota.hasAdjusts()) {
                adjustUtils.add(new QuotaAdjustCommandUtil(quota));
            }
            effectTuples.add(quota, backup(quota.getFallEffectList()));
            List<Quota> links = new ArrayList<>();
            if (quota.getRefQuotas() != null) {
                refQuotas.addAll(quota.getRefQuotas());
                links.addAll(quota.getRefQuotas());
            }
            linkTuple.add(quota, links);
        }
        // Snapshots the two fields that removeFallEffect sets to null, so undo can put them back.
        memento = MementoUtil.memento(quotas, Arrays.asList("fallEffectChapter", "fallEffectOptions"));
    }

    /**
     * 删除降效信息，并尝试删除关联引用子工料机；<br/>
     * 重做时直接重新执行已记录的子命令
     */
    @Override
    public Result execute() {
        // Unlinking runs first, so each referenced quota's main quotas are inspected only after
        // the targets' links are gone.
        removeFallEffect(targets);
        // A non-empty list means an earlier run deleted referenced quotas, and redo replays those
        // same commands. If that run deleted none, the set is evaluated again.
        if (!commands.isEmpty()) {
            for (ICommand command : commands) {
                command.execute();
            }
        } else {
            removeRefQuotas(refQuotas);
        }
        return Result.ok();
    }

    /**
     * 尝试删除关联引用子工料机
     *
     * @param lstRefQuotas 关联引用子工料机
     */
    private void removeRefQuotas(Set<Quota> lstRefQuotas) {
        // A null or empty set means there is nothing to delete.
        if (CollectionUtil.isEmpty(lstRefQuotas)) {
            return;
        }

        for (Quota quota : lstRefQuotas) {
            /* 关联引用子工料机仍作为其他工料机的子，不删除 */
            List<Quota> lstMainQuotas = quota.getMainQuotas();
            if (!CollectionUtil.isEmpty(lstMainQuotas)) {
                continue;
            }

            // The owner is later passed on as a CostItem; a quota without an owner is kept.
            BaseItem baseItem = (BaseItem) quota.getOwner();
            if (baseItem == null) {
                continue;
            }

            /* 审核价和审核量，其中有一个不为0 */
            if (hasValidAudit(quota)) {
                continue;
            }

            /* 删除关联引用子工料机 */
            List<BaseItem> items = new ArrayList<>();
            items.add(quota);
            // Each deletion is its own command, executed at once and recorded for undo and redo.
            ICommand command = new CostItemDeleteCommand<>(items, (CostItem) baseItem);
            command.execute();
            commands.add(command);
        }
    }


    /**
     * Uses a tolerance rather than exact zero: 5E-8 counts as zero, 2E-7 does not.
     */
    private boolean isNotZero(double value) {
        /* 保留6位小数，不为零 */
        if (Math.abs(value) > 1E-7) {
            return true;
        }
        return false;
    }

    /**
     * True only for a QuotaAudit whose audit price or audit quantity is non-zero; no audit, or an
     * audit of another IAudit type, gives false.
     */
    private boolean hasValidAudit(Quota quota) {
        if (!quota.hasAudit()) {
            return false;
        }
        IAudit audit = quota.getAudit();
        if (!(audit instanceof QuotaAudit)) {
            return false;
        }
        QuotaAudit quotaAudit = (QuotaAudit) audit;
        if (!isNotZero(quotaAudit.getAuditPrice()) && !isNotZero(quotaAudit.getAuditQty())) {
            return false;
        }
        return true;
    }

    /**
     * 删除 子工料机 的降效信息，并解除其关联引用子工料机
     *
     * @param lstQuotas 需删除降效的子工料机
     */
    private void removeFallEffect(List<Quota> lstQuotas) {
        // The try surrounds the whole loop, so a BusinessException is printed and the remaining
        // quotas are left untouched.
        try {
            if (lstQuotas == null || lstQuotas.isEmpty()) {
                return;
            }
            for (Quota quota : lstQuotas) {
                quota.unlinkAllRefQuotas();
                quota.setFallEffectList(null);
                // doAdjust recomputes after the fall-effect list is cleared, and the update
                // message is sent before the chapter and options are nulled.
                quota.doAdjust();
                quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
                quota.setFallEffectChapter(null);
                quota.setFallEffectOptions(null);
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Result undo() {
        // Sub-commands are undone in reverse order of execution.
        for (int i = commands.size() - 1; i >= 0; i--) {
            ICommand command = commands.get(i);
            command.undo();
        }
        if (memento != null) {
            MementoUtil.restore(memento);
        }
        restoreAdjust();
        restoreFalleffect();
        restoreFalleffectLink();
        return Result.ok();
    }

    private void restoreFalleffectLink() {
        // For each target, every recorded referenced quota is relinked and an update message is
        // sent with that quota.
        for (Tuple<Quota, List<Quota>> tuple : linkTuple) {
            List<Quota> list = tuple.right();
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            for (Quota quota : list) {
                tuple.left().linkRefQuota(quota);
                tuple.left().calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }

    private void restoreFalleffect() {
        for (Tuple<Quota, FallEffectList> effectTuple : effectTuples) {
            Quota quota = effectTuple.left();
            // Hands the quota a fresh clone, so the stored backup stays unchanged across repeated
            // undo and redo.
            quota.setFallEffectList(backup(effectTuple.right()));
            try {
                quota.doAdjust();
            } catch (BusinessException e) {
                e.printStackTrace();
            }
        }
    }

    private void restoreAdjust() {
        try {
            // A CloneNotSupportedException stops the loop, and later utils are not restored.
            for (QuotaAdjustCommandUtil util : adjustUtils) {
                util.restoreQuotaAdjust();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null list or a failed clone.
     */
    private FallEffectList backup(FallEffectList list) {
        FallEffectList cloned = null;
        if (list != null) {
            try {
                cloned = list.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return cloned;
    }


    @Override
    public String getDescription() {
        return "删除降效";
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
    }

    public String getUndoTaskName() {
        return "撤销删除降效";
    }

    public String getRedoTaskName() {
        return getDescription();
    }

    /**
     * Both work counts return -1.
     */
    public int getUndoWorkCount() {
        return -1;
    }

    public int getRedoWorkCount() {
        return -1;
    }
}
