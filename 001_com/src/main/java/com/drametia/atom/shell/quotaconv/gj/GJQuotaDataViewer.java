/*
 * Grid data viewer that reads and writes a ComponentQuota's calculation type, quantity expression
 * and price. The calculation type is shown as the label 合价 for TOTAL_PRICE or 议价 for
 * CONSULTED_PRICE, and labels are mapped back the same way on edit. Each accepted edit
 * recalculates the quota with the parameters of the project at applyItem's root. setApplyItem must
 * therefore be called before any edit, because every setFieldValue call reads it first.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 
 * 零星材材料编辑器, 设置零星材价格属性和计算方式
 * 
 *
 */
public class GJQuotaDataViewer extends EasyDataViewer {
	
	/**
	 * Cost item whose root project supplies the parameters for recalculation.
	 */
	private CostItem applyItem;
	
	public CostItem getApplyItem() {
		return applyItem;
	}

	public void setApplyItem(CostItem applyItem) {
		this.applyItem = applyItem;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		ComponentQuota quota = (ComponentQuota) obj;
		// Any calculation type other than the two labelled ones is displayed as null.
		if ("calcType".equalsIgnoreCase(fieldName)) {
			if (CalcType.TOTAL_PRICE == quota.getCalcType()) {
				return "合价";
			} else if (CalcType.CONSULTED_PRICE == quota.getCalcType()) {
				return "议价";
			} else {
				return null;
			}
		}
		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {
		ComponentQuota quota = (ComponentQuota) obj;
		Project project = (Project) applyItem.getRoot();
		IProjectParam projectParam = project.getProjectParam();
		if ("calcType".equalsIgnoreCase(fieldName)) {
			// Text matching neither label leaves type null, and that null is compared and stored
			// like any other type.
			CalcType type = null;
			if ("合价".equals(String.valueOf(element))) {
				type = CalcType.TOTAL_PRICE;
			} else if ("议价".equals(String.valueOf(element))) {
				type = CalcType.CONSULTED_PRICE;
			}
			if (type == quota.getCalcType()) {
				return RefreshType.NONE;
			}
			quota.setCalcType(type);
			quota.calc(projectParam);
			return RefreshType.TABLE;
		} else if ("qtyExp".equalsIgnoreCase(fieldName)) {
			// Non-string input is converted with String.valueOf; an expression equal to the
			// current one, as judged by StringUtil.sameStr, is ignored.
			String expr = "";
			if (element instanceof String) {
				expr = (String) element;
			} else {
				expr = String.valueOf(element);
			}
			if (StringUtil.sameStr(expr, quota.getQtyExprStr())) {
				return RefreshType.NONE;
			}
			quota.setQtyExp(expr);
			quota.calc(projectParam);
			return RefreshType.TABLE;
		} else if ("price".equalsIgnoreCase(fieldName)) {
			// Only String or Double input is accepted, and text must parse as a double.
			if (!(element instanceof String) && !(element instanceof Double)) {
				return RefreshType.NONE;
			}
			Double value = 0.0;
			if (element instanceof String) {
				String strPrice = (String) element;
				if (!NumberUtil.isDouble(strPrice)) {
					return RefreshType.NONE;
				}
				value = Double.valueOf(strPrice);
			} else {
				value = (Double) element;
			}
			// A price that NumberUtil.sameDouble judges equal to the current one causes no change.
			if (NumberUtil.sameDouble(value, quota.getPrice())) {
				return RefreshType.NONE;
			}
			quota.setPrice(value);
			// Setting a price also switches the quota to CONSULTED_PRICE. For example, entering
			// "15" on a TOTAL_PRICE quota stores 15, sets the type shown as 议价, and recalculates.
			quota.setCalcType(CalcType.CONSULTED_PRICE);
			quota.calc(projectParam);
			return RefreshType.TABLE;
		}

		return super.setFieldValue(obj, fieldName, element);
	}

}
