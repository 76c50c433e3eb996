/*
 * Shows a StdQuotaWrapper's execution flag as "是" or "否" in the "isExec" column and delegates
 * every other column.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.shell.adjust.StdQuotaWrapper;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class StdAdjustQuotaDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		StdQuotaWrapper quota = (StdQuotaWrapper) obj;
		if ("isExec".equalsIgnoreCase(fieldName)) {
			return quota.isExec() ? "是" : "否";
		} else {
			return super.getFieldValue(obj, fieldName);
		}
	}

}
