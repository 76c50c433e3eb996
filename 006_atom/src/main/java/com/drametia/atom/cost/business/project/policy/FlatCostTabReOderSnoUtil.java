/*
 * Renumbers the sequence numbers (sno) of a flat cost table, where the hierarchy exists only as
 * each row's level. getSiblingItems and getChildItems rebuild siblings and direct children from
 * consecutive levels. decideSNOType picks a numbering style from the first non-empty sno: Chinese
 * numeral, plain integer or a dotted prefix. setSNo writes a number in that style. reOrderTab and
 * reOrderTabExclude renumber one item's siblings and re-prefix their direct children,
 * reOrderTab(CostTab) renumbers the whole table, and reOrderTabByLevel numbers a single level.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能描述: 平面清单序号修复工具
 *
 */
public class FlatCostTabReOderSnoUtil {

	// item的同级节点 包含本身
	public static List<FlatCalcCostItem> getSiblingItems(FlatCostTab costTab, FlatCalcCostItem cItem) {
		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>();
		int index = costTab.indexOf(cItem);
		if (index < 0) {          //不在表中
			return result;
		}
		result.add(cItem);
		int lvl = cItem.getLevel();
		// Scans outward from the item. Deeper rows are skipped, and the first shallower row in
		// each direction ends the scan, so the result is the siblings under the same parent in
		// table order.
		for (int i = index - 1; i >= 0; i--) {
			FlatCalcCostItem fItem = (FlatCalcCostItem) costTab.getItem(i);
			if (fItem.getLevel() == lvl) {
				result.add(0, fItem);
			} else if (fItem.getLevel() > lvl) {
				// next
			} else {
				break;
			}
		}

		for (int i = index + 1; i < costTab.subSize(); i++) {
			FlatCalcCostItem fItem = (FlatCalcCostItem) costTab.getItem(i);
			if (fItem.getLevel() == lvl) {
				result.add(fItem);
			} else if (fItem.getLevel() > lvl) {
				// next
			} else {
				break;
			}
		}
		return result;
	}

	// item的下级子项目
	public static List<FlatCalcCostItem> getChildItems(FlatCostTab costTab, FlatCalcCostItem cItem) {
		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>();
		int index = costTab.indexOf(cItem);
		if (index < 0) {         //不在表中
			return result;
		}
		int lvl = cItem.getLevel();
		// Only rows exactly one level deeper are kept; grandchildren are skipped, and the first
		// row at the item's level or above ends the scan.
		for (int i = index + 1; i < costTab.subSize(); i++) {
			FlatCalcCostItem fItem = (FlatCalcCostItem) costTab.getItem(i);
			if (fItem.getLevel() == lvl + 1) {
				result.add(fItem);
			} else if (fItem.getLevel() > lvl + 1) {
				// next
			} else {          //同级及以上子项目
				break;
			}
		}
		return result;
	}

