/*
 * Stores the audited total and the result value set for a cost item and recalculates them over the
 * item tree. A call to calc clears the value set and calculates each child's audit depth-first.
 * Then, except for cost tables, it sums the child value sets into this one and sets the total by
 * the item's type. It also reports the difference between an item's own total and the audited
 * total, rounded to the larger of two precisions.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.business.project.extend.CostDetailItem;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 审核基类
 * 
 */
public class BaseAudit implements IAudit {

	/**
	 * Starts true, so calc does nothing until setCalced(false) marks the audit for recalculation.
	 */
	private boolean calced = true;
	private ValueSet resultValueSet;

	private double auditTotal;// 清单审核总价

	private String tag = ""; // 审核标签

	public double getAuditTotal() {
		return auditTotal;
	}

	public void setAuditTotal(double auditTotal) {
		this.auditTotal = auditTotal;
	}

	public void setAuditTotal2ValueSet(double audiTotal) {
		this.auditTotal = audiTotal;
		// Keeps the ALL entry of the value set in step with the total, because the type-specific
		// calculations read totals from ALL.
		this.getResultValueSet().setValue("ALL", audiTotal);
	}

	public ValueSet getResultValueSet() {
		if (resultValueSet == null) {
			resultValueSet = new ValueSet();
		}
		return resultValueSet;
	}

	public void setResultValueSet(ValueSet resultValueSet) {
		this.resultValueSet = resultValueSet;
	}

	public double getTotalDiff(CostItem auditItem) {
		if (auditItem == null)
			return 0;
		// The difference is positive when the item's own total exceeds the audited total; for
		// example, 1050.4 against 1000 gives 50.4 before rounding.
		double totalDiff = auditItem.getTotal() - auditTotal;

		int totalDec = this.getTotalDec(auditItem, auditItem.getRoot());
		return FuncMath.roundFloatTo(totalDiff, totalDec);
	}

	public double getTotalHZ(CostItem auditItem) {
		if (auditItem == null)
			return 0;
		double totalDiff = getTotalDiff(auditItem);
		// Only an increase is kept here, and only a decrease in getTotalHJ; for example, a
		// difference of -30 gives 0 here and -30 there.
		return (totalDiff > 0) ? totalDiff : 0D;
	}

	public double getTotalHJ(CostItem auditItem) {
		if (auditItem == null)
			return 0;
		double totalDiff = getTotalDiff(auditItem);
		return (totalDiff < 0) ? totalDiff : 0D;
	}

	public double getFBJTotalDiff(CostItem auditItem) {
		if (auditItem == null)
			return 0;
		// Compares the FBJHJ entries of the item's value set and this audit's value set, rounded
		// as in getTotalDiff.
		double value = ValueSetUtil.getValue("FBJHJ", auditItem.getResultValueSet());

		double sqValue = ValueSetUtil.getValue("FBJHJ", this.resultValueSet);
		double totalDiff = value - sqValue;
		int totalDec = this.getTotalDec(auditItem, auditItem.getRoot());
		return FuncMath.roundFloatTo(totalDiff, totalDec);
	}

	public double getQYTotalDiff(CostItem auditItem) {
		if (auditItem == null)
			return 0;
		Double iTotal = auditItem.getResultValueSet().getValue("ZJHZQY");
		Double qyAudtiTotal = this.getResultValueSet().getValue("ZJHZQY");

		// A missing ZJHZQY entry on either side counts as 0.
		if (iTotal == null)
			iTotal = 0d;
		if (qyAudtiTotal == null)
			qyAudtiTotal = 0d;

		double totalDiff = iTotal - qyAudtiTotal;
		int totalDec = this.getTotalDec(auditItem, auditItem.getRoot());
		return FuncMath.roundFloatTo(totalDiff, totalDec);
	}

	public int getTotalDec(CostItem auditItem, IBaseItem root) {
		// Returns -2 when the root is not a Project; otherwise returns the larger of the item's
		// normal Total precision and its audit Total precision, so 2 and 3 give 3.
		if (!(root instanceof Project)) {
			return -2;
		}

		Project project = (Project) root;
		IProjectParam projectParam = project.getProjectParam();
		int shTotalDec = projectParam.getPrecision(auditItem, "Total");
		int totalDec = projectParam.getAuditPrecision(auditItem, "Total");
		return shTotalDec > totalDec ? shTotalDec : totalDec;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.core.costlib.audit.IAudit#assignAuditData(com.drametia.atom
	 * .core.costlib.costitem.CostItem)
	 */
	@Override
	public void assignAuditData(CostItem auditItem) {
		if (auditItem == null)
			return;
		// Takes a new value set object and adds the item's entries to it, so the audit never holds
		// the item's own value set object.
		auditTotal = auditItem.getTotal();
		resultValueSet = new ValueSet();

		ValueSet vs = auditItem.getResultValueSet();
		if (vs != null) {
			vs.addTo(resultValueSet);
		}
	}

