/*
 * Converts items to contract values through DefaultPSServiceImpl, but only when the base project
 * path points to an existing file with the MQD extension.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.util.PSFileExtensionUtil;
import com.drametia.support.tools.FileUtil;

public class ContractTransHandler extends AbsBaseItemTransHandler{

	private String basePrjPath;

	public ContractTransHandler(String basePrjPath) {
		this.basePrjPath = basePrjPath;
	}

	@Override
	protected boolean canProc(BaseItem item) {
		// The path check does not depend on the item, so it either accepts every non-Quota item or
		// none.
		boolean hasBase = FileUtil.fileExist(basePrjPath) && basePrjPath.endsWith(PSFileExtensionUtil.MQD_EXTENSION);
		boolean needProc = !(item instanceof Quota);
		if(hasBase && needProc){
			return true;
		}
		return false;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		DefaultPSServiceImpl baseItemPSServiceImpl = new DefaultPSServiceImpl();
		baseItemPSServiceImpl.trans2Constract(item);
		// Quota children of a listing are converted here, even though canProc rejects Quota items
		// visited on their own.
		if(item instanceof Listing && item.hasChildren()){
			for(BaseItem subItem : item.getChildren()){
				baseItemPSServiceImpl.trans2Constract(subItem);
			}
			// Both paths return false; the base class decides what that value means.
			return false;
		}
		return false;
	}
}