	// 中文数字 0 到 10 专门用于序号
	private static String[] CHINESE_SNO = new String[] { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	/**
	 * Both patterns must match the whole sno, so a mixed value such as 1a matches neither.
	 */
	private static final String INT_SNO = "\\d+";
	private static final String CHN_SNO = "[零一二三四五六七八九十]+";

	private static String intToChineSNO(int sno) {
		// 0 to 99 are built from the array. For example, 23 gives the entries for 2, ten and 3,
		// and 10 gives ten alone. Negative values and values from 100 up fall back to decimal
		// digits.
		if (sno < 100 && sno >= 0) {
			int shiwei = sno / 10;
			int gewei = sno % 10;
			if (shiwei == 0) {
				return CHINESE_SNO[gewei];
			} else if (shiwei == 1) {
				return "十" + (gewei == 0 ? "" : CHINESE_SNO[gewei]);
			} else {
				return CHINESE_SNO[shiwei] + "十" + (gewei == 0 ? "" : CHINESE_SNO[gewei]);
			}
		}
		return String.valueOf(sno);
	}

	// 判断序号类型 是中文 还是 数字. 起始序号 是最后一个"."号的位置
	private static String decideSNOType(List<FlatCalcCostItem> sibling) {
		// An sno matching none of the three forms is skipped like an empty one. The result doubles
		// as a style marker: CHINESE_SNO[1] for Chinese, "1" for integers, otherwise the prefix up
		// to the last dot, so "3.2" gives "3.".
		for (int i = 0; i < sibling.size(); i++) {
			String sno = sibling.get(i).getSno();
			if (sno == null || "".equals(sno)) {//在序号列表中找到第一个非空的 进行判断 这样可以过滤无序号子项目
				continue;
			}
			if (sno.indexOf('.') >= 0) {
				int index = sno.lastIndexOf('.');
				return sno.substring(0, index + 1); // 用"."作为序号分隔的 忽略首序号
			} else if (sno.matches(CHN_SNO)) {
				return CHINESE_SNO[1]; // 中文
			} else if (sno.matches(INT_SNO)) {
				return "1";
			}
		}
		return "";
	}

	private static void setSNo(FlatCalcCostItem fItem, int order, String snoType) {
		setSNo(fItem, order, snoType, true);
	}

	// 整个清单序号可能为中文或数字序列，子项目序号为上级序号+"."+序号
	private static void setSNo(FlatCalcCostItem fItem, int order, String snoType, boolean needSetNullSno) {
		// 下面这个逻辑 只是用于控制数字序号不造成序号前置0 如 1.01
		if (CHINESE_SNO[1].equals(snoType)) {
			fItem.setSno(intToChineSNO(order));
		} else if ("1".equals(snoType)) {
			fItem.setSno(FormatUtil.formatDecimal(order, 0));
		} else { // snoType="1.1." 之类
			String sno = fItem.getSno();
			if (!StringUtil.isStringEmptyOrNull(sno)) { // 修改有序号项目
				fItem.setSno(snoType + FormatUtil.formatDecimal(order, 0));
			} else {// 无序号项目修正
				if (needSetNullSno) { // 看是否需要修正无序号的项目
					fItem.setSno(snoType + FormatUtil.formatDecimal(order, 0));
				}
			}
		}
	}

	// 调整子项序号
	private static void reOrderChildItem(FlatCostTab costTab, FlatCalcCostItem fItem) {
		reOrderChildItem(costTab, fItem, true);
	}

	// 调整子项序号
	private static void reOrderChildItem(FlatCostTab costTab, FlatCalcCostItem fItem, boolean needSetNullSno) {
		List<FlatCalcCostItem> child = getChildItems(costTab, fItem);
		if (child.isEmpty()) {
			return;
		}
		String sno = fItem.getSno();
		String snoType = decideSNOType(child);
		// Children in Chinese or integer style are left alone. Otherwise each direct child is
		// renumbered from 1 under the parent's current sno, so parent 4 with children 3.1 and 3.2
		// gives 4.1 and 4.2. Children without an sno are numbered only when needSetNullSno is
		// true, and grandchildren are not touched.
		if (CHINESE_SNO[1].equals(snoType) || "1".equals(snoType)) {
			return;
		} else {
			for (int i = 0; i < child.size(); i++) {
				setSNo(child.get(i), i + 1, sno + '.', needSetNullSno);
			}
		}
	}

	/**
	 * This default, like the other short overloads, passes needSetNullSno as true.
	 */
	public static void reOrderTab(FlatCostTab costTab, FlatCalcCostItem calcItem) {
		reOrderTab(costTab, calcItem, true);
	}

	public static void reOrderTab(CostTab costTab) {

		// Level-1 rows are counted 1, 2, 3 in table order. Each run of deeper rows goes to
		// reorderSubItem with the current level-1 count as prefix, so deeper rows before any
		// level-1 row get prefix 0. Rows that are not FlatCalcCostItem are skipped.
		if (costTab == null || !costTab.hasChildren()) {
			return;
		}
		List<BaseItem> children = costTab.getChildren();
		FlatCalcCostItem cItem;
		int first = 0;// 第一级顺序号
		for (int i = 0; i < children.size();) {
			BaseItem baseItem = children.get(i);
			if (!(baseItem instanceof FlatCalcCostItem)) {
				i++;
				continue;
			}
			cItem = (FlatCalcCostItem) baseItem;
			if (cItem.getLevel() == 1) {
				first++;
				cItem.setSno(String.valueOf(first));
				i++;
			} else {
				i = reorderSubItem(children, String.valueOf(first), i, 2);
			}

		}

	}

	//递归处理序号排列 如 2.1.1
	private static int reorderSubItem(List<BaseItem> items, String preFix, int firstIndex, int curLevel) {
		// Returns the index of the first row shallower than curLevel, or the list size, and the
		// caller resumes there. Levels 1,2,3,3,2 give 1, 1.1, 1.1.1, 1.1.2 and 1.2. A row two
		// levels below its predecessor gets a 0 component, for example 1.0.1.
		FlatCalcCostItem cItem;
		int sub = 0;// 子序号
		int index = firstIndex;
		while (index < items.size()) {
			BaseItem baseItem = items.get(index);
			if (!(baseItem instanceof FlatCalcCostItem)) {
				index++;
				continue;
			}
			cItem = (FlatCalcCostItem) baseItem;
			if (cItem.getLevel() == curLevel) {
				cItem.setSno(preFix + "." + (++sub));
				index++;
			} else if (cItem.getLevel() > curLevel) { //子级要先处理完
			//更新序号方式 2.1.1	
				index = reorderSubItem(items, preFix + "." + sub, index, curLevel + 1);
			} else {  //同级或更高级的项目序号
				break;
			}
		}

		return index;

	}

	// 目录序号重排 从当前项目开始重排其后同级项目的序号
	public static void reOrderTab(FlatCostTab costTab, FlatCalcCostItem calcItem, boolean needSetNullSno) {
		List<FlatCalcCostItem> sibling = getSiblingItems(costTab, calcItem);
		if (sibling.size() < 1) {
			return;
		}
		// Nothing changes when no sibling has a recognised sno style.
		String snoType = decideSNOType(sibling);
		if ("".equals(snoType) ) {
			return;
		}
		int order = 0;    //有序号项目的相对顺序号
		boolean startchange = false;
		// Earlier siblings keep their sno but are counted. calcItem is always counted and
		// renumbered, even without an sno, but its own children are not re-prefixed. Each later
		// sibling with an sno is renumbered and its direct children are re-prefixed.
		for (int i = 0; i < sibling.size(); i++) {
			FlatCalcCostItem fItem = sibling.get(i);
			if (fItem == calcItem) {
				++order;
				startchange = true;
				setSNo(fItem, order, snoType, needSetNullSno);
			} else {
				if (fItem.getSno() == null || "".equals(fItem.getSno())) {
					continue; //忽略无序号的子项目
				}
				++order;
				if (startchange) {
					setSNo(fItem, order, snoType, needSetNullSno);
					reOrderChildItem(costTab, fItem, needSetNullSno);
				}
			}

		}
	}
	
	/**
	 *  提取平面计算项
	 * @param tab
	 * @return
	 */
	private static List<FlatCalcCostItem>  change2FlatTabItem(FlatCostTab tab) {
		List<BaseItem> children = tab.getChildren();
		// Returns null, not an empty list, when the table has no children.
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}
		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>();
		for (BaseItem bi : children) {
			if (bi instanceof FlatCalcCostItem) {
				result.add((FlatCalcCostItem)bi);
			}
		}
		return result;
	}
	
	
	/**
	 * 重排指定level 的项目
	 * @param costTab
	 * @param level
	 */
	public static void reOrderTabByLevel(FlatCostTab costTab,int level) {
		List<FlatCalcCostItem> children = change2FlatTabItem(costTab);
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		// The style comes from the first non-empty sno among all rows, not only rows of the
		// requested level. Every row at that level, including rows without an sno, is then
		// numbered 1, 2 and so on in table order.
		String snoType = decideSNOType(children);
		if ("".equals(snoType) ) {
			return;
		}
		int order = 0;    //有序号项目的相对顺序号
		for (int i = 0; i< children.size();i++) {
			FlatCalcCostItem fItem = children.get(i);
			if (level == fItem.getLevel()) {
				++order;
				setSNo(fItem, order, snoType);
			}
		}
		
		
	}
	

