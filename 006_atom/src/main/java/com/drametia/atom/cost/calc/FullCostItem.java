/*
 * Builds a per-listing full-cost template: the constructor clones the listing's measure cost tab
 * (object "CS") and its custom cost tabs, strips calc items that have no usable formula, and
 * registers survey items for what remains. Callers feed child cost items through addCostItem, and
 * each add or remove clears the calculated flag and pushes a DOWNMSG to the cloned tabs. During
 * calculation, beforeCalc empties the FX and CS environments. afterCalc then fills them from the
 * collected items, split by whether the item sits under a GrpListing, recalculates the CS tab and
 * then the custom tabs, merges everything into the result set and computes the survey last.
 * getObjectByName exposes the environments and cloned tabs to expressions by code.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 定额/清单自定义全费用模板
 * 
 */
public class FullCostItem extends CostItem implements ICostTabPrecisionCtrl {
	/**
	 * 分析用公式计算环境
	 */
	private EnvWithValueSet fxEnv;
	/**
	 * 措施用公式计算环境
	 */
	private EnvWithValueSet csEnv;
	/**
	 * 措施费用标签
	 */
	private CostTab csCostTab;
	/**
	 * 费用标签列表
	 */
	private List<CostTab> costTabs;

	/**
	 * 清单所有的定额记录列表
	 */
	private List<CostItem> costItems;

	/**
	 * 维护和管理的清单项目
	 */
	private SpecListing curSpecListing;
	/**
	 * 费用统计信息
	 */
	private Survey costSurvey;

	/**
	 * 添加表达式类型的费用统计项
	 * 
	 * @param name
	 *            统计项名称
	 * @param exp
	 *            统计项表达式
	 */
	private void addCostSurvey(String name, String exp) {
		// The survey item is of EXPRESSION type and its edit value is the text passed in; callers
		// in this class always pass a calc item's code, so each item refers to a cost row by code.
		SurveyItem sItem = new SurveyItem();
		sItem.setClassType(SurveyItem.ClassType.EXPRESSION);
		sItem.setName(name);
		sItem.setEditValue(exp);
		costSurvey.add(sItem);
	}

	/**
	 * 添加全费用费用记录到费用统计信息
	 */
	private void addQuotaCosts() {
		// 读取清单费用模板
		CostTab costTab = curSpecListing.getCostTabTemplate();
		// A null template is tolerated because addCostTabToSurvey returns early on null.
		addCostTabToSurvey(costTab);
	}

	private void addCostTabToSurvey(CostTab costTab) {
		if (costTab == null)
			return;
		// Only CalcCostItem children are considered, and a tab with none contributes no survey
		// items.
		List<CalcCostItem> calcItems = costTab.getChildrenByClass(CalcCostItem.class);
		if (CollectionUtil.isEmpty(calcItems)) {
			return;
		}

		for (CalcCostItem calcCostItem : calcItems) {
			// 合计行只统计 ZJHZ 的合计，明细行只统计第一层
			if (costTab.isSumItem(calcCostItem)) {
				// A sum row adds an item only in the tab coded exactly "ZJHZ", named "全费用合计". Sum
				// rows of every other tab are skipped entirely.
				if ("ZJHZ".equals(costTab.getCode())) {
					addCostSurvey("全费用合计", calcCostItem.getCode());
				}
				continue;
			}
			// Flat items nested below level 1 are skipped; for example, a level-2 breakdown row
			// under a level-1 row adds nothing. Non-flat items are always added.
			if (calcCostItem instanceof FlatCalcCostItem && ((FlatCalcCostItem) calcCostItem).getLevel() > 1) {
				continue;
			}
			addCostSurvey(calcCostItem.getName(), calcCostItem.getCode());
		}
	}

