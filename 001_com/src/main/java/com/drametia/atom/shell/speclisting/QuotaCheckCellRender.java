/*
 * Shows a check box only on rows whose data is a CheckQuota or a Quota.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;

public class QuotaCheckCellRender extends DefaultCellRenderer{
	
	@Override
	public boolean isCheck(GridItem item) {
		Object data = item.getData();
		boolean isCheck = false;
		if(data instanceof CheckQuota || data instanceof Quota){
			isCheck = true;
		}
		return isCheck;
	}

}
