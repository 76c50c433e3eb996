/*
 * Cost-table audit for FBJ tables. It keeps an audited K value copied from the table when audit
 * data is assigned. Totals are built without CIAll or ZD sums, taking the table's sum-code entry
 * as the table total.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.FBJCostTab;

import java.util.List;

/**
 *
 * 費率金額取費標准的專用Audit内容實現類
 */
public class FBJCostTabAudit extends CostTabAudit {

	private double auditKValue;

	public double getAuditKValue() {
		return auditKValue;
	}

	public void setAuditKValue(double auditKValue) {
		this.auditKValue = auditKValue;
	}

	@Override
	public void assignAuditData(CostItem auditItem) {

		// The parent assignment runs first, and then K is copied.
		super.assignAuditData(auditItem);

		if (auditItem instanceof FBJCostTab) {
			FBJCostTab ctFBJ = (FBJCostTab) auditItem;
			// Other item types leave the K value unchanged.
			auditKValue = ctFBJ.getKValue();
		}
	}

	@Override
	protected void calcFlatCostTab(CostTab costTab, IProjectParam projParam, List<CalcCostItem> tempItemList) {

		ValueSet vs = getResultValueSet();

		// Items still arrive ordered by sortForCalc through the inherited calcingCostTab.
		for (int i = 0; i < tempItemList.size(); i++) {

			CalcCostItem cci = tempItemList.get(i);
			BaseAudit ccAudit = (BaseAudit) cci.getAudit();
			double auditTotal = 0;
			if (ccAudit != null) {
				ccAudit.calc(cci, projParam);
				auditTotal = ccAudit.getAuditTotal();
			}
			String cCode = cci.getCode();
			if (cCode != null && !"".equals(cCode.trim())) {
				vs.add(cCode, auditTotal);
			}
		}
		// Unlike the parent, this ignores item levels and any precision control.
		setAuditTotal(ValueSetUtil.getValue(costTab.getSumCode(), vs));
	}

}
