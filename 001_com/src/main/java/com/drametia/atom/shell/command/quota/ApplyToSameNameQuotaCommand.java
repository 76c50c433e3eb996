/*
 * Replaces each target quota with a copy of one chosen quota, and can be undone and redone. The
 * first execute pastes a copy after each target, gives it the target's quantity expression and
 * ratio, and deletes the target. It records two delete commands per target at matching indexes.
 * After that, undo and redo work only through the recorded commands, backwards for undo and
 * forwards for redo.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用定额到相同名称单位的定额<br>
 * 把被应用的定额复制到每条目标定额之后（保留目标定额的工程量表达式和工程量系数），再删除目标定额。
 * 撤销时恢复目标定额并删除复制出的定额；重做时重新插入复制出的定额并再次删除目标定额。
 */
public class ApplyToSameNameQuotaCommand extends UndoableCommand {

	/** 被应用的定额 */
	private Quota quota;

	/** 目标定额 */
	private List<Quota> quotas;

	/** 每条目标定额：删除复制出的定额的命令（撤销用）、删除目标定额的命令 */
	private List<CostItemDeleteCommand<BaseItem>> pastedDeletes;
	/**
	 * Has the same length and order as pastedDeletes, so index i in both lists refers to the same
	 * target.
	 */
	private List<CostItemDeleteCommand<BaseItem>> targetDeletes;

	private String description;

	public ApplyToSameNameQuotaCommand(Quota quota, List<Quota> quotas) {
		this.quota = quota;
		this.quotas = quotas;
		this.description = String.format("应用定额[%s]到相同名称单位的定额", quota.getCode());
	}

	@Override
	public Result execute() {
		// Non-null lists mean a redo: each copy is brought back by undoing its delete, and then
		// the target is deleted again.
		if (pastedDeletes != null) {
			for (int i = 0; i < pastedDeletes.size(); i++) {
				pastedDeletes.get(i).undo();
				targetDeletes.get(i).execute();
			}
			return Result.ok();
		}
		pastedDeletes = new ArrayList<CostItemDeleteCommand<BaseItem>>();
		targetDeletes = new ArrayList<CostItemDeleteCommand<BaseItem>>();
		for (Quota target : quotas) {
			// The chosen quota itself is never replaced; the comparison is by identity.
			if (target == quota) {
				continue;
			}
			Project project = (Project) target.getRoot();
			String idPath = CopyNPasteHandler.copyAndPasteItemByDef(project, target,
					ClipBoardOptionContext.PastePositionOption.AFTER, quota);
			// A failed paste yields no path, so that target stays in place and gets no entry in
			// either list, which keeps the indexes paired.
			if (StringUtil.isStringEmptyOrNull(idPath)) {
				continue;
			}
			IBaseItem pasted = project.getItemByIDPath(idPath);
			if (!(pasted instanceof Quota)) {
				continue;
			}
			Quota newQuota = (Quota) pasted;
			// The copy takes over the target's quantity expression and quantity ratio in place of
			// those of the chosen quota.
			newQuota.setQtyExpr(target.getQtyExprStr());
			newQuota.setQtySumRatio(target.getQtySumRatio());

			CostItem owner = (CostItem) target.getOwner();
			// This command is created but not run here; undo executes it to remove the pasted
			// copy.
			pastedDeletes.add(new CostItemDeleteCommand<BaseItem>(CollectionUtil.createList((BaseItem) newQuota), owner));
			CostItemDeleteCommand<BaseItem> targetDelete = new CostItemDeleteCommand<BaseItem>(
					CollectionUtil.createList((BaseItem) target), owner);
			targetDelete.execute();
			targetDeletes.add(targetDelete);
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		if (pastedDeletes == null) {
			return Result.ok();
		}
		// Works backwards: each target is restored first, then its copy is removed.
		for (int i = pastedDeletes.size() - 1; i >= 0; i--) {
			targetDeletes.get(i).undo();
			pastedDeletes.get(i).execute();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
