/*
 * Maps a column name to a display value for rows of the same-name quota grid. Every row must be a
 * CostItem, since it is cast without a check. Name and code work for several item types. Quantity,
 * adjustment number, price and audit price are given only for quotas. Any other combination yields
 * an empty string.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * 同名定额表格使用的DataViewer
 */
public class ApplyToSameNameDataViewer extends EasyDataViewer {
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		CostItem costItem = (CostItem)obj;
		// Group listings and step costs show their plain name; all other items show their display
		// name.
		if ("name".equals(fieldName)) {
			if (costItem instanceof GrpListing) {
				GrpListing grpListing = (GrpListing)costItem;
				return grpListing.getName();
			}
			if (costItem instanceof StepCost) {
				StepCost stepCost = (StepCost)costItem;
				return stepCost.getName();
			}
			return costItem.getDispName();
		}
		// A code is only given for listings, quotas and captions; other types fall through and end
		// with an empty string.
		if ("code".equals(fieldName)) {
			if (costItem instanceof Listing) {
				Listing listing = (Listing)costItem;
				return listing.getDispCode();
			}
			if (costItem instanceof Quota) {
				Quota quota = (Quota)costItem;
				return quota.getDispCode();
			}
			if (costItem instanceof Caption) {
				return costItem.getDispCode();
			}
		}
		if (costItem instanceof Quota) {
			Quota quota = (Quota)costItem;
			// Quantity, adjustment number and price match the field name ignoring case; the audit
			// price key must match exactly.
			if ("qty".equalsIgnoreCase(fieldName)) {
				return quota.getRealQty();
			}
			if ("adjustNo".equalsIgnoreCase(fieldName)) {
				// Quotas that are not system quotas show no adjustment number.
				if (!QuotaAdjustDealer.isSysQuota(quota)) return "";
				return quota.getAdjustNoString();
			}
			if ("price".equalsIgnoreCase(fieldName)) {
				return quota.getPrice();
			}
			if ("audit.auditPrice".equals(fieldName)) {
				QuotaAudit audit = (QuotaAudit)costItem.getAudit();
				// With no audit record the cell is empty rather than zero.
				if (audit == null) return "";
				return audit.getAuditPrice();
			}
		}
		
		return "";
	}

}
