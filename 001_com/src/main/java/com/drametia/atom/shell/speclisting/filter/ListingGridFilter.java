/*
 * Filters Listing and Quota rows in a grid viewer by passing one figure from the row or its audit
 * to the inherited compareTo. Rows of any other type pass, and every row passes when no field is
 * set. Price and quantity come from the row itself, audit figures come from its ListingAudit or
 * QuotaAudit, and the total difference comes from a BaseAudit.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;

public class ListingGridFilter extends ValueComparatorFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (StringUtil.isStringEmptyOrNull(fieldName))
			return true;
		if (!(element instanceof Listing) && !(element instanceof Quota))
			return true;
		// Both accepted types are handled as CostItem, so this cast relies on Listing and Quota
		// being CostItem subtypes.
		CostItem item = (CostItem) element;
		return filter(item);
	}

	@Override
	protected boolean filterByPriceDiff(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		IAudit audit = item.getAudit();
		// With no ListingAudit or QuotaAudit the audited price stays 0, so the row is compared on
		// its full price; for example, price 80 with no audit compares 80.
		double auditPrice = 0;
		if (audit instanceof ListingAudit) {
			auditPrice = ((ListingAudit) audit).getAuditPrice();
		} else if (audit instanceof QuotaAudit) {
			auditPrice = ((QuotaAudit) audit).getAuditPrice();
		}
		double price = 0;
		if (item instanceof Listing)
			price = ((Listing) item).getPrice();
		else if (item instanceof Quota)
			price = ((Quota) item).getPrice();
		return compareTo(price - auditPrice);
	}

	@Override
	protected boolean filterByQtyDiff(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		IAudit audit = item.getAudit();
		// A missing audit counts as an audited quantity of 0, so the difference equals the row's
		// own quantity.
		double auditQty = 0;
		if (audit instanceof ListingAudit) {
			auditQty = ((ListingAudit) audit).getAuditQty();
		} else if (audit instanceof QuotaAudit) {
			auditQty = ((QuotaAudit) audit).getAuditQty();
		}
		double qty = 0;
		if (item instanceof Listing)
			qty = ((Listing) item).getQty();
		else if (item instanceof Quota)
			qty = ((Quota) item).getQty();
		return compareTo(qty - auditQty);
	}

	@Override
	protected boolean filterByTotalDiff(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		IAudit audit = item.getAudit();
		if (audit instanceof BaseAudit) {
			BaseAudit baseAudit = (BaseAudit) audit;
			double auditTotal = baseAudit.getAuditTotal();
			// A zero audited total would divide by zero, so such rows pass; for example, a total
			// difference of -5 against an audited total of 200 compares -2.5.
			if (NumberUtil.doubleIsZero(auditTotal))
				return true;
			return compareTo(baseAudit.getTotalDiff(item) / auditTotal * 100);
		} else {
			// Without a BaseAudit there is no audited total to compare, so the row passes.
			return true;
		}
	}

	@Override
	protected boolean filterByAuditPrice(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		Double value = null;
		IAudit audit = item.getAudit();
		// Unlike the difference filters, a missing or unknown audit leaves value null here, so the
		// row passes instead of being compared with 0.
		if (audit instanceof ListingAudit)
			value = ((ListingAudit) audit).getAuditPrice();
		else if (audit instanceof QuotaAudit)
			value = ((QuotaAudit) audit).getAuditPrice();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByAuditQty(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		Double value = null;
		IAudit audit = item.getAudit();
		if (audit instanceof ListingAudit)
			value = ((ListingAudit) audit).getAuditQty();
		else if (audit instanceof QuotaAudit)
			value = ((QuotaAudit) audit).getAuditQty();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByPrice(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		Double value = null;
		// A CostItem that is neither Listing nor Quota keeps value null and passes.
		if (item instanceof Listing)
			value = ((Listing) item).getPrice();
		else if (item instanceof Quota)
			value = ((Quota) item).getPrice();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByQty(Object obj) {
		if (!(obj instanceof CostItem))
			return true;
		CostItem item = (CostItem) obj;
		Double value = null;
		if (item instanceof Listing)
			value = ((Listing) item).getQty();
		else if (item instanceof Quota)
			value = ((Quota) item).getQty();
		if (value != null)
			return compareTo(value);
		return true;
	}

}
