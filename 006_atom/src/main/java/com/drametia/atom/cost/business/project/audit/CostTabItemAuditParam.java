/*
 * Collects the cost table items that an audit parameter covers, keyed by paths of the form table
 * code.item code. Each path's value set is summed only once through BaseAuditParam. Remarks given
 * at construction or added later are joined into one string by getRemark.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CostTabItemAuditParam extends BaseAuditParam {

	private List<String> costTabItemPaths = new ArrayList<String>();
	private String belongIDPath;
	private List<String> remarks;

	/**
	 * remarks must not be null. Entries that StringUtil reports as empty or null are dropped here,
	 * whereas addRemark keeps whatever it is given.
	 */
	public CostTabItemAuditParam(String name, String belongIDPah, List<String> remarks) {
		super(name);
		this.belongIDPath = belongIDPah;
		this.remarks = new ArrayList<>();
		for (String remark : remarks) {
			if (!StringUtil.isStringEmptyOrNull(remark)) {
				this.remarks.add(remark);
			}
		}
	}

	public List<String> getCostTabItemPaths() {
		return costTabItemPaths;
	}

	@Override
	public void clearValueSet() {
		// Clears the remarks as well as the summed values, so a reused parameter starts with
		// neither.
		remarks.clear();
		super.clearValueSet();
	}

	/**
	 * A path that is already recorded is ignored, so adding the same item twice doesn't count its
	 * values twice in the sum.
	 */
	public void addParam(String costTabItemPath, IValueSet valueSet) {
		if (costTabItemPaths.contains(costTabItemPath)) {
			return;
		}
		costTabItemPaths.add(costTabItemPath);
		super.add(valueSet);
	}

	/**
	 * Items whose owner isn't a CostTab get an empty path and are skipped. For example, item I1 in
	 * table T1 is stored as T1.I1.
	 */
	public void addParam(CalcCostItem ccItem, IValueSet valueSet) {
		if (ccItem == null) {
			return;
		}
		String calcCostItemPath = getCalcCostItemPath(ccItem);
		if (StringUtil.isStringEmptyOrNull(calcCostItemPath)) {
			return;
		}
		addParam(calcCostItemPath, valueSet);
	}

	public String getBelongIDPath() {
		return belongIDPath;
	}

	public boolean containCostTabItem(CalcCostItem cciItem) {
		String cciPath = getCalcCostItemPath(cciItem);
		return costTabItemPaths.contains(cciPath);
	}

	// 路径形如 费用表编码.费用项编码
	private String getCalcCostItemPath(CalcCostItem cciItem) {
		if (cciItem == null) {
			return "";
		}
		IBaseItem owner = cciItem.getOwner();
		if (!(owner instanceof CostTab)) {
			return "";
		}
		CostTab ct = (CostTab) owner;
		return ct.getCode() + AuditAnalizerConstant.PARAMSPLIT + cciItem.getCode();
	}

	/**
	 * Joins with semicolons, e.g. remarks a and b give a;b.
	 */
	public String getRemark() {
		return StringUtil.join(remarks, ";");
	}

	public List<String> getRemarks() {
		if (remarks == null) {
			remarks = new ArrayList<>();
		}
		return remarks;
	}

	public void addRemark(String remark) {
		if (remarks == null) {
			remarks = new ArrayList<>();
		}
		remarks.add(remark);
	}
}
