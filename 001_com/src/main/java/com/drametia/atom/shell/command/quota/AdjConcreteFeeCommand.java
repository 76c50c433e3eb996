/*
 * Attaches a concrete adjustment-fee quota, chosen by its code, to each selected quota, and can be
 * undone and redone. The constructor first snapshots each quota's existing fee references. The
 * first execute finds or inserts the fee quota under the same owner, records the pair and links
 * it. Later executes replay the recorded inserts and links instead of searching again. Undo
 * unlinks, undoes the inserts in reverse and restores the snapshot. Every path ends by
 * recalculating each affected project once.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.speclisting.FallEffectAddQuotaCommand;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description： 执行混凝土调整费<br>
 * 给每条选中定额挂上混凝土调整费定额（编码由对话框给出）：同一清单下已有的同编码调整费定额直接引用，
 * 否则从定额库取出插入到该清单下。调整费定额按主定额的混凝土用量自动汇总工程量（MAIN_QUOTA_CMATE_QTY）。
 * 原有的混凝土调整费引用先解除；撤销时解除新引用、删除新插入的调整费定额并恢复原有引用。
 */
public class AdjConcreteFeeCommand extends UndoableCommand {

	/** 调整费定额的工程量取主定额的混凝土用量 */
	private static final String FALL_QTY_EXP = "MAIN_QUOTA_CMATE_QTY";

	/** 调整费定额编码 */
	private String feeCode;

	/**
	 * The selected main quotas; they are also the source of the projects recalculated after every
	 * execute or undo.
	 */
	private List<Quota> quotas;

	/** 主定额原有的混凝土调整费定额 */
	private Map<Quota, List<Quota>> oldRefQuotas = new LinkedHashMap<Quota, List<Quota>>();

	/** 主定额 -> 挂上的调整费定额 */
	private Map<Quota, Quota> feeQuotas = new LinkedHashMap<Quota, Quota>();

	/** 插入调整费定额的命令（撤销时删除，重做时恢复） */
	private List<FallEffectAddQuotaCommand> addCommands = new ArrayList<FallEffectAddQuotaCommand>();

	/**
	 * Set on the first execute so that a redo replays the recorded work instead of querying the
	 * library and inserting fresh quotas again.
	 */
	private boolean executed = false;

	public AdjConcreteFeeCommand(Tuple<String, List<Quota>> quotas) {
		this.feeCode = quotas.left();
		this.quotas = quotas.right();
		for (Quota quota : this.quotas) {
			// The references are copied now, before execute changes them; a null reference list is
			// recorded as empty.
			List<Quota> refs = new ArrayList<Quota>();
			if (quota.getHNTRefQuotas() != null) {
				refs.addAll(quota.getHNTRefQuotas());
			}
			oldRefQuotas.put(quota, refs);
		}
	}

	@Override
	public Result execute() {
		if (executed) {
			for (FallEffectAddQuotaCommand command : addCommands) {
				command.execute();
			}
			for (Map.Entry<Quota, Quota> entry : feeQuotas.entrySet()) {
				link(entry.getKey(), entry.getValue());
			}
			calcProjects();
			return Result.ok();
		}
		executed = true;
		IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
		for (Quota quota : quotas) {
			BaseItem owner = (BaseItem) quota.getOwner();
			// A quota with no owner has nowhere to place a fee quota, so it is skipped and never
			// enters feeQuotas.
			if (owner == null) {
				continue;
			}
			Quota feeQuota = findFeeQuota(owner);
			if (feeQuota == null) {
				// There is no matching fee quota under this owner yet, so the library is queried
				// with the fee code against the main quota's definition; a null result skips this
				// quota.
				QuotaDataModel model = quotaService.queryQuotaDetail(quota.getQuotaDef(), feeCode);
				if (model == null) {
					continue;
				}
				FallEffectAddQuotaCommand command = new FallEffectAddQuotaCommand(owner, model);
				// Only a successful insert that yields a Quota is recorded; otherwise nothing is
				// linked for this main quota.
				if (!command.execute().success() || !(command.getCostItem() instanceof Quota)) {
					continue;
				}
				addCommands.add(command);
				feeQuota = (Quota) command.getCostItem();
				// The fee quota's quantity follows the main quota's concrete usage and is summed
				// automatically.
				feeQuota.setFallQtyExp(FALL_QTY_EXP);
				feeQuota.setAutoSum(true);
			}
			feeQuotas.put(quota, feeQuota);
			link(quota, feeQuota);
		}
		calcProjects();
		return Result.ok();
	}

	/**
	 * 同一清单下已有的同编码混凝土调整费定额
	 */
	private Quota findFeeQuota(BaseItem owner) {
		for (Quota child : owner.getChildrenByClass(Quota.class)) {
			if (TagDef.hasTag(child, TagDef.QUOTA_GEN_BY_HNTTZF) && StringUtil.sameStr(feeCode, child.getCode())) {
				return child;
			}
		}
		return null;
	}

	private void link(Quota quota, Quota feeQuota) {
		// Existing references are unlinked before the new one is linked, and an upward message is
		// then sent so that dependent values recalculate.
		quota.unlinkHNTRefQuotas();
		quota.linkHNTRefQuota(feeQuota);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	}

	@Override
	public Result undo() {
		for (Quota quota : feeQuotas.keySet()) {
			quota.unlinkHNTRefQuotas();
		}
		// Inserted fee quotas are removed in reverse order of insertion, after the links to them
		// have been cleared.
		for (int i = addCommands.size() - 1; i >= 0; i--) {
			addCommands.get(i).undo();
		}
		for (Map.Entry<Quota, List<Quota>> entry : oldRefQuotas.entrySet()) {
			Quota quota = entry.getKey();
			// Quotas that had no references before keep the cleared state; the others get their
			// recorded references linked again.
			if (!CollectionUtil.isEmpty(entry.getValue())) {
				quota.unlinkHNTRefQuotas();
				for (Quota ref : entry.getValue()) {
					quota.linkHNTRefQuota(ref);
				}
			}
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
		calcProjects();
		return Result.ok();
	}

	private void calcProjects() {
		// A set is used so that a project holding several selected quotas is recalculated only
		// once; quotas whose root is not a Project are ignored.
		Set<Project> projects = new LinkedHashSet<Project>();
		for (Quota quota : quotas) {
			if (quota.getRoot() instanceof Project) {
				projects.add((Project) quota.getRoot());
			}
		}
		for (Project project : projects) {
			project.calc();
		}
	}

	@Override
	public String getDescription() {
		return "执行混凝土调整费";
	}
}
