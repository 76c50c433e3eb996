/*
 * Drops report rows that belong to a unit project whose total the UnitProjectTotalZeroFilter
 * rejects, including the unit project row itself.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.UnitProjectTotalZeroFilter;

/**
 * 单位工程合价为零过滤：合价为零（审核中时各审核阶段也为零）的单位工程及其下的数据不打印。
 */
public class ZeroCostReportDSFilter implements IReportDSFilter {

	private final UnitProjectTotalZeroFilter unitFilter = new UnitProjectTotalZeroFilter();

	@Override
	public boolean isFilter(Object data) {
		if (!(data instanceof BaseItem)) {
			return false;
		}
		BaseItem item = (BaseItem) data;
		// A row that is itself a unit project is tested directly; any other item is tested through
		// its owning unit project.
		UnitProject unit = item instanceof UnitProject ? (UnitProject) item : item.getOwnerByClass(UnitProject.class);
		// Rows outside any unit project, and non-BaseItem rows, are always kept.
		if (unit == null) {
			return false;
		}
		return unitFilter.isFilter(unit);
	}
}
