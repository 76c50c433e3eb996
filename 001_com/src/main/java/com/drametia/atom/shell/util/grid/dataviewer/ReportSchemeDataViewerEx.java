/*
 * Keeps the parent's checkbox cascade but fills the remark column from the registry. It looks up
 * the item in the ReportManager singleton by category and name and shows the registered item's
 * type.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.listener.IKeyWordProvider;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;

/**
 * <p>Title: ReportSchemeDataViewerEx.java</p>
 * <p>Description: 主要重写了remark，获取TYPE</p>
 */
public class ReportSchemeDataViewerEx extends ReportDataViewerEx {

	public ReportSchemeDataViewerEx(List<ReportItem> chkDatas, Grid grid, IKeyWordProvider keyProvider) {
		super(chkDatas, grid, keyProvider);
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if ("remark".equals(fieldName) && (obj instanceof ReportItem)) {
			ReportItem rptItem = (ReportItem) obj;
			ReportItem findItem = ReportManager.getInstance().getReportItemByName(rptItem.getCategory(),
					rptItem.getName());
			// An item missing from the registry shows an empty remark rather than its own type.
			if (findItem == null) {
				return null;
			}
			return findItem.getType();
		}
		return super.getFieldValue(obj, fieldName);
	}
}