	@Override
	public BaseAudit clone() throws CloneNotSupportedException {
		BaseAudit audit = (BaseAudit) super.clone();
		// The shallow clone would share the value set; giving it a new set filled from this one
		// keeps the two audits' entries apart.
		audit.resultValueSet = new ValueSet();//重置为新值集
		getValueSet().addTo(audit.resultValueSet);
		
		return audit;
	}

	@Override
	public boolean isCalced() {
		return calced;
	}

	@Override
	public void setCalced(boolean calced) {
		this.calced = calced;

	}

	@Override
	public void addToSummary(IValueSet valueSet, CostItem src, IProjectParam projParam) {
		// Unit-cost captions add nothing to the parent summary; every other item adds its whole
		// result value set.
		if (CostItemUtil.isUnitCost(src))
			if (src instanceof Caption) {
				return;
			}
		this.getResultValueSet().addTo(valueSet);
	}

	@Override
	public IValueSet getValueSet() {
		if (this.resultValueSet == null) {
			this.resultValueSet = new ValueSet();
		}
		return resultValueSet;
	}

	@Override
	public int calc(CostItem src, IProjectParam projParam) {
		int result = 0;

		// Only the audit attached to src runs, and only once per setCalced(false); calced is set
		// to true after any outcome, including a non-zero result.
		if (src == null || src.getAudit() != this) {
			return result;
		}

		if (this.calced)
			return result;

		// Order matters: the value set is cleared, then the children are calculated and summed,
		// then the type rules read the sums. afterCalc is skipped when the children report a
		// non-zero result.
		beforeCalc(src, projParam);
		result = calcing(src, projParam);
		if (result == 0) {
			result = afterCalc(src, projParam);
		}
		this.calced = true;

		return result;
	}

	protected void beforeCalc(CostItem src, IProjectParam projParam) {
		this.getResultValueSet().clear();
	}

