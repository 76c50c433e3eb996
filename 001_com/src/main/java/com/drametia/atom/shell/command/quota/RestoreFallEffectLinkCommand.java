/*
 * Re-links the dependent quotas that FallEffectOperator finds for each selected main quota and
 * switches them to auto-summed quantities. The constructor takes the snapshots undo needs: each
 * dependent quota's quantity expression string and a memento of the main quotas' fallEffectChapter
 * and fallEffectOptions. Main quotas without dependents are left out of both. undo unlinks,
 * restores the memento, then writes the saved expressions back.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestoreFallEffectLinkCommand extends UndoableCommand {

	/**
	 * One entry per dependent quota in the order found; a quota shared by two main quotas is
	 * recorded twice.
	 */
	private Tuples<Quota, String> origQtyTuples = Tuples.create();
	private Tuples<Quota, List<Quota>> refQuotaTuples = Tuples.create();
	private Tuples<Object, MementoUtil.DynamicMemento> memento;
	
	public RestoreFallEffectLinkCommand(List<Quota> selectQuotas) {
		List<Quota> mainQuotas = new ArrayList<Quota>();
		for(Quota mainQuota : selectQuotas) {
			List<Quota> refQuotas = FallEffectOperator.findRefQuotas(mainQuota);
			if(CollectionUtil.isEmpty(refQuotas)) {
				continue;
			}
			backup(refQuotas);
			refQuotaTuples.add(mainQuota, refQuotas);
			mainQuotas.add(mainQuota);
		}
		memento = MementoUtil.memento(mainQuotas, Arrays.asList("fallEffectChapter", "fallEffectOptions"));
	}

	private void backup(List<Quota> refQuotas) {
		if(CollectionUtil.isEmpty(refQuotas)) {
			return;
		}
		for(Quota q : refQuotas) {
			origQtyTuples.add(q, q.getQtyExprStr());
		}
	}

	@Override
	public Result execute() {
		// Fails when no selected quota had any dependent quotas.
		if(refQuotaTuples.isEmpty()) {
			return Result.fail("没有可恢复的降效关联定额");
		}
		for(Tuple<Quota, List<Quota>> tuple : refQuotaTuples) {
			Quota mainQuota = tuple.left();
			for(Quota refQuota : tuple.right()) {
				mainQuota.linkRefQuota(refQuota);
				refQuota.setAutoSum(true);
				// Auto-sum is set before the notify so the recalculation uses the summed quantity.
				refQuota.calcNotify(refQuota, IMessage.MsgType.UPMSG_TYPE);
			}
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "恢复降效关联";
	}

	@Override
	public Result undo() {
		if(refQuotaTuples.isEmpty()) {
			return Result.fail("没有可恢复的降效关联定额");
		}
		for(Tuple<Quota, List<Quota>> tuple : refQuotaTuples) {
			Quota quota = tuple.left();
			// Removes every link on the main quota, not only the ones this command added.
			quota.unlinkAllRefQuotas();
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
		MementoUtil.restore(memento);
		for(Tuple<Quota, String> tuple : origQtyTuples) {
			Quota quota = tuple.left();
			// Auto-sum is switched off before the saved expression string is written back.
			quota.setAutoSum(false);
			quota.setQtyExpr(tuple.right());
		}
		return Result.ok();
	}

}
