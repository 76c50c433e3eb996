/*
 * Computes a cost category that owns calc cost items as children and keeps a rate-expression map
 * keyed by child code. calcing collects the CalcCostItem subtree, orders it through a cached index
 * (calcIndex) and calculates each item in that order. Each child's total is added to the result
 * value set under its code. The tab total is then read either from the "CIAll" entry, when no sum
 * code is set, or from the first sum code. Rate expressions are evaluated with this tab as the
 * script environment. Name and variable lookups fall back to the owner, and markResort or move
 * clears the cached order so the next calculation re-sorts.
 */
package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.audit.ICostTabAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 报表类别，也称为子分部
 * 如 “混凝土类费用”
 */
public class CostTab extends CostItem {
	//此码非标准成本码,可能是以",隔开的多码
	private String sumCode; // Summary/total line item
	/**
	 * True only while calcing is running its children; set back to false once all totals are
	 * recorded.
	 */
	private boolean inCalc = false;
	/**
	 * Zero stands for "not set": getRateCoef then returns 0.01.
	 */
	private double rateCoef;			//费率系数
	/**
	 * Child cost item code mapped to rate expression text. Null means none: delRateExpr,
	 * clearRateExpr and assign reset it to null rather than leaving it empty.
	 */
	private Map<String, String> rateExprs;//费率表达式.
	/**
	 * Code mapped to a fee item, kept through add/get/delRemoveFeeItem and copied in assign and
	 * clone.
	 */
	private Map<String, String> removeFeeItems ; //不参与总价计算的费用项
	//控制排序后得到的结果集
	private int[] calcIndex;

	/**
	 * Only the first comma-separated code is returned, e.g. "A,B" gives "A"; getAllSumCode returns
	 * the whole string.
	 */
	public String getSumCode() {
		if (sumCode != null) {
			String[] codes = sumCode.split(",");
			return codes[0];
		} else {
			return sumCode;
		}
	}

	public void setSumCode(String sumCode) {
		this.sumCode = sumCode;
	}

	public boolean isInCalc() {
		return inCalc;
	}

	public void setInCalc(boolean inCalc) {
		this.inCalc = inCalc;
	}

	public CostTab() {
		inCalc = false;
	}

	/**
	 * 以指定的环境作为临时的owner进行计算，计算后恢复原owner
	 *
	 * @param env
	 * @param projParam
	 * @return
	 */
	public int calc(CostItem env, IProjectParam projParam) {
		// Owner and id are saved first because setOwner resets the id to -1; both are restored
		// after the calculation.
		IBaseItem origOwner = getOwner();
		Long origId = getId();
		setOwner(env);
		// A downward notification goes out before calculating under the temporary owner.
		calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		int result = this.calc(projParam);
		setOwner(origOwner);
		setId(origId);
		return result;
	}

	/**
	 * 创建费用项的实例
	 *
	 * @return
	 */
	public CalcCostItem createCalcCostItem() {
		return new CalcCostItem();
	}

	/**
	 * @param code     费用项编码
	 * @param name     费用项名称
	 * @param unit     费用项单位
	 * @param rate     费率
	 * @param baseExpr 费率表达式
	 * @return
	 */
	protected CalcCostItem addCalcCostItem(String code, String name, String unit, double rate, String baseExpr) {
		CalcCostItem result = null;
		result = createCalcCostItem();
		// The owner is set before add so the new item is already tied to this tab when it joins
		// the children.
		result.setOwner(this);
		result.setCode(code);
		result.setRate(rate);
		result.setName(name);
		result.setUnits(unit);
		result.setBaseExpression(baseExpr);
		add(result);
		return result;
	}

