/*
 * Adds the JC fees to a cost tab through AddJCFeeUtil, but only to a cost tab whose code is
 * "ZJHZ". Every other item is left to other handlers.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.util.AddJCFeeUtil;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.support.tools.StringUtil;

public class AddJCFeeHandle extends AbsBaseItemTransHandler{
	
	@Override
	protected boolean canProc(BaseItem item) {
		if(item instanceof CostTab && StringUtil.sameStr("ZJHZ", ((CostTab)item).getCode())){
			return true;
		}
		return false;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		CostTab costTab = (CostTab)item;
		AddJCFeeUtil.addJCFees(costTab);
		return true;
	}

}
