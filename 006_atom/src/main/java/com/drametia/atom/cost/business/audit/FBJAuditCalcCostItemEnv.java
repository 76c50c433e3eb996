/*
 * Supplies formula values for FBJ audit calculation. The name "K" resolves to the FBJ table's
 * audited K value times its rate coefficient, so a K of 2.5 with a coefficient of 0.8 gives 2.0.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;

/**
 *
 * 費率金額取費情況標准的定算環境用對象
 */
public class FBJAuditCalcCostItemEnv extends AuditCalcCostItemEnv {

	public FBJAuditCalcCostItemEnv(NormalCalcCostItemAudit audit, CalcCostItem item) {
		super(audit, item);
	}

	@Override
	protected Double getItemValue(String name, CostItem item) {
		if ("K".equals(name)) {
			if ((item instanceof FBJCostTab) && item.hasAudit()) {
				FBJCostTab ctFBJ = (FBJCostTab) item;
				BaseAudit baseAudit = (BaseAudit) item.getAudit();
				if (baseAudit instanceof FBJCostTabAudit) {
					double auditKValue = ((FBJCostTabAudit) baseAudit).getAuditKValue();
					return auditKValue * ctFBJ.getRateCoef();
				}
				// An audited FBJ table without an FBJCostTabAudit gives 0.0. Any other item
				// returns null for "K".
				return 0.0;
			}
			return null;
		} else {
			// Every name other than "K" is resolved by the parent environment.
			return super.getItemValue(name, item);
		}
	}

}
