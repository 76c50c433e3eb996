/*
 * Holds the audited price, quantity, component price set and per-fee-code cost tab audits of a
 * Quota, and recomputes its audited total. assignAuditData snapshots these values from the quota.
 * afterCalc copies a flattened version of the quota's cost tab, overrides each audited fee item's
 * base expression and rate, and calculates it under a QuotaAuditEnv owner. It then stores the
 * recalculated items back into tabAudit, rounds the price and derives the total from the price set
 * and auditQty. assign and clone build new value sets for the copy instead of reusing the
 * source's.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 定额审核数据
 * 
 *
 */
public class QuotaAudit extends BaseAudit {

	/**
	 * Per-component prices; afterCalc stores the audited unit price under ALL. Created on first
	 * read by getPriceValueSet when null.
	 */
	private ValueSet priceValueSet;
	
	private double auditPrice;
	
	private double auditQty;
	
	private String origSpec;
	
	private String origCode;
	/**
	 * 人工（材料）费或者机械费是否被修改
	 */
	private boolean isPriceChanged = false;
	
	/**
	 * Audits of the quota's cost tab items, keyed by fee code; calcQuotaTab reads their rates and
	 * expressions and replaces them after each recalculation.
	 */
	private QuotaCostTabAudit tabAudit = new QuotaCostTabAudit();
		
	public ValueSet getPriceValueSet() {
		if( priceValueSet == null )
			priceValueSet = new ValueSet();
		return priceValueSet;
	}

	public void setPriceValueSet(ValueSet priceValueSet) {
		this.priceValueSet = priceValueSet;
	}