	/**
	 * Searches direct children only, not nested CalcCostItems; returns -1 for a null code or no
	 * match.
	 */
	public int getItemIndexByCode(String code) {
		int result = -1;
		if (this.hasChildren()) {
			for (int i = 0; i < this.subSize(); i++) {
				CostItem item = (CostItem) getItem(i);
				if (code != null && code.equals(item.getCode())) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	public CalcCostItem getItemByName(String name) {
		if (this.hasChildren()) {
			for (int i = 0; i < this.subSize(); i++) {
				// Every direct child is cast to CalcCostItem, so a child of another type throws
				// ClassCastException.
				CalcCostItem item = (CalcCostItem) getItem(i);
				if (StringUtil.sameStr(name, item.getName())) {
					return item;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Returns the first direct child whose code matches via StringUtil.sameStr, or null.
	 */
	public CalcCostItem getItemByCode(String code) {
		CalcCostItem result = null;
		if (!this.hasChildren()) {
			return null;
		}
		int size = this.subSize();
		for (int i = 0; i < size; i++) {
			CalcCostItem item = (CalcCostItem) getItem(i);
			if (StringUtil.sameStr(code, item.getCode())) {
				result = item;
				break;
			}
		}
		return result;
	}


	/**
	 * 将本类别的计算结果加入到汇总中
	 *
	 * @param valueSet    类别的计算结果，可做为另外类别的变量使用
	 * @param projectParam
	 */
	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		// Copies this tab's accumulated results into the caller's set, so other categories can use
		// them as variables.
		this.getResultValueSet().addTo(valueSet);
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		return 0;
	}

	/**
	 * 费用项可能包含大量的属性，选择性的获取需要处理的属性值
	 *
	 * @param src
	 */
	@Override
	public void assign(IBaseItem src) {
		// Sources that are not a CostTab are ignored entirely, and super.assign is not run for
		// them.
		if (!(src instanceof CostTab)) {
			return;
		}
		super.assign(src);
		CostTab costTab = (CostTab) src;
		sumCode = costTab.sumCode;
		if (costTab.hasChildren()) {
			// Each source child becomes a new CalcCostItem appended here before its properties are
			// copied, so children are not shared with the source.
			for (BaseItem item : costTab.items) {
				CalcCostItem calcCostItem = createCalcCostItem();
				add(calcCostItem);
				calcCostItem.assign(item);
			}
		}
		//复制费率表达式
		if (costTab.rateExprs != null && costTab.rateExprs.size() > 0) {
			if (rateExprs == null) {
				rateExprs = new HashMap<>();
			}
			for (Map.Entry<String, String> expr : costTab.rateExprs.entrySet()) {
				rateExprs.put(expr.getKey(), expr.getValue());
			}
		} else {
			//清除原有的
			if (this.rateExprs != null) {
				rateExprs.clear();
			}
			rateExprs = null;
		}
		if (costTab.removeFeeItems != null && costTab.removeFeeItems.size() > 0) {
			if (removeFeeItems == null) {
				removeFeeItems = new HashMap<>();
			}
			for (Map.Entry<String, String> expr : costTab.removeFeeItems.entrySet()) {
				removeFeeItems.put(expr.getKey(), expr.getValue());
			}
		} else {
			//清除原有的
			if (this.removeFeeItems != null) {
				removeFeeItems.clear();
			}
			removeFeeItems = null;
		}
		// calcIndex is copied only when the source has one; otherwise the current index is kept.
		if (costTab.calcIndex != null) {
			calcIndex = Arrays.copyOf(costTab.calcIndex, costTab.calcIndex.length);
		}
	}

	/**
	 * 对集合（费用项）进行排序（相应的顺序将录区别于界面的 BaseItem 集合）
	 *
	 * @param cciList
	 */
	protected void sortForCalc(List<CalcCostItem> cciList) {
		// A null or empty list is left as is and the cached index is not touched.
		if (cciList == null || cciList.size() == 0) {
			return;
		}
		// The cache is rebuilt when missing or when the item count changed. The list then goes to
		// CodeSorter, and its output becomes the new calcIndex.
		if (calcIndex == null || calcIndex.length != cciList.size()) {
			AbstractSorter<CalcCostItem> abs = new CodeSorter(cciList);
			calcIndex = abs.outputSortedItems(cciList);
			abs = null;
		} else { //按calcIndex来排序
			// Reorders by the cached index: list [a,b,c] with calcIndex {2,0,1} becomes [c,a,b].
			List<CalcCostItem> toSortList = new ArrayList<>();
			toSortList.addAll(cciList);
			cciList.clear();
			for (int i = 0; i < calcIndex.length; i++) {
				cciList.add(toSortList.get(calcIndex[i]));
			}
			return;
		}
	}

	/**
	 * identify which of items are CalcCostItem
	 * and if the CalcCostItem may have children
	 * execute recursively check for it's children
	 *
	 * @param parent
	 * @param cciList
	 */
	public void collectCalcItemUnderTab(BaseItem parent, List<CalcCostItem> cciList) {
		// Depth-first and pre-order: each CalcCostItem is added before its own descendants.
		// Non-CalcCostItem children and their subtrees are skipped.
		int count = parent.subSize();
		for (int i = 0; i < count; i++) {
			BaseItem bi = parent.getItem(i);
			if (bi instanceof CalcCostItem) {
				CalcCostItem cci = (CalcCostItem) bi;
				cciList.add(cci);
				collectCalcItemUnderTab(cci, cciList);
			}
		}
	}

	/**
	 * 按排序后的顺序计算所有费用项，并得到类别的合计值
	 *
	 * @param projParam
	 * @return
	 */
	@Override
	protected int calcing(IProjectParam projParam) {
		//step 1、得到需要的排序的集合。
		List<CalcCostItem> cciList = new ArrayList<>();
		// The whole CalcCostItem subtree is flattened, so nested items are sorted and calculated
		// alongside direct children.
		collectCalcItemUnderTab(this, cciList);

		//step 2
		sortForCalc(cciList);

		//step 3，计算所有的子节点
		inCalc = true;
		// Reused result set of this tab; child totals are added into it.
		ValueSet vs = getResultValueSet();
		// "A" mode (see isAMode): every child total is also added under "CIAll", and the tab total
		// is read from there.
		if (sumCode == null || "".equals(sumCode)) {
			for (int i = 0; i < cciList.size(); i++) {
				CalcCostItem cci = cciList.get(i);
				// Each child is calculated in sorted order, and its total is recorded right after
				// its own calculation.
				cci.calc(projParam);
				String cCode = cci.getCode();
				// Codes that are null, empty or whitespace only are not recorded under a code; in
				// A mode they still count toward "CIAll".
				if (cCode != null && !"".equals(cCode.trim())) {
					vs.add(cCode, cci.getTotal());
				}
				vs.add("CIAll", cci.getTotal());
			}
			//当合计类别为"CIAll"时
			setTotal(ValueSetUtil.getValue("CIAll", vs));
		} else {
			// With a sum code, only per-code totals are recorded, and the tab total is the value
			// under the first code of sumCode.
			for (int i = 0; i < cciList.size(); i++) {
				CalcCostItem cci = cciList.get(i);
				cci.calc(projParam);
				String cCode = cci.getCode();
				if (cCode != null && !"".equals(cCode.trim())) {
					vs.add(cCode, cci.getTotal());
				}
			}
			//取合计编码对应的值
			setTotal(ValueSetUtil.getValue(getSumCode(), vs));
		}
		cciList = null;

		inCalc = false;
		return 0;
	}

	@Override
	public void calcNotify(Object src, IMessage.MsgType msg) {
		// This tab, not the given src, is passed on as the source.
		super.calcNotify(this, msg);

		// An upward message also triggers a downward notification from this tab.
		if (msg == IMessage.MsgType.UPMSG_TYPE) { //向上穿透
			calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		}
	}

	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// Audit notifications are dropped when there is no audit.
		if (!hasAudit()) {
			return;
		}
		super.calcAuditNotify(this, msg);

		if (msg == IMessage.MsgType.UPMSG_TYPE) { //向上穿透
			calcAuditNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
		}
	}

	/**
	 * 得到指定名称的变量（或常量）的值
	 *
	 * @param name
	 * @return
	 */
	@Override
	public Double getValueByName(String name) {
		//从父的owner中获得相应的值
		Double result = super.getValueByName(name);
		// If the own lookup gives null and the owner is a CostItem, the owner is asked, so lookups
		// climb the owner chain.
		if (result == null && getOwner() instanceof CostItem) {
			result = ((CostItem) getOwner()).getValueByName(name);
		}
		return result;
	}


	@Override
	public IScript getObjectByName(String name) {
		// The owner is asked first, so a name it resolves hides a child with the same code;
		// children are checked by code only when the owner returns null.
		IScript obj = null;
		//从父的owner中获得相应的值
		if (getOwner() instanceof IScript) {
			obj = ((IScript) getOwner()).getObjectByName(name);
		}
		if (obj == null) {//从自身的项中获得
			int idx = getItemIndexByCode(name);

			if (idx >= 0) {
				return (IScript) this.getItem(idx);
			}
		}

		return obj;
	}

	/**
	 * Variables are added in this order: RATE, then child codes, then the owner's variables.
	 */
	@Override
	public void getVariables(VariableMap varMap) {

		//step1.本项，得到本层类别的费用变量
		addRateVarToVarMap(varMap);

		//step2.其他所有本层的节点，以子（自）节点方式处理
		addChildItemToVarMap(varMap);

		//step3.父节点，整体处理
		addOwnerVarToVarMap(varMap);
	}

	protected void addOwnerVarToVarMap(VariableMap varMap) {
		if (getOwner() instanceof CostItem) {
			((CostItem) getOwner()).getVariables(varMap);
		}
	}

	public void addChildItemToVarMap(VariableMap varMap) {
		if (hasChildren()) {
			for (BaseItem bItem : getChildren()) {
				// Every direct child must be a CalcCostItem; children with a null or empty code
				// add no variable.
				CalcCostItem cItem = (CalcCostItem) bItem;
				if (cItem.getCode() == null || "".equals(cItem.getCode())) {
					continue;
				}
				SimpleVariable aSimpVar = new SimpleVariable();
				aSimpVar.setCode(cItem.getCode());
				aSimpVar.setDescription(cItem.getName());
				aSimpVar.setVarType(IVariable.VarType.NUMBER);
				varMap.put(aSimpVar);
			}
		} else {
			return;
		}
	}

	/**
	 * Adds only the single numeric "RATE" variable.
	 */
	protected void addRateVarToVarMap(VariableMap varMap) {
		//费率（比例）
		SimpleVariable aSimpVar = new SimpleVariable();
		aSimpVar.setCode("RATE");
		aSimpVar.setDescription("费率");
		aSimpVar.setVarType(IVariable.VarType.NUMBER);
		varMap.put(aSimpVar);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal means same sumCode, same code, same child count and pairwise equal children in
		// order. getCode() must be non-null on this side.
		boolean result = false;
		if (!(obj instanceof CostTab)) {
			return result;
		}
		result = super.equals(obj);
		CostTab right = (CostTab) obj;
		if (Objects.equals(this.sumCode, right.sumCode) && this.getCode().equals(right.getCode())
				&& this.subSize() == right.subSize()) {
			result = true;
		} else {
			result = false;
		}
		for (int i = 0; result && i < right.subSize(); i++) {
			result = this.getItem(i).equals(right.getItem(i));
		}
		return result;
	}

	@Override
	public void setOwner(IBaseItem anOwner) {
		// Every owner change resets the id to -1, which is why calc(env, ...) restores the
		// original id.
		setId(-1L);
		super.setOwner(anOwner);
	}

	/**
	 * 添加费率表达式
	 *
	 * @param calcItemCode 费用编号
	 * @param rateExpr     费率表达式
	 */
	public void addRateExpr(String calcItemCode, String rateExpr) {
		// Null code, null expression or empty expression is ignored; an existing expression for
		// the code is replaced.
		if (calcItemCode == null || rateExpr == null || "".equals(rateExpr)) {
			return;
		}
		if (this.rateExprs == null) {
			this.rateExprs = new HashMap<>();
		}
		rateExprs.put(calcItemCode, rateExpr);
	}

	/**
	 * 移除费率表达式
	 *
	 * @param calcItemCode 费用编号
	 * @param rateExpr     费率表达式
	 */
	public void removeRateExpr(String calcItemCode, String rateExpr) {
		// Removes only when the stored expression matches the given one ignoring case, e.g. stored
		// "a*2" and given "A*2".
		if (calcItemCode == null || rateExpr == null || "".equals(rateExpr)) {
			return;
		}
		if (this.rateExprs == null) {
			return;
		}
		String expr = this.rateExprs.get(calcItemCode);
		//只有输入费率表达式匹配的情况下，才清空
		if (StringUtil.sameStrIgnoreCase(expr, rateExpr)) {
			rateExprs.remove(calcItemCode);
		}
	}

	/**
	 * 移除费率表达式
	 *
	 * @param calcItemCode 费用编号
	 */
	public void removeRateExpr(String calcItemCode) {
		// Unlike delRateExpr, the map stays non-null even when it becomes empty.
		if (StringUtil.isStringEmptyOrNull(calcItemCode) || this.rateExprs == null) {
			return;
		}
		this.rateExprs.remove(calcItemCode);
	}

	/**
	 * 按当前的表达式计算费率
	 * 适用于项目的费率计算
	 *
	 * @param remainUserRate 是否保留用户输入的费率值
	 */
	public void calcRateExpr(boolean remainUserRate) {
		// Each non-empty expression is evaluated with this tab as the environment, and the result
		// is written to the child with that code. Empty expressions are collected and removed
		// after the loop, because removing from a HashMap while iterating its entrySet would throw
		// ConcurrentModificationException.
		if (this.rateExprs == null) {
			return;
		}
		// 有些key对应的表达式可以为空
		List<String> blankValueItems = new ArrayList<>();
		for (Map.Entry<String, String> rate : rateExprs.entrySet()) {
			String code = rate.getKey();
			String rateExpr = rate.getValue();
			if ("".equals(rateExpr)) {
				blankValueItems.add(code);
				continue;
			}
			// Codes with no direct child are skipped but their expressions are kept.
			int idx = getItemIndexByCode(code);
			if (idx == -1) {
				continue;
			}
			CalcCostItem cItem = (CalcCostItem) this.getItem(idx);
			Expression expr = new Expression();
			expr.setExpr(rateExpr);
			expr.calc(this);

			// A user-modified rate is kept when remainUserRate is true; the default rate below is
			// updated either way.
			if (remainUserRate && cItem.isRateModified()) {
				//不应该把用户修改的改回去
			} else {
				//取系统最新计算的
				if ("AQWMSGF".equals(cItem.getCode())) {
					// AQWMSGF is rounded with precision argument -2; every other code uses 3.
					cItem.setRate(FuncMath.roundFloatTo(expr.getValue(), -2));
				} else {
					cItem.setRate(FuncMath.roundFloatTo(expr.getValue(), 3));
				}
			}
			//这里是修改的系统内部的默认的值
			if ("AQWMSGF".equals(cItem.getCode())) {
				// The default rate always gets the newly evaluated value, with the same per-code
				// rounding.
				cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), -2));
			} else {
				cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), 3));
			}
		}
		//移除表达式为空的项
		if (!blankValueItems.isEmpty()) {
			for (String code : blankValueItems) {
				rateExprs.remove(code);
			}
		}
	}

	/**
	 * 按当前的表达式计算费率
	 * 适用于项目的费率计算
	 *
	 * @param feeCode        指定编码的费用
	 * @param remainUserRate 是否保留用户输入的费率值
	 */
	public void calcRateExpr(String feeCode, boolean remainUserRate) {
		// Same as the single-argument version but limited to feeCode, which must be non-null.
		// Empty expressions are still removed for every code, not just feeCode.
		if (this.rateExprs == null) {
			return;
		}
		// 有些key对应的表达式可以为空
		List<String> blankValueItems = new ArrayList<>();
		for (Map.Entry<String, String> rate : rateExprs.entrySet()) {
			String code = rate.getKey();
			String rateExpr = rate.getValue();
			if ("".equals(rateExpr)) {
				blankValueItems.add(code);
				continue;
			}
			if (!feeCode.equals(code)) {
				continue;
			}

			int idx = getItemIndexByCode(code);
			if (idx == -1) {
				continue;
			}
			CalcCostItem cItem = (CalcCostItem) this.getItem(idx);
			Expression expr = new Expression();
			expr.setExpr(rateExpr);
			expr.calc(this);

			if (remainUserRate && cItem.isRateModified()) {
				//不应该把用户修改的改回去
			} else {
				//取系统最新计算的
				if ("AQWMSGF".equals(cItem.getCode())) {
					cItem.setRate(FuncMath.roundFloatTo(expr.getValue(), -2));
				} else {
					cItem.setRate(FuncMath.roundFloatTo(expr.getValue(), 3));
				}
			}
			if ("AQWMSGF".equals(cItem.getCode())) {
				cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), -2));
			} else {
				cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), 3));
			}
		}
		//移除表达式为空的项
		if (!blankValueItems.isEmpty()) {
			for (String code : blankValueItems) {
				rateExprs.remove(code);
			}
		}
	}

	/**
	 * 按当前的表达式计算 JL_/YL_/BL_/DL_ 开头的费用项的费率
	 */
	public void calcLBFRateExpr() {
		// Only codes starting with JL_, YL_, BL_ or DL_ are evaluated. Rate and default rate are
		// both overwritten, rounded with precision argument 4, whether or not the user modified
		// the rate. Only empty expressions with those prefixes are removed.
		if (this.rateExprs == null) {
			return;
		}
		// 有些key对应的表达式可以为空
		List<String> blankValueItems = new ArrayList<>();
		for (Map.Entry<String, String> rate : rateExprs.entrySet()) {
			String code = rate.getKey();
			// 仅规费项目允许计算
			if (!code.startsWith("JL_") && !code.startsWith("YL_") &&
					!code.startsWith("BL_") && !code.startsWith("DL_")) {
				continue;
			}
			String rateExpr = rate.getValue();
			if ("".equals(rateExpr)) {
				blankValueItems.add(code);
				continue;
			}
			int idx = getItemIndexByCode(code);
			if (idx == -1) {
				continue;
			}
			CalcCostItem cItem = (CalcCostItem) this.getItem(idx);
			Expression expr = new Expression();
			expr.setExpr(rateExpr);
			expr.calc(this);

			cItem.setRate(FuncMath.roundFloatTo(expr.getValue(), 4));
			cItem.setDefaultRate(FuncMath.roundFloatTo(expr.getValue(), 4));
		}
		//移除表达式为空的项
		if (!blankValueItems.isEmpty()) {
			for (String code : blankValueItems) {
				rateExprs.remove(code);
			}
		}
	}

	/**
	 * 删除指定编码的费率表达式
	 *
	 * @param calcItemCode 费用编号
	 */
	public void delRateExpr(String calcItemCode) {
		// The map is set to null once empty, keeping the rule that null means no expressions.
		if (calcItemCode == null) {
			return;
		}
		if (this.rateExprs == null) {
			return;
		}
		rateExprs.remove(calcItemCode);
		if (this.rateExprs.size() == 0) {
			this.rateExprs = null;
		}
	}

	/**
	 * 清除费率表达式，仅保留 JL_/YL_/BL_/DL_ 开头的规费表达式
	 */
	public void clearRateExpr() {
		// Keeps only JL_/YL_/BL_/DL_ entries and drops null or empty keys, e.g. {JL_A:"x", GF:"y"}
		// becomes {JL_A:"x"}. If nothing is kept, the map becomes null.
		if (this.rateExprs == null) {
			return;
		}
		Map<String, String> tmpRateExpr = new HashMap<String, String>();
		Set<Map.Entry<String, String>> entrySet = this.rateExprs.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String calcItemCode = entry.getKey();
			if (StringUtil.isStringEmptyOrNull(calcItemCode)) {
				continue;
			}
			//仅保留规费项目
			if (!calcItemCode.startsWith("JL_") && !calcItemCode.startsWith("YL_")
					&& !calcItemCode.startsWith("BL_") && !calcItemCode.startsWith("DL_")) {
				continue;
			}
			tmpRateExpr.put(calcItemCode, entry.getValue());
		}
		//清除后，只复制需保留的表达式
		this.rateExprs.clear();
		if (tmpRateExpr.isEmpty()) {
			this.rateExprs = null;
		} else {
			this.rateExprs.putAll(tmpRateExpr);
		}
	}


	/**
	 * 复制费率表达式、不参与计算的费用项及排序索引
	 *
	 * @return
	 */
	@Override
	public CostTab clone() throws CloneNotSupportedException {
		// Rate expressions, remove-fee items and calcIndex are given fresh copies so the clone
		// does not share them with this tab. An empty map is copied as an empty map, not null.
		CostTab ct = (CostTab) super.clone();
		if (this.rateExprs != null) {
			ct.rateExprs = new HashMap<String, String>();
			if (!this.rateExprs.isEmpty()) {
				for (Map.Entry<String, String> expr : this.rateExprs.entrySet()) {
					ct.rateExprs.put(expr.getKey(), expr.getValue());
				}
			}
		}
		if (this.removeFeeItems != null) {
			ct.removeFeeItems = new HashMap<>();
			if (!this.removeFeeItems.isEmpty()) {
				for (Map.Entry<String, String> expr : this.removeFeeItems.entrySet()) {
					ct.removeFeeItems.put(expr.getKey(), expr.getValue());
				}
			}
		}
		if (calcIndex != null) {
			ct.calcIndex = Arrays.copyOf(calcIndex, calcIndex.length);
		}

		return ct;
	}

	/**
	 * 判断某项是否是合计项
	 *
	 * @param item
	 * @return
	 */
	public boolean isSumItem(CalcCostItem item) {
		// Checks every code that CostItemUtil splits from sumCode; isTotalItem checks only the
		// first. With "A,B", item B is a sum item but not the total item.
		if (this.sumCode != null && item != null) {
			String[] codes = CostItemUtil.getSumCodeSplits(this.sumCode);
			if (codes == null) {
				return false;
			}
			for (String code : codes) {
				if (code.equals(item.getCode())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public boolean isTotalItem(CalcCostItem item) {
		String code = getSumCode();
		if (code == null) {
			return false;
		}
		return StringUtil.sameStr(code, item.getCode());
	}

	/**
	 * Returns the live map, so callers' changes affect this tab.
	 */
	public Map<String, String> getRateExprs() {
		return rateExprs;
	}

	public void setRateExprs(Map<String, String> rateExprs) {
		this.rateExprs = rateExprs;
	}


	public String getAllSumCode() {
		return this.sumCode;
	}

	public void setAllSumCode(String sumCode) {
		this.sumCode = sumCode;
	}

	/**
	 * 合计编码为空时为'A'模式，即累加所有费用项作为合计
	 *
	 * @return
	 */
	public boolean isAMode() {
		// Same test calcing uses to choose the "CIAll" branch.
		return StringUtil.isStringEmptyOrNull(this.sumCode);
	}

	/**
	 * 费率系数，未设置时为0.01
	 * @return
	 */
	public double getRateCoef() {
		// A rate coefficient that NumberUtil treats as zero is reported as 0.01.
		if (NumberUtil.doubleIsZero(rateCoef)) {
			return 0.01;
		}
		return rateCoef;
	}

	public void setRateCoef(double rateCoef) {
		this.rateCoef = rateCoef;
	}

	public Map<String, String> getRemoveFeeItems() {
		return this.removeFeeItems;
	}

	public void setRemoveFeeItems(Map<String, String> removeFeeItems) {
		this.removeFeeItems = removeFeeItems;
	}

	/**
	 * Creates the map on first use; an existing entry for the code is replaced.
	 */
	public void addRemoveFeeItem(String code, String feeItem){
		if(this.removeFeeItems == null){
			removeFeeItems = new HashMap<String, String>();
		}
		this.removeFeeItems.put(code, feeItem);
	}

	public String getRemoveFeeItem(String code){
		if(this.removeFeeItems == null){
			return null;
		}
		return this.removeFeeItems.get(code);
	}

	public void delRemoveFeeItem(String code){
		if(this.removeFeeItems == null){
			return;
		}
		this.removeFeeItems.remove(code);
	}

	public void markResort() {
		// Clearing the cache makes the next calcing re-sort with CodeSorter; an ICostTabAudit is
		// told to re-sort as well.
		this.calcIndex = null;
		if (getAudit() instanceof ICostTabAudit) {
			((ICostTabAudit) getAudit()).markResort();
		}
	}

	@Override
	public boolean move(int curIndex, int newIndex) {
		// The index is invalidated before the move, since the cached order no longer matches the
		// child positions.
		markResort();
		return super.move(curIndex, newIndex);
	}

	public int[] getCalcIndex() {
		return calcIndex;
	}

	/**
	 * Stored without copying; entries must be valid positions in the collected list and its length
	 * must equal the list size, or sortForCalc rebuilds it.
	 */
	public void setCalcIndex(int[] calcIndex) {
		this.calcIndex = calcIndex;
	}
}
