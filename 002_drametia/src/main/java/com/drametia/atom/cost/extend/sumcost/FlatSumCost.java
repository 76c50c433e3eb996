/*
 * Builds a flat list of summary rows for one cost-table code from the SpecListing items that
 * getChildItemByClass returns for the linked cost item, and can regroup fee total rows under a
 * fee-detail heading. Setting the cost item clears and rebuilds the rows. The first non-empty flat
 * table supplies the first rows and the sum code, and later tables merge in only the rows whose
 * codes are not yet present. With the fee option, genGFGroup builds a second summary over table
 * "GF" and joins it with the matching total rows. It splices that group back where the first total
 * row stood, and resetSno then renumbers the rows.
 */
package com.drametia.atom.cost.extend.sumcost;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 平层汇总对象
 *
 */
public class FlatSumCost extends BaseItem {
	// 关联的造价对象
	private CostItem costItem;
	/**
	 * Code of the total row, taken from the first flat table used; FlatSumCostItem compares row
	 * codes against it to choose the total precision.
	 */
	private String sumCode;
	/**
	 * Set only by the constructor; when null, genCostTabs leaves the row list empty.
	 */
	private String costTabCode;

	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * 设置关联的造价对象
	 * 
	 * @param costItem 造价对象
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		// genCostTabs starts with clear(), so rows added earlier through addFlatSumCostItem are
		// dropped on every assignment.
		genCostTabs();
	}

	/**
	 * 设置关联的造价对象
	 * 
	 * @param costItem 造价对象
	 * @param addGF 是否加入规费节点
	 */
	public void setCostItem(CostItem costItem, boolean addGF) {
		setCostItem(costItem);
		if (addGF) {
			// Grouping runs only after the rows are rebuilt, and numbering comes after it because
			// grouping changes row levels and order.
			genGFGroup();
			resetSno();
		}
	}

	/**
	 * Level-1 rows get 1, 2, ... and level-2 rows get the current level-1 number plus a sub-index
	 * that restarts at each level-1 row; for example, levels 1,2,2,1,2 become 1, 1.1, 1.2, 2, 2.1.
	 * Rows at other levels keep their numbers.
	 */
	private void resetSno() {
		List<BaseItem> children = getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		int prefix = 0;
		int subIndex = 0;
		for (BaseItem baseItem : children) {
			if (!(baseItem instanceof FlatSumCostItem)) {
				continue;
			}
			FlatSumCostItem item = (FlatSumCostItem) baseItem;
			if (item.getLevel() == 1) {
				prefix++;
				subIndex = 0;
				item.setSno(String.valueOf(prefix));
			} else if (item.getLevel() == 2) {
				subIndex++;
				item.setSno(prefix + "." + subIndex);
			}
		}
	}

	/**
	 * 生成规费分组
	 */
	private void genGFGroup() {
		if (subSize() <= 0) {
			return;
		}
		List<BaseItem> children = getChildren();
		int index = -1;
		FlatSumCost gfSumCost = null;
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			// Every child is cast, so the list must hold only FlatSumCostItem rows.
			FlatSumCostItem flatItem = (FlatSumCostItem) iterator.next();
			if (StringUtil.sameStrIgnoreCase("GFHJ", flatItem.getCode())
					|| StringUtil.sameStrIgnoreCase("GFQYHJ", flatItem.getCode())
					|| StringUtil.sameStrIgnoreCase("JL_GFHJ", flatItem.getCode())
					|| StringUtil.sameStrIgnoreCase("YL_GFHJ", flatItem.getCode())
					|| StringUtil.sameStrIgnoreCase("BL_GFHJ", flatItem.getCode())
					|| StringUtil.sameStrIgnoreCase("DL_GFHJ", flatItem.getCode())) {
				// The first matching total row creates the group: the fee rows come from
				// getGFSumCost, and a level-1 heading that takes this row's number goes in front
				// of them.
				if (gfSumCost == null) {
					gfSumCost = getGFSumCost();
					FlatSumCostItem subItem = buildFlatSumCostItem(1, "", "规费明细", flatItem.getSno(), "");
					// Read before iterator.remove, so this is the first total row's original
					// position; later removals lie after it and do not shift it.
					index = children.indexOf(flatItem);
					gfSumCost.insert(0, subItem);
				}
				flatItem.setLevel(2);
				// Each total row is demoted to level 2 and appended after the heading and the fee
				// detail rows.
				gfSumCost.insert(gfSumCost.subSize(), flatItem);
				iterator.remove();
			}
		}
		// 加入规费节点
		addGFItems(index, gfSumCost);
	}

	/**
	 * 加入规费分组
	 * 
	 * @param index 插入位置
	 * @param gfSumCost 规费分组数据
	 */
	private void addGFItems(int index, FlatSumCost gfSumCost) {
		if (gfSumCost == null || gfSumCost.subSize() < 1) {
			return;
		}
		for (BaseItem gfItem : gfSumCost.getChildren()) {
			FlatSumCostItem gfSubItem = (FlatSumCostItem) gfItem;
			// Advancing the index keeps the group's order: heading, detail rows, totals.
			insert(index, gfSubItem);
			index++;
		}
	}

	/**
	 * 获取规费分组数据
	 * 
	 * @return 规费分组数据
	 */
	private FlatSumCost getGFSumCost() {
		// A separate summary over table "GF" with the same cost item; its fee-group rows are
		// dropped and the rest move one level down to nest under the heading.
		FlatSumCost gfSumCost = new FlatSumCost("GF");
		gfSumCost.setCostItem(costItem);
		if (gfSumCost.subSize() > 0) {
			List<BaseItem> gfChildren = gfSumCost.getChildren();
			for (Iterator iterator = gfChildren.iterator(); iterator.hasNext();) {
				FlatSumCostItem gfSubItem = (FlatSumCostItem) iterator.next();
				if (StringUtil.sameStrIgnoreCase("GF", gfSubItem.getCode())
						|| StringUtil.sameStrIgnoreCase("GFQY", gfSubItem.getCode())
						|| StringUtil.sameStrIgnoreCase("JL_GF", gfSubItem.getCode())
						|| StringUtil.sameStrIgnoreCase("YL_GF", gfSubItem.getCode())
						|| StringUtil.sameStrIgnoreCase("BL_GF", gfSubItem.getCode())
						|| StringUtil.sameStrIgnoreCase("DL_GF", gfSubItem.getCode())) {
					iterator.remove();
				} else {
					// For example, a level-1 row becomes level 2 and a level-2 row becomes level
					// 3.
					gfSubItem.setLevel(gfSubItem.getLevel() + 1);
				}
			}
		}
		return gfSumCost;
	}

	@SuppressWarnings("rawtypes")
	private void genCostTabs() {
		// Clearing first means every early return below leaves an empty list.
		this.clear();
		if (costItem == null || costTabCode == null) {
			return;
		}
		List<BaseItem> specList = costItem.getChildItemByClass(new Class[] { SpecListing.class },
				new Class[] { SpecListing.class });
		if (CollectionUtil.isEmpty(specList)) {
			return;
		}
		List<CostTab> costTabs = new ArrayList();
		for (BaseItem baseItem : specList) {
			SpecListing spec = (SpecListing) baseItem;
			CostTab costTab = spec.getCostTabByCode(costTabCode);
			// Tables of any other type are ignored.
			if (costTab instanceof FlatCostTab) {
				costTabs.add(costTab);
			}
		}
		FlatCalcCostItem cItem;
		for (CostTab costTab : costTabs) {
			if (!costTab.hasChildren()) {
				continue;
			}
			// Only the first non-empty table sets sumCode; later tables never change it.
			if (!hasChildren()) {
				initFromFlatCostTab((FlatCostTab) costTab);
				continue;
			}
			// Index of the last row matched or inserted for this table; -1 makes a new row go to
			// the front.
			int lastfound = -1;
			for (int i = 0; i < costTab.subSize(); i++) {
				cItem = (FlatCalcCostItem) costTab.getItem(i);
				boolean found = false;
				for (int j = 0; j < subSize(); j++) {
					FlatSumCostItem sItem = (FlatSumCostItem) getItem(j);
					if (StringUtil.sameStr(sItem.getCode(), cItem.getCode())) {
						found = true;
						lastfound = j;
						break;
					}
				}
				if (!found) {
					FlatSumCostItem nItem = new FlatSumCostItem(cItem);
					// Example: rows [A,B] merged with table [X,A,Y,B,Z]. X goes in at 0, A is
					// found, Y goes after A, B is found and Z goes after B, giving [X,A,Y,B,Z].
					this.insert(lastfound + 1, nItem);
					lastfound = this.indexOf(nItem);
				}
			}
		}
	}

	/**
	 * Builds no rows; rows appear only when a cost item is set.
	 */
	public FlatSumCost(String costTabCode) {
		this.costTabCode = costTabCode;
	}

	/**
	 * 从平层明细分组数据初始化平层汇总对象
	 * 
	 * @param costTab 平层明细分组
	 */
	private void initFromFlatCostTab(FlatCostTab costTab) {
		// sumCode and the rows are reset even when costTab is null.
		this.sumCode = null;
		this.clear();
		if (costTab == null) {
			return;
		}
		this.sumCode = costTab.getSumCode();
		Iterator<BaseItem> iterator = costTab.getChildren().iterator();
		while (iterator.hasNext()) {
			BaseItem bItem = iterator.next();
			if (bItem instanceof FlatCalcCostItem) {
				FlatSumCostItem fItem = new FlatSumCostItem((FlatCalcCostItem) bItem);
				// Rows start expanded, whatever state the source row had.
				fItem.expand(false);
				this.add(fItem);
			}
		}
	}

	/**
	 * 创建平层汇总对象项
	 * 
	 * @param level 层级
	 * @param code 项编码
	 * @param name 项名称
	 * @param sno 序号
	 * @param units 单位
	 */
	public void addFlatSumCostItem(int level, String code, String name, String sno, String units) {
		FlatSumCostItem flatItem = new FlatSumCostItem();
		flatItem.setLevel(level);
		flatItem.setCode(code);
		flatItem.setName(name);
		flatItem.setSno(sno);
		flatItem.setUnits(units);
		flatItem.expand(false);
		// Appends the row at the end, unlike buildFlatSumCostItem, which leaves placement to the
		// caller.
		this.add(flatItem);
	}

	/**
	 * 创建平层汇总对象项
	 * 
	 * @param level 层级
	 * @param code 项编码
	 * @param name 项名称
	 * @param sno 序号
	 * @param units 单位
	 */
	public FlatSumCostItem buildFlatSumCostItem(int level, String code, String name, String sno, String units) {
		FlatSumCostItem flatItem = new FlatSumCostItem();
		flatItem.setLevel(level);
		flatItem.setCode(code);
		flatItem.setName(name);
		flatItem.setSno(sno);
		flatItem.setUnits(units);
		flatItem.expand(false);
		// The returned row is not added to this list.
		return flatItem;
	}

	/**
	 * 取汇总项编码
	 */
	public String getSumCode() {
		return this.sumCode;
	}

	/**
	 * 设置汇总项编码
	 */
	public void setSumCode(String sumCode) {
		this.sumCode = sumCode;
	}

	public List<BaseItem> getChildrenExcludeFLBF() {
		if (this.hasChildren() == false) {
			// Returns null rather than an empty list when there are no rows.
			return null;
		}
		List<BaseItem> children = new ArrayList<>();
		for (BaseItem item : this.items) {
			FlatSumCostItem sumCostItem = (FlatSumCostItem) item;
			String code = StringUtil.getStringWhetherNull(sumCostItem.getCode());
			// Rows whose codes start with these four prefixes are left out; the rest keep their
			// order.
			if (code.startsWith("JL_") || code.startsWith("YL_") || code.startsWith("BL_")
					|| code.startsWith("DL_")) {
				continue;
			} else {
				children.add(item);
			}
		}
		return children;
	}
}