	// 底层序号排序工具 工具 排除当前节点 这样不破坏当前序号
	public static void reOrderTabExclude(FlatCostTab costTab, FlatCalcCostItem calcItem) {
		reOrderTabExclude(costTab, calcItem, true);
	}

	// 排除当前节点 重排其后的同级项目序号
	public static void reOrderTabExclude(FlatCostTab costTab, FlatCalcCostItem calcItem, boolean needSetNullSno) {
		List<FlatCalcCostItem> sibling = getSiblingItems(costTab, calcItem);
		// When calcItem is its only sibling there is nothing to renumber.
		if (sibling.size() <= 1) {
			return;
		}
		String snoType = decideSNOType(sibling);
		if ("".equals(snoType)) {
			return;
		}
		int order = 0;    //有序号项目的相对顺序号
		boolean startchange = false;
		// calcItem keeps its sno and is not counted, so later numbered siblings are renumbered as
		// if it were absent: siblings 1, calcItem, 3, 4 become 1, calcItem, 2, 3, and their
		// children are re-prefixed.
		for (int i = 0; i < sibling.size(); i++) {
			FlatCalcCostItem fItem = sibling.get(i);
			if (fItem == calcItem) {
				startchange = true;
			} else {
				if (fItem.getSno() == null || "".equals(fItem.getSno())) {
					continue;//忽略无序号项目的修正
				}
				order++;
				if (startchange) {
					setSNo(fItem, order, snoType, needSetNullSno);
					reOrderChildItem(costTab, fItem, needSetNullSno);
				}
			}
		}
	}

