/*
 * Sums finished quantities and finished totals through DefaultPSServiceImpl, but only when the
 * base project path is an existing file with the standard project extension.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.support.tools.FileUtil;

public class SumFinishQtyTransHandler extends AbsBaseItemTransHandler{
	
	private String basePrjPath;

	public SumFinishQtyTransHandler(String basePrjPath) {
		this.basePrjPath = basePrjPath;
	}

	@Override
	protected boolean canProc(BaseItem item) {
		// The check ignores the item, so either every visited item is processed or none is.
		boolean hasBase = FileUtil.fileExist(basePrjPath) && basePrjPath.endsWith(FileExtension.FILE_EXTENSION);
		if(hasBase){
			return true;
		}
		return false;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		//没有扩展属性的费用表不做汇总
		if(item instanceof CostTab){
			JSONObject extendProps = item.getExtendProps();
			// Cost tabs without extended properties are skipped, but still report true.
			if(extendProps == null){
				return true;
			}
		}
		DefaultPSServiceImpl impl = new DefaultPSServiceImpl();
		// FlatCalcCostItem items only get their total summed, while all other items get both the
		// quantity and the total.
		if(!(item instanceof FlatCalcCostItem)){
			impl.summaryFinishQty(item);
		}
		impl.summaryFinishTotal(item);
		return true;
	}

}
