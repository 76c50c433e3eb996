/*
 * Models one unit project as a cost-tree node that holds specialty listings, measure items and its
 * own fee tables, and turns them into totals and report rows. After the inherited calculation,
 * afterCalc recalculates the survey, runs every fee table into the result value set, then derives
 * and rounds the project total. calcNotify and calcAuditNotify pass change messages down to the
 * children and fee tables that come after the source. Many report getters read the shared static
 * PrintCons.costItem and its root Project: when the project prints by level and that item is a
 * SpecListing, they report that listing instead of this unit. Null rate rules and null price-file
 * lists fall back to the project or to the nearest owner that supports price-file settings.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 单位工程
 */
public class UnitProject extends CostItem implements ICostTabSupport, ISurvey,
		IFeeHolder, IPriceFileSettingSupport {

	/** 单位工程类别-条件 */
	public static final String UNITPRJ_TYPE_NAME = "单位工程类别";

	/** 单位子类别-条件 */
	public static final String UNITPRJ_SUB_TYPE_NAME = "单位工程子类别";

	private static final long serialVersionUID = -5592728227434594517L;

	/** 概况内容 */
	private Survey survey;
	/** 费用表 */
	private List<CostTab> costTabs = new ArrayList<CostTab>();
	/** 费率规则 */
	private List<RuleList> rateRules;
	/** 费用模板 */
	private CostTab costTabTemplate;
	/** 费率值 */
	private IRateTable rateTable;

	/** 定额、价文件ID列表 */
	private List<String> monList;

	/** 机械调价表ID列表 */
	private List<String> jxtbList;
	
	/** 费用框架编码 **/
	private String costTabScheme;
	
	/**
	 * Only read and written through its getter and setter here; cloneOtherAttribute leaves it as
	 * super.clone() produced it.
	 */
	private CostTab componentCostTab;
	
	private String zbTempName;
	
	/**
	 * Copied through its own clone() in cloneOtherAttribute when non-null.
	 */
	private GCTZ gctz;


	public GCTZ getGctz() {
		return gctz;
	}


	public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}


	/**
	 * <p>
	 * Discription:[getZbTempName]
	 * </p>
	 * 
	 * @return
	 */
	public String getZbTempName() {
		// A null name is replaced by "" and stored, so later reads skip this branch; the stored
		// field itself is never trimmed, only the returned copy.
		if (zbTempName == null) {
			zbTempName = "";
		}
		return zbTempName.trim();
	}
	
	/**
	 * <p>
	 * Discription:[setZbTempName]
	 * </p>
	 * 
	 * @param str
	 */
	public void setZbTempName(String str) {
		zbTempName = str;
	}
	
	/**
	 * <p>Discription:[getTotalByLevel]</p>
	 * @return
	 */
	public Double getTotalByLevel() {
		// Needs PrintCons.costItem to be set and rooted at a Project; otherwise the cast or
		// dereference fails before any total is read.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// Printing by level with a single listing selected reports only that listing's total, not
		// the whole unit's.
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing)PrintCons.costItem;
			return specListing.getTotal();
		} else {
			return getTotal();
		}
	}
	
	/**
	 * @function Description: 取单位工程费用汇总表费用降序取非0项
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCost(String code) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// Always asks for the print-report sum with listings traversed and without the total row.
		List<BaseItem> items = getUnitCostTabSumTabbyCode(code, true, true, false);
		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				// Drops rows that ReportFilterUtil rejects, so the result may be shorter than the
				// raw sum and is empty rather than null when nothing passes.
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		// 如果计日工不排序
		if (!CollectionUtil.isEmpty(list) && list.get(0) instanceof DayWorkCostTabSum) {
			return list;
		}
		
		ReportFilterUtil.sortItems(list);
		return list;
	}
	
	
	/**
	 * @function Description: 取单位工程综建汇总表并设置措施费率，降序取非0项
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getZJHZUnitCostTabSumTabAndRateFiltZeroCost() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// Both lists come from freshly built sum objects, so setting rates below changes only
		// these report rows and not the stored fee tables.
		List<BaseItem> zjhzItems = getUnitCostTabSumTabbyCode("ZJHZ", true, true,
				false);

		// The measure-fee rows are fetched once and reused for every ZJHZ row in the loop below.
		List<BaseItem> csItems = getUnitCostTabSumTabbyCode("CS", true, true,
				false);
		if (zjhzItems != null && zjhzItems.size() > 0) {
			for (BaseItem item : zjhzItems) {
				if (ReportFilterUtil.isAddItem(item)) {
					list.add(item);
					// With no measure-fee rows the ZJHZ row is still kept; only the rate copy is
					// skipped.
					if (csItems == null)
						continue;
					//如果csItems不为null,那么遍历csItmes，将措施费率设置到对应综合费表项中
					for (BaseItem baseItem : csItems) {

						// Rates are copied only from StepCostTabSum rows onto CostTabSum rows.
						if (!(baseItem instanceof StepCostTabSum)
								|| !(item instanceof CostTabSum))
							continue;
						CostTabSum cost = (CostTabSum) item;
						StepCostTabSum stepCost = (StepCostTabSum) baseItem;
						String name = stepCost.getName();
						// 如果综合费表的项名=措施费表的某项名
						// 则把措施费表的某项名的tab的费率设置到综合费对应项
						if (name.equals(cost.getName())) {
							cost.setRate(stepCost.getRate());
						}
					}
				}
			}
		}
		// 如果计日工不排序
		if (!CollectionUtil.isEmpty(list) && list.get(0) instanceof DayWorkCostTabSum) {
			return list;
		}
		
		ReportFilterUtil.sortItems(list);
		return list;
	}
	
	
	/**
	 * @function Description: 取单位工程费用汇总表费用降序取非0项
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getAllUnitCostTabSumFiltZeroCost(String code) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		List<BaseItem> items = getAllUnitCostTabSumTabbyCode(code, true, true);
		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		// 如果计日工不排序
		if (!CollectionUtil.isEmpty(list) && list.get(0) instanceof DayWorkCostTabSum) {
			return list;
		}
		
		ReportFilterUtil.sortItems(list);
		return list;
	}

	
	/**
	 * 根据打印项的分类获取list内容
	 * @param code 	
	 * @param printReport 是否打印报表
	 * @param isCalcSpeclisting 是否需求遍历分部分项
	 * @return
	 */
	public List<BaseItem> getAllUnitCostTabSumTabbyCode(String code, boolean printReport, boolean isCalcSpeclisting) {
		// The printReport and isCalcSpeclisting arguments do not change which summing path runs
		// here; only the code decides.
		if ("ZJHZ".equals(code) || "QT".equals(code) ) {	//综建汇总、其他
			CostTabSum costtabsum = new CostTabSum(this, code);
			// Sums as for XML export with listings traversed; children of the FLBF kind are left
			// out of the returned list.
			costtabsum.sumCalcInExportXml(true);
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildrenExcludeFLBF();
			else
				return null;
		} else if ("CS".equals(code)) {
			StepCostTabSum costtabsum = new StepCostTabSum(this, code);
			costtabsum.sumCalcInExportXml();
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildren();
			else
				return null;
		} else {
			// Any code other than ZJHZ, QT or CS yields null, not an empty list.
			return null;
		}
	}
	/***
	 * 取区分甲乙丙类下的费用汇总
	 * @param code 费用编码
	 * @param type 甲乙丙类型
	 * @return
	 */
	public List<BaseItem> getFaBaoUnitCostTabSumTabbyCodeFiltZeroCost(String code, String type) {
		// Starts from the filtered and sorted report rows for the given code and patches the fund
		// and tax rows in place.
		List<BaseItem> sumItems = getUnitCostTabSumTabbyCodeFiltZeroCost(code);
		if (CollectionUtil.isEmpty(sumItems)) {
			return sumItems;
		}
		CostItem curItem = this;
		// The root must be a Project; when printing by level with a listing selected, values and
		// bases below come from that listing.
		Project project = (Project) curItem.getRoot();
		if (project.isPrintAsLevel()
				&& PrintCons.costItem instanceof SpecListing) {
			curItem = (CostItem) PrintCons.costItem;
		}
		// The type label picks the value prefix: 甲类 gives JL_, 乙类 YL_, 丙类 BL_, and any other
		// label, null included, gives DL_.
		String preFix = "";

		if ("甲类".equals(type)) {
			preFix = "JL_";
		} else if ("乙类".equals(type)) {
			preFix = "YL_";
		} else if ("丙类".equals(type)) {
			preFix = "BL_";
		} else {
			preFix = "DL_";
		}

		// Every row is cast to CostTabSum, so the list must contain only CostTabSum rows.
		for (BaseItem baseItem : sumItems) {
			CostTabSum sItem = (CostTabSum) baseItem;
			if ("JGTJJJQY".equals(sItem.getCode())
					|| "JGTJJJ".equals(sItem.getCode())) {
				// The base is the sum of the matching ZJHZ row bases; with prefix "YL_" the lookup
				// code becomes "YL_JGTJJJ".
				double zjhzFaBaoBase = getZJHZFaBaoBase(curItem, "JGTJJJ",
						preFix);
				double rate = 0;
				Double sValue = curItem.getValueByName(preFix
						+ "JGTJJJ");
				sValue = sValue == null ? 0.0 : sValue;
				// Example: value 3000 and base 200000 give 3000 / 200000 × 100 = 1.5 after
				// rounding to 3 digits; a zero base leaves the rate at 0.
				if (!NumberUtil.doubleIsZero(zjhzFaBaoBase)) {
					rate = FuncMath.roundFloatTo(sValue / zjhzFaBaoBase * 100,
							3);
				}
				sItem.setName("价格调节基金");
				// A GFCostTabSum keeps the base as a number, other rows get it as an expression
				// string.
				if (sItem instanceof GFCostTabSum) {
					((GFCostTabSum) sItem).setBaseValue(zjhzFaBaoBase);
				} else {
					sItem.setBaseExpression(String.valueOf(zjhzFaBaoBase));
				}
				sItem.setRate(rate);
				sItem.setTotal(sValue);
			} else if ("SJQY".equals(sItem.getCode())
					|| "SJ".equals(sItem.getCode())) {
				// Same derivation as the fund row, but for the tax code, and the row is also
				// renumbered "3".
				double zjhzFaBaoBase = getZJHZFaBaoBase(curItem, "SJ", preFix);
				double rate = 0;
				Double sValue = curItem
						.getValueByName(preFix + "SJ");
				sValue = sValue == null ? 0.0 : sValue;
				if (!NumberUtil.doubleIsZero(zjhzFaBaoBase)) {
					rate = FuncMath.roundFloatTo(sValue / zjhzFaBaoBase * 100,
							3);
				}
				sItem.setName("税金");
				sItem.setSno("3");
				if (sItem instanceof GFCostTabSum) {
					((GFCostTabSum) sItem).setBaseValue(zjhzFaBaoBase);
				} else {
					sItem.setBaseExpression(String.valueOf(zjhzFaBaoBase));
				}
				sItem.setRate(rate);
				sItem.setTotal(sValue);
				
				// An extra subtotal row built without owner or code; its total adds the prefixed
				// GF, JGTJJJ and SJ values, each missing value counting as 0.
				GFCostTabSum costTabSum = new GFCostTabSum(null,null);
				costTabSum.setName(String.format("小计(劳保费按%s)", type));
				double all = 0;
				// Example: with prefix "JL_", values 800, 300 and 1100 give a subtotal of 2200.
				Double total = curItem
				.getValueByName(preFix + "GF");
				if(total != null)
					all += total;
				total = curItem.getValueByName(preFix + "JGTJJJ");
				if(total != null)
					all += total;
				total = curItem.getValueByName(preFix + "SJ");
				if(total != null)
					all += total;
				costTabSum.setTotal(all);
				costTabSum.setSno("");
				
				// The subtotal is appended at the end of the list, after any rows that follow the
				// tax row.
				sumItems.add(costTabSum);
				
				// Leaving the for-each right after growing sumItems keeps the loop from asking the
				// list for its next element after the change, which would throw
				// ConcurrentModificationException; it also means only the first tax row gets
				// patched.
				break;
			}
		}
		return sumItems;
	}
	/**
	 * 获取区分甲乙丙类税基
	 * @param costItem
	 * @param code
	 * @param preFix
	 * @return
	 */
	private double getZJHZFaBaoBase(CostItem costItem, String code,
			String preFix) {
		double result = 0.0;
		// On a unit the base is the sum over its children, each child cast to CostItem and handled
		// recursively.
		if (costItem instanceof UnitProject) {
			result = 0.0;
			for (BaseItem item : costItem.getChildren()) {
				result += getZJHZFaBaoBase((CostItem) item, code, preFix);
			}
			return result;
		} else if (costItem instanceof SpecListing) {
			result = 0.0;
			// On a listing the base is read from the ZJHZ fee table, which must be a FlatCostTab.
			IScript gFTable = costItem.getObjectByName("ZJHZ");
			if (gFTable == null) {
				return result;
			}
			FlatCostTab ct = (FlatCostTab) gFTable;
			// A missing prefixed code yields index -1 and the listing contributes 0.
			int itemIndexByCode = ct.getItemIndexByCode(preFix + code);
			if (itemIndexByCode >= 0) {
				FlatCalcCostItem cItem = (FlatCalcCostItem) ct
						.getItem(itemIndexByCode);
				result = cItem.getBaseValue();
			}
			return result;
		} else {
			// Any other node type contributes 0.
			return 0.0;
		}
	}
	
	/**
	 * @function Description: 取单位工程费用汇总表费用（含合计）取非0项，不排序
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(String code) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// Same path as the plain filtered getter but with the total row requested; both branches
		// below return the list unsorted.
		List<BaseItem> items = getUnitCostTabSumTabbyCode(code, true, true,true);
		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		// 如果计日工不排序
		if (!CollectionUtil.isEmpty(list) && list.get(0) instanceof DayWorkCostTabSum) {
			return list;
		}
		return list;
	}
	
	/**
	 * @function Description: 取单位工程费用汇总表费用（不分级，含合计）降序取非0项
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getNoLevelUnitCostTabSumTabbyCodeFiltZeroCostWithTotal(String code) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// Uses the no-level summing pass, so rows are not narrowed to the selected print item at
		// this step.
		List<BaseItem> items = getNoLevelUnitCostTabSumTabbyCode(code, true, true,true);
		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		// 如果计日工不排序
		if (!CollectionUtil.isEmpty(list) && list.get(0) instanceof DayWorkCostTabSum) {
			return list;
		}
		ReportFilterUtil.sortItems(list);
		
		return list;
	}
	
	/**
	 * @function Description: 取单位工程综建汇总表-税基降序取非0项
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getSJQYTabByCodeFiltZeroCost(String code) {
		// With the 2017LBFTZ policy active the code is forced to "SJ" whatever the caller passed.
		if(is2017LBFTZ()) {
			code = "SJ";
		}
		// Needs PrintCons.costItem set and rooted at a Project, since its print-by-level flag
		// chooses how the tax base is summed.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		List<BaseItem> list = new ArrayList<BaseItem>();
		List<BaseItem> items = new ArrayList<BaseItem>();
		// The sum is always built under code "SJ"; the code argument only selects which tax row
		// SJCostSum assembles.
		GFCostTabSum costtabsum = new GFCostTabSum(this, ("SJ"));
		costtabsum.SJCostSum(project.isPrintAsLevel(), code);
		// Rows come from the tax-base child of the sum; without it the empty list is returned.
		if (costtabsum.getSjCost() != null && costtabsum.getSjCost().hasChildren()){
			items.addAll(costtabsum.getSjCost().getChildren());
		}
		if (CollectionUtil.isEmpty(items)){
			return list;
		}
		for (BaseItem item : items) {
			if (ReportFilterUtil.isAddItem(item)){
				list.add(item);
			}
		}
		// Unlike the other filtered getters, there is no day-work exception here: rows are always
		// sorted.
		ReportFilterUtil.sortItems(list);
		return list;
	}
	/**
	 * <p>Discription:[是否2017劳保费调整]</p>
	 * @return
	 */
	private boolean is2017LBFTZ() {
		// False unless the root is a Project that has a policy executor reporting the 2017LBFTZ
		// policy.
		IBaseItem root = this.getRoot();
		if (root instanceof Project) {
			Project project = (Project)root;
			PolicyExecutor executor = project.getExecutor();
			if (executor == null) {
				return false;
			}
			return executor.has2017LBFTZ();
			
		}
		return false;
	}
	
	
	
	/**
	 * @function Description: 取单位工程综建汇总表-税金及设备税金降序取非0项
	 * @param code 项目编码
	 * @return 
	 * Returntype    List<BaseItem>
	 *
	 */
	
	public List<BaseItem> getSBSJQYTabByCodeFiltZeroCost(String code) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// An empty tax list returns an empty list without the equipment tax row.
		List<BaseItem> sjTabs = getSJQYTabByCodeFiltZeroCost(code);
		if (CollectionUtil.isEmpty(sjTabs)){
			return list;
		}
		double sjRate = 0;
		// The rate is taken from the first GFCostTabSum coded SJQY; without one, the equipment tax
		// row is built with rate 0.
		for (BaseItem baseItem : sjTabs) {
			if (!(baseItem instanceof GFCostTabSum)){
				continue;
			}
			GFCostTabSum gfCostTab = (GFCostTabSum)baseItem;
			if ("SJQY".equals(gfCostTab.getCode())){
				sjRate = gfCostTab.getRate();
				break;
			}
		}
		list.addAll(sjTabs);
		// The equipment tax row is added after sorting, so it always stays last.
		list.add(getSBGZFTab(sjRate));
		return list;
	}

	/**
	 * 是否有分级调整金额
	 * @return
	 */
	public boolean hasFJRGFJC() {
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		// True when the quota area name starts with 福建 or the project has XM price differences;
		// the quota and its area must be non-null.
		if (project.getCostQuota().getArea().startsWith("福建") || project.isXMRGPriceDiff()) {
			return true;
		}
		return false;
	}
	public Double getFJRGFJC() {
		double val = 0.0;
		if (hasFJRGFJC()) {
			// Returns 0.0 when the condition fails; otherwise the RGFJC value, which must be
			// non-null to unbox into val.
			val = getValueByName("RGFJC");
		}
		return val;
	}

	/**
	 *
	 * <p>Discription:[取打印项的差价汇总]</p>
	 * @return
	 */
	public List<RGPriceDiffSumItem> getUnitRGFJCBByLevel() {
		List<RGPriceDiffSumItem> items = new ArrayList<RGPriceDiffSumItem>();
		RGPriceDiffSum rGPriceDiffSum = null;
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// Chooses the selected listing's merged price differences when printing by level,
		// otherwise the merge across all of this unit's listings.
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing)PrintCons.costItem;
			rGPriceDiffSum = specListing.getRGPriceDiffSum();
		} else {
			rGPriceDiffSum = getRGPriceDiffSum();
		}

		// The difference sum must be non-null; both branches return the same list, empty when
		// there are no children.
		if (rGPriceDiffSum.hasChildren()) {
			for (BaseItem bItem : rGPriceDiffSum.getChildren()) {
				if (bItem instanceof RGPriceDiffSumItem) {
					
					RGPriceDiffSumItem sItem = (RGPriceDiffSumItem)bItem;
					if (ReportFilterUtil.isAddItem(sItem)){
						items.add(sItem);
					}
				}
			}
			return items;
		} else {
			return items;
		}
	}

	/**
	 * @function Description: 剔除分项，取单位工程费用汇总表费用降序取非0项
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getUnitCostTabSumWithoutFXTabbyCodeFiltZeroCost() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// The third constructor argument selects the variant without specialty items; this pass
		// sums with the no-argument print call.
		CostTabSum costtabsum = new CostTabSum(this, "ZJHZ", true);
		costtabsum.sumCalcInPrintReport();
		List<BaseItem> items;
		if (costtabsum != null && costtabsum.hasChildren())
			items = costtabsum.getChildren();
		else
			items = null;

		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		// No day-work exception: the rows are always sorted.
		ReportFilterUtil.sortItems(list);
		return list;
	}

	/**
	 * @function Description: 剔除分项，措施费用，取单位工程费用汇总表费用降序取非0项
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getUnitCostTabSumWithoutFXTabbyCodeFiltZeroCostWithTotal() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		CostTabSum costtabsum = new CostTabSum(this, "ZJHZ", true);
		// Listings are not traversed here (false) and the total row is kept (true); FLBF children
		// are dropped below.
		costtabsum.sumCalcInPrintReport(false,true);
		List<BaseItem> items;
		if (costtabsum != null && costtabsum.hasChildren())
			items = costtabsum.getChildrenExcludeFLBF();
		else
			items = null;

		if (items != null && items.size() > 0) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		ReportFilterUtil.sortItems(list);
		return list;
	}

	/**
	 * @function Description: 取单位工程费用汇总表费用降序取非0项
	 * Returntype    List<BaseItem>
	 *
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCodeFiltZeroCost() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		List<BaseItem> items = null;
		List<BaseItem> result = new ArrayList<BaseItem>();
		// A thinned ZJHZ sum; its rows are filtered and sorted before being renumbered.
		CostTabSum costTabSum = new CostTabSum(this, "ZJHZ");
		costTabSum.sumCalcWithThin();

		if (costTabSum != null && costTabSum.hasChildren())
			items = costTabSum.getChildren();
		else
			items = null;

		if (!CollectionUtil.isEmpty(items)) {
			for (BaseItem item : items) {
				if (ReportFilterUtil.isAddItem(item)){
					list.add(item);
				}
			}
		}
		ReportFilterUtil.sortItems(list);

		// Fee rows under each group get letters A, B, C…; each non-fee CostTabSum row restarts the
		// sequence at A.
		char ch = 'A';
		for (BaseItem baseItem : list) {
			// The GFCostTabSum test must come before the CostTabSum test, because fee rows are
			// CostTabSum rows too and would otherwise reach the second branch unlettered.
			if (baseItem instanceof GFCostTabSum) {
				try {
					// The letter is written onto a clone, so the row held by the sum keeps its own
					// number.
					CostTabSum gfItem = (CostTabSum) baseItem.clone();
					// A fee row named 合计 is dropped and does not use up a letter. Example: group
					// X, fees a, b, 合计, group Y, fee c gives X, a=A, b=B, Y, c=A.
					if ("合计".equals(gfItem.getName()))
						continue;

					((GFCostTabSum) gfItem).setSno(String.valueOf(ch));
					ch++;
					result.add(gfItem);

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}

			} else if (baseItem instanceof CostTabSum) {
				result.add(baseItem);
				ch = 'A';
			}
		}
		return result;
	}

	/**
	 * 根据打印项的分类获取list内容
	 * @param code 	
	 * @param printReport 是否打印报表
	 * @param isCalcSpeclisting 是否需遍历分部分项计算
	 * @return
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCode(String code, boolean printReport, boolean isCalcSpeclisting, boolean printTotal) {
		if ("ZJHZ".equals(code) || "QT".equals(code) ) {
			CostTabSum costtabsum = new CostTabSum(this, code);
			// printReport chooses the print pass, which honours isCalcSpeclisting and printTotal,
			// or the export pass, which only uses isCalcSpeclisting.
			if (printReport)
				costtabsum.sumCalcInPrintReport(isCalcSpeclisting, printTotal);
			else
				costtabsum.sumCalcInExportXml(isCalcSpeclisting);
			if (costtabsum != null && costtabsum.hasChildren()){
				return costtabsum.getChildrenExcludeFLBF();
			}
			else
				return null;
		} else {
			// For every other code, isCalcSpeclisting and printTotal are not used.
			return getUnitCostTabSumTabbyCode(code, printReport);
		}
	}
	/**
	 * 根据打印项的分类获取list内容
	 * @param code 	
	 * @param printReport 是否打印报表
	 * @param isCalcSpeclisting 是否遍历分部分项计算
	 * @param printTotal 是否打印合计
	 * @return
	 */
	public List<BaseItem> getNoLevelUnitCostTabSumTabbyCode(String code, boolean printReport, boolean isCalcSpeclisting, boolean printTotal) {
		if ("ZJHZ".equals(code) || "QT".equals(code) ) {
			CostTabSum costtabsum = new CostTabSum(this, code);
			// Same as getUnitCostTabSumTabbyCode except that printing uses the no-level summing
			// pass.
			if (printReport)
				costtabsum.sumNoLevelCalcInPrintReport(isCalcSpeclisting, printTotal);
			else
				costtabsum.sumCalcInExportXml(isCalcSpeclisting);
			if (costtabsum != null && costtabsum.hasChildren()){
				return costtabsum.getChildrenExcludeFLBF();
			}
			else
				return null;
		} else {
			return getUnitCostTabSumTabbyCode(code, printReport);
		}
	}
	
	/**
	 * 根据打印项的分类获取list内容
	 * @param code 打印项
	 * @param printReport 是否打印报表
	 */
	public List<BaseItem> getUnitCostTabSumTabbyCode(String code, boolean printReport) {
		// Needs PrintCons.costItem set and rooted at a Project, even for codes that do not use the
		// print-by-level flag.
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		// Most codes below print by level only when the project prints by level and the caller
		// asked for a printed report; ZJHZ and QT look only at printReport.
		boolean isInPrintReport = project.isPrintAsLevel() && printReport;
		if ("ZJHZ".equals(code) || "QT".equals(code)) {	//综合费 其他费
			CostTabSum costtabsum = new CostTabSum(this, code);
			// ZJHZ and QT always traverse listings here and never add the total row.
			if (printReport)
				costtabsum.sumCalcInPrintReport(true, false);
			else
				costtabsum.sumCalcInExportXml(true);
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildrenExcludeFLBF();
			else
				return null;

		} else if ("CS".equals(code)) {	//措施费
			StepCostTabSum costtabsum = new StepCostTabSum(this, code);
			if (isInPrintReport) {
				costtabsum.sumCalcInPrintReport();
			} else {
				costtabsum.sumCalcInExportXml();
			}
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildren();
			else
				return null;

		} else if ("GF".equals(code)) {	//规费
			GFCostTabSum costtabsum = new GFCostTabSum(this, code);
			if (isInPrintReport)
				costtabsum.sumCalcInPrintReport();
			else
				costtabsum.sumCalcInExportXml();
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildrenExcludeFLBF();
			else
				return null;
		}
		else if ("SJ".equals(code)) {	//如果打印项为税金，则拼装成综建汇总项里的税基项
			GFCostTabSum costtabsum = new GFCostTabSum(this, code);
			// The tax row is assembled from the ZJHZ tax base, and the children of that base are
			// returned instead of a fee table's rows.
			costtabsum.SJCostSum(project.isPrintAsLevel() && printReport,"SJ");
			if (costtabsum.getSjCost() != null && costtabsum.getSjCost().hasChildren())
				return costtabsum.getSjCost().getChildren();//返回税基下的各项
			else
				return null;
		} else if ("SJ_13".equals(code)) {
			GFCostTabSum costtabsum = new GFCostTabSum(this, code);
			// SJ_13 sums the tax base exactly as SJ does and then appends an equipment tax row.
			costtabsum.SJCostSum(project.isPrintAsLevel() && printReport,"SJ");

			if (costtabsum.getSjCost() != null && costtabsum.getSjCost().hasChildren()) {
				//按13规范,加上设备税金
				List<BaseItem> sjCostTabs = costtabsum.getSjCost().getChildren();
				double sjRate = 0;
				// Every child is cast to GFCostTabSum; with several SJ-coded rows the last rate
				// found is used, and 0 when none matches.
				for (BaseItem baseItem : sjCostTabs) {
					GFCostTabSum gfCostTab = (GFCostTabSum)baseItem;
					if ("SJ".equals(gfCostTab.getCode())){
						sjRate = gfCostTab.getRate();
					}
				}
				sjCostTabs.add(getSBGZFTab(sjRate));
				return sjCostTabs;
			}
			else
				return null;
		}
		else if ("JGTJJJQY".equals(code) || "JGTJJJ".equals(code)) {	//调节基金
			GFCostTabSum costtabsum = new GFCostTabSum(this, code);
			// Unlike SJ, the fund codes pass the requested code itself to SJCostSum.
			costtabsum.SJCostSum(project.isPrintAsLevel() && printReport,code);
			if (costtabsum.getSjCost() != null && costtabsum.getSjCost().hasChildren())
				return costtabsum.getSjCost().getChildren();
			else
				return null;
		} else if ("ZLJE".equals(code)) {	//暂列金额
			InterimCostTabSum costtabsum = new InterimCostTabSum(this, code);
			if (isInPrintReport)
				costtabsum.sumCalcInPrintReport();
			else
				costtabsum.sumCalcInExportXml();
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildren();
			else
				return null;
		} else if ("ZYGCZGJ".equals(code)) {	//专业工程暂估价
			ZYGCZGCostTabSum costtabsum = new ZYGCZGCostTabSum(this, code);
			if (isInPrintReport)
				costtabsum.sumCalcInPrintReport();
			else
				costtabsum.sumCalcInExportXml();
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildren();
			else
				return null;
		} else if ("ZCBFWF".equals(code)) {	//总承包服务费
			ContractorCostTabSum costtabsum = new ContractorCostTabSum(this, code);
			if (isInPrintReport)
				costtabsum.sumCalcInPrintReport();
			else
				costtabsum.sumCalcInExportXml();
			if (costtabsum != null && costtabsum.hasChildren())
				return costtabsum.getChildren();
			else
				return null;
		} else if ("JRG".equals(code)) {	//计日工
			DayWorkCostTabSum costTabSum = new DayWorkCostTabSum(this, code);
			if (isInPrintReport)
				costTabSum.sumCalcInPrintReport();
			else
				costTabSum.sumCalcInExportXml();
			if (costTabSum != null && costTabSum.hasChildren())
				return costTabSum.getChildren();
			else
				return null;
		} else if ("RGFJC".equals(code)) {	//人工费调整
			// The labour price-difference codes ignore printReport and the print-by-level flag and
			// merge across all listings of this unit.
			RGPriceDiffSum costTabSum = this.getRGPriceDiffSum();
			if (costTabSum != null && costTabSum.hasChildren())
				return costTabSum.getChildren();
			else
				return null;
		} else if ("XMRGFJC".equals(code)) {	//XM人工费调整
			RGPriceDiffSum xmCostTabSum = this.getXMRGPriceDiffSum();
			if (xmCostTabSum != null && xmCostTabSum.hasChildren())
				return xmCostTabSum.getChildren();
			else
				return null;
		} else { // 其它类型返回null
			return null;
		}
	}
	/**
	 * 获取设备税金项
	 * @return
	 */
	private BaseItem getSBGZFTab(double sjRate) {
		double total = 0;
		double baseValue = 0;
		// The base is the FJGSBF value, 0 when missing; the tax is base × rate / 100 rounded
		// half-up to 2 decimals.
		Double fjgsbf = getValueByName("FJGSBF");
		baseValue = fjgsbf == null ? 0 : fjgsbf;
		// Example: base 12345.67 at rate 9 gives 1111.1103, stored as 1111.11.
		BigDecimal bigDecimal = new BigDecimal(baseValue * sjRate / 100);
		BigDecimal setScale = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		total = setScale.doubleValue();
		// The row has empty code, number and unit and carries base, rate and rounded total.
		GFCostTabSum sbsj = new GFCostTabSum("", "", "其中：设备税金", "", baseValue, sjRate, total, "", 0);
		return sbsj;
	}



	public double getGFTotal() {
		// Reads GF from the selected listing when printing by level, otherwise from this unit; a
		// missing value gives 0.0.
		return getValueByNameByLevel("GF");
	}

	public double getGFQYTotal() {
		// Under the 2017LBFTZ policy the GFQY total is read from GF instead.
		if(is2017LBFTZ()) {
			return getValueByNameByLevel("GF");
		}
		return getValueByNameByLevel("GFQY");
	}

	/***
	 * 取上期分部分项或措施项目审定金额
	 * @param name 1:分部分项名称 2:措施项目名称
	 * @return
	 */
	public Double getSQFBFXOrCsTotal(String name){
		Double sqTotal = 0.0;
		// Sums over direct SpecListing children only; with none, returns 0.0.
		List<SpecListing> specListings = this.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return sqTotal;
		}
		for (SpecListing specListing : specListings) {
			sqTotal += getFBFXOrCSAuditTotal(specListing,name);
		}
		return sqTotal;
	}

	private Double getFBFXOrCSAuditTotal(SpecListing specListing, String name) {
		// The object named by the argument must be a CostItem with a BaseAudit to add anything;
		// otherwise the listing adds 0.
		IScript fb = specListing.getObjectByName(name);
		if(!(fb instanceof CostItem)){
			return 0.0;
		}
		CostItem cItem = (CostItem)fb;
		IAudit audit = cItem.getAudit();
		return audit instanceof BaseAudit ? ((BaseAudit)audit).getAuditTotal() : 0.0;
	}

	/**
	 * Like getSQFBFXOrCsTotal, but adds audit differences, and a listing item without a BaseAudit
	 * adds its whole current total.
	 */
	public Double getFBFXOrCSAuditTotalDiff(String name){
		Double difTotal = 0.0;
		List<SpecListing> specListings = this.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			return difTotal;
		}
		for (SpecListing specListing : specListings) {
			difTotal += getFBFXOrCSAuditTotalDiffBySpecListing(specListing,name);
		}
		return difTotal;

	}

	private Double getFBFXOrCSAuditTotalDiffBySpecListing(SpecListing specListing, String name) {
		IScript fb = specListing.getObjectByName(name);
		if(!(fb instanceof CostItem)){
			return 0.0;
		}
		CostItem cItem = (CostItem)fb;
		IAudit audit = cItem.getAudit();
		return audit instanceof BaseAudit ? ((BaseAudit)audit).getTotalDiff(cItem) : cItem.getTotal();
	}

	/**
	 *
	 * <p>Discription:[取规费审定金额]</p>
	 * @return
	 */
	public double getGFCostAuditQYTotal() {
		// Always builds the printed GF rows and returns the audited total of the first CostTabSum
		// row with the chosen code.
		List<BaseItem> items = getUnitCostTabSumTabbyCode("GF", true);
		if (CollectionUtil.isEmpty(items)) {
			return 0.0;
		}
		// GFQY is the default code; the 2017LBFTZ policy switches the lookup to GF.
		String code = "GFQY";
		if(is2017LBFTZ()) {
			code = "GF";
		}
		for (BaseItem item : items) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				// Returns 0.0 when the row list is empty or no row carries the code.
				if (code.equals(sum.getCode())) {
					return sum.getAuditTotal();
				}
			}
		}
		return 0.0;
	}

    /**
     *
     * <p>Discription:[取价格调节基金审定金额]</p>
     * @return
     */
    public double getJGTJQYAuditTotal() {
        // Same lookup pattern as the fee audit getters, on the JGTJJJQY fund rows.
        List<BaseItem> items = getUnitCostTabSumTabbyCode("JGTJJJQY", true);
        if (CollectionUtil.isEmpty(items)) {
            return 0.0;
        }
        for (BaseItem item : items) {
            if (item instanceof CostTabSum) {
                CostTabSum sum = (CostTabSum)item;
                if ("JGTJJJQY".equals(sum.getCode())) {
                    return sum.getAuditTotal();
                }
            }
        }
        return 0.0;
    }


	/**
	 *
	 * <p>Discription:[取规费审定差价]</p>
	 * @return
	 */
	public double getGFCostAuditQYTotalDiff() {
		// Same rows and code choice as getGFCostAuditQYTotal but returns the audited difference.
		List<BaseItem> items = getUnitCostTabSumTabbyCode("GF", true);
		if (CollectionUtil.isEmpty(items)) {
			return 0.0;
		}
		String code = "GFQY";
		if(is2017LBFTZ()) {
			code = "GF";
		}
		for (BaseItem item : items) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if (code.equals(sum.getCode())) {
					return sum.getAuditTotalDiff();
				}
			}
		}
		return 0.0;
	}

	/**
	 *
	 * <p>Discription:[取规费审定金额]</p>
	 * @return
	 */
	public double getGFCostAuditTotal() {
		// Looks only for the GF code, whatever policy is active.
		List<BaseItem> items = getUnitCostTabSumTabbyCode("GF", true);
		if (CollectionUtil.isEmpty(items)) {
			return 0.0;
		}
		for (BaseItem item : items) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if ("GF".equals(sum.getCode())) {
					return sum.getAuditTotal();
				}
			}
		}
		return 0.0;
	}

	/**
	 * 取价格调节基金审定差价
	 * @return
	 */
	public double getJGTJQYAuditDiff(){
		// Difference counterpart of getJGTJQYAuditTotal.
		List<BaseItem> items = getUnitCostTabSumTabbyCode("JGTJJJQY", true);
		if (CollectionUtil.isEmpty(items)) {
			return 0.0;
		}
		for (BaseItem item : items) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if ("JGTJJJQY".equals(sum.getCode())) {
					return sum.getAuditTotalDiff();
				}
			}
		}
		return 0.0;
	}

	/**
	 *
	 * <p>Discription:[取规费审定差价]</p>
	 * @return
	 */
	public double getGFCostAuditTotalDiff() {
		// Difference counterpart of getGFCostAuditTotal; GF only.
		List<BaseItem> items = getUnitCostTabSumTabbyCode("GF", true);
		if (CollectionUtil.isEmpty(items)) {
			return 0.0;
		}
		for (BaseItem item : items) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if ("GF".equals(sum.getCode())) {
					return sum.getAuditTotalDiff();
				}
			}
		}
		return 0.0;
	}

	/**
	 * <p>Discription:[取其他费用合计]</p>
	 * @return
	 */
	public double getQTTotal() {
		// Each call builds and sums a new QT sum with the default print pass.
		CostTabSum costtabsum = new CostTabSum(this, "QT");
		costtabsum.sumCalcInPrintReport();
		return costtabsum.getTotal();
	}

	/***
	 * 上期其他费审定金额
	 * @return
	 */
	public double getSQQTTotal() {
		CostTabSum costtabsum = new CostTabSum(this, "QT");
		// Sums without traversing listings but with the total row, then looks for the QTFY row.
		costtabsum.sumCalcInPrintReport(false,true);
		if (!costtabsum.hasChildren()){
			return 0;
		}
		// The QTFY row among the direct children wins; the named lookup below is the fallback.
		for (BaseItem item : costtabsum.getChildren()) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if ("QTFY".equals(sum.getCode())) {
					return sum.getAuditTotal();
				}
			}
		}
		// The fallback is assigned to the same variable, so a null lookup gives 0.
		costtabsum = costtabsum.getObjectByName("QTFY");
		if (costtabsum != null) {
			return costtabsum.getAuditTotal();
		} else {
			return 0;
		}
	}

	/***
	 * 上期其他费差价
	 * @return
	 */
	public double getSQQTDif() {
		CostTabSum costtabsum = new CostTabSum(this, "QT");
		// Same QTFY search as getSQQTTotal, returning the audited difference.
		costtabsum.sumCalcInPrintReport(false,true);
		if (!costtabsum.hasChildren()){
			return 0;
		}
		for (BaseItem item : costtabsum.getChildren()) {
			if (item instanceof CostTabSum) {
				CostTabSum sum = (CostTabSum)item;
				if ("QTFY".equals(sum.getCode())) {
					return sum.getAuditTotalDiff();
				}
			}
		}
		costtabsum = costtabsum.getObjectByName("QTFY");
		if (costtabsum != null) {
			return costtabsum.getAuditTotalDiff();
		} else {
			return 0;
		}
	}

	@Override
	public void setCondSet(CondSet condSet) {
		// Only forwards to the inherited setter.
		super.setCondSet(condSet);
	}

	@Override
	public Survey getSurvey() {
		return survey;
	}

	@Override
	public void setSurvey(Survey survey) {
		// The old survey is detached before the new one is owned; the new survey must be non-null
		// because setOwner is called on it.
		if (this.survey != null) {
			this.survey.setOwner(null);
		}
		survey.setOwner(this);
		this.survey = survey;
	}

	@Override
	public CostTab getCostTabByName(String name) {
		// Matches the name exactly and case-sensitively; a null name always gives null.
		for (CostTab costTab : costTabs) {
			if (name != null && name.equals(costTab.getName())) {
				return costTab;
			}
		}
		return null;
	}

	@Override
	public List<CostTab> getCostTabList() {
		// Returns the live list, so callers that add or remove tabs change this unit's fee tables
		// directly.
		return costTabs;
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		// The inherited calculation runs first and its result is returned unless a later step
		// throws.
		int result = super.afterCalc(projParam);
		try{
			
		
		// The survey is calculated before the fee tables and again after the totals, so survey
		// values can read the new totals.
		if (getSurvey() != null) {
			getSurvey().calcSurvey();
		}
		// Fee tables must run before setTotalPrice, which reads the ZJHZ table and the ALL value
		// they fill in.
		summarycostTabs(projParam);
		setTotalPrice(projParam);
		CostItemUtil.procFBJHJ(this);
		if (getSurvey() != null) {
			getSurvey().calcSurvey();
		}
		} catch (Exception e) {
			super.setTotal(0d);
			result = 0;
		}
		return result;
	}
	/**
	 *  设置单位工程的造价
	 * @param projParam
	 */
	private void setTotalPrice(IProjectParam projParam) {
		double tmp = 0.0;
		CostTab costTab = getCostTabByCode("ZJHZ");
		if (costTab != null) {
			// With an empty or null sum code the ZJHZ table adds its own total to ALL; with a sum
			// code its total replaces ALL.
			if (costTab.getSumCode() == null || "".equals(costTab.getSumCode())) {
				// Example: ALL 1000 and table total 200 give 1200 when the sum code is empty, and
				// 200 when it is set.
				tmp = ValueSetUtil.getValue("ALL", getResultValueSet()) + costTab.getTotal();
			} else {
				tmp = costTab.getTotal();
			}

		} else {
			tmp = ValueSetUtil.getValue("ALL", getResultValueSet());
		}

		// The total precision comes from the project parameters for this node, and the same
		// precision is passed to the follow-up steps.
		int totalDec = projParam.getPrecision(this, "Total");
		super.setTotal(FuncMath.roundFloatTo(tmp, totalDec));
		// The rounded total is written back into ALL so later readers of the value set see the
		// rounded figure.
		getResultValueSet().setValue("ALL", getTotal());
		CostItemUtil.handlZJHZQY(this, getResultValueSet(),totalDec);
		calcHJHJC(totalDec);
	}

	
	/**
	 * 汇总费用表
	 * @param projParam
	 */
	private void summarycostTabs(IProjectParam projParam) {
		// Tables are calculated and summed one by one in list order, each into this unit's result
		// value set.
		for (CostTab costTab : costTabs) {
			costTab.calc(projParam);
			costTab.addToSummary(getResultValueSet(),projParam);
		}
	}

	@Override
	public IScript getObjectByName(String name) {
		IScript result = null;
		// Matching is case-insensitive; a null name throws before any branch.
		if (name.compareToIgnoreCase("FX") == 0) {
			// FX resolves to the first GrpListing child and CS to the first StepCost child; with
			// none, the result is null.
			for (int i = 0; i < subSize(); i++) {
				if (getItem(i) instanceof GrpListing) {
					result = (GrpListing) getItem(i);
					break;
				}
			}
		} else if (name.compareToIgnoreCase("CS") == 0) {
			for (int i = 0; i < subSize(); i++) {
				if (getItem(i) instanceof StepCost) {
					result = (StepCost) getItem(i);
					break;
				}
			}
		} else if ("QT".equalsIgnoreCase(name)) {
			// QT, GF and ZJHZ resolve to fee tables by case-insensitive code, GK to the survey,
			// and any other name to the inherited lookup.
			result = getCostTabByCode("QT");
		} else if ("GF".equalsIgnoreCase(name)) {
			result = getCostTabByCode("GF");
		} else if ("ZJHZ".equalsIgnoreCase(name)) {
			result = getCostTabByCode("ZJHZ");
		} else if ("GK".equalsIgnoreCase(name)) {
			result = getSurvey();
		} else {
			result = super.getObjectByName(name);
		}

		return result;
	}

	/**
	 * The names exposed as object variables, each with its description; ZJHZ is resolved by
	 * getObjectByName but is not listed.
	 */
	private final static transient String localVars[][] = {
			{ "FX", "分项工程" }, { "CS", "措施项目" }, { "QT", "其他费" },
			{ "GF", "规费" }, { "GK", "概况内容" } };

	@Override
	public void getVariables(VariableMap varMap) {
		// Adds only these five entries; no inherited variables are added by this method.
		for (String[] localVar : localVars) {
			SimpleVariable aSimpVar = new SimpleVariable();
			aSimpVar.setCode(localVar[0]);
			aSimpVar.setDescription(localVar[1]);
			aSimpVar.setVarType(IVariable.VarType.OBJECT);
			varMap.put(aSimpVar);
		}
	}

	@Override
	public void calcNotify(Object src, IMessage.MsgType msg) {
		// The parent sees this unit, not the original source, as the sender.
		super.calcNotify(this, msg);
		// Any non-upward message is pushed down to every fee table and handled no further.
		if (msg != IMessage.MsgType.UPMSG_TYPE) {
			for (CostTab costTab : costTabs) {
				costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
			return;
		}
		// An upward message from a measure item marks every fee table.
		if (src instanceof StepCost) {

			// 与单位工程的措施项目有关的费用表
			for (int i = 0; i < costTabs.size(); i++) {
				costTabs.get(i).calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		} else if (src instanceof GrpListing) {

			// 与该专业工程在分项工程中的位置以后的分项工程有关的项目
			int idx;
			// For a grouped listing, only siblings after it are notified, then every fee table; if
			// the listing is not found, the index -1 makes every child notified.
			idx = indexOf((BaseItem) src);
			// Each later child is cast to CostItem, so every child of this unit must be one.
			for (int i = idx + 1; i < subSize(); i++) {
				((CostItem) getItem(i)).calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}

			// 对所有费用表
			for (int i = 0; i < costTabs.size(); i++) {
				costTabs.get(i).calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		} else if (src instanceof CostTab) {

			// 以后的费用表
			int idx = costTabs.indexOf(src);
			for (int i = idx + 1; i < costTabs.size(); i++) {
				costTabs.get(i).calcNotify(this,IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
	}

	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// An audit item is built first when missing, so the audit routing below always runs with
		// one in place.
		if (getAudit() == null){
			CostAuditManager.getInstance().buildAuditItem(this, false);
		}
		// Unlike calcNotify, the original source is passed up unchanged.
		super.calcAuditNotify(src, msg);
		// From here the routing is the same as in calcNotify, but through the audit notification.
		if (msg != IMessage.MsgType.UPMSG_TYPE) {
			for (CostTab costTab : costTabs) {
				costTab.calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
			return;
		}
		if (src instanceof StepCost) {

			// 与单位工程的措施项目有关的费用表
			for (int i = 0; i < costTabs.size(); i++) {
				costTabs.get(i).calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		} else if (src instanceof GrpListing) {

			// 与该专业工程在分项工程中的位置以后的分项工程有关的项目
			int idx;
			idx = indexOf((BaseItem) src);
			for (int i = idx + 1; i < subSize(); i++) {
				((CostItem) getItem(i)).calcAuditNotify(this,
						IMessage.MsgType.DOWNMSG_TYPE);
			}

			// 对所有费用表
			for (int i = 0; i < costTabs.size(); i++) {
				costTabs.get(i).calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
			}
		} else if (src instanceof CostTab) {

			// 以后的费用表
			int idx = costTabs.indexOf(src);
			for (int i = idx + 1; i < costTabs.size(); i++) {
				costTabs.get(i).calcAuditNotify(this,
						IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
		
	}

	/**
	 * 
	 * <p>
	 * Discription:[getCostTabByCode]
	 * </p>
	 * 
	 * @param code
	 * @return
	 */
	private CostTab getCostTabByCode(String code) {
		// Null or empty codes and a null table list give null; codes match case-insensitively.
		if (code == null || "".equals(code) || costTabs == null) {
			return null;
		}
		for (CostTab costTab : costTabs) {
			if (code.equalsIgnoreCase(costTab.getCode())) {
				return costTab;
			}
		}
		return null;
	}

	public void addToSummary(IValueSet valueSet) {
		// Adds this unit's results and then its survey values into the caller's set.
		getResultValueSet().addTo(valueSet);
		if (getSurvey() != null) {
			getSurvey().addToSummary(valueSet);
		}
	}

	@Override
	public CostTab getCostTabTemplate() {
		return costTabTemplate;
	}

	@Override
	public IRateTable getRateTable() {
		return rateTable;
	}

	@Override
	public void setRateTable(IRateTable rateTable) {
		this.rateTable = rateTable;
	}

	@Override
	public List<RuleList> getRateRules() {
		// A null local rule list, with a Project root, defers to the project's rules for this
		// unit's type; an empty but non-null list is used as is.
		if (isGoToOwner(rateRules)) { // 本级没有费率规则时从工程取
			Project project = (Project) getRoot();
			return project.getRateRules(getUnitProjectType());
		}
		
		return rateRules;
	}
	
	@Override
	public RuleList getRuleList(String name){
		// Same fallback as getRateRules, then the named list is looked up in whichever rules
		// apply.
		if (isGoToOwner(rateRules)){  // 本级没有费率规则时从工程取
			Project project=(Project)getRoot();
			List<RuleList> ownerRules = project.getRateRules(getUnitProjectType());
			return RuleUtil.getRuleListByName(ownerRules, name);
		}
		return RuleUtil.getRuleListByName(rateRules, name);
	}
	
	
	private boolean isGoToOwner(Object obj) {
		// True only when the given object is null and the root is a Project.
		if (obj == null && this.getRoot() instanceof Project) {
			return true;
		}
		return false;
	}

	@Override
	public void setRateRules(List<RuleList> rateRules) {
		this.rateRules = rateRules;
	}

	@Override
	public void setCostTemplate(CostTab costTabTemplate) {
		this.costTabTemplate = costTabTemplate;
	}

	public CostTab getComponentCostTab() {
		return componentCostTab;
	}

	public void setComponentCostTab(CostTab componentCostTab) {
		this.componentCostTab = componentCostTab;
	}

	@Override
	public UnitProject clone() throws CloneNotSupportedException {
		// The inherited clone is completed by deep-copying this class's own fields.
		UnitProject unitProject = (UnitProject) super.clone();
		cloneOtherAttribute(unitProject);
		return unitProject;
	}

	/**
	 * 
	 * <p>
	 * Discription:[cloneOtherAttribute 复制其他属性]
	 * </p>
	 * 
	 * @param unitProject
	 * @throws CloneNotSupportedException
	 *             void
	 */
	private void cloneOtherAttribute(UnitProject unitProject)
			throws CloneNotSupportedException {
		// The rate table is not copied: each clone starts with a fresh LevelRateTable.
		unitProject.rateTable = new LevelRateTable();
		if (this.survey != null) {
			unitProject.survey = this.survey.clone();
		}
		// Fee tables, rule lists, the template and the survey are cloned one by one, so the copy
		// can be changed without touching these; null fields stay as super.clone() left them.
		if (this.costTabs != null) {
			unitProject.costTabs = new ArrayList<CostTab>();
			if (!this.costTabs.isEmpty()) {
				for (CostTab tab : this.costTabs) {
					unitProject.costTabs.add(tab.clone());
				}
			}
		}
		if (this.rateRules != null) {
			unitProject.rateRules = new ArrayList<RuleList>();
			if (!this.rateRules.isEmpty()) {
				for (RuleList ruleList : this.rateRules) {
					unitProject.rateRules.add(ruleList.clone());
				}
			}
		}
		if (this.costTabTemplate != null) {
			unitProject.costTabTemplate = this.costTabTemplate.clone();
		}
		// The id lists get new list objects holding the same strings, so adding or removing ids on
		// one project does not affect the other.
		if (this.monList != null) {
			unitProject.monList = new ArrayList<String>();
			if (!this.monList.isEmpty()) {
				for (String str : this.monList) {
					unitProject.monList.add(str);
				}
			}
		}
		if (this.jxtbList != null) {
			unitProject.jxtbList = new ArrayList<String>();
			if (!this.jxtbList.isEmpty()) {
				for (String str : this.jxtbList) {
					unitProject.jxtbList.add(str);
				}
			}
		}
		if(this.gctz != null){
			unitProject.gctz = (GCTZ) this.gctz.clone();
		}
	}

	/**
	 * 
	 * <p>
	 * Discription:[cloneForReport：为生成导出xml用]
	 * 加入费用汇总项及列项
	 * </p>
	 * 
	 * @return
	 * @throws CloneNotSupportedException
	 *             UnitProject
	 */
	public UnitProject cloneForReport() throws CloneNotSupportedException {
		// Builds a new unit from assign rather than clone, then copies the id so the report copy
		// keeps this unit's identity.
		UnitProject result = new UnitProject();
		result.assign(this);
		result.setId(this.getId());

		// 更新结点当前的费用金额
		Project project = (Project) this.getRoot();
		// When printing by level with a listing selected, the copy carries that listing's values
		// and total instead of this unit's.
		if (project.isPrintAsLevel()
				&& PrintCons.costItem instanceof SpecListing) {
			SpecListing printItem = (SpecListing) PrintCons.costItem;
			printItem.getResultValueSet().addTo(result.getResultValueSet());
			result.setTotal(printItem.getTotal());
		} else {
			this.getResultValueSet().addTo(result.getResultValueSet());
		}

		IAudit audit = this.getAudit();
		if (audit != null) {
			// The audit is cloned so the copy does not share this unit's audit object.
			result.setAudit(audit.clone());
		}
		// Children come from the print selection: one listing when a listing is printed by level,
		// otherwise all children; each must be a SpecListing.
		List<BaseItem> children = this.getChildrenbyItem();

		if (!CollectionUtil.isEmpty(children)) {
			for (BaseItem baseItem : children) {
				SpecListing srcSpecListing = (SpecListing) baseItem;
				SpecListing desSpecListing = srcSpecListing.clone();
				// Each cloned listing is added to the copy before assignForReport fills it from
				// the source listing.
				result.add(desSpecListing);
				desSpecListing.assignForReport(srcSpecListing);
			}
		}

		// Done last so that the fee tables, rules and lists copied here are not replaced by the
		// earlier assign.
		cloneOtherAttribute(result);
		return result;
	}

	/**
	 * <p>
	 * Description:[获取单位工程类别]
	 * </p>
	 * 
	 * @return
	 */
	public String getUnitProjectType() {
		// The type is the value of the 单位工程类别 condition; without a condition set the result is
		// null.
		CondSet condset = getCondSet();
		if (condset != null) {
			return condset.getCondValue(UNITPRJ_TYPE_NAME);
		}
		return null;
	}

	/**
	 * <p>
	 * Discription:[根据所属选中节点获取子项]
	 * </p>
	 * 
	 * @return
	 */
	public List<BaseItem> getChildrenbyItem() {
		// Needs PrintCons.costItem set and rooted at a Project.
		CostItem costItem = (CostItem) PrintCons.costItem;
		List<BaseItem> list = new ArrayList<BaseItem>();
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		List<BaseItem> children = this.getChildren();
		// A null child list is treated as empty, so the result is never null.
		if (children == null) {
			children = new ArrayList<BaseItem>();
		}
		// Printing by level with a project, sub-project or unit selected keeps all children; with
		// a listing selected only that listing is returned, whoever owns it; any other type gives
		// an empty list.
		if (project.isPrintAsLevel()) {
			if (costItem instanceof Project) {
				list.addAll(children);
			} else if (costItem instanceof SubProject) {
				list.addAll(children);
			} else if (costItem instanceof UnitProject) {
				list.addAll(children);
			} else if (costItem instanceof SpecListing) {

				list.add(costItem);
			}
		} else {
			list.addAll(children);
		}
		return list;
	}
	
	
	/**
	 * <p>Discription:[取过滤后的子项目]</p>
	 * @return
	 */
	public List<BaseItem> getFilterChildrenByItem() {
		CostItem costItem = (CostItem) PrintCons.costItem;
		List<BaseItem> list = new ArrayList<BaseItem>();
		Project project = (Project) ((BaseItem) PrintCons.costItem).getRoot();
		// Same choice as getChildrenbyItem, but filtered; with a selected listing the list holds
		// it only if the filter accepts it.
		if (project.isPrintAsLevel()) {
			if (costItem instanceof Project) {
			return getFilterChildren();
			} else if (costItem instanceof SubProject) {
				return getFilterChildren();
			} else if (costItem instanceof UnitProject) {
				return getFilterChildren();
			} else if (costItem instanceof SpecListing) {
				if (ReportFilterUtil.isAddItem(costItem)){
					list.add(costItem);
				}
			}
			return list;
		}
		return getFilterChildren();
	}
	
	
	
	/**
	 * <p>Discription:[获取过滤后的子项目]</p>
	 * @return
	 */
	public List<BaseItem> getFilterChildren() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// Unlike getChildrenbyItem, a null child list gives null.
		if (items == null){
			return null;
		}
		for (BaseItem item : items) {
			if (ReportFilterUtil.isAddItem(item)){
				list.add(item);
			}
		}
		return list;
	}
	
	
	/**
	 * <p>
	 * Description:[返回monid列表]
	 * </p>
	 * 
	 * @return
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#getMonList()
	 */
	@Override
	public List<String> getMonList() {
		// A local list always wins, even when empty.
		if (monList != null) {
			return monList;
		}
		// 如果存在其他设置，返回null,以便在其他地方取定额列表，而在本级取市场价列表
		if (isDifferentPriceFileSetting()) {
			return null;
		}
		IBaseItem ownerItem = this.getOwner();
		// Otherwise the first owner that supports price-file settings answers, and it may climb
		// further itself; with none, null is returned.
		while (ownerItem != null) {
			if (ownerItem instanceof IPriceFileSettingSupport) {
				return ((IPriceFileSettingSupport) ownerItem).getMonList();
			}
			ownerItem = ownerItem.getOwner();
		}

		return null;
	}
	
	/**
	 * 获取价文件名称
	 * @return
	 */
	public String getStrMon() {
		StringBuilder result = new StringBuilder();
		// Price-file ids come first and machine-table ids after, each followed by a newline;
		// example [M1] and [J1] give "M1\nJ1\n".
		List<String> mons = getMonList();
		if (mons != null && mons.size() > 0) {
			for (String mon : mons) {
				result.append(mon + "\n");
			}
		}
		mons = getJxtbList();
		if (mons != null && mons.size() > 0) {
			for (String jxtb : mons) {
				result.append(jxtb + "\n");
			}
		}
		return result.toString();
	}

	/**
	 * <p>
	 * Description:[设置monid列表]
	 * </p>
	 * 
	 * @param monList
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#setMonList(java.util.List)
	 */
	@Override
	public void setMonList(List<String> monList) {
		this.monList = monList;
	}

	/**
	 * <p>
	 * Description:[返回机械调价表ID列表]
	 * </p>
	 * 
	 * @return
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#getJxtbList()
	 */
	@Override
	public List<String> getJxtbList() {
		// Mirrors getMonList: local list first, null when only the price-file list is set locally,
		// then the first supporting owner.
		if (jxtbList != null) {
			return jxtbList;
		}
		// 如果存在其他设置，返回null,以便在其他地方取定额列表，而在本级取市场价列表
		if (isDifferentPriceFileSetting()) {
			return null;
		}
		IBaseItem ownerItem = this.getOwner();
		while (ownerItem != null) {
			if (ownerItem instanceof IPriceFileSettingSupport) {
				return ((IPriceFileSettingSupport) ownerItem).getJxtbList();
			}
			ownerItem = ownerItem.getOwner();
		}

		return null;
	}

	/**
	 * <p>
	 * Description:[设置机械调价表ID列表]
	 * </p>
	 * 
	 * @param jxtbList
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#setJxtbList(java.util.List)
	 */
	@Override
	public void setJxtbList(List<String> jxtbList) {
		this.jxtbList = jxtbList;
	}

	/**
	 * <p>
	 * Description:[取机械调价表及价文件ID，以逗号分隔]
	 * </p>
	 * 
	 * @return
	 */
	public String getMonCodes() {
		List<String> tmpList = null;
		StringBuilder sb = new StringBuilder();

		// Machine-table ids are listed before price-file ids, each preceded by a comma.
		tmpList = getJxtbList();
		if (tmpList != null && !tmpList.isEmpty()) {
			for (String str : tmpList) {
				sb.append(',').append(str);
			}
		}

		tmpList = getMonList();
		if (tmpList != null && !tmpList.isEmpty()) {
			for (String str : tmpList) {
				sb.append(',').append(str);
			}
		}

		String result = sb.toString();
		// The leading comma is cut off; example jxtb [J1] and mon [M1, M2] give ",J1,M1,M2" and
		// then "J1,M1,M2"; with no ids the result is "".
		if (result != null && result.length() > 1) {
			result = result.substring(1);
		}

		return result;
	}
	
	
	/**
	 * <p>Discription:[getValueByNameByLevel]</p>
	 * @param name
	 * @return
	 */
	public Double getValueByNameByLevel(String name) {
		// Needs PrintCons.costItem set and rooted at a Project.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		Double result = 0.0;
		// The selected listing supplies the value when printing by level; otherwise this unit
		// does; a null result becomes 0.0.
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing)PrintCons.costItem;
			result = getDoubleValue(specListing.getValueByName(name));
		} else {
			result = getDoubleValue(getValueByName(name));
		}
		return result == null ? 0.0 : result;
	}
	
	
	/**
	 * <p>Discription:[取合计措施费]</p>
	 * @return
	 */
	public Double getStepCostTotal() {
		// A root that is not a Project counts as not printing by level.
		IBaseItem root = this.getRoot();
		boolean printAsLevel = false;
		if (root instanceof Project) {
			printAsLevel = ((Project)root).isPrintAsLevel();
		}
		if (!printAsLevel) {
			// Without printing by level, the total is the sum of the measure items' fee table
			// totals.
			return sumStepCostTotal();
		}
		// Printing by level sums through a new CS sum with the print pass.
		StepCostTabSum costtabsum = new StepCostTabSum(this, "CS");
		costtabsum.sumCalcInPrintReport();
		return costtabsum.getTotal();
	}
	
	
	/**
	 * <p>
	 * Discription:[取上期措施费]
	 * </p>
	 * 
	 * @return
	 */
	public Double getStepCostAuditTotal() {
		return sumStepCostAuditTotal();
	}
	

	/**
	 * <p>Discription:[取上期措施费差价]</p>
	 * @return
	 */
	public Double getStepCostAuditDif() {
		Double dif = 0.0;
		// Current measure total minus audited measure total, then rounded with
		// FuncMath.roundFloatTo(…, -2).
		dif = getStepCostTotal() - getStepCostAuditTotal();
		dif = FuncMath.roundFloatTo(dif, -2);
		return dif;
	}
	
	
	
	private Double sumStepCostAuditTotal(){
		// Reads each measure item's fee table audit; tables without a BaseAudit add nothing.
		Class[] types = {StepCost.class};
		List<BaseItem> list = getChildItemByClass(types);
		if (CollectionUtil.isEmpty(list)) {
			return 0.0;
		}
		double total = 0.0;
		for (BaseItem child : list) {
			StepCost sc = (StepCost)child;
			CostTab costTab = sc.getCostTab();
			//判断各个措施项对应的费用表是否为空
			if (costTab != null && costTab.getAudit() != null) {
				IAudit auditCost = costTab.getAudit();
				if (auditCost instanceof BaseAudit) {
					total += ((BaseAudit)auditCost).getAuditTotal();
				}	
							
			}
		}
		return total;
		
	}

	public Double sumStepCostTotal() {
		// Measure items without a fee table add nothing; no items gives 0.0.
		Class[] types = {StepCost.class};
		List<BaseItem> list = getChildItemByClass(types);
		if (CollectionUtil.isEmpty(list)) {
			return 0.0;
		}
		double total = 0.0;
		for (BaseItem child : list) {
			StepCost sc = (StepCost)child;
			CostTab costTab = sc.getCostTab();
			//判断各个措施项对应的费用表是否为空
			if (costTab != null){
				total += costTab.getTotal();
			} 			
		}
		return total;
	}
	
	
	/**
	 * <p>Discription:[取上期造价分级调整金额-取具体上期审定造价]</p>
	 * @return
	 */
	public Double getQYAuditTotal() {
		// Needs PrintCons.costItem set and rooted at a Project.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// Printing by level picks the selected listing or unit and its audit; any other selected
		// type, or not printing by level, uses this unit.
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				return getQYAuditTotal(specListing, audit);
				
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				return getQYAuditTotal(unitProject, audit);
			}
			IAudit audit = getAudit();
			return getQYAuditTotal(this, audit);
		} else {
			IAudit audit = getAudit();
			return getQYAuditTotal(this, audit);
		}
	}

	/**
	 * <p>Discription:[getQYAuditTotal]</p>
	 * @param cItem
	 * @param audit
	 * @return
	 */
	public double getQYAuditTotal(CostItem cItem, IAudit audit) {
		if (audit instanceof BaseAudit) {
			BaseAudit baseAudit = (BaseAudit)audit;
			// A BaseAudit gives its own ZJHZQY value, or its audited total when that value is
			// missing.
			Double auditTotal = baseAudit.getResultValueSet().getValue("ZJHZQY");
			if (auditTotal == null) { // 没有分级调整是为空
				auditTotal = baseAudit.getAuditTotal();
			}
			return auditTotal;
		}
		// Without a BaseAudit the item's current ZJHZQY value is returned.
		return cItem.getValueByName("ZJHZQY");
	}
	
	
	
	
	
	/**
	 * <p>Discription:[取上期造价分级调整金额差价]</p>
	 * @return
	 */
	public Double getQYAuditTotalDiff() {
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// Same target choice as getQYAuditTotal.
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				// Without a BaseAudit the current ZJHZQY value of the target is returned as the
				// whole difference.
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit)audit).getQYTotalDiff(specListing);
				} else {
					return specListing.getValueByName("ZJHZQY");
				}
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit)audit).getQYTotalDiff(unitProject);
				} else {
					return unitProject.getValueByName("ZJHZQY");
				}
			}
			IAudit audit = getAudit();
			if (audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit)audit).getQYTotalDiff(this);
			} else {
				return getValueByName("ZJHZQY");
			}
		} else {
			IAudit audit = getAudit();
			if (audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit)audit).getQYTotalDiff(this);
			} else {
				return getValueByName("ZJHZQY");
			}
		}
	}
	
	
	/**
	 * <p>Discription:[取造价金额差价]</p>
	 * @return
	 */
	public Double getAuditTotalDiff() {
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// Same target choice, with the whole current total returned when there is no BaseAudit.
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				IAudit audit = specListing.getAudit();
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit)audit).getTotalDiff(specListing);
				} else {
					return specListing.getTotal();
				}
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				IAudit audit = unitProject.getAudit();
				if (audit != null && audit instanceof BaseAudit) {
					return ((BaseAudit)audit).getTotalDiff(unitProject);
				} else {
					return unitProject.getTotal();
				}
			}
			IAudit audit = getAudit();
			if (audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit)audit).getTotalDiff(this);
			} else {
				return getTotal();
			}
		} else {
			IAudit audit = getAudit();
			if (audit != null && audit instanceof BaseAudit) {
				return ((BaseAudit)audit).getTotalDiff(this);
			} else {
				return getTotal();
			}
		}
	}
	
	
	/**
	 * <p>Discription:[取措施费]</p>
	 * @return
	 */
	public Double getStepCostTotalByLevel() {
		// Adds each measure item's own total, not its fee table total as sumStepCostTotal does.
		Class[] types = {StepCost.class};
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		// The items come from the selected listing or unit when printing by level, otherwise from
		// this unit.
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				List<BaseItem> stepCost = specListing.getChildItemByClass(types);
				double total = 0.0;
				if (stepCost != null && stepCost.size() > 0) {
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							total += stepCost2.getTotal();
						}
					}
				}
				return total;
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				List<BaseItem> stepCost = unitProject.getChildItemByClass(types);
				double total = 0.0;
				if (stepCost != null && stepCost.size() > 0) { 
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							total += stepCost2.getTotal();
						}
					}
				}
				return total;
			}
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double total = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						total += stepCost2.getTotal();
					}
				}
			}
			return total;
		} else {
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double total = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						total += stepCost2.getTotal();
					}
				}
			}
			return total;
		}
	}
	
	
	/**
	 * <p>Discription:[取上期措施费]</p>
	 * @return
	 */
	public Double getStepCostAuditTotalByLevel() {
		// Reads each measure item's own audit, while sumStepCostAuditTotal reads the audit on its
		// fee table.
		Class[] types = {StepCost.class};
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				List<BaseItem> stepCost = specListing.getChildItemByClass(types);
				double auditTotal = 0.0;
				if (stepCost != null && stepCost.size() > 0) {
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							IAudit audit = stepCost2.getAudit();
							// Items without a BaseAudit add nothing to the audited total.
							if (audit instanceof BaseAudit) {
								auditTotal += ((BaseAudit)audit).getAuditTotal();
							}
						}
					}
				}
				return auditTotal;
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				List<BaseItem> stepCost = unitProject.getChildItemByClass(types);
				double auditTotal = 0.0;
				if (stepCost != null && stepCost.size() > 0) {
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							IAudit audit = stepCost2.getAudit();
							if (audit instanceof BaseAudit) {
								auditTotal += ((BaseAudit)audit).getAuditTotal();
							}
						}
					}
				}
				return auditTotal;
			}
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double auditTotal = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						IAudit audit = stepCost2.getAudit();
						if (audit instanceof BaseAudit) {
							auditTotal += ((BaseAudit)audit).getAuditTotal();
						}
					}
				}
			}
			return auditTotal;
		} else {
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double auditTotal = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						IAudit audit = stepCost2.getAudit();
						if (audit instanceof BaseAudit) {
							auditTotal += ((BaseAudit)audit).getAuditTotal();
						}
					}
				}
			}
			return auditTotal;
		}
	}
	
	
	
	/**
	 * <p>Discription:[取上期措施费差价]</p>
	 * @return
	 */
	public Double getStepCostAuditTotalDiffByLevel() {
		// Same item choice as getStepCostTotalByLevel.
		Class[] types = {StepCost.class};
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		if (project.isPrintAsLevel()) {
			if (PrintCons.costItem instanceof SpecListing) {
				SpecListing specListing = (SpecListing)PrintCons.costItem;
				List<BaseItem> stepCost = specListing.getChildItemByClass(types);
				double auditTotalDiff = 0.0;
				if (stepCost != null && stepCost.size() > 0) {
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							IAudit audit = stepCost2.getAudit();
							// A BaseAudit adds its difference for the item; without one the item's
							// whole current total is added.
							if (audit instanceof BaseAudit) {
								auditTotalDiff += ((BaseAudit)audit).getTotalDiff(stepCost2);
							} else {
								auditTotalDiff += stepCost2.getTotal();
							}
						}
					}
				}
				return auditTotalDiff;
			} else if (PrintCons.costItem instanceof UnitProject) {
				UnitProject unitProject = (UnitProject)PrintCons.costItem;
				List<BaseItem> stepCost = unitProject.getChildItemByClass(types);
				double auditTotalDiff = 0.0;
				if (stepCost != null && stepCost.size() > 0) {
					for (BaseItem baseItem : stepCost) {
						if (baseItem instanceof StepCost) {
							StepCost stepCost2 = (StepCost)baseItem;
							IAudit audit = stepCost2.getAudit();
							if (audit instanceof BaseAudit) {
								auditTotalDiff += ((BaseAudit)audit).getTotalDiff(stepCost2);
							} else {
								auditTotalDiff += stepCost2.getTotal();
							}
						}
					}
				}
				return auditTotalDiff;
			}
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double auditTotalDiff = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						IAudit audit = stepCost2.getAudit();
						if (audit instanceof BaseAudit) {
							auditTotalDiff += ((BaseAudit)audit).getTotalDiff(stepCost2);
						} else {
							auditTotalDiff += stepCost2.getTotal();
						}
					}
				}
			}
			return auditTotalDiff;
		} else {
			List<BaseItem> stepCost = this.getChildItemByClass(types);
			double auditTotalDiff = 0.0;
			if (stepCost != null && stepCost.size() > 0) {
				for (BaseItem baseItem : stepCost) {
					if (baseItem instanceof StepCost) {
						StepCost stepCost2 = (StepCost)baseItem;
						IAudit audit = stepCost2.getAudit();
						if (audit instanceof BaseAudit) {
							auditTotalDiff += ((BaseAudit)audit).getTotalDiff(stepCost2);
						} else {
							auditTotalDiff += stepCost2.getTotal();
						}
					}
				}
			}
			return auditTotalDiff;
		}
	}
	
	
	

	/**
	 * <p>
	 * Description:[是否单位工程中使用了特殊文件]
	 * </p>
	 * 
	 * @return
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#isDifferentPriceFileSetting()
	 */
	@Override
	public boolean isDifferentPriceFileSetting() {
		// True as soon as either id list is set locally, even an empty one; this also decides the
		// id path returned by getMonIDPath.
		return !(monList == null && jxtbList == null);
	}

	/**
	 * 功能描述：  取费用框架名称
	 * Description:[取费用框架名称]
	 *
	 * @return
	 */
	@Override
	public String getCostTabSchemeName() {
		return costTabScheme;
	}
	
	/**
	 * 功能描述： 设置费用框架名称
	 * Description:[设置费用框架名称]
	 *
	 * @param name
	 */
	@Override
	public void setCostTabSchemeName(String name) {
		costTabScheme = name;
	}
	
	/**
	 * 取汇总后的增加部分
	 * @return
	 */
	public RGPriceDiffSum getRGPriceDiffSum() {
		// A new merge object on every call; each direct SpecListing child contributes its own
		// difference sum.
		RGPriceDiffSum result = new RGPriceDiffSum();
		if (hasChildren()) {
			List<RGPriceDiffSum> sums = new ArrayList<RGPriceDiffSum>();
			for (BaseItem bItem : this.getChildren()) {
				if (bItem instanceof SpecListing) {
					RGPriceDiffSum sum = ((SpecListing)bItem).getRGPriceDiffSum();
					sums.add(sum);
				}
			}
			mergeRGDiffSum(result, sums);
			return result;
		} else {
			return result;
		}
	}
	
	
	/**
	 * <p>Discription:[取项目分级调整本期金额]</p>
	 * @return
	 */
	public RGPriceDiffSum getXMRGPriceDiffSum() {
		// Merges base and total per code across listings and then recalculates every item with the
		// XM_ precisions.
		RGPriceDiffSum result = new RGPriceDiffSum();
		if (hasChildren()) {
			for (BaseItem bItem : this.getChildren()) {
				if (bItem instanceof SpecListing) {
					RGPriceDiffSum sum = ((SpecListing)bItem).getXMRGPriceDiffSum();
					getRGPriceDiffSumItem(result, sum);
				}
			}
		}
		setRGPriceDiffSumTotal(result, true);
		return result;
	}
	
	/**
	 * 汇总
	 * @param result
	 * @param sums
	 */
	private void mergeRGDiffSum(RGPriceDiffSum result, List<RGPriceDiffSum> sums) {
		// Holds the codes whose merged price must be recalculated from the summed base and total.
		Set<String> recalcSet = new HashSet<String>();
		for (RGPriceDiffSum sum : sums) {
			if (!sum.hasChildren()) {
				continue;
			}
			for (BaseItem sItem : sum.getChildren()) {
				if (sItem instanceof RGPriceDiffSumItem) {
					RGPriceDiffSumItem sumItem = (RGPriceDiffSumItem)sItem;
					String code = sumItem.getCode();
					// The first item with a code is cloned into the result with automatic price
					// difference on; later ones add into it.
					RGPriceDiffSumItem curItem = result.getRGPriceDiffItemByCode(code);
					if (curItem == null) {
						RGPriceDiffSumItem newItem;
						try {
							newItem = (RGPriceDiffSumItem)sumItem.clone();
							newItem.setAutoCalcPriceDiff(true);
							result.add(newItem);
							curItem = newItem;
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					} else {
						// A merged item with a zero price takes the price of the next contributor.
						if (NumberUtil.doubleIsZero(curItem.getPrice())) {
							curItem.setPrice(sumItem.getPrice());
						}
						curItem.setBase(curItem.getBase() + sumItem.getBase());
						curItem.setTotal(curItem.getTotal() + sumItem.getTotal());
					}
					// A failed clone leaves no merged item, and that contributor is skipped.
					if (curItem == null) {
						continue;
					}
					if (!recalcSet.contains(code)) {
						// A code is marked when a contributor with a non-zero total has a price
						// different from the merged one. Example: prices 100 and 120 for one code,
						// bases 10 and 5, totals 1000 and 600 give base 15, total 1600, and the
						// code is marked.
						if(NumberUtil.doubleIsZero(sumItem.getTotal()) || NumberUtil.sameDouble(curItem.getPrice(), sumItem.getPrice())) {
							continue;
						}
						recalcSet.add(code);
					}
				}
			}
		}
		// Recalculation runs once, after every contributor has been added.
		doRecalc(result, recalcSet);
	}
	
	/**
	 * 按合计重算金额
	 * @param result
	 * @param calcSet
	 */
	private void doRecalc(RGPriceDiffSum result, Set<String> calcSet) {
		// Precisions default to 2 and are read from the project parameters, without prefix, when
		// the root is a Project.
		int priceDec = 2;
		int qtyDec = 2;
		int totalDec = 2;
		IBaseItem root = this.getRoot();
		String prefix = "" ;
		if (root instanceof Project) {
			Project project = (Project)root;
			priceDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_PRICE");
			qtyDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_BASE");
			totalDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_TOTAL");
		}
		double tmpTotal = 0;
		if (result.hasChildren()) {
			for (BaseItem bItem : result.getChildren()) {
				if (bItem instanceof RGPriceDiffSumItem) {
					RGPriceDiffSumItem sItem = (RGPriceDiffSumItem)bItem;
					// Items whose code was not marked keep their merged base, price and total.
					if (!calcSet.contains(sItem.getCode())) {
						continue;
					}
					// Base and total are rounded first so calcPrice works on rounded figures; the
					// total is then reset to base × price.
					sItem.setBase(FuncMath.roundFloatTo(sItem.getBase(), qtyDec));
					sItem.setTotal(FuncMath.roundFloatTo(sItem.getTotal(), totalDec));
					sItem.calcPrice(priceDec);
					sItem.setTotal(FuncMath.roundFloatTo(sItem.getBase() * sItem.getPrice(), totalDec));
					tmpTotal += sItem.getTotal();
				}
			}
		}
		result.setTotal(FuncMath.roundFloatTo(tmpTotal, totalDec));
	}
	
	/**
	 * 按合计重算金额			
	 * @param result
	 * @param isXM 是否项目分级调整
	 */
	private void setRGPriceDiffSumTotal(RGPriceDiffSum result, boolean isXM) {
		int priceDec = 2;
		int qtyDec = 2;
		int totalDec = 2;
		IBaseItem root = this.getRoot();
		// The XM_ prefix selects the project's separate precision parameters for the XM
		// adjustment.
		String prefix = isXM ? "XM_" : "" ;
		if (root instanceof Project) {
			Project project = (Project)root;
			priceDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_PRICE");
			qtyDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_BASE");
			totalDec = project.getProjectParam().getIntParam(prefix + "PDS_PRE_TOTAL");
		}
		double tmpTotal = 0;
		if (result.hasChildren()) {
			for (BaseItem bItem : result.getChildren()) {
				if (bItem instanceof RGPriceDiffSumItem) {
					RGPriceDiffSumItem sItem = (RGPriceDiffSumItem)bItem;
					// Every item is recalculated here, whether or not prices differed. Example:
					// base 15.004 at 2 digits becomes 15.0, and the total becomes 15.0 × price
					// rounded to 2 digits.
					sItem.setBase(FuncMath.roundFloatTo(sItem.getBase(), qtyDec));
					sItem.setTotal(FuncMath.roundFloatTo(sItem.getTotal(), totalDec));
					sItem.calcPrice(priceDec);
					sItem.setTotal(FuncMath.roundFloatTo(sItem.getBase() * sItem.getPrice(), totalDec));
					tmpTotal += sItem.getTotal();
				}
			}
		}
		result.setTotal(FuncMath.roundFloatTo(tmpTotal, totalDec));
	}
	
	/**
	 * 取项目分级调整本期数据
	 * @param result
	 * @param sum
	 */
	private void getRGPriceDiffSumItem(RGPriceDiffSum result, RGPriceDiffSum sum) {
		// Adds base and total per code; unlike mergeRGDiffSum, prices are not adjusted and no code
		// is marked.
		if (sum.hasChildren()) {
			for (BaseItem sItem : sum.getChildren()) {
				if (sItem instanceof RGPriceDiffSumItem) {
					RGPriceDiffSumItem sumItem = (RGPriceDiffSumItem)sItem;
					RGPriceDiffSumItem curItem = result.getRGPriceDiffItemByCode(sumItem.getCode());
					if (curItem == null) {
						RGPriceDiffSumItem newItem;
						try {
							newItem = (RGPriceDiffSumItem)sumItem.clone();
							newItem.setAutoCalcPriceDiff(true);
							result.add(newItem);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					} else {
						curItem.setBase(curItem.getBase() + sumItem.getBase());
						curItem.setTotal(curItem.getTotal() + sumItem.getTotal());
					}
				}
			}
		}
	}
	
	/**
	 * 取甲乙丙类汇总费用表
	 * @return
	 */
	public List<BaseItem> getUnitFBJCostTabSum() {
		List<BaseItem> list = new ArrayList<BaseItem>();
		// The sum is built with the format type currently held by ExprFormatTypeCtrl and filled by
		// genItems.
		FBJCostTabSum tabSum = new FBJCostTabSum(this,ExprFormatTypeCtrl.getInstance().getType());
		tabSum.genItems();
		if (tabSum.hasChildren()) {
			List<BaseItem> children = tabSum.getChildren();
			for (BaseItem baseItem : children) {
				if (ReportFilterUtil.isAddItem(baseItem)) {
					list.add(baseItem);
				}
			}			
		}
		// Both branches return the same filtered list, empty when the sum has no rows.
		if (CollectionUtil.isEmpty(list)) {
			return list;
		}
		return list;
	}
	
	@Override
	public String getMonIDPath() {
		//如果存在独立的设置，返回自身ID path
		if(isDifferentPriceFileSetting()){
			// With any local id list, this unit's own id path is returned; otherwise the first
			// supporting owner answers, or null when there is none.
			return this.getIDPath();
		}
		IBaseItem owner = this.getOwner();
		while(owner != null){
			if(owner instanceof IPriceFileSettingSupport){
				return ((IPriceFileSettingSupport)owner).getMonIDPath();
			}
			owner = owner.getOwner();
		}
		return null;
	}
	
	
	/**
	 * <p>Discription:[安全文明施工费（含税金）]</p>
	 * @return
	 */
	public double getAQWMSGF() {
		// Needs PrintCons.costItem set and rooted at a Project.
		Project project = (Project)((BaseItem)PrintCons.costItem).getRoot();
		CostItem currentCostItem = null;
		if (project.isPrintAsLevel() && PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing)PrintCons.costItem;
			currentCostItem = specListing;
		} else {
			currentCostItem = this;
		}
		// Adds five named values of the chosen item: the selected listing when printing by level,
		// otherwise this unit.
		return (NumberUtil.getDoubleValue(currentCostItem.getValueByName("WMSGFHJ")) +
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("AQSGFHJ")) +
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("LSSSFHJ")) +
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("HJBHFHJ")) +
				NumberUtil.getDoubleValue(currentCostItem.getValueByName("AQWMSGFHJ")));
			
	}
	
	/**
	 * <p>Discription:[取全部条件]</p>
	 * @return
	 */
	public List<Cond> getLstConds() {
		// A blank condition set is filled by getAllCondSet, and its conditions are returned.
		CondSet cs = new CondSet("", "");
		getAllCondSet(cs);
		return cs.getCondList();
	}
	
	
	/**
	 * <p>Description:[是否使用除税价，取自工程]</p>
	 * @return
	 */
	@Override
	public boolean isUseBeforeTaxPrice() {
		// Delegates to the root project; a root that is not a Project gives false.
		IBaseItem root = this.getRoot();
		if (root instanceof Project) {
			return ((Project)root).isUseBeforeTaxPrice();
		}
		return false;
	}
	
	
	
	
	/**
	 * <p>Description:[取某个属性的值]</p>
	 * @param name 如果是FBMJ，取发包面积；如果是SL，取税率
	 * @return
	 */
	@Override
	public Double getValueByName(String name) {
		// The name is trimmed and compared case-insensitively, so it must be non-null.
		if ("FBMJ".equalsIgnoreCase(name.trim())) {
			// The condition set must be non-null; a missing 发包面积 condition or a non-numeric value
			// gives 0.0.
			Cond cond = getCondSet().getCond("发包面积");
			if (cond != null) {
				String value = cond.getValue();
				if (NumberUtil.isDouble(value)){
					return Double.valueOf(value);
				} else {
					return 0.0;
				}
			}
			return 0.0;
		}
		// SL is matched exactly, without trimming or case folding.
		if ("SL".equals(name)) {
			List<RuleList> ruls = getRateRules();
			if (!CollectionUtil.isEmpty(ruls)) {
				// The first rule list that contains SJ decides; a non-numeric value gives 0.0
				// without checking later lists.
				for (RuleList ruleList : ruls) {
					int index = ruleList.indexOf("SJ");
					if (index < 0) {
						continue;
					}
					Rule sjRule = ruleList.getItem(index);
					String strSL = sjRule.getValue();
					if (!NumberUtil.isDouble(strSL)) {
						return 0.0;
					}
					// The percentage becomes a fraction rounded to 4 digits; example "9" gives
					// 0.09.
					return FuncMath.roundFloatTo(Double.valueOf(strSL) / 100, 4);
				}
			}
			return 0.0;
			
		}
		return super.getValueByName(name);
	}
	
	
	/**
	 * <p>Discription:[移动子项后重新生成清单序号]</p>
	 * @param curIndex
	 * @param newIndex
	 * @return
	 */
	@Override
	public boolean move(int curIndex, int newIndex) {
		boolean move = super.move(curIndex, newIndex);
		// Listing numbers are regenerated only when the inherited move reports success.
		if (move) {
			CalcUtil.regenListingGSno(this);
		}
		return move;
	}
	
	
	/**
	 * <p>
	 * Discription:[获取单位工程名称。如果有子单位工程则返回"子单位名_单位工程名"，否则返回单位工程名]
	 * </p>
	 * 
	 * @return
	 */
	public String getnameWithSubProject() {
		// The owner must be a SubProject; an empty owner name gives just the unit name, otherwise
		// "owner_unit".
		String SubProjectName = ((SubProject)this.getOwner()).getName();
		return (StringUtil.isEmpty(SubProjectName) ? "" :  SubProjectName +"_")  +  this.getName();
	}

}