	public QuotaCostTabAudit getTabAudit() {
		return tabAudit;
	}

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double price) {
		this.auditPrice = price;
	}

	public double getAuditQty() {
		return auditQty;
	}

	public void setAuditQty(double auditQty) {
		this.auditQty = auditQty;
	}

	@Override
	public void assignAuditData(CostItem auditItem) {
		super.assignAuditData(auditItem);
		if( !(auditItem instanceof Quota) )
			return;
		Quota quota = (Quota) auditItem;
		auditPrice = quota.getPrice();
		auditQty = quota.getQty();
		tabAudit.assignAuditData(quota.getCostTab());
		// A new set, so this audit does not hold the quota's own ValueSet.
		priceValueSet = new ValueSet();
		quota.copyPriceValueSetTo(priceValueSet);
		origSpec = quota.getQuotaDef();
		origCode = quota.getCode();
	}

	public void assign(QuotaAudit source) {
		if( source == null )
			return;
		this.setCalced(source.isCalced());
		ValueSet rs = new ValueSet();
		ValueSet sourceResultValueSet = source.getResultValueSet();
		// The result set is copied only when the source has one; otherwise this audit keeps its
		// current result set.
		if(sourceResultValueSet!=null) {
			sourceResultValueSet.addTo(rs);
			this.setResultValueSet(rs);
		}
		this.setAuditTotal(source.getAuditTotal());
		priceValueSet = new ValueSet();
		source.getPriceValueSet().addTo(priceValueSet);
		this.auditPrice = source.auditPrice;
		this.auditQty = source.auditQty;
		this.tabAudit.assign(source.getTabAudit());
	}

	@Override
	public QuotaAudit clone() throws CloneNotSupportedException {
		QuotaAudit quotaAudit = (QuotaAudit) super.clone();
		if( tabAudit != null )
			quotaAudit.tabAudit = tabAudit.clone();
		quotaAudit.priceValueSet = new ValueSet();
		this.getPriceValueSet().addTo(quotaAudit.priceValueSet);
		return quotaAudit;
	}

	/**
	 * 计算费用表后，按审核单价与审核工程量计算审核合价
	 * @param projParam 项目参数
	 */
	@Override
	protected int afterCalc(CostItem src, IProjectParam projParam) {
		int result = 0;
		Quota quota = (Quota) src;
		ValueSet priceValueSet = this.getPriceValueSet();
		ValueSet resultValueSet = this.getResultValueSet();

		try {
			// Only an empty price set is filled from the quota, so prices set or carried over
			// earlier survive recalculation.
			if (priceValueSet.count() == 0)
				quota.copyPriceValueSetTo(priceValueSet);
			// Runs before the price is rounded and stored; afterwards tabAudit holds the
			// recalculated fee items.
			calcCostTabForQuota(quota, projParam);
			int priceDec = projParam.getAuditPrecision(src, "Price");
			int totalDec = projParam.getAuditPrecision(src, "Total");
			auditPrice = FuncMath.roundFloatTo(auditPrice, priceDec);
			// The rounded unit price goes in under ALL. addTo then folds the price set, with
			// auditQty, into the result set, whose ALL entry, rounded to the Total precision,
			// becomes the audit total.
			priceValueSet.setValue("ALL", this.auditPrice);
			priceValueSet.addTo(this.auditQty, resultValueSet);

			double tempTotal = FuncMath.roundFloatTo(
					ValueSetUtil.getValue("ALL", resultValueSet), totalDec);
			this.setAuditTotal(tempTotal);
			resultValueSet.setValue("ALL", tempTotal);
		} catch (Exception e) {//计算异常，
			this.setAuditTotal(0.0D);
			result = 0;
		}
		return result;
	}

	@Override
	protected int calcing(CostItem src, IProjectParam projParam) {
		return 0;
	}

	private void calcCostTabForQuota(Quota quota, IProjectParam projParam) {
		// 取得费用表
		CostTab costTab = quota.getCostTab();
		// The calculation works on a flattened copy built by assign, not on the quota's cost tab
		// object itself.
		FlatCostTab flatCostTab = new FlatCostTab();// 创建扁平化子项
		flatCostTab.assign(costTab);
		this.calcQuotaTab(flatCostTab, projParam);
		flatCostTab = null;
	}

	/**
	 * 
	 * 费用表计算
	 * 
	 * @param costTab 费用表
	 */
	public void calcQuotaTab(FlatCostTab costTab, IProjectParam projectParam) {
		Map<String, NormalCalcCostItemAudit> tableAuditMap = this.getTabAudit()
				.getAuditMap();
		// The tab is owned by a QuotaAuditEnv holding the audited prices instead of by the real
		// quota; that class resolves cost tab precision from the audit precision table.
		Quota quota = new QuotaAuditEnv();
		priceValueSet.addTo(quota.getPriceValueSet());
		costTab.setOwner(quota);
		Set<String> keySet = tableAuditMap.keySet();
		// With no item audits the tab is neither changed nor calculated.
		if (CollectionUtil.isEmpty(keySet)) {
			return;
		}
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String feeCode = iterator.next();
			NormalCalcCostItemAudit itemAudit = tableAuditMap.get(feeCode);
			// Fee codes missing from the flat tab, or found on an item that is not a
			// FlatCalcCostItem, keep the tab's own values.
			int indexByCodeOper = costTab.getItemIndexByCode(feeCode);
			if (indexByCodeOper >= 0) {
				BaseItem findItem = costTab.getItem(indexByCodeOper);
				if (findItem instanceof FlatCalcCostItem) {
					FlatCalcCostItem calcCostItem = (FlatCalcCostItem) findItem;
					calcCostItem.setBaseExpression(itemAudit
							.getAuditBaseExpr());
					calcCostItem.setRate(itemAudit.getAuditRate());
				}
			}
		}
		// 计算之前通知各子项
		costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
		costTab.calc(quota, projectParam);
		// 获取计算后的费用表，并且赋值给TabAudit
		this.putBackAudit(costTab);
	}

	private void putBackAudit(FlatCostTab costTab) {
		if (!costTab.hasChildren()) {
			return;
		}
		QuotaCostTabAudit tabAudit = this.getTabAudit();
		List<BaseItem> children = costTab.getChildren();
		
		// 新建一个审核副本
		for (BaseItem child : children) {
			// Every child is cast to FlatCalcCostItem, so the flat tab must hold only such items.
			FlatCalcCostItem calcItem = (FlatCalcCostItem) child;
			// Only fee codes that already have an audit are refreshed; new items are not added.
			if (tabAudit.getAudit(calcItem.getCode()) == null ) {
				continue;
			}
			// A new audit replaces the old entry, so its sorted flag starts false and its rate,
			// expression and base come from the recalculated item.
			NormalCalcCostItemAudit calcAudit = new NormalCalcCostItemAudit();
			calcAudit.assignAuditData(calcItem);
			tabAudit.putAudit(calcItem.getCode(), calcAudit);
		}
	}

	public String getOrigSpec() {
		return origSpec;
	}

	public void setOrigSpec(String origSpec) {
		this.origSpec = origSpec;
	}

	public String getOrigCode() {
		return origCode;
	}

	public void setOrigCode(String origCode) {
		this.origCode = origCode;
	}
	
	@Override
	public void addToSummary(IValueSet valueSet, CostItem src,
			IProjectParam projParam) {
		super.addToSummary(valueSet, src, projParam);
		// Items whose name contains any of the three Quota constants also add their audit total
		// under YCPWF.
		if( src.getName() != null && (src.getName().contains(Quota.YCPLXTAZF) 
				|| src.getName().contains(Quota.YCPLXTRCSYF) || src.getName().contains(Quota.YDSPWJSYF))){
			valueSet.add("YCPWF", this.getAuditTotal());
		}
	}
	
	
}
