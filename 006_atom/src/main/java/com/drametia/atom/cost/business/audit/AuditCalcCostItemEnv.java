/*
 * Resolves script names and objects to audited figures for one calculated cost item and its audit.
 * A name is tried against the item, then against the audit of the nearest enclosing cost table,
 * then against that table's owner. Cost items found by name are wrapped in a nested environment
 * bound to their own audit, so chained references also read audited values.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.project.StepCost;

public class AuditCalcCostItemEnv implements IScript {
	private NormalCalcCostItemAudit audit;
	private CalcCostItem item; /* 对应的造价子项 */

	/**
	 * Wraps a referenced cost item so that its names answer from that item's audit.
	 */
	private static class AuditEnv implements IScript {
		private BaseAudit audit;
		private CostItem item;

		public AuditEnv(BaseAudit audit, CostItem item) {
			this.audit = audit;
			this.item = item;
		}

		public IScript getObjectByName(String name) {
			IScript result = item.getObjectByName(name);

			// Results that are not cost items, including null, give null here, unlike the outer
			// lookup, which returns them unchanged.
			if (!(result instanceof CostItem))
				return null;
			CostItem item = (CostItem) result;
			if (item != null && item.hasAudit()) {
				return new AuditEnv((BaseAudit) item.getAudit(), item);
			}
			return null;
		}

		@Override
		public Double getValueByName(String name) {
			if ("HJ".equalsIgnoreCase(name)) {
				return audit.getAuditTotal();
			}

			// CSQDHJ on an item that is not a StepCost falls through to the value set below;
			// CSFYHJ gives 0 when there is no cost table or the table has no CostTabAudit.
			if ("CSQDHJ".equals(name)) {
				if (item instanceof StepCost) {
					return ((StepCost) item).getStepCostListingAuditTotal();
				}
			} else if ("CSFYHJ".equals(name)) {
				if (item instanceof StepCost) {
					CostTab costTab = ((StepCost) item).getCostTab();
					if (costTab == null) {
						return 0D;
					} else {
						IAudit ct = costTab.getAudit();
						if (ct instanceof CostTabAudit) {
							return ((CostTabAudit) ct).getAuditTotal();
						} else {
							return 0D;
						}
					}
				}
			}

			// 查找值集
			return audit.getResultValueSet().getValue(name);
		}

		@Override
		public void getVariables(VariableMap varMap) {

		}

	}

	@Override
	public IScript getObjectByName(String name) {
		// Names missing under the item are retried on the nearest cost table; audited cost items
		// are wrapped, unaudited ones give null, and other objects pass through.
		IScript result = item.getObjectByName(name);

		// 从造价表也尝试获取对象
		if (result == null) {
			CostTab ct = getOwnerCostTab();

			if (ct != null)
				result = ct.getObjectByName(name);
		}
		if (!(result instanceof CostItem))
			return result;
		CostItem item = (CostItem) result;
		if (item != null && item.hasAudit()) {
			return new AuditEnv((BaseAudit) item.getAudit(), item);
		}

		return null;
	}

	@Override
	public Double getValueByName(String name) {
		if (name == null || "".equals(name)) {
			return null;
		}

		if ("RATE".equals(name)) {
			return audit.getAuditRate();
		}

		// The item's own code maps to its audited total, so an expression that names the item
		// reads the audit result.
		if (name.equals(item.getCode())) {
			return audit.getAuditTotal();
		}

		
		// 查找值集
		CostTab costTab = getOwnerCostTab();

		Double result = getItemValue(name, costTab);
		// 从上级造价表的上级造价子项尝试获取变量值
		if( costTab!= null && result==null ){
			result = getItemValue(name, (CostItem) costTab.getOwner());
		}
		return result;
	}

	protected Double getItemValue(String name, CostItem item) {
		if (item != null && item.hasAudit()) {
			BaseAudit baseAudit = (BaseAudit) item.getAudit();
			Double result = null;
			// Quota audits answer from their price value set, with no HJ case; other audits map HJ
			// to the audited total and every other name to their result value set.
			if (baseAudit instanceof QuotaAudit) {
				result = ((QuotaAudit) baseAudit).getPriceValueSet().getValue(name);
			} else {
				if ("HJ".equalsIgnoreCase(name)) {
					return baseAudit.getAuditTotal();
				}
				result = baseAudit.getResultValueSet().getValue(name);
			}
			return result;
		} else {
			return null;
		}
	}
	
	private CostTab getOwnerCostTab(){
		// Returns the first CostTab above the item in the owner chain, or null if there is none.
		CostTab ct = null;
		CalcCostItem cci = item;
		IBaseItem res = cci.getOwner();
		while (res != null) {
			if (res instanceof CostTab) {
				ct = (CostTab) res;
				break;
			} else {
				res = res.getOwner();
			}
		}
		return ct;
	}

	@Override
	public void getVariables(VariableMap varMap) {

	}

	public AuditCalcCostItemEnv(NormalCalcCostItemAudit audit, CalcCostItem item) {
		this.audit = audit;
		this.item = item;
	}

}
