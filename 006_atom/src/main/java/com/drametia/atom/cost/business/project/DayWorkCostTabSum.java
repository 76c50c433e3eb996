/*
 * Builds a two-level day-work summary table. First, one parent row is added for each distinct
 * day-work item name, numbered in Chinese numerals. Then each parent collects the same-named items
 * as detail rows and accumulates their totals. The items come from the single SpecListing held in
 * the static PrintCons.costItem when printing, or from every SpecListing under costItem otherwise.
 * Parents must be built before children, because the child pass walks the rows the parent pass
 * created.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayWorkCostTabSum extends CostTabSum
{
	/**
	 * Only rows made through the private constructor carry a price and quantity; parent rows get 0
	 * for both.
	 */
	private double price;
	private double qty;
	
	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}


	public double getPrice() {
		return price;
	}


	public void setPrice(double price) {
		this.price = price;
	}


	public DayWorkCostTabSum(CostItem costItem, String tabCode)
	{
		super(costItem, tabCode);
	}

	/**
	 * @param sno 序号
	 * @param code 编号
	 * @param name 名称
	 * @param unit 单位
	 * @param rate 费率
	 * @param price 单价
	 * @param qty 数量
	 * @param total 金额
	 * @param remark 备注
	 */
	private DayWorkCostTabSum(String sno, String code, String name, String unit, double rate, double price,
			double qty, double total, String remark)
	{
		// Rate, total and remark are handed to the base class; price and qty are kept on this
		// subclass.
		super(sno, code, name, unit, rate, total, remark, 0);
		this.price = price;
		this.qty = qty;
	}

	/**
	 * Returns null for a null item; otherwise it makes a detail row whose serial number and code
	 * are both the item's code and whose rate is 0.
	 */
	protected DayWorkCostTabSum createCostTabItem(DayWorkCostItem dayworkcostitem)
	{
		if (dayworkcostitem != null) {
			DayWorkCostTabSum dayWorkCostTabSum = new DayWorkCostTabSum(
					dayworkcostitem.getCode(), dayworkcostitem.getCode(), 
					dayworkcostitem.getName(), dayworkcostitem.getUnit(), 
					0, dayworkcostitem.getPrice(),
					dayworkcostitem.getQty(), dayworkcostitem.getTotal(),
					dayworkcostitem.getRemark());
			// Only rows built here get level 1; the leaf-item rows built in sumWorkCostItem never
			// call setLevel.
			dayWorkCostTabSum.setLevel(1);
			return dayWorkCostTabSum;
		}
		return null;
	}

	@Override
	public void sumCalcInPrintReport() {
		// The order matters: sumChildrenInPrintReport iterates the rows that
		// sumParentInPrintReport adds, so reversing the calls would produce no detail rows.
		sumParentInPrintReport();
		sumChildrenInPrintReport();
	}

	@Override
	public void sumCalcInExportXml() {
		sumParentInExportXml();
		sumChildrenInExportXml();
	}

	private void sumParentInPrintReport() {

		// With a single SpecListing in the print context, only its day work is listed; any other
		// value falls back to scanning every listing under costItem, as the export does.
		if (PrintCons.costItem instanceof SpecListing) {
			int sno = 0;
			SpecListing specListing = (SpecListing) PrintCons.costItem;
			DayWorkCost dayworkcost = specListing.getDayWorkCost();
			if (dayworkcost.hasChildren()) {
				for (BaseItem baseItem : dayworkcost.getChildren()) {
					DayWorkCostItem workCost = (DayWorkCostItem) baseItem;
					// Unnamed items are skipped because grouping is by name and addParentItem
					// calls getName().equals.
					if (workCost.getName() == null)
						continue;
					sno = addParentItem(sno, workCost);
				}
			}
		}
		else {
			sumParentInExportXml();
		}

	}

	/**
	 * Deduplicates by a linear scan over the existing rows and increments sno only when a row is
	 * added, so numbering stays consecutive over distinct names. For example, the names A, B, A
	 * yield 一 for A and 二 for B, and the second A returns 2 unchanged.
	 */
	private int addParentItem(int sno, DayWorkCostItem workCost) {
		boolean exist = false;
		if (hasChildren()) {
			for (int j = 0; j < getChildren().size(); j++) {
				DayWorkCostTabSum workCostTabSum = (DayWorkCostTabSum) getItem(j);
				if (workCost.getName().equals(workCostTabSum.getName())) {
					exist = true;
					break;
				}
			}
		}
		if (!exist) {
			// Parent rows start with an empty code and zero totals; sumWorkCostItem fills in their
			// totals later.
			DayWorkCostTabSum subItem = new DayWorkCostTabSum(formatInteger(++sno), "",
					workCost.getName(), workCost.getUnit(), 0, 0, 0, 0, workCost.getRemark());
			add(subItem);
		}
		return sno;
	}

	private void sumParentInExportXml() {
		int sno = 0;
		// Without a cost item or its children, no parent rows are created.
		if ((costItem == null) || (costItem.getChildren() == null))
			return;
		for (int i = 0; i < costItem.getChildren().size(); ++i) {
			// Every child of costItem is cast to SpecListing, and each is expected to return a
			// non-null DayWorkCost.
			SpecListing specListing = (SpecListing) costItem.getChildren().get(i);
			DayWorkCost dayworkcost = specListing.getDayWorkCost();
			if (dayworkcost.hasChildren()) {
				for (BaseItem baseItem : dayworkcost.getChildren()) {
					DayWorkCostItem workCost = (DayWorkCostItem) baseItem;
					if (workCost.getName() == null)
						continue;
					sno = addParentItem(sno, workCost);
				}
			}
		}
	}

	/**
	 * Collects the direct children whose name equals name exactly, returning an empty list when
	 * dayworkcost is null or childless. name must be non-null, which holds for parent rows because
	 * unnamed items never become parents.
	 */
	private List<DayWorkCostItem> getDayItemByName(DayWorkCost dayworkcost, String name) {
		List<DayWorkCostItem> items = new ArrayList<DayWorkCostItem>();
		if ((dayworkcost != null) && (dayworkcost.hasChildren())) {
			for (BaseItem baseItem : dayworkcost.getChildren()) {
				if (name.equals(((DayWorkCostItem) baseItem).getName()))
					items.add((DayWorkCostItem) baseItem);
			}
		}
		return items;
	}

	private void sumChildrenInPrintReport() {
		if (hasChildren()) {
			for (BaseItem baseItem : getChildren()) {
				DayWorkCostTabSum costTabSum = (DayWorkCostTabSum) baseItem;
				// This repeats the same context check as the parent pass, so the children are
				// drawn from the same source the parents were.
				if (PrintCons.costItem instanceof SpecListing) {
					sumEveryChildrenInPrintReport(costTabSum);
				} else
					sumEveryChildrenInExportXml(costTabSum);
			}
		}
	}

	private void sumChildrenInExportXml() {
		if (hasChildren()) {
			for (BaseItem baseItem : getChildren()) {
				DayWorkCostTabSum costTabSum = (DayWorkCostTabSum) baseItem;
				sumEveryChildrenInExportXml(costTabSum);
			}
		}
	}

	private void sumEveryChildrenInExportXml(DayWorkCostTabSum costTabSum) {
		// A name that appears in several listings gets detail rows and totals from each of them.
		for (BaseItem spec : costItem.getChildren()) {
			SpecListing specListing = (SpecListing) spec;
			DayWorkCost dayworkcost = specListing.getDayWorkCost();
			List<DayWorkCostItem> items = getDayItemByName(dayworkcost, costTabSum.getName());
			sumWorkCostItem(items, costTabSum);
		}
	}

	private void sumEveryChildrenInPrintReport(DayWorkCostTabSum costTabSum) {
		SpecListing specListing = (SpecListing) PrintCons.costItem;
		DayWorkCost dayworkcost = specListing.getDayWorkCost();
		List<DayWorkCostItem> items = getDayItemByName(dayworkcost, costTabSum.getName());
		sumWorkCostItem(items, costTabSum);
	}

	/**
	 * An item with children contributes each child as a level-1 row, even when that child's total
	 * is zero. A childless item contributes one row of its own, but only when its total is
	 * non-zero. Totals are added to the parent's existing total, so children totals of 100 and 50
	 * raise a parent total of 0 to 150.
	 */
	private void sumWorkCostItem(List<DayWorkCostItem> items, DayWorkCostTabSum costTabSum) {
		for (DayWorkCostItem workCostItem : items) {
			if (workCostItem != null)
				if (workCostItem.hasChildren()) {
					for (BaseItem workItem : workCostItem.getChildren()) {
						DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) workItem;
						costTabSum.add(createCostTabItem(dayWorkCostItem));
						costTabSum.setTotal(costTabSum.getTotal() + dayWorkCostItem.getTotal());
					}
				}
				else {
					double sumTotal = workCostItem.getTotal();
					// 金额为零的项不加入
					if (!(NumberUtil.doubleIsZero(sumTotal))) {
						costTabSum.add(new DayWorkCostTabSum("", "", workCostItem.getName(),
								workCostItem.getUnit(), 0, workCostItem.getPrice(),
								workCostItem.getQty(), workCostItem.getTotal(), ""));
						costTabSum.setTotal(costTabSum.getTotal() + workCostItem.getTotal());
					}
				}
		}
	}

	/**
	 * 获取过滤并排序后的子项
	 */
	public List<BaseItem> getChildrenByFilt()
	{
		// Returns a new list, so filtering and sorting leave the stored children and their order
		// untouched.
		List<BaseItem> list = new ArrayList<>();
		List<BaseItem> items = super.getChildren();
		if ((items != null) && (items.size() > 0)) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)) {
					list.add(item);
				}
			}
		}
		ReportFilterUtil.sortItems(list);
		return list;
	}



	/**
	 * 序号格式转换
	 * @param num 计数器
	 * @return 转换成中文的计数器
	 */
	private static String formatInteger(int num) {
		// unit is the place value prefixed before the next higher group; perUnit is the size of
		// each group.
		int unit = 10000;//单位,大于这个会组成新的字符串
		int perUnit = 10000; //最大单位
		String sb = "";
		String unitHeadString = "";
		// The map is rebuilt on every call; its keys are the decimal strings of digits and place
		// values.
		Map<String, String> smallToBigMap = new HashMap<>();
		smallToBigMap.put(String.valueOf(0), "零");
		smallToBigMap.put(String.valueOf(1), "一");
		smallToBigMap.put(String.valueOf(2), "二");
		smallToBigMap.put(String.valueOf(3), "三");
		smallToBigMap.put(String.valueOf(4), "四");
		smallToBigMap.put(String.valueOf(5), "五");
		smallToBigMap.put(String.valueOf(6), "六");
		smallToBigMap.put(String.valueOf(7), "七");
		smallToBigMap.put(String.valueOf(8), "八");
		smallToBigMap.put(String.valueOf(9), "九");
		smallToBigMap.put(String.valueOf(10), "十");
		smallToBigMap.put(String.valueOf(100), "百");
		smallToBigMap.put(String.valueOf(1000), "千");
		smallToBigMap.put(String.valueOf(10000), "万");
		smallToBigMap.put(String.valueOf(100000000), "亿");

		// Splits num into four-digit groups from low to high and prepends each group's text. When
		// a higher group remains, the next unit (万, then 亿) is prepended, and unit grows by a
		// factor of 10000 each round.
		while(num > 0){
			int temp = num % perUnit;
			sb = formatIntegerLess10000(smallToBigMap, temp) + sb;
			if(!(unitHeadString.equals(""))){
				// A zero group yields empty text, which leaves the string starting with the unit
				// prepended in the previous round; that leading unit is replaced by 零.
				sb = sb.replaceAll("^" + unitHeadString, "零");
			}
			num = num / perUnit;
			if(num > 0){
				unitHeadString = smallToBigMap.get(String.valueOf(unit));
				sb = unitHeadString + sb;
			}
			unit = unit * perUnit;
		}
		return sb;
	}

	/**
	 * @param smallToBigMap
	 * @param num
	 * @return 小于10000的数,如1001就返回"一千零一"
	 */
	private static String formatIntegerLess10000(Map<String, String> smallToBigMap, int num){
		StringBuffer sb = new StringBuffer();
		// Walks the thousands, hundreds, tens and ones digits, appending each digit's numeral. A
		// place name follows only when the digit is non-zero and the place is above ones, so zero
		// digits contribute just 零.
		for(int unit=1000;unit>0;unit /= 10){
			int _num = num / unit;
			sb.append(smallToBigMap.get(String.valueOf(_num)));
			if(unit > 1 && _num > 0){
				sb.append(smallToBigMap.get(String.valueOf(unit)));
			}
			num = num % unit;
		}
		// For 12, the loop builds "零零一十二". Collapsing runs of 零 gives "零一十二", and stripping the
		// leading 零 gives "一十二".
		return sb.toString().replaceAll("[零]+", "零").replaceAll("^零", "").replaceAll("零$", "");
	}
}
