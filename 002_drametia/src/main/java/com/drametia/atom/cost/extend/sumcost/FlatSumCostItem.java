/*
 * Represents one row of a FlatSumCost. The tree shape comes only from the owner's row order and
 * each row's level: a row's children are the rows after it with a greater level, up to the next
 * row at its own level or higher. Values are read by code from the owner's linked cost item or its
 * audit value set. They are rounded to a precision from project parameters that depends on whether
 * the row is the owner's total row. Most methods cast the owner to FlatSumCost, so the row must
 * belong to one.
 */
package com.drametia.atom.cost.extend.sumcost;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 平层汇总项
 */
public class FlatSumCostItem extends BaseItem implements IFlatTree {

	private String code;
	private String name;
	private String sno;
	private String units;
	/**
	 * Starts at the top level; resetSno numbers only levels 1 and 2.
	 */
	int level = 1;

	// 获取项编码
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	// 获取项名称
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// 获取项序号
	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	// 获取项单位
	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	// 一般不由外部直接创建
	FlatSumCostItem() {
	}

	/**
	 * 从平层明细构造平层汇总项
	 * 
	 * @param fCItem 平层明细
	 */
	FlatSumCostItem(FlatCalcCostItem fCItem) {
		code = fCItem.getCode();
		name = fCItem.getName();
		sno = fCItem.getSno();
		units = fCItem.getUnits();
		level = fCItem.getLevel();
		// Only display fields and the expand state are copied; values are later looked up live
		// through code.
		expanded = fCItem.isExpanded();
	}

	/**
	 * 取汇总项的值
	 * 
	 * @return 汇总项的值
	 */
	public double getValue() {
		double result;
		// Returns 0 for an empty code, a non-FlatSumCost owner, a missing cost item or an unknown
		// code.
		if (code == null || "".equals(code) || getOwner() instanceof FlatSumCost == false) {
			return 0;
		}
		CostItem cItem = ((FlatSumCost) getOwner()).getCostItem();
		if (cItem == null) {
			return 0;
		}
		Double val = cItem.getValueByName(code);
		if (val != null) {
			result = val;
		} else {
			return 0;
		}
		return FuncMath.roundFloatTo(result, getPrecision());

	}

	// 判断汇总项是否总计项
	private boolean isSum() {
		if (code == null || getOwner() instanceof FlatSumCost == false) {
			return false;
		}
		// Matches the owner's sumCode ignoring case; a null sumCode never matches.
		return code.equalsIgnoreCase(((FlatSumCost) getOwner()).getSumCode());
	}

	/**
	 * 获取汇总数据的精度
	 * 
	 * @return 精度
	 */
	public int getPrecision() {
		// Stays -2 when the owner is not a FlatSumCost or when any step below throws, such as a
		// null cost item or a root that is not an IProjectParamStore.
		int dec = -2;
		if (getOwner() instanceof FlatSumCost == false) {
			return dec;
		}
		CostItem cItem = ((FlatSumCost) getOwner()).getCostItem();
		IProjectParamStore control = null;
		try {
			control = (IProjectParamStore) cItem.getRoot();
			if (isSum()) {
				// The total row uses the "HJ" key and every other row uses the "FY" key.
				dec = control.getProjectParam().getPrecision(String.format("HJ.%s", "ZJHZ"));
			} else {
				dec = control.getProjectParam().getPrecision(String.format("FY.%s", "ZJHZ"));
			}
		} catch (Exception e) {
		}
		return dec;
	}

	/**
	 * 获取平层汇总组内序号
	 * 
	 * @return 组内序号
	 */
	public int getItemIndex() {
		FlatSumCost sumCost = (FlatSumCost) getOwner();
		return sumCost.indexOf(this);
	}

	/**
	 * 折叠汇总项
	 * 
	 * @param recurse 是否递归
	 */
	@Override
	public void collapse(boolean recurse) {
		expanded = false;
		if (!recurse) {
			return;
		}
		// The recursive list already holds all descendants, so each is collapsed on its own
		// without recursion.
		List<BaseItem> childen = getChildren(true);
		Iterator<BaseItem> iterator = childen.iterator();
		while (iterator.hasNext()) {
			iterator.next().collapse(false);
		}
	}

	/**
	 * 展开汇总项
	 * 
	 * @param recurse 是否递归
	 */
	@Override
	public void expand(boolean recurse) {
		expanded = true;
		if (!recurse) {
			return;
		}
		List<BaseItem> childen = getChildren(true);
		Iterator<BaseItem> iterator = childen.iterator();
		while (iterator.hasNext()) {
			iterator.next().expand(false);
		}
	}

	/**
	 * 取汇总项的子项
	 * 
	 * @param recurse 是否递归
	 * @return 子项列表
	 */
	private List<BaseItem> getChildren(boolean recurse) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		FlatSumCost owner = (FlatSumCost) getOwner();
		// Example: for owner rows A(1), B(2), C(3), D(2), E(1), A's direct children are B and D,
		// its recursive children are B, C and D, and the scan stops at E.
		int index = getItemIndex() + 1;
		for (int i = index; i < owner.subSize(); i++) {
			FlatSumCostItem item = (FlatSumCostItem) owner.getItem(i);
			if (item.getLevel() <= getLevel()) {
				break;
			}
			if (recurse) {
				result.add(item);
			} else {
				if (item.getLevel() == getLevel() + 1)
					result.add(item);
			}
		}
		return result;
	}

	// 取汇总项的子项
	@Override
	public List<BaseItem> getChildren() {
		return getChildren(false);
	}

	/**
	 * 判断汇总项是否有子项
	 * 
	 * @return 判断结果
	 */
	@Override
	public boolean hasChildren() {
		boolean result = false;
		int index = getItemIndex() + 1;
		FlatSumCost owner = (FlatSumCost) getOwner();
		// Only the next row needs checking, since any child must directly follow its parent.
		if (owner.subSize() > index) {
			FlatSumCostItem item = (FlatSumCostItem) owner.getItem(index);
			if (item != null && item.getLevel() > getLevel()) {
				return true;
			}
		}
		return result;
	}

	public double getAuditValue() {
		double result;
		if (code == null || "".equals(code) || getOwner() instanceof FlatSumCost == false) {
			return 0;
		}
		CostItem cItem = ((FlatSumCost) getOwner()).getCostItem();
		if (cItem == null) {
			return 0;
		}
		// Audit values use the same code and rounding as getValue, and the result is 0 when there
		// is no audit, no value set or no value for the code.
		if (cItem.hasAudit()) {
			IAudit audit = cItem.getAudit();
			if (audit.getValueSet() == null) {
				return 0;
			}
			Double val = audit.getValueSet().getValue(code);
			if (val != null) {
				result = val;
			} else {
				return 0;
			}
			return FuncMath.roundFloatTo(result, getPrecision());
		}
		return 0;
	}
}
