/*
 * Runs a quick conversion on a quota through ConversionProcessor and reports the outcome. execute
 * keeps the converted quota, which callers read through getNewQuota. It fails when the processor
 * returns null or reports error text, and otherwise succeeds, passing any warning text on as the
 * message. undo hands over to the helper the constructor built for the same quota.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.conversion.ConversionProcessor;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class QuickAdjustQuotaCommand extends UndoableCommand {
	private String fieldValues[];
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private Quota newQuota;
	// 命令描述
	private String description;

	public Quota getNewQuota() {
		return newQuota;
	}

	public QuickAdjustQuotaCommand(Quota quota, String[] fieldValues) {
		super();
		this.quota = quota;
		util = new QuotaAdjustCommandUtil(quota);
		this.fieldValues = fieldValues;
		description = new StringBuilder("快速换算定额").append(quota.getName()).toString();
	}

	@Override
	public Result execute() {
		newQuota = ConversionProcessor.processConversion(quota, fieldValues);
		if (newQuota == null) {
			return Result.fail("换算出错");
		}
		// The error and warning texts come from static ConversionProcessor accessors read right
		// after the call, not from the returned quota.
		String errInfo = ConversionProcessor.getErrInfo();
		if (!StringUtil.isStringEmptyOrNull(errInfo)) {
			return Result.fail(errInfo);
		}
		// A warning does not fail the command; it only sets the message on the ok result.
		String warnningInfo = ConversionProcessor.getWarnningInfo();
		Result ok = Result.ok();
		if (!StringUtil.isStringEmptyOrNull(warnningInfo)) {
			ok.setMessage(warnningInfo);
		}
		return ok;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		return util.recycleAdjNoNDoQuotaAdjust();
	}

}
