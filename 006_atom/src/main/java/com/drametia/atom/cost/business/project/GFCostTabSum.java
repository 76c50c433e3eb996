/*
 * Aggregates fee rows ("GF" tabs) from the child listings of a cost item into a summary tree of
 * GFCostTabSum rows. Each row keeps a running total, control total, base value and rate, and
 * recomputes the rate as total/base when merged items disagree. Entry points such as
 * sumCalcInExportXml or sumCalcSpecListing clone each listing's "GF" tab and fold its items into
 * matching rows or insert new ones. SJCostSum and merge do the same into the separate SjCost
 * holder, looking up a coded item in each listing's "ZJHZ" tab. Audit rate and base pairs are
 * accumulated per rate so that getAuditExpr can render them as text.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class GFCostTabSum extends CostTabSum{

	 /**
	  * Prints up to five decimals with trailing zeros dropped and at least one integer digit, e.g.
	  * 12.50 gives "12.5" and 3.0 gives "3".
	  */
	 private final static DecimalFormat DECIMAL_FORMAT = new	DecimalFormat("##0.#####");

    //计算基数值：用于重新计算比率
    private double baseValue;
	public double getBaseValue()
	{
		return	baseValue;
	}
	public void setBaseValue(double baseValue)
	{
		this.baseValue	= baseValue;
	}
	
	/**
	 * Separate summary holder, created empty by the public constructor; only SJCostSum and merge
	 * add children to it.
	 */
	private GFCostTabSum SjCost;
	
	public GFCostTabSum getSjCost() {
		return SjCost;
	}
	
	/**
	 * Maps audit rate to summed audit base; LinkedHashMap keeps first-seen rate order, which is
	 * the order getAuditExpr prints; null until the first audit is recorded.
	 */
	private Map<Double	,	Double>	auditRateBaseMapping	=	null;

	public GFCostTabSum(CostItem costItem,String tabCode)
	{
		super(costItem,tabCode);
		// The holder is built with the protected constructor, so it gets no SjCost of its own and
		// the recursion stops here.
		this.SjCost = new GFCostTabSum("","","","",0,0,0,"",0);		
	}
	
	protected	GFCostTabSum(String sno, String code, String name, String unit, double basevalue, double rate, double total, String remark, double ctrlTotal)
	{
		super(sno,code,name,unit,rate,total,remark, ctrlTotal);
		this.baseValue	= basevalue;
	}
	
	protected	GFCostTabSum(CalcCostItem calcCostItem, double basevalue){
		super(calcCostItem);
		this.baseValue	= basevalue;
	}
	
	/**
	 * getAuditExpr:按"基数*费率%"的形式拼接审核表达式，多项之间以换行和"+"连接。
	 */
	public String getAuditExpr()
	{		
		// Example: a map of {3.0 → 1000, 1.5 → 200.25} yields "1000*3%\n+200.25*1.5%".
		if((auditRateBaseMapping==null)||(auditRateBaseMapping.isEmpty()))
			return	"";
		
		StringBuilder	sb	=	new	StringBuilder();
		int	count	=	0;
		for(Map.Entry<Double, Double> entry : auditRateBaseMapping.entrySet())
		{
			if(count!=0)
			{
				sb.append("\n+");				
			}
			
			count++;
			sb.append(this.formatNum2String(entry.getValue())).append("*").append(this.formatNum2String(entry.getKey())).append("%");
		}
		
		return sb.toString();
	}
	
	private String formatNum2String(Number number)
	{
		String str	= "";
		if (number != null)
		{
			str	= DECIMAL_FORMAT.format(number);
		}
		 
		return	(str);
	}
	
	/**
	 * Builds a leaf row whose baseValue is the item's base expression evaluated now, and seeds the
	 * audit map with one rate/base pair when the item carries a NormalCalcCostItemAudit; returns
	 * null for a null item.
	 */
	protected GFCostTabSum createCostTabItem(CalcCostItem calcCostItem,SpecListing speclisting)
	{
		if(calcCostItem	!=	null)
		{
			Expression baseExpression = calcCostItem.getBase();
			double value = baseExpression.getValue();
			GFCostTabSum gfCostTabSum = new GFCostTabSum(calcCostItem,value);
			if(calcCostItem.getAudit() instanceof NormalCalcCostItemAudit) {
				NormalCalcCostItemAudit  audit 		= 	(NormalCalcCostItemAudit) calcCostItem.getAudit();
				gfCostTabSum.auditRateBaseMapping	=	new LinkedHashMap<Double,Double>();
				gfCostTabSum.auditRateBaseMapping.put(audit.getAuditRate(), audit.getAuditBaseValue());
			}
			return gfCostTabSum;
	}
		return null;
	}
	
	/**
	 * Merges one calculated item into this row. When rates match, the amounts are simply summed.
	 * When they differ, the item is added only if its rate is non-zero. If this row had rate zero,
	 * it takes over the item's rate and its base restarts at the item's base. Otherwise the rate
	 * is recomputed from the summed total and base.
	 */
	private void addCostTab(CalcCostItem calcCostItem,SpecListing speclisting)
	{
		if (calcCostItem	!=	null)
		{
			if(NumberUtil.sameDouble(calcCostItem.getRate(), this.getRate())) {
				Expression baseExpression = calcCostItem.getBase();
				
				double value = baseExpression.getValue();
				this.setTotal(this.getTotal() + calcCostItem.getTotal());
				double curBaseValue	=	this.getBaseValue() + value;
				this.setBaseValue(curBaseValue);
				this.setCtrlTotal(this.getCtrlTotal() + calcCostItem.getCtrlTotal());
			}else{
				// A differing zero-rate item contributes no total, base or control total, though
				// its audit amounts below are still added.
				if(!NumberUtil.doubleIsZero(calcCostItem.getRate())) {
					Expression baseExpression = calcCostItem.getBase();
					
					double value = baseExpression.getValue();
					this.setTotal(this.getTotal() + calcCostItem.getTotal());
					double curBaseValue	=	this.getBaseValue() + value;
					if(NumberUtil.doubleIsZero(this.getRate())) {
						curBaseValue = value;
						this.rate = calcCostItem.getRate();
					}
					this.setBaseValue(curBaseValue);
					this.setCtrlTotal(this.getCtrlTotal() + calcCostItem.getCtrlTotal());
					
					// Example: rate 3, base 1000, total 30 plus an item at rate 2, base 500, total
					// 10 gives total 40, base 1500, rate 40*100/1500 = 2.667.
					if(Math.abs(this.rate - calcCostItem.getRate()) > 1e-7)
					{
						this.reCalcRate();
					}
				}
			}
			// Audited items add their audit total, difference and rate/base pair; without a
			// NormalCalcCostItemAudit, the item's whole total counts as audit difference.
			IAudit audit = calcCostItem.getAudit();
			if(audit!=null&&audit instanceof NormalCalcCostItemAudit){
				NormalCalcCostItemAudit  curAudit  = (NormalCalcCostItemAudit)audit;
				setAuditTotal(getAuditTotal() + curAudit.getAuditTotal());				
				setAuditTotalDiff(getAuditTotalDiff() + curAudit.getTotalDiff(calcCostItem));
				addRateToMap((NormalCalcCostItemAudit)audit);
			}else{
				setAuditTotalDiff(getAuditTotalDiff() + calcCostItem.getTotal());
			}
		}
	}

	/**
	 * Merges another summary row: sums totals, control totals and base expression values, and
	 * makes baseValue equal the summed base expression value so that reCalcRate divides by it.
	 */
	@Override
	public void addCostTab(CostTabSum curItem)
	{
		if(curItem	!=	null)
		{
			this.setTotal(this.getTotal() + curItem.getTotal());	
			this.setCtrlTotal(this.getCtrlTotal() + curItem.getCtrlTotal());
			this.setBaseExpressionValue(this.getBaseExpressionValue() + curItem.getBaseExpressionValue());
			this.setBaseValue(this.getBaseExpressionValue());
			setAuditTotal(getAuditTotal() + curItem.getAuditTotal());				
			setAuditTotalDiff(getAuditTotalDiff() + curItem.getAuditTotalDiff());
		}
		
		// The comparison uses the rate before recalculation, so a row merged with an equal rate
		// keeps its rate unchanged.
		if(Math.abs(this.rate - curItem.getRate()) > 1e-7)
		{	
			this.reCalcRate();
		}
		
		// Remarks are merged and then the other row's children are merged into this row's items
		// through the handler.
		this.addRemark(curItem);
		this.items = handler.insertCostTabSums(curItem.getChildren(), items);
		
	}

	/**
	 * Appends the other row's trimmed remark separated by a space, e.g. "A" then "B" gives "A B".
	 * Empty remarks are ignored, and a remark already present as a substring is not appended
	 * again.
	 */
	private void addRemark(CostTabSum curItem)
	{
		String itemRemark	=	curItem.getRemark();
		if(StringUtil.isStringEmptyOrNull(itemRemark))
		{
			return;
		}
		
		itemRemark	=	itemRemark.trim();
		
		if(StringUtil.isStringEmptyOrNull(remark))
		{
			remark	=	itemRemark;
			return;
		}
		
		if(remark.contains(itemRemark))
		{
			return;
		}
		
		
		remark	=	remark	+	" "	+	itemRemark;
	}
	
	
	/**
	 * Merge used by merge(): always adds total, base and control total regardless of rate.
	 */
	private void addXmlCostTab(CalcCostItem calcCostItem,SpecListing speclisting)
	{
		if (calcCostItem	==	null)
		{
			return;
		}
		Expression baseExpression = calcCostItem.getBase();
		
		double value = baseExpression.getValue();
		this.setTotal(this.getTotal() + calcCostItem.getTotal());
		this.setBaseValue(this.getBaseValue() + value);
		this.setCtrlTotal(this.getCtrlTotal() + calcCostItem.getCtrlTotal());
		
		// A rate mismatch sets the rate to 100 instead of recomputing it from total and base.
		if(Math.abs(this.rate - calcCostItem.getRate()) > 1e-7)
		{
			this.rate	=	100;
		}	
		
		
		// The base expression text is kept only while every merged item shares it; one differing
		// item blanks it.
		if(!StringUtil.sameStr(this.getBaseExpression(), baseExpression.getExpr()))
		{
			this.setBaseExpression("");
		}
	}
	//重新计算费率并保留3位小数
	@Override
	protected void reCalcRate(){
		// Rate is a percentage of baseValue rounded to three decimals; a zero base yields rate 0
		// instead of dividing by zero.
		if(NumberUtil.doubleIsZero(baseValue))
			this.rate = 0;
		else
			this.rate = FuncMath.roundFloatTo(this.total * 100 / this.baseValue, 3);
	}
	
	private void addRateToMap(NormalCalcCostItemAudit audit)
	{
		if(auditRateBaseMapping==null)
		{
			auditRateBaseMapping	=	new LinkedHashMap<Double,Double>();
		}
		
		double	value	=	audit.getAuditBaseValue();
		// Bases with an equal rate key are summed, e.g. rate 3 with base 1000 then base 500 leaves
		// 3 → 1500.
		if(auditRateBaseMapping.containsKey(audit.getAuditRate())==true)
		{
			value	+=auditRateBaseMapping.get(audit.getAuditRate());
		}
		auditRateBaseMapping.put(audit.getAuditRate(), value);
	}
	
	/**
	 * SJCostSum:汇总各专业中指定代码的造价汇总项.<br/>
	 *
	 * @param printReport
	 * @param code
	 */
	public void SJCostSum(boolean printReport,String code){
		// In report mode with a SpecListing being printed, only that listing's item is added to
		// SjCost as a new child, without merging; otherwise every child listing of costItem is
		// scanned.
		if((PrintCons.costItem instanceof SpecListing)&&(printReport)){
		SpecListing specListing = (SpecListing)PrintCons.costItem;
		
		CalcCostItem item = this.getSJItem(specListing, code);

		if(item != null){
			SjCost.add(createCostTabItem(item, specListing));
		}
		}else{
			if(costItem == null || costItem.getChildren() == null)return;
			for(int i=0;i<costItem.getChildren().size();i++){
				SpecListing specListing = (SpecListing)costItem.getChildren().get(i);
				CalcCostItem item = this.getSJItem(specListing, code);
				if(item == null)continue;
				boolean exist = false;
				// Every existing SjCost child absorbs the item; a new child is created only while
				// SjCost has no children.
				if(SjCost != null && SjCost.hasChildren()){
					for(int j = 0;j<SjCost.getChildren().size();j++){
						GFCostTabSum tempitem = (GFCostTabSum)SjCost.getItem(j);
							tempitem.addCostTab(item, specListing);				
							exist = true;
						}
					}
				if(!exist){
						SjCost.add(createCostTabItem(item, specListing));	
					}
				}

		}
	}
	
	/**
	 * 
	* merge  将子单位工程的内容合并到主项
	* @param code ITEM.CODE
	 */
	public void merge(String code){
		// Same scan as the non-report branch of SJCostSum, but existing children absorb items
		// through addXmlCostTab.
		if(costItem == null || costItem.getChildren() == null)return;
		for(int i=0;i<costItem.getChildren().size();i++){
			SpecListing specListing = (SpecListing)costItem.getChildren().get(i);
			CalcCostItem item = this.getSJItem(specListing, code);
			if(item == null)continue;
			boolean exist = false;
			if(SjCost != null && SjCost.hasChildren()){
				for(int j = 0;j<SjCost.getChildren().size();j++){
					GFCostTabSum tempitem = (GFCostTabSum)SjCost.getItem(j);
						tempitem.addXmlCostTab(item, specListing);				
						exist = true;
					}
				}
			if(!exist){
					SjCost.add(createCostTabItem(item, specListing));	
				}
			}
	}
	
	/**
	 * Looks up the item named by code in a clone of the listing's "ZJHZ" tab; returns null for a
	 * null listing.
	 */
	private CalcCostItem getSJItem(SpecListing specListing,String code){
		if(specListing != null){
			CostTab tempTab = null;
			tempTab = (CostTab)specListing.getObjectByName("ZJHZ");
			CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
			return (CalcCostItem)costTab.getObjectByName(code);
		}
		return null;
	}
	
	/**
	* sumCalcInPrintReport:汇总当前专业的规费项；当前项不是专业时按导出方式汇总.<br/>
	*
	*/
	@Override
	@Deprecated
	public void sumCalcInPrintReport()
	{	
		// Deprecated path: when the printed item is a SpecListing, every coded item of its "GF"
		// tab becomes a new child with no merging; otherwise the export merge is used.
		if(PrintCons.costItem instanceof SpecListing){
		   SpecListing specListing = (SpecListing)PrintCons.costItem;
		   CostTab tempTab = null;
	       tempTab = (CostTab) specListing.getObjectByName("GF");

			CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
			costTab.setOwner(tempTab.getOwner());
			
            if(!costTab.hasChildren())return;
    		for(int j=0;j<costTab.getChildren().size();j++){
    			CalcCostItem tempItem = (CalcCostItem)costTab.getItem(j);
    			if(tempItem.getCode() != null){
    				// Only the item coded "GF" contributes to this row's own total; the other
    				// items only become children.
    				if(tempItem.getCode().equals("GF"))
    					this.setTotal(this.getTotal()+tempItem.getTotal());
    			}
    			if(tempItem.getCode() != null)
					this.add(createCostTabItem(tempItem, specListing));
    		}
       }else{
    	   sumCalcInExportXml();
       }
    }
	/**
	 * sumCalcInExportXml:将所有部分合并到单位工程.<br/>
	 */
	@Override
	public void sumCalcInExportXml()
	{
		// With no child listings, items is cleared to null so that no stale rows remain.
		if(costItem == null || costItem.getChildren() == null){
			this.items = null;
			return;
		}
		
		// Each child listing is cast to SpecListing and must carry a "GF" tab.
		for(int i=0;i<costItem.getChildren().size();i++){
			SpecListing specListing = (SpecListing)costItem.getChildren().get(i);
			CostTab tempTab = null;
			tempTab = (CostTab) specListing.getObjectByName("GF");

			CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
			costTab.setOwner(tempTab.getOwner());
			
			if(!costTab.hasChildren())continue;
			//插入位置游标：最后一次找到同类项的位置
			int insertIndex = 0;
			for(int j=0;j<costTab.getChildren().size();j++){
				CalcCostItem tempItem = (CalcCostItem)costTab.getItem(j);
				// Control totals are copied from the original tab's item at the same index, so the
				// clone must keep the original's item order.
				tempItem.setOwner(costTab);//克隆出的子项需要重新设置父项
				this.assignCtrlTotal((CalcCostItem)tempTab.getItem(j), tempItem);			   
				if(tempItem.getCode() != null){
					if(tempItem.getCode().equals("GF"))
						this.setTotal(this.getTotal()+tempItem.getTotal());
				}
				boolean exist = false;
				// Rows with a null code are skipped because isSameCostTabSum dereferences this
				// row's code.
				if(items!=null){
					for(int k=0;k<items.size();k++){
						GFCostTabSum tempcalcitem = (GFCostTabSum)items.get(k);
						if(tempcalcitem.getCode() == null)
							continue;
						if(tempcalcitem.isSameCostTabSum(tempItem)){
							exist = true;
							// Remembers where the last match sat, so new items are inserted just
							// after it and keep their listing's order.
							insertIndex = k;
							tempcalcitem.addCostTab(tempItem, specListing);
							break;
						}
					}
				}
				if(!exist){
					if(tempItem.getCode() != null){
						// Example: items [A,B,C] where an incoming item matched B at index 1, so
						// the next new item is inserted at index 2, right after B. The cursor
						// restarts at 0 for each listing, and items with a null code are never
						// inserted.
						insertIndex++;
						this.insert(insertIndex, createCostTabItem(tempItem, specListing));
					}
				}
			}
		}
	}
	
	public void sumCalcSpecListing(){
			// Same merge as sumCalcInExportXml but for costItem itself, which must be a
			// SpecListing.
			SpecListing specListing = (SpecListing)costItem;
			CostTab tempTab = null;
			tempTab = (CostTab) specListing.getObjectByName("GF");

			CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
			costTab.setOwner(tempTab.getOwner());
			
			if(!costTab.hasChildren())return;
			//插入位置游标：最后一次找到同类项的位置
			int insertIndex = 0;
			for(int j=0;j<costTab.getChildren().size();j++){
				CalcCostItem tempItem = (CalcCostItem)costTab.getItem(j);
				tempItem.setOwner(costTab);//克隆出的子项需要重新设置父项
				this.assignCtrlTotal((CalcCostItem)tempTab.getItem(j), tempItem);			   
				if(tempItem.getCode() != null){
					if(tempItem.getCode().equals("GF"))
						this.setTotal(this.getTotal()+tempItem.getTotal());
				}
				boolean exist = false;
				if(items!=null){
					for(int k=0;k<items.size();k++){
						GFCostTabSum tempcalcitem = (GFCostTabSum)items.get(k);
						if(tempcalcitem.getCode() == null)
							continue;
						if(tempcalcitem.isSameCostTabSum(tempItem)){
							exist = true;
							insertIndex = k;
							tempcalcitem.addCostTab(tempItem, specListing);
							break;
						}
					}
				}
				if(!exist){
					if(tempItem.getCode() != null){
						insertIndex++;
						this.insert(insertIndex, createCostTabItem(tempItem, specListing));
					}
				}
			}
	}
	

	
	
	/**
	 * isSameCostTabSum:judge if the same CostTabSum.<br/>
	 */
	@Override
	public boolean isSameCostTabSum(CalcCostItem costTabSum) {
		// A match needs merging allowed, an equal code and an equal name, with a null name treated
		// as "".
		if (!isMerge(costTabSum)) {
			return false;
		} else if (getCode().equals(costTabSum.getCode())
				&& (getName() == null?"":getName()).equals(costTabSum.getName() == null ? "" : costTabSum.getName())){				
			return true;
		}
		return false;
	}

	/**
	 * 读取配置管理参数，判断导入Xml的CalcCostItem是否需要合并
	 * 
	 * @param costTabSum
	 * @return
	 */
	private boolean isMerge(CalcCostItem costTabSum) {
		// 根据最终的合并条件返回最后结果值:初始化值
		boolean isMerge = false;
		// When the configured parameter enables merging, rows merge regardless of rate; otherwise
		// rates must be equal.
		isMerge = this.getIsMergeFromParams();
		if (isMerge) {
			return true;
		}
		return NumberUtil.sameDouble(this.getRate(), costTabSum.getRate());
	}

}
