/*
 * Filters Material rows in a grid viewer by passing one figure to the inherited compareTo. Rows of
 * other types pass, and every row passes when no field is set. Price means the material's market
 * price, quantities are read for the cost item held in cosItemId, and audit figures come from the
 * material's MaterialAudit. With no audit, the audit-based filters let the row pass.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;

public class RCJGridFilter extends ValueComparatorFilter {

	/**
	 * Id of the cost item whose material quantities are compared. It is set at construction or
	 * with setCosItemId.
	 */
	private long cosItemId;

	public RCJGridFilter(long cosItemId) {
		super();
		this.cosItemId = cosItemId;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (StringUtil.isStringEmptyOrNull(fieldName))
			return true;
		if (!(element instanceof Material))
			return true;
		return filter(element);
	}

	protected boolean filterByPrice(Object obj) {
		Double value = null;
		// No type guard is needed here, because a non-Material leaves value null and the row
		// passes.
		if (obj instanceof Material)
			value = ((Material) obj).getMarketPrice();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByPriceDiff(Object obj) {
		if (!(obj instanceof Material))
			return true;
		MaterialAudit materialAudit = ((Material) obj).getMaterialAudit();
		if (materialAudit == null){
			return true;
		}
		double auditPrice = 0;
			auditPrice=materialAudit.getAuditPrice();
		double price = 0;
			// The difference is positive when the market price exceeds the audited price; for
			// example, 10 against 8 compares 2.
			price=((Material)obj).getMarketPrice();
		return compareTo(price-auditPrice);
	}

	@Override
	protected boolean filterByAuditPrice(Object obj) {
		if (!(obj instanceof Material))
			return true;
		MaterialAudit materialAudit = ((Material) obj).getMaterialAudit();
		if (materialAudit == null)
			return true;
		Double value =  materialAudit.getAuditPrice();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByQty(Object obj) {
		if (!(obj instanceof Material))
			return true;
		Double qty = null;
		qty = ((Material) obj).getAllQty(cosItemId);
		if (qty != null)
			return compareTo(qty);
		return true;
	}

	@Override
	protected boolean filterByQtyDiff(Object obj) {
		if (!(obj instanceof Material))
			return true;
		MaterialAudit materialAudit = ((Material) obj).getMaterialAudit();
		if (materialAudit == null){
			return true;
		}
		double auditQty = 0;
			auditQty=materialAudit.getAuditAllQty(cosItemId);
		double qty = 0;
			// Compares getQty for the cost item with the audit's getAuditAllQty, whereas
			// filterByQty reads getAllQty.
			qty=((Material)obj).getQty(cosItemId);
		return compareTo(qty-auditQty);
	}

	@Override
	protected boolean filterByTotalDiff(Object obj) {
		if (!(obj instanceof Material))
			return true;
		Material material=(Material)obj;
		
		double total = 0;
		// The total is the market price times the full quantity for the cost item, rounded through
		// FuncMath.roundFloatTo before the comparison.
		total=FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(cosItemId),-2);
		double auditTotalPrice = 0;
		MaterialAudit materialAudit = ((Material) obj).getMaterialAudit();
		if(materialAudit==null)
			return true;
		auditTotalPrice=materialAudit.getAuditTotalPrice(cosItemId);
		// A zero audited total passes the row instead of dividing by zero; for example, total 90
		// against an audited 120 compares -25.
		if(auditTotalPrice==0)
			return true;
		// difference as a percentage of the audited total
		return compareTo((total-auditTotalPrice)/auditTotalPrice*100);
	}


	@Override
	protected boolean filterByAuditQty(Object obj) {
		if (!(obj instanceof Material))
			return true;
		MaterialAudit materialAudit = ((Material) obj).getMaterialAudit();
		if (materialAudit == null) 
			return true;
		Double auditQty = null;
		auditQty = materialAudit.getAuditAllQty(cosItemId);
		if (auditQty!=null)
			return compareTo(auditQty);
		return true;
	}

	public void setCosItemId(long cosItemId) {
		this.cosItemId = cosItemId;
	}
}
