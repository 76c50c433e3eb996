/*
 * Renames a quota and stores the new name as the memento's modify name. The constructor saves the
 * current name and, if a memento exists, its modify name and name. undo writes all three back.
 * Without a memento, undo sets both memento fields to null.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ModifyQuotaNameCommand extends UndoableCommand {
	private Quota quota;
	private String origName, changeName;
	private String origMemetoName, origModifyName;

	public ModifyQuotaNameCommand(Quota quota, String newQuotaName) {
		super();
		this.quota = quota;
		changeName = newQuotaName;
		origName = quota.getName();
		QuotaMemento quotaMemoto = quota.getQuotaMemoto();
		if (quotaMemoto != null) {
			origModifyName = quotaMemoto.getModifyName();
			origMemetoName = quotaMemoto.getName();
		}
	}

	@Override
	public Result execute() {
		if (quota == null) {
			return Result.fail("定额不存在，修改失败");
		}
		quota.setName(changeName);
		// execute touches only the memento's modify name, yet undo also resets the memento name to
		// the value seen at construction.
		quota.setMementoModifyName(changeName);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String.format("修改定额名称【%s】->【%s】",
				StringUtil.getStringWhetherNull(origName), StringUtil.getStringWhetherNull(changeName));
	}

	@Override
	public Result undo() {
		if (quota == null) {
			return Result.fail("定额不存在，修改失败");
		}
		quota.setName(origName);
		quota.setMementoModifyName(origModifyName);
		quota.setMementoName(origMemetoName);
		return Result.ok();
	}
}