	protected int afterCalc(CostItem src, IProjectParam projParam) {
		// Cost tables skip both child summing and type handling here.
		if (src instanceof CostTab)
			return 0;
		int result = 0;
		try {
			// Child sums go into this value set before procByItemType, which reads their ALL
			// entry; any exception leaves the result at 0.
			if (src.hasChildren()) {
				for (BaseItem item : src.getChildren()) {
					if (item instanceof CostItem) {
						CostItem costItem = (CostItem) item;
						IAudit audit = costItem.getAudit();
						if (audit != null) {
							audit.addToSummary(this.getResultValueSet(), costItem, projParam);
						}
					}
				}
			}

			result = procByItemType(src, projParam);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * 根据值集取总价
	 * 
	 * @param src
	 * @param projParam
	 */
	private void setTotalViaValueSet(CostItem src, IProjectParam projParam) {
		// Rounds the summed ALL entry to the audit Total precision and writes it back as both the
		// total and ALL.
		int totalDec = projParam.getAuditPrecision(src, "Total");
		double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", this.getResultValueSet()),
				totalDec);
		this.auditTotal = tempTotal;
		this.getResultValueSet().setValue("ALL", tempTotal);
	}

	protected int procByItemType(CostItem src, IProjectParam projParam) {
		int result = 0;

		if (src instanceof Project) {
			setTotalViaValueSet(src, projParam);

			// 计算调查
			calcSurvey((Project) src);

		} else if (src instanceof SubProject) { // 小项
			setTotalViaValueSet(src, projParam);

		} else if (src instanceof GrpListing) { // 分部分项

			int totalDec = projParam.getAuditPrecision(src, "Total");
			auditTotal = calcFBAndCSListingAuditTotal(src, projParam);
			double tempTotal = FuncMath.roundFloatTo(auditTotal, totalDec);
			this.getResultValueSet().setValue("ALL", tempTotal);

		} else if (src instanceof StepCost) { // 措施清单

			StepCost stepCost = (StepCost) src;
			// The listing part is rounded with the StepCostListing.Total precision, which is
			// separate from the item's Total precision.
			int stepListingTotalPrec = projParam.getAuditPrecision("StepCostListing.Total");
			double tempTotal = FuncMath.roundFloatTo(calcFBAndCSListingAuditTotal(src, projParam), stepListingTotalPrec);

			// 措施费率表（计算对该表的审核）
			CostTab costTab = stepCost.getCostTab();
			// The step cost's rate table is audited here and its summary is added to the step
			// cost's value set. Without a sum code the table's total is added, so listings of 1000
			// plus a table of 200 give 1200; with a sum code the table's 200 replaces the listing
			// sum.
			if (costTab != null && costTab.hasAudit()) {
				BaseAudit baseAudit = (BaseAudit) costTab.getAudit();
				result = baseAudit.calc(costTab, projParam);
				baseAudit.addToSummary(src.getAudit().getValueSet(), src, projParam);

				if (costTab.getSumCode() == null || "".equals(costTab.getSumCode())) {
					tempTotal += baseAudit.getAuditTotal();
				} else {
					tempTotal = baseAudit.getAuditTotal();
				}
			}

			int totalDec = projParam.getAuditPrecision(src, "Total");
			this.setAuditTotal(FuncMath.roundFloatTo(tempTotal, totalDec));
			this.getResultValueSet().setValue("ALL", tempTotal);

		} else if ((src instanceof CostDetail) || (src instanceof CostDetailItem)) {

			this.setCostDetailValueSet(src, projParam);

		}
		return result;
	}

	private double calcFBAndCSListingAuditTotal(CostItem src, IProjectParam projParam) {
		if (!src.hasChildren())
			return 0;

		int totalDec = projParam.getAuditPrecision(src, "Total");

		if (src instanceof StepCost) {
			totalDec = projParam.getAuditPrecision("StepCostListing.Total");
		}

		double allTotal = 0;

		// Top-level captions are level 0 under a unit cost and level 1 otherwise, and only
		// top-level captions add to the total.
		int topLvl = (CostItemUtil.isUnitCost(src) ? 0 : 1);

		List<BaseItem> children = src.getChildren();
		if (CollectionUtil.isEmpty(children))
			return allTotal;

		// When the children are listings, their sums already sit in ALL from afterCalc, so ALL is
		// only rounded here.
		if (children.get(0) instanceof Listing) {
			allTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", this.getResultValueSet()),
					totalDec);
		} else {
			allTotal = 0;

			// Captions are visited from last to first; each gets a CaptionAudit if it has none,
			// and its value set is cleared before CalcUtil computes it.
			for (int i = children.size() - 1; i >= 0; i--) {
				BaseItem item = children.get(i);
				if (item instanceof Caption) {
					// 标题计算处理
					Caption caption = (Caption) item;
					IAudit audit = caption.getAudit();
					if (audit == null) {
						audit = new CaptionAudit();
						caption.setAudit(audit);
					}
					((BaseAudit) audit).beforeCalc(src, projParam);

					if (topLvl == caption.getLevel()) {
						allTotal += CalcUtil.calcCaptionAudit(totalDec, caption);
					} else {
						// Lower-level captions are still calculated for their own audits but are
						// not added to the total.
						CalcUtil.calcCaptionAudit(totalDec, caption);
					}
				}
			}
		}

		return allTotal;
	}

	private void setCostDetailValueSet(CostItem src, IProjectParam projParam) {
		int totalDec = projParam.getAuditPrecision(src, "Total");

		// Sums the audited totals of the children that have a BaseAudit; with no children the
		// current total is kept and only copied into ALL.
		if (src.subSize() > 0) {
			double tempTotal = 0;

			for (BaseItem bItem : src.getChildren()) {
				if (bItem instanceof CostItem) {
					IAudit audit = ((CostItem) bItem).getAudit();
					if (audit instanceof BaseAudit) {
						tempTotal += ((BaseAudit) audit).getAuditTotal();
					}
				}
			}

			this.auditTotal = FuncMath.roundFloatTo(tempTotal, totalDec);
		}

		this.getResultValueSet().setValue("ALL", auditTotal);
	}

	private void calcSurvey(ISurvey holder) {
		// The survey is calculated only when the project has one.
		if (holder.getSurvey() != null) {
			holder.getSurvey().calcSurvey();
		}
	}

	protected int calcing(CostItem src, IProjectParam projParam) {
		int result = 0;
		// An exception while calculating the children is treated as result 0.
		try {
			result = calcingChildren(src, projParam);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	protected int calcingChildren(CostItem src, IProjectParam projParam) {
		int result = 0;
		if (!src.hasChildren())
			return result;

		List<BaseItem> children = src.getChildren();
		for (BaseItem item : children) {
			if (!(item instanceof CostItem))
				continue;
			CostItem costItem = (CostItem) item;
			IAudit audit = costItem.getAudit();
			if (audit != null) {
				// The loop stops at the first child that returns non-zero and passes that code up;
				// children without an audit are skipped.
				result = audit.calc(costItem, projParam);
			}
			if (result != 0) {
				break;
			}
		}
		return result;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
