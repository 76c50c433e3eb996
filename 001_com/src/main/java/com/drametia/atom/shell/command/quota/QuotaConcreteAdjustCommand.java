/*
 * Applies a concrete conversion to a quota. It adds one adjustment labelled 砼换算, built from
 * adjustStr, and can first remove the quota's concrete fees through DeleteConcreteFeeCommand. When
 * a prefix name is given and differs from the quota's name, the adjustment also carries a name
 * conversion. undo first reverses the fee deletion, if one was requested, then hands over to the
 * helper built for the same quota.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class QuotaConcreteAdjustCommand extends UndoableCommand {
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private String preFixQuotaName;
	private String adjustStr;
	private String description;
	/**
	 * Only the four-argument constructor sets this; it decides whether execute deletes the
	 * concrete fees first.
	 */
	private boolean needRemove = false;
	/**
	 * Created on the first execute that needs it and reused on later ones, so undo reverses
	 * through the same instance that ran.
	 */
	private DeleteConcreteFeeCommand command;// 删除砼费用的命令

	public QuotaConcreteAdjustCommand(Quota quota, String preFixQuotaName, String adjustStr) {
		super();
		this.quota = quota;
		util = new QuotaAdjustCommandUtil(quota);
		this.preFixQuotaName = preFixQuotaName;
		this.adjustStr = adjustStr;
		// A null, empty or "[]" prefix leaves the target name out of the description.
		if (StringUtil.isStringEmptyOrNull(preFixQuotaName) || preFixQuotaName.equals("[]")) {//可能换算存在的前面字符是[]
			description = new StringBuilder("砼换算定额 ").append(quota.getName()).toString();
		} else {
			description = new StringBuilder("砼换算定额 ").append(quota.getName()).append(" 为").append(preFixQuotaName)
					.toString();
		}
	}

	public QuotaConcreteAdjustCommand(Quota quota, String preFixQuotaName, String adjustStr, boolean needRemove) {
		// Unlike the three-argument constructor, this one has no explicit super(); Java still
		// inserts the implicit no-argument call.
		this.quota = quota;
		util = new QuotaAdjustCommandUtil(quota);
		this.preFixQuotaName = preFixQuotaName;
		this.adjustStr = adjustStr;
		this.needRemove = needRemove;
		if (StringUtil.isStringEmptyOrNull(preFixQuotaName) || preFixQuotaName.equals("[]")) {//可能换算存在的前面字符是[]
			description = new StringBuilder("砼换算定额 ").append(quota.getName()).toString();
		} else {
			description = new StringBuilder("砼换算定额 ").append(quota.getName()).append(" 为").append(preFixQuotaName)
					.toString();
		}
	}

	@Override
	public Result execute() {
		try {
			String conDesc = "";
			QuotaAdjust adjust = new QuotaAdjust(adjustStr, "砼换算");
			// The name conversion is set only for a non-empty prefix that is not the same as the
			// quota's name.
			if (!StringUtil.isStringEmptyOrNull(preFixQuotaName)
					&& !StringUtil.sameStr(preFixQuotaName, quota.getName())) {
				String preName = preFixQuotaName.trim();
				conDesc = ConcreteAdjustUtil.getQuotaConDescription(quota.getName());
				if (!StringUtil.isStringEmptyOrNull(conDesc)) {
					// If the lookup returns text D for prefix P, the conversion becomes "D|P"; if
					// it returns null or empty text, it becomes "<P".
					preName = conDesc + "|" + preName;
					adjust.setQuotaNameConv(preName);
				} else {
					adjust.setQuotaNameConv("<"+preName);
				}
			}
			if (needRemove) {// 先删除砼费用，撤销时一并恢复
				if (command == null) {
					command = new DeleteConcreteFeeCommand(CollectionUtil.createList(quota));
				}
				// The fee deletion runs before the new adjustment is added to the quota.
				command.execute();
			}
			List<QuotaAdjust> adjustList = new ArrayList<QuotaAdjust>();
			adjustList.add(adjust);
			quota.addAdjusts(adjustList);
		} catch (BusinessException e) {
			e.printStackTrace();
			return Result.fail(e.getMessage());
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		// The fee deletion is reversed before the helper handles the adjustments, the reverse of
		// the order in execute.
		if (needRemove && command != null) {
			command.undo();
		}
		return util.recycleAdjNoNDoQuotaAdjust();
	}

}
