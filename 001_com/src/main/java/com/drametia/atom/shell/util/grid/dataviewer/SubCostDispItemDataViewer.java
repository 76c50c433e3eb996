/*
 * Supplies grid values for SubCostDispItem rows. Columns prefixed "fee_" are resolved to a fee
 * code, and certain codes on group, step or caption rows return the cost item's total instead of a
 * stored cost value. The remaining named columns read the display item directly, and
 * "audit.auditTotal" is resolved against the underlying cost item.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.flatsumcostview.SubCostDispItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * <p>Title: SubCostDispItemDataViewer.java</p>
 * <p>Description: SubCostDispItem的DataViewer</p>
 */
public class SubCostDispItemDataViewer extends EasyDataViewer {
	/**
	 * 获取“安文明施工”费
	 * 
	 * @return 安文明施工费
	 */
	private double getAQWMSGF(SubCostDispItem subItem) {
		// AQWMSGFHJ,AQSGFHJ,WMSGFHJ,LSSSFHJ,HJBHFFHJ几个字段合起来就是安文明施工费,结果保留两位小数
		double aqf = subItem.getCostValue("AQWMSGFHJ") + subItem.getCostValue("AQSGFHJ")
				+ subItem.getCostValue("WMSGFHJ") + subItem.getCostValue("LSSSFHJ") + subItem.getCostValue("HJBHFFHJ");
		// The five cost values are summed before rounding, so rounding happens once on the total.
		return FuncMath.roundFloatTo(aqf, -2);
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj != null) {
			SubCostDispItem subCostDispItem = (SubCostDispItem) obj;
			CostItem costItem = subCostDispItem.getCostItem();
			String feeCode;
			// The four-character prefix is stripped, so "fee_CSHJ" becomes fee code "CSHJ".
			if (fieldName.startsWith("fee_")) {
				feeCode = fieldName.substring(4);
				if ((costItem instanceof GrpListing) && "FXHJ".equals(feeCode)) {
					return costItem.getTotal();
				}
				if (costItem instanceof StepCost) {
					if ("CSHJ".equals(feeCode)) {
						return costItem.getTotal();
					}
					// A StepCost row reads the single stored AQWMSGF value here, so it never
					// reaches the five-part sum below.
					if ("AQWMSGFHJ".equals(feeCode)) {
						return subCostDispItem.getCostValue("AQWMSGF");
					}
				}
				// A Caption row takes the total only when the code matches its owner's kind: FXHJ
				// under a GrpListing, CSHJ under a StepCost.
				if (costItem instanceof Caption) {
					if (costItem.getOwner() instanceof GrpListing) {
						if ("FXHJ".equals(feeCode)) {
							return costItem.getTotal();
						}
					} else if (costItem.getOwner() instanceof StepCost) {
						if ("CSHJ".equals(feeCode)) {
							return costItem.getTotal();
						}
					}
				}
				// Rows not caught above compute this code as the rounded five-part sum.
				if ("AQWMSGFHJ".equals(feeCode)) {
					return this.getAQWMSGF(subCostDispItem);
				}
				return subCostDispItem.getCostValue(feeCode);

			} else if ("name".equals(fieldName)) {
				return subCostDispItem.getName();
			} else if ("area".equals(fieldName)) {
				return subCostDispItem.getArea();
			} else if ("total".equals(fieldName)) {
				return subCostDispItem.getTotal();
			} else if ("sno".equals(fieldName)) {
				return subCostDispItem.getSno();
			} else if ("audit.auditTotal".equals(fieldName)) {
		        // The base viewer reads this path from the cost item rather than from the display
		        // wrapper.
		        return super.getFieldValue(costItem, fieldName);
			} else {
				return super.getFieldValue(obj, fieldName);
			}
		}
		// A null row yields null for every column.
		return null;
	}
}