	/**
	 * 克隆费用标签
	 * 
	 * @param srcCostTab
	 *            原始的全费用费用标签对象
	 * @return 克隆后的费用标签，克隆失败时返回 null
	 */
	private CostTab cloneCostTab(CostTab srcCostTab) {
		// Returns null only when cloning is refused. Otherwise each child's owner is pointed at
		// the clone, so upward lookups from a child reach the clone.
		try {
			// 克隆当前费用标签
			CostTab result = srcCostTab.clone();
			if (result != null && result.getChildren() != null) {
				for (BaseItem childItem : result.getChildren()) {
					// 处理父对象
					childItem.setOwner(result);
				}
				return result;
			}
			return result;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param specListing
	 *            维护和管理的清单项目
	 */
	public FullCostItem(SpecListing specListing) {
		// The survey and both environments are created before addQuotaCosts, because addCostSurvey
		// writes into costSurvey.
		curSpecListing = specListing;
		// 费用统计信息
		costSurvey = new Survey(this);
		fxEnv = new EnvWithValueSet();
		csEnv = new EnvWithValueSet();
		costItems = new ArrayList<CostItem>();
		// 添加全费用费用记录到费用统计信息
		addQuotaCosts();

		// 处理措施用费用标签
		IScript csObj = specListing.getObjectByName("CS");
		// When "CS" is not a StepCost, csCostTab stays null; calcNotify and afterCalc both check
		// for that.
		if (csObj instanceof StepCost) {
			csCostTab = cloneCostTab(((StepCost) csObj).getCostTab());
			// Reparents the clone under this template rather than under the listing's StepCost.
			csCostTab.setOwner(this);
			addCostTabToSurvey(csCostTab);
		}

		// 克隆清单自定义费用表
		List<CostTab> costTabList = specListing.getCostTabList();
		costTabs = new ArrayList<CostTab>();
		for (CostTab costTab : costTabList) {
			CostTab cloneCostTab = cloneCostTab(costTab);
			cloneCostTab.setOwner(this);
			// 删除不含可计算标记的计算项
			if (cloneCostTab.subSize() > 0) {
				// Walks backwards so that delete(i) only shifts indexes that have already been
				// visited.
				for (int i = cloneCostTab.subSize() - 1; i >= 0; i--) {
					BaseItem baseItem = cloneCostTab.getItem(i);
					if (baseItem instanceof CalcCostItem) {
						CalcCostItem cItem = (CalcCostItem) baseItem;
						// 排除不是公式的记录
						String baseExp = cItem.getBaseExpression();
						// Rows with an empty base expression or a plain number such as "0.5" are
						// removed. Children that are not CalcCostItem are never removed.
						if (StringUtil.isStringEmptyOrNull(baseExp) || NumberUtil.isDouble(baseExp)) {

							cloneCostTab.delete(i);
						} else {
							ExpressionAnalyzer ea = new ExpressionAnalyzer();
							FunctionInvoker fi = new FunctionInvoker();
							try {
								// The formula is converted to RPN. The row is kept only when
								// containToken reports true for it, and a parse or check exception
								// removes it as well.
								String rpn = ea.analyze(baseExp, fi);
								ExpressionCalculator calc = new ExpressionCalculator();
								if (!calc.containToken(rpn, fi)) {
									cloneCostTab.delete(i);
								}
							} catch (Exception e) {
								cloneCostTab.delete(i);
							}
						}
					}
				}
			}
			// Each cleaned clone is kept even if all its rows were removed, and its remaining rows
			// are registered in the survey.
			costTabs.add(cloneCostTab);
			addCostTabToSurvey(cloneCostTab);
		}
	}

	/**
	 * 根据名称得到费用表
	 * 
	 * @param code
	 *            费用表名称
	 * @return code 对应的费用表对象
	 */
	private CostTab getCostTabByCode(String code) {
		// Returns null for a null or empty code, or before the constructor has built the list.
		// Codes match case-insensitively, and the first match wins.
		if (code == null || "".equals(code))
			return null;
		if (costTabs == null)
			return null;
		// 遍历所有费用表
		for (CostTab costTab : costTabs) {
			// 如果名称相同，表示是需要查找的费用表
			if (code.equalsIgnoreCase(costTab.getCode())) {
				return costTab;
			}
		}

		return null;
	}

	@Override
	public IScript getObjectByName(String name) {
		// FX and CS resolve to value environments rather than cost tabs. The other six codes
		// resolve to the cloned custom tab with the same code, or null when that tab is absent.
		// Any other name gives null without consulting the superclass.
		if ("FX".equalsIgnoreCase(name)) {
			// 分析费用
			return fxEnv;
		}

		if ("CS".equalsIgnoreCase(name)) {
			// 措施费用
			return csEnv;
		}

		if ("QT".equalsIgnoreCase(name)) {
			// 其他费用
			return getCostTabByCode("QT");
		}

		if ("GF".equalsIgnoreCase(name)) {
			// 规费
			return getCostTabByCode("GF");
		}

		if ("ZJHZ".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZJHZ");
		}

		if ("ZLJE".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZLJE");
		}

		if ("ZCBFWF".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZCBFWF");
		}
		if ("ZYGCZGJ".equalsIgnoreCase(name)) {
			return getCostTabByCode("ZYGCZGJ");
		}

		return null;
	}

	@Override
	public Double getValueByName(String name) {

		// These names match case-sensitively, unlike getObjectByName. JGCLHS is served from the
		// superclass value ATJGCL, and YCPWF is served from the measure environment filled in
		// initCostItemVS.
		if ("JGCLHS".equals(name)) {
			// 甲供材料 使用 ATJGCL回溯取值
			return super.getValueByName("ATJGCL");
		}
		if ("YCPWF".equals(name)) {
			return csEnv.getValueByName("YCPWF");
		}

		return super.getValueByName(name);
	}

	/**
	 * 判断清单是否属于分析费用
	 * 
	 * @param listing
	 * @return 如果清单属于分析费用，则返回true，否则返回false
	 */
	private boolean isFX(Listing listing) {
		// Only a direct GrpListing owner counts as analysis. Any other owner, including null,
		// sends the listing to the measure side.
		IBaseItem owner = listing.getOwner();
		return (owner instanceof GrpListing) == true;
	}

	/**
	 * 添加清单子定额到全费用模板
	 * 
	 */
	public void addCostItem(CostItem costItem) {
		// Items whose nearest SpecListing owner is not this template's listing are ignored; the
		// check compares references. An item added twice is kept twice and is summed twice.
		BaseItem cOwner = costItem.getOwnerItemByClass(SpecListing.class);
		if (curSpecListing != cOwner)
			return;

		costItems.add(costItem);
		// 清空缓存，并通知下游对象
		calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
	}

	/**
	 * 从全费用模板中移除清单子定额
	 * 
	 * @param costItem
	 */
	public void removeCostItem(CostItem costItem) {
		// 从当前集合中移除对于定额记录
		costItems.remove(costItem);
		// 清空缓存，并通知下游对象
		calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
	}

	/**
	 * 业务状态通知
	 * 
	 * @param src
	 *            消息来源
	 * @param msg
	 *            消息类型
	 */
	@Override
	public void calcNotify(Object src, IMessage.MsgType msg) {
		// 设置未执行状态
		this.setCalced(false);
		// The calculated flag is reset for every message type. Only DOWNMSG is forwarded to the
		// cloned tabs, and other types go no further.
		if (msg == IMessage.MsgType.DOWNMSG_TYPE) {
			if (csCostTab != null)
				csCostTab.calcNotify(this, msg);

			// 通知自定义费用
			for (CostTab costTab : costTabs) {
				costTab.calcNotify(this, msg);
			}
			return;
		}
	}

	/**
	 * 初始化计算环境
	 */
	private void initCostItemVS() {
		// Routes each collected item into fxEnv or csEnv. A Quota is routed by its owning Listing
		// and contributes nothing if its owner is not a Listing. A Caption is routed by whether
		// its own owner is a GrpListing. Items of other types are skipped.
		for (CostItem costItem : costItems) {
			// 定额类型记录
			if (costItem instanceof Quota) {
				IBaseItem owner = costItem.getOwner();
				if (owner instanceof Listing) {
					// 如果定额属于分析费用
					if (isFX((Listing) owner) == true) {
						fxEnv.addAll(costItem.getResultValueSet());
						fxEnv.add("HJ", costItem.getTotal());
					} else {
						csEnv.addAll(costItem.getResultValueSet());
						csEnv.add("HJ", costItem.getTotal());
						// Only the measure side also records the total under CSQDHJ.
						csEnv.add("CSQDHJ", costItem.getTotal());

						// 名称包含以下费用的定额同时计入 YCPWF
						if (costItem.getName().contains(Quota.YCPLXTAZF)
								|| costItem.getName().contains(Quota.YCPLXTRCSYF)
								|| costItem.getName().contains(Quota.YDSPWJSYF)) {
							// A measure quota whose name contains any of the three Quota constants
							// is also posted to YCPWF, which getValueByName reads back.
							csEnv.add("YCPWF", costItem.getTotal());
						}
					}
				}
			}
			// 清单类型记录
			else if (costItem instanceof Listing) {
				// 如果清单属于分析费用
				if (isFX((Listing) costItem) == true) {
					fxEnv.addAll(costItem.getResultValueSet());
					fxEnv.add("HJ", costItem.getTotal());
				}
				// 否则是措施
				else {
					csEnv.addAll(costItem.getResultValueSet());
					csEnv.add("HJ", costItem.getTotal());
					csEnv.add("CSQDHJ", costItem.getTotal());
				}
			} else if (costItem instanceof Caption) {
				Caption cap = (Caption) costItem;
				// 如果标题属于分析费用
				if (cap.getOwner() instanceof GrpListing) {
					fxEnv.addAll(costItem.getResultValueSet());
					fxEnv.add("HJ", costItem.getTotal());
				}
				// 否则是措施
				else {
					csEnv.addAll(costItem.getResultValueSet());
					csEnv.add("HJ", costItem.getTotal());
					csEnv.add("CSQDHJ", costItem.getTotal());
				}
			}

		}
	}

	@Override
	protected void beforeCalc(IProjectParam projParam) {
		// Emptying both environments here keeps values from a previous afterCalc out of this run.
		super.beforeCalc(projParam);
		// 初始化计算环境
		fxEnv.clear();
		csEnv.clear();
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		// Both environments are filled before any tab is recalculated below.
		initCostItemVS();
		// 计算措施费用前临时将 reverseRate 设为 RevNo
		String reverseRateStyle = projParam.getStringParam("reverseRate");
		// The CS tab is calculated with reverseRate set to RevNo, and the caller's setting is put
		// back afterwards.
		projParam.setStringParam("reverseRate", "RevNo");
		// 重新计算所有措施记录项
		if (csCostTab != null)
			csCostTab.calc(projParam);
		// 保持原来的状态
		projParam.setStringParam("reverseRate", reverseRateStyle);

		if (csCostTab != null) {
			// The recalculated CS tab's values and total are then added into csEnv, after the
			// quota values.
			csEnv.addAll(csCostTab.getResultValueSet());
			csEnv.add("HJ", csCostTab.getTotal());
		}
		// 分析费用
		fxEnv.addTo(getResultValueSet());
		// 措施费用
		csEnv.addTo(getResultValueSet());
		// 计算人工费价差合计
		calcRGPrice();

		// 重新计算自定义费用
		for (CostTab costTab : costTabs) {
			// Custom tabs are calculated in list order with this item as context, and each tab's
			// values are merged into the result set. For ZLJE, ZCBFWF and ZYGCZGJ, the value under
			// that code is then set to the tab total.
			costTab.calc(this, projParam);
			// 汇总费用到结果集
			costTab.getResultValueSet().addTo(getResultValueSet());
			if ("ZLJE".equals(costTab.getCode())) {
				getResultValueSet().setValue("ZLJE", costTab.getTotal());
			} else if ("ZCBFWF".equals(costTab.getCode())) {
				getResultValueSet().setValue("ZCBFWF", costTab.getTotal());
			} else
			if ("ZYGCZGJ".equals(costTab.getCode())) {
				getResultValueSet().setValue("ZYGCZGJ", costTab.getTotal());
			}
		}
		// 用 ZJHZ 费用表的合计替换合计字段
		CostTab tab = getCostTabByCode("ZJHZ");
		// When a ZJHZ tab exists, its total replaces both HJ and this item's total; otherwise the
		// total from the base calculation stands.
		if (tab != null) {
			getResultValueSet().setValue("HJ", tab.getTotal());
			this.setTotal(tab.getTotal());
		}

		// 费用统计必须在全费用计算完了之后计算
		costSurvey.calcSurvey();
		// The survey runs last so that it sees every value set above.
		return 0;
	}
	
	/**
	 * 汇总分析与措施环境中各人工价差项的金额，结果记入 RGFJC
	 */
	private void calcRGPrice() {
		// Uses 2 decimals unless the root is a Project, in which case the precision comes from
		// PDS_PRE_TOTAL.
		if (curSpecListing == null)
			return;
		int totalDec = 2;
		IBaseItem root = curSpecListing.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			totalDec = project.getProjectParam().getIntParam("PDS_PRE_TOTAL");
		}

		double tmpTotal = 0;
		RGPriceDiffSum rgPriceDiffSum = curSpecListing.getRGPriceDiffSum();
		if (rgPriceDiffSum != null) {
			List<RGPriceDiffSumItem> children = rgPriceDiffSum.getChildrenByClass(RGPriceDiffSumItem.class);
			// 遍历所有对象
			if (CollectionUtil.isEmpty(children)) {
				// With no diff items, or no RGPriceDiffSum at all, RGFJC is not written.
				return;
			}
			for (RGPriceDiffSumItem curItem : children) {
				// 取值字段名为 JCT_ 加价差项编码
				String totalTag = new StringBuilder("JCT_").append(curItem.getCode()).toString();
				// For an item coded 01, "JCT_01" is read from both environments. For example,
				// 10.004 + 5.003 gives 15.007, which rounds to 15.01 at 2 decimals. The items are
				// summed after rounding.
				tmpTotal += getDoubleHJValue(fxEnv.getValueByName(totalTag), csEnv.getValueByName(totalTag), totalDec);
			}

			getResultValueSet().add("RGFJC", tmpTotal);
		}
	}

	/**
	 * A missing value counts as 0, and the sum is rounded with FuncMath.roundFloatTo to dec
	 * places.
	 */
	private double getDoubleHJValue(Double value1, Double value2, int dec) {
		if (value1 == null)
			value1 = 0D;
		if (value2 == null)
			value2 = 0D;
		double hj = value1 + value2;
		return FuncMath.roundFloatTo(hj, dec);
	}

	@Override
	public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {
		// Precision rules come entirely from the managed listing; the audit variant below does the
		// same.
		return curSpecListing.getCostTabTotalPrecision(projParam, costTabCode, costItemCode, isSumCode);
	}

	@Override
	public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode,
			boolean isSumCode) {

		return curSpecListing.getAuditCostTabTotalPrecision(projParam, costTabCode, costItemCode, isSumCode);
	}

	public Survey getCostSurvey() {
		return costSurvey;
	}

	@Override
	public IBaseItem getOwner() {
		// Reports the listing as owner and uses its root whenever a listing is set, so upward
		// lookups from this template reach the listing's project.
		if (curSpecListing != null)
			return curSpecListing;
		return super.getOwner();
	}

	@Override
	public IBaseItem getRoot() {
		if (curSpecListing != null)
			return curSpecListing.getRoot();
		return super.getRoot();
	}

	public List<CostItem> getCostItems() {
		return costItems;
	}
}
