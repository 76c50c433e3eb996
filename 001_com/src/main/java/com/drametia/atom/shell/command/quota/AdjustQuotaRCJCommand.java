/*
 * Applies a batch of labour, material and machine adjustment expressions to each selected quota,
 * and can undo them. The constructor saves each quota's adjustments before anything changes.
 * Execute adds every expression to every quota, collects the failing quotas into the caller's
 * errors list, advances progress once per quota and recalculates each root project once. Undo
 * restores the quotas from the saved copies.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 批量调整人材机命令<br>
 * 把调整人材机对话框生成的换算表达式（如“R*1.2”“*1.1[Z]”）依次加到每条选中定额的换算列表中，
 * 全部定额处理完后重算工程。加换算出错的定额记入 errors，由对话框提示。撤销时恢复各定额原有的换算并重算。
 */
public class AdjustQuotaRCJCommand extends UndoableCommand {

	private List<Quota> quotas;

	/** 换算表达式及其调整类别 */
	private Tuples<String, AdjustRCJDialog.AdjustType> adjExprTuples;

	/** 调整出错的定额 */
	private List<Quota> errors;

	/** 每条定额原有换算的备份 */
	private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<QuotaAdjustCommandUtil>();

	public AdjustQuotaRCJCommand(IProgressTool progressTool, List<Quota> quotas,
			Tuples<String, AdjustRCJDialog.AdjustType> adjExprTuples, List<Quota> errors) {
		setProgressTool(progressTool);
		this.quotas = quotas;
		this.adjExprTuples = adjExprTuples;
		this.errors = errors;
		// Snapshots are taken here rather than in execute, so undo returns to the state from
		// before the first execute even after a redo.
		for (Quota quota : quotas) {
			adjustUtils.add(new QuotaAdjustCommandUtil(quota));
		}
	}

	@Override
	public Result execute() {
		Set<Project> projects = new LinkedHashSet<Project>();
		for (Quota quota : quotas) {
			for (Tuple<String, AdjustRCJDialog.AdjustType> tuple : adjExprTuples) {
				try {
					// If one expression fails, the remaining expressions for this quota and the
					// remaining quotas still run.
					quota.addAdjust(tuple.left(), null, null, false);
				} catch (BusinessException e) {
					// A quota with several failing expressions is added to errors only once.
					if (!errors.contains(quota)) {
						errors.add(quota);
					}
				}
			}
			if (quota.getRoot() instanceof Project) {
				projects.add((Project) quota.getRoot());
			}
			if (getProgressTool() != null) {
				// One unit is reported per quota, so the caller should size the progress total to
				// the number of quotas.
				getProgressTool().updateProgress(1);
			}
		}
		for (Project project : projects) {
			project.calc();
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		Set<Project> projects = new LinkedHashSet<Project>();
		for (QuotaAdjustCommandUtil util : adjustUtils) {
			util.recycleAdjNoNDoQuotaAdjust();
			if (util.getQuota().getRoot() instanceof Project) {
				projects.add((Project) util.getQuota().getRoot());
			}
		}
		for (Project project : projects) {
			project.calc();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "批量调整人材机";
	}
}
