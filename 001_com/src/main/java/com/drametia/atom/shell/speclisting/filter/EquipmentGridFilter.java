/*
 * Filters equipment rows in a grid viewer by comparing one numeric measure with a user-chosen
 * bound. select passes every row when no field is set or the row is not Equipment, and otherwise
 * defers to the inherited filter. Each filterBy method reads one measure, such as quantity, price,
 * an audit figure or a difference from the audit, and hands it to the inherited compareTo. A
 * missing value or a missing audit lets the row through.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;

public class EquipmentGridFilter extends ValueComparatorFilter {

	/**
	 * Cost item whose quantities and totals are read. It is set at construction or through
	 * setCostItemId.
	 */
	private long costItemId;

	public EquipmentGridFilter(long costItemId) {
		super();
		this.costItemId = costItemId;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (StringUtil.isStringEmptyOrNull(fieldName))
			return true;
		if (!(element instanceof Equipment))
			return true;
		Equipment equipment = (Equipment) element;
		return filter(equipment);
	}
	
	protected boolean filterByQty(Object obj){
		if(!(obj instanceof Equipment))
			return true;
		Double qty=((Equipment)obj).getQty(costItemId);
		if(qty!=null)
			return compareTo(qty);
		return true;
	}
	
	protected boolean filterByPrice(Object obj){
		if(!(obj instanceof Equipment))
			return true;
		Double value = null;
		// Only MateEquipment and UserEquipment expose a price here, so any other Equipment subtype
		// leaves value null and passes.
		if (obj instanceof MateEquipment)
			value = ((MateEquipment) obj).getPrice();
		else if (obj instanceof UserEquipment)
			value = ((UserEquipment) obj).getPrice();
		if (value != null)
			return compareTo(value);
		return true;
	}

	@Override
	protected boolean filterByPriceDiff(Object obj) {
		if(!(obj instanceof Equipment))
			return true;
		Equipment equipment=(Equipment)obj;
		EquipmentAudit equipmentAudit=equipment.getEquipmentAudit();
		if (equipmentAudit == null){
			return true;
		}
		double auditPrice = 0;
			auditPrice=equipmentAudit.getAuditPrice();
		double price = 0;
			price=equipment.getPrice();
		// The difference is positive when the listed price exceeds the audited one; for example,
		// price 12.5 with audit price 10 compares 2.5.
		return compareTo(price-auditPrice);
	}

	@Override
	protected boolean filterByQtyDiff(Object obj) {
		if(!(obj instanceof Equipment))
			return true;
		EquipmentAudit equipmentAudit=((Equipment)obj).getEquipmentAudit();
		if (equipmentAudit == null){
			return true;
		}
		double auditQty = 0;
			auditQty=equipmentAudit.getAuditAllQty(costItemId);
		double qty = 0;
			qty=((Equipment) obj).getQty(costItemId);
		return compareTo(qty-auditQty) ;
	}

	@Override
	protected boolean filterByTotalDiff(Object obj) {
		if(!(obj instanceof Equipment))
			return true;
		double total = 0;
		total=((Equipment) obj).getAllTotal(costItemId);
		double auditTotalPrice = 0;
		EquipmentAudit equipmentAudit=((Equipment)obj).getEquipmentAudit();
		if(equipmentAudit==null) {
			return true;
		}
		auditTotalPrice=equipmentAudit.getAuditTotalPrice(costItemId);
		// Rows whose audited total is exactly zero pass so that nothing is divided by zero; for
		// example, total 110 against an audited 100 compares 10.
		if(auditTotalPrice==0) {
			return true;
		}
		// difference as a percentage of the audited total
		return compareTo((total-auditTotalPrice)/auditTotalPrice*100) ;
	}

	@Override
	protected boolean filterByAuditPrice(Object obj) {
		if(!(obj instanceof Equipment))
			return true;
		EquipmentAudit equipmentAudit=((Equipment)obj).getEquipmentAudit();
		if (equipmentAudit == null) 
			return true;
		Double auditPrice =equipmentAudit.getAuditPrice();

		if(auditPrice!=null)
			return compareTo(auditPrice);
		return true;
	}

	@Override
	protected boolean filterByAuditQty(Object obj) {
		if(!(obj instanceof Equipment))
			return true;
		EquipmentAudit equipmentAudit=((Equipment)obj).getEquipmentAudit();
		if (equipmentAudit == null) 
			return true;
		Double auditQty = null;
		auditQty=equipmentAudit.getAuditAllQty(costItemId);
		if(auditQty!=null)
			return compareTo(auditQty);
		return true;
	}
	public void setCostItemId(long costItemId) {
		this.costItemId = costItemId;
	}
	

}
