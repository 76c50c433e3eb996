/*
 * Sets fee rates across a project in a batch. Each leaf rule is matched to an option by its top
 * code and given either the option's value or a percentage of its default or current rate. The
 * rates are then reapplied to the unit projects, and to quotas when dealOwnerQuota is set, and a
 * calculation notice is sent. A separate path recomputes the rate for shortened construction time
 * from a project parameter.
 */
package com.drametia.mole.feerate.service;

import java.util.List;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 批量设置工程的费率：按编码把费率设为给定值，或设为基数（默认或当前费率）的百分之几，
 * 然后重新应用到各单位工程（dealOwnerQuota 时还有各定额）
 */
public class BatchSetFeeRateServiceImpl implements IBatchSetFeeRateService {

	/** 缩短定额工期增加费的费率编码 */
	static final String SDGCF_CODE = "SDGCF";

	/** 工程参数：缩短定额工期的比例 */
	static final String SDGCF_FEE_PARAM = "SDGCF_FEE";

	private final Project project;

	/** 是否保留用户修改过的费率 */
	private final boolean remainUserRate;

	/** 是否同时应用到各定额 */
	private final boolean dealOwnerQuota;

	public BatchSetFeeRateServiceImpl(Project project, boolean remainUserRate, boolean dealOwnerQuota) {
		this.project = project;
		this.remainUserRate = remainUserRate;
		this.dealOwnerQuota = dealOwnerQuota;
	}

	@Override
	public void batchSetFeeRate(final BatchSetFeeRateModel model) {
		// An empty model changes nothing and triggers no reapply or recalculation.
		if (project == null || model == null || model.getItems().isEmpty()) {
			return;
		}
		List<RuleList> ruleLists = FeeRateRuleWalker.getAllRuleLists(project, model.isSetFeeAlone());
		FeeRateRuleWalker.visitLeaves(ruleLists, new FeeRateRuleWalker.LeafVisitor() {
			@Override
			public void visit(String topCode, Rule leaf) {
				// Options match by top code ignoring case, and the first matching option wins.
				// Rules without a matching option, or with a null option value, keep their value.
				FeeRateDictOption option = findOption(model.getItems(), topCode);
				if (option == null || option.getValue() == null) {
					return;
				}
				// 保留用户修改过的费率：当前值与默认值不同的不改
				if (remainUserRate && !StringUtil.sameStr(leaf.getValue(), leaf.getDefValue())) {
					return;
				}
				// With 50% on a default of 4 and countByDefault set, the rule becomes 2. With
				// countByDefault unset, the base is the current value instead.
				if (model.isCalculateByPercent()) {
					String base = model.isCountByDefault() ? leaf.getDefValue() : leaf.getValue();
					leaf.setValue(calcByPercent(base, option.getValue()));
				} else {
					leaf.setValue(StringUtil.formatDecimalByDef(option.getValue()));
				}
			}
		});
		// Rule values must be set on every leaf before the rates are reapplied, or the units and
		// quotas would take the old rates. The same setFeeAlone flag is passed as in the rule
		// selection.
		FeeRateRuleWalker.reapplyRates(project, remainUserRate, model.isSetFeeAlone(), dealOwnerQuota);
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
	}

	private static FeeRateDictOption findOption(List<FeeRateDictOption> options, String code) {
		if (code == null) {
			return null;
		}
		for (FeeRateDictOption option : options) {
			if (code.equalsIgnoreCase(option.getCode())) {
				return option;
			}
		}
		return null;
	}

	/**
	 * 基数的百分之 percent；100% 时保持基数原样，基数不是数值时写成表达式
	 */
	static String calcByPercent(String base, Double percent) {
		// An empty base counts as "0". percent must be non-null; the caller in this file passes an
		// option value already checked for null.
		String src = StringUtil.isStringEmptyOrNull(base) ? "0" : base;
		// 100% returns the base unchanged, even when the base is a text expression.
		if (Math.abs(percent - 100) < 1e-6) {
			return src;
		}
		if (!NumberUtil.isDouble(src)) {
			// A non-numeric base becomes an expression; "A+1" at 50 gives "(A+1)*50.0/100", since
			// the Double is appended as text.
			return "(" + src + ")*" + percent + "/100";
		}
		double value = Double.parseDouble(src);
		// A base of 3.5 at 50% gives 1.75, formatted by formatDecimalByDef. A zero base or zero
		// percent gives exactly 0.
		return StringUtil.formatDecimalByDef(value == 0 || percent == 0 ? 0 : value * percent / 100.0d);
	}

	/**
	 * 按费率模板应用到单个台账（单位工程或分部）下的定额
	 */
	public void applyRateForQuota(CostItem costItem) {
		if (costItem == null) {
			return;
		}
		FeeRateService.applyRateForQuota(costItem, remainUserRate);
	}

	@Override
	public void calcSDGCFRate(Project project, BatchSetFeeRateModel model) {
		recalcSDGCFRate(project, model);
	}

	/**
	 * 数据中没有直接给出缩短定额工期增加费率时，按工程保存的工期缩短比例重新计算并设置
	 */
	static void recalcSDGCFRate(Project project, BatchSetFeeRateModel model) {
		if (project == null) {
			return;
		}
		// A model that explicitly sets the SDGCF code is left alone. Recalculation happens only
		// when the rate is not given directly.
		if (model != null && findOption(model.getItems(), SDGCF_CODE) != null) {
			return;
		}
		// When the parameter is missing, the default "0" falls through to the range check and does
		// nothing.
		String fee = project.getProjectParam().getStringParam(SDGCF_FEE_PARAM, "0");
		if (!NumberUtil.isDouble(fee)) {
			return;
		}
		double shorten = Double.parseDouble(fee);
		// Only a shortening strictly between 0 and 100 percent is recalculated; 0, 100 and values
		// outside that range keep the current rate.
		if (shorten <= 0 || shorten >= 100) {
			return;
		}
		double rate = CostQuotaUtil.calcSDGCFRate(fee);
		new BatchSetSingleFeeRate(SDGCF_CODE, StringUtil.formatDoubleValue(rate), true).execute(project);
	}
}
