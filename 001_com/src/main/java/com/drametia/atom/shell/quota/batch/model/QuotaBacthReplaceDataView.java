/*
 * Supplies the old and new quantity cells for QuotaBatchReplaceModel rows; the new quantity shows
 * as an empty string while no new quota is chosen, so the unset 0.0 isn't displayed.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class QuotaBacthReplaceDataView extends EasyDataViewer {
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof QuotaBatchReplaceModel) {
			QuotaBatchReplaceModel item = (QuotaBatchReplaceModel) obj;
			if ("oldQuota.qty".equals(fieldName)) {
				return item.getOldQuota().getQty();
			}
			if ("newQty".equals(fieldName)) {
				if (item.getNewQuota() == null) {
					return "";
				}
				return item.getNewQty();
			}
		}
		return super.getFieldValue(obj, fieldName);
	}

}