	public static void main(String[] args) {
		//testcase 
		/*
		 * 主场景 tab[0] id=1 sno=1 level=1 tab[1] id=2 sno=2 level=1 tab[2] id=null
		 * sno=null level=1 tab[3] id=3 no=3 level=1 tab[4] id=4 sno=3.1
		 * level=2<br>测试调用 reOrderTab(costTab,tab[2]);
		 */
		FlatCostTab costTab = new FlatCostTab();
		FlatCalcCostItem cItem;
		cItem = (FlatCalcCostItem) costTab.createCalcCostItem();
		costTab.add(cItem);
		cItem.setSno("1");
		cItem.setLevel(1);

		cItem = (FlatCalcCostItem) costTab.createCalcCostItem();
		costTab.add(cItem);
		cItem.setSno("2");
		cItem.setLevel(1);

		FlatCalcCostItem fItem = (FlatCalcCostItem) costTab.createCalcCostItem();
		costTab.add(fItem);
		fItem.setLevel(1);

		cItem = (FlatCalcCostItem) costTab.createCalcCostItem();
		costTab.add(cItem);
		cItem.setSno("3");
		cItem.setLevel(1);

		cItem = (FlatCalcCostItem) costTab.createCalcCostItem();
		costTab.add(cItem);
		cItem.setSno("3.1");
		cItem.setLevel(2);

		// The siblings are rows 0 to 3 in integer style. The unnumbered row gets order 3 and the
		// next sibling order 4, and that sibling's child 3.1 is re-prefixed under the new number;
		// both resulting sno values are printed.
		reOrderTab(costTab, fItem);
		System.out.println(fItem.getSno());
		System.out.println(cItem.getSno());

	}
}
