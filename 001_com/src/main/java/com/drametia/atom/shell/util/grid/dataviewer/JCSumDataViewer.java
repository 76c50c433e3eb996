/*
 * Serves grid rows of cost items as read-only. Every edit is ignored. The two audit columns read
 * their values from the item's audit when that audit is a BaseAudit, and any other field goes to
 * the inherited lookup.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class JCSumDataViewer extends EasyDataViewer
{
	@Override
	public RefreshType setFieldValue(Object model, String key, Object value)
	{
		// Every key returns NONE, so the model is never written and no redraw is requested.
		return RefreshType.NONE;
	}

	@Override
	public Object getFieldValue(Object model, String field)
	{
		if ("audit.auditTotal".equals(field))
		{
			if (model instanceof CostItem)
			{
				IAudit audit = ((CostItem) model).getAudit();
				if (audit instanceof BaseAudit)
				{
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
			// A model that is not a CostItem, or whose audit is not a BaseAudit, shows 0.0 instead
			// of null. The same fallback applies to the difference column below.
			return 0.0D;
		}
		else if ("audit.totalDiff".equals(field))
		{
			if (model instanceof CostItem)
			{
				IAudit audit = ((CostItem) model).getAudit();
				if (audit instanceof BaseAudit)
				{
					return ((BaseAudit) audit).getTotalDiff((CostItem) model);
				}
			}
			return 0.0D;
		}
		return super.getFieldValue(model, field);
	}
}
