/*
 * Command that clears a quota's adjustments by reusing the single-delete command with index 0. It
 * overrides only the delete step, which calls quota.delAdjust instead of delAdjustAt, and the
 * description; undo is inherited.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;

/**
 * <br>类说明：清空定额换算命令。
 */
public class DelAllQuotaAdjustCommand extends DelSingleQuotaAdjustCommand{
	/**
	 * @param quota 需要清空换算的定额
	 */
	public DelAllQuotaAdjustCommand(Quota quota) {
		// The parent constructor reads adjustment 0 for its description, so the quota needs at
		// least one adjustment when this is built.
		super(quota,0);
	}

	/* (non-Javadoc)
	 * @see com.drametia.atom.shell.command.quotaconv.DelSingleQuotaAdjustCommand#deleteAdjust()
	 */
	@Override
	protected void deleteAdjust() throws BusinessException{
		getQuota().delAdjust(getDelAdjustIndex());
	}
	
	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.Command#getDescription()
	 */
	@Override
	public String getDescription() {
		return "清空定额的所有换算";
	}
}
