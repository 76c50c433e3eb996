/*
 * Resets every leaf fee-rate rule to its default value, then reapplies the rates to the unit
 * projects and quotas and sends a downward calculation notice. Separately charged sections are
 * always included.
 */
package com.drametia.mole.feerate.service;

import java.util.List;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;

/**
 * 恢复工程的费率：所有费率规则恢复为默认值并重新应用到各单位工程与定额
 */
public class BatchRecoverFeeRateServiceImpl implements IBatchSetFeeRateService {

	private final Project project;

	public BatchRecoverFeeRateServiceImpl(Project project) {
		this.project = project;
	}

	/**
	 * 恢复默认费率，model 不使用
	 */
	@Override
	public void batchSetFeeRate(BatchSetFeeRateModel model) {
		if (project == null) {
			return;
		}
		// Passing true includes the rule lists of separately charged sections in the reset.
		List<RuleList> ruleLists = FeeRateRuleWalker.getAllRuleLists(project, true);
		FeeRateRuleWalker.visitLeaves(ruleLists, new FeeRateRuleWalker.LeafVisitor() {
			@Override
			public void visit(String topCode, Rule leaf) {
				leaf.setValue(leaf.getDefValue());
			}
		});
		// remainUserRate is false so that the restored defaults overwrite every user change. The
		// flags that follow include separately charged sections and quotas.
		FeeRateRuleWalker.reapplyRates(project, false, true, true);
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
	}

	@Override
	public void calcSDGCFRate(Project project, BatchSetFeeRateModel model) {
		// The null model means no explicit SDGCF value is given, so that rate is always recomputed
		// from the project parameter. It uses the project argument, not this instance's project.
		BatchSetFeeRateServiceImpl.recalcSDGCFRate(project, null);
	}
}
