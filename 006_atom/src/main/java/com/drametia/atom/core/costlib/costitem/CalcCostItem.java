/*
 * Models a cost item whose total is its base expression value times its rate times the owning cost
 * table's rate coefficient, rounded to a precision that the table's owner may supply. After
 * calculation, afterCalc rounds the base expression and then either reverses the rate from the
 * control total (ctrlTotal) or recomputes the total from the current rate. Changes to rate, code
 * or base expression go through calcNotify, which clears the expression's calculated flag before
 * passing the change on. Changes to code or base expression, and insert or delete, also mark the
 * nearest owning CostTab for resorting. Name and object lookups fall back to that table.
 */
package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 算费项目
 * 
 */
public class CalcCostItem extends CostItem{

	private static final long serialVersionUID = -4372254013282184754L;
	/**
	 * 基值表达式
	 */
	private Expression 	baseExpression = this.createExpression();
	
	/**
	 * 费率值
	 */
	private double rate;
	
	/**
	 * 默认费率
	 */
	private double defaultRate;

	/**
	 * 计量单位
	 */
	private String units;	
	
	/**
	 * 序号
	 */
	private String sno;
	
	/**
	 * Target total for cost control: the source value when the rate is reversed, filled from the
	 * current total by assignCtrlPriceData and compared against the total in getTotalCtrlRate.
	 */
	private double ctrlTotal;
	
	private String workContent; 
	
	/**
	 * 设置基值表达式对象
	 * @param _baseExpression 指定基值表达式
	 */
	public void setBaseExpression(Expression _baseExpression) {
		this.baseExpression = _baseExpression;
	}
		
	/**
	 * 获取序号
	 * @return 序号
	 */
	public String getSno()
	{
		return sno;
	}
	
	/**
	 * 设置序号
	 * @param sno
	 */
	public void setSno(String sno)
	{
		this.sno = sno;
	}
	
	/**
	 * 将算费项目的结果及合计值加入汇总取值表
	 * @param valueSet 计算汇总所用取值表
	 * @param projectParam  工程参数定义
	 */
	public void addToSummary(IValueSet valueSet,IProjectParam projectParam)
	{
		// Result values are added first, then the item's own code maps to its total, so an item
		// with an empty code adds only its result values.
		this.getResultValueSet().addTo(valueSet);
		if( !StringUtil.isStringEmptyOrNull(this.getCode()) )
			valueSet.add(this.getCode(), this.getTotal());
	}
	
	/**
	 * 在费项计算后的动作
	 * @param projParam 工程参数定义
	 * @return 
	 */
	@Override
	protected int afterCalc( IProjectParam projParam )
	{
		int result = 0;
		try {
			CostTab ct = getOwnerCostTab();
			// Digit counts passed to the rounding calls; totalDec keeps this default unless the
			// table's owner implements ICostTabPrecisionCtrl.
			int baseDec = -5;
			int totalDec = -2;
			// With no owning cost table the total is left untouched; every path returns 0.
			if (ct == null) return result; 
			if( ct.getOwner() instanceof ICostTabPrecisionCtrl )
			{
				ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)ct.getOwner();
				boolean isSumCode = ct.isSumItem(this);
				totalDec = iPc.getCostTabTotalPrecision(projParam, ct.getCode(), this.getCode(),isSumCode);
			}
				
			// Rounds the base value before it feeds the reverse or normal total calculation.
			baseExpression.roundCalc(this,baseDec);
			//反推
			String reverseRateStyle = projParam.getStringParam("reverseRate");
			// Only RevLock with a rate not raised to default returns true, keeping the total set
			// from ctrlTotal; otherwise the total is rebuilt from the rate, e.g. base 10000, rate
			// 3, coefficient 0.01 gives 300.
			if (! this.executeReverseRate(projParam,reverseRateStyle, totalDec))
			{
				double tempTotal = FuncMath.roundFloatTo(baseExpression.getValue() * rate * ct.getRateCoef(), totalDec);
				setTotal(tempTotal);
			}
		} catch (Exception e) {
			this.setTotal(0);
			result = 0;
		}
		return result;
	}
	
	/**
	 * 获取反推费用名称
	 * @return
	 */
	private String getRevertFeeName()
	{
		// Builds "<table code>.<item name>", the key used for the reverse and lock checks below.
		CostTab costTab = this.getOwnerCostTab();
		if (costTab!=null)
			return costTab.getCode() + "." + this.getName();
		return this.getName();		
	}
	
	/**
	 * 是否反推费费项
	 * @return
	 */
	public boolean isReverseRateFee(IProjectParam projParam)
	{
		// Without project parameters only the system reverse list decides.
		if(projParam==null)
			return SystemParam.getInstance().isReverseItem(this.getRevertFeeName());
		
		boolean bhyzgcf = projParam.getBoolParam("BH_YZGCF", false);
		if( bhyzgcf )
		{
			return SystemParam.getInstance().isReverseItem(this.getRevertFeeName());
		}
		// With BH_YZGCF off, StepCost.优质工程增加费 is never reversed; all other names go to the system
		// list.
		if( StringUtil.sameStr("StepCost.优质工程增加费", getRevertFeeName())
				&& !bhyzgcf )
		{
			return false;
		}
		return SystemParam.getInstance().isReverseItem(this.getRevertFeeName());
	}
	/**
	 * 是否模板锁费率标准费用
	 * @return
	 */
	public boolean isModelLockItem(IProjectParam param)
	{
		// True only for these three named fees when their lock flag is set; param must be
		// non-null.
		if( StringUtil.sameStr("StepCost.安全文明施工费", getRevertFeeName())
				&& param.getBoolParam("AQWMSGF_LOCK", false) )
		{
			return true;
		}
		if( StringUtil.sameStr("ZLJE.优质工程增加费", getRevertFeeName())
				&& param.getBoolParam("ZLJNZGJ_LOCK", false) )
		{
			return true;
		}
		if( StringUtil.sameStr("ZLJE.缩短定额工期增加费", getRevertFeeName())
				&& param.getBoolParam("ZLJNZGJ_LOCK", false) )
		{
			return true;
		}
		return false;
	}

	/**
	 * 如果当前费率比默认费率低,则设置为默认费率,且返回true
	 * @param param
	 * @return
	 */
	private boolean checkRateLowerer(IProjectParam param){
		// notReverseWhenLower defaults to true; a rate below the default is raised back to it and
		// reported as true.
		boolean notReverse = param.getBoolParam("notReverseWhenLower", true);
		if(notReverse && this.rate < this.defaultRate){
			this.rate = this.defaultRate;
			return true;
		}
		return false;
	}
	
	/**
	 * 执行费率反推
	 * @param projParam
	 * @param reverseRateStyle
	 * @param totalDec
	 */
	private boolean executeReverseRate(IProjectParam projParam, String reverseRateStyle, int totalDec)
	{
		// Not reversed when the item is not a reverse fee, or when reverseWhenZero is off and
		// ctrlTotal is zero.
		if (! this.isReverseRateFee(projParam)) return false;
		
		boolean reversWhenZero = projParam.getBoolParam("reverseWhenZero", true);
		if( !reversWhenZero && NumberUtil.doubleIsZero(this.getCtrlTotal()) ) return false;
		
		// RevLock sets the total to ctrlTotal and derives the rate; if that rate is raised to the
		// default, false makes afterCalc recompute the total with it. RevYes only derives the rate
		// and always returns false, so the total follows the new rate; any other style does
		// nothing.
		if ("RevLock".equals(reverseRateStyle))
		{
			this.lockCalcReverseRate(totalDec);
			return ! this.checkRateLowerer(projParam);
		}
		else if("RevYes".equals(reverseRateStyle))
		{
			this.calcReverseRate(totalDec);
			this.checkRateLowerer(projParam);
		}
		return false;
	}
	
	/**
	 * 锁费率反推
	 * @param totalDec
	 */
	private void lockCalcReverseRate(int totalDec)
	{
		// Example: ctrlTotal 300, base 10000, coefficient 0.01 gives rate 3; a zero base gives
		// rate 0 instead of dividing by zero.
		this.setTotal(this.getCtrlTotal());
		if(NumberUtil.doubleIsZero(baseExpression.getValue()))	
			rate = 0;
		else
			rate = this.getTotal() / (baseExpression.getValue() * this.getRateCoef());
	}
	/**
	 * 获取费率系数
	 * @return
	 */
	private double getRateCoef()
	{
		// Looks only at the direct owner, falling back to 0.01, whereas afterCalc uses the nearest
		// CostTab up the owner chain.
		double result = 0.01;
		IBaseItem ctOwner = this.getOwner();
		if (ctOwner instanceof CostTab)
		{
			return ((CostTab)ctOwner).getRateCoef();
		}
		return result;
	}
	
	/**
	 * 计算反推费率值
	 */
	public void calcReverseRate( int dec )
	{	
		// Example: ctrlTotal 301, base 10000, coefficient 0.01 gives 3.01, passed through
		// roundCellingTo with 3 places.
		if(NumberUtil.doubleIsZero(baseExpression.getValue()))
			rate = 0;
		else
			rate = FuncMath.roundCellingTo(ctrlTotal / (baseExpression.getValue() * this.getRateCoef()),3);
	}
	
	@Override
	public void assign(IBaseItem src)
	{
		// Sources of other types are ignored. A failed clone keeps this item's current expression
		// or audit.
		if (!( src instanceof CalcCostItem) ) return ;
		super.assign(src);
		CalcCostItem tmpCCI = (CalcCostItem)src;
		this.rate = tmpCCI.rate;
		this.defaultRate = tmpCCI.defaultRate;
		this.units = tmpCCI.units;
		this.sno = tmpCCI.sno;
		this.workContent = tmpCCI.workContent;
		try{
			this.baseExpression = tmpCCI.baseExpression.clone();
		}catch(CloneNotSupportedException e){}
			
		IAudit audit = null;
		try{
			IAudit srcAudit = tmpCCI.getAudit();
			if( srcAudit !=null) audit = srcAudit.clone();
		}catch(CloneNotSupportedException e){}
		
		if (audit!=null) setAudit(audit);
		
		// Each source child is copied into a new item from createCalcCostItem and appended;
		// existing children are not removed first.
		if(tmpCCI.subSize()>0) {
			for(BaseItem obj: tmpCCI.getChildren())
			{
				CalcCostItem tmp = this.createCalcCostItem();
				this.add(tmp);
				tmp.assign(obj);
			}
		}
	}

	/**
	 * 判断两个算费项目是否相等
	 * @param obj 与本算费项目比较的对象
	 * @return 如果比较的对象是算费项目,父类比较相等,且单位、费率值、子项数相同,双方基值表达式均为已计算状态,
	 * 则返回TRUE,否则返回FALSE。 
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Both base expressions must be in calculated state, so two distinct uncalculated items
		// are never equal.
		if( this == obj ) return true;
		boolean result = false;
		if (! (obj instanceof CalcCostItem) ) return result;
		CalcCostItem right = (CalcCostItem)obj;
		result = super.equals(right);
		result = result && (this.units == null ? right.units == null : this.units.equals(right.units)) &&  
			this.baseExpression.isCalced() && right.baseExpression.isCalced() && 
			this.rate == right.rate && this.subSize() == right.subSize(); 
		return result;
	}
	
	/**
	 * 通过名称获取相应的取值
	 * @param name 取值名称
	 * @return 如果name为空,返回NULL;如果name为"RATE"(意即费率),则返回本算费项目的费率;如果name与本算费项目的代码一致,则返回本算费项目的合计;
	 * 否则,如果本算费项目在费用构成中,则返回费用构成中对应名称的值;否则,返回父类中该名称的值。
	 */
	@Override
	public Double getValueByName(String name)
	{
		if ( name == null || "".equals(name)) return null;
		// "RATE" is checked before the code, so an item coded RATE returns its rate.
		if( "RATE".equals(name) ) return rate;
		if (name.equals(this.getCode())) return getTotal();
		CostTab ct = this.getOwnerCostTab();
		if(ct != null )
			return ct.getValueByName(name);
		return super.getValueByName(name);
	}
	
	@Override
	public IScript getObjectByName(String name)
	{
		// The item's own objects take precedence over those of its cost table.
		IScript iSc = super.getObjectByName(name);
		if( iSc != null ) return iSc;
		CostTab ct = this.getOwnerCostTab();
		if( ct != null )
			iSc = ct.getObjectByName(name);
		return iSc;
	}
	
	/**
	 * 恢复为默认费率
	 */
	public void restore()
	{
		this.rate = this.defaultRate;
		// Notifies so the new rate is picked up in the next calculation.
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
	}
	
	/**
	 * Overridable factory used by assign to build child items.
	 */
	protected CalcCostItem createCalcCostItem()
	{
		return new CalcCostItem();
	}
	
	/**
	 * 创建基值表达式对象
	 * @return 基值表达式对象
	 */
	public Expression createExpression()
	{
		return new Expression();
	}
	
	/**
	 * 获取基值表达式
	 * @return 基值表达式
	 */
	public String getBaseExpression()
	{
		return baseExpression.getExpr();
	}
	
	/**
	 * 获取算费项目的基值表达式对象
	 * @return 基值表达式对象
	 */
	public Expression getBase()
	{
		return baseExpression;
	}
	
	/**
	 * 设置基值表达式
	 * @param expr 基值表达式
	 */
	public void setBaseExpression(String expr)
	{
		// Null or unchanged expressions are ignored, so no notification or resort happens for
		// them.
		if(expr==null || expr.equals(this.getBaseExpression())) return;
		
		baseExpression.setExpr(expr);
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		
		CostTab ownerCostTab = this.getOwnerCostTab();
		if( ownerCostTab != null )
			ownerCostTab.markResort();
	}
	
	/**
	 * 设置基值表达式
	 * @param expr 基值表达式
	 */
	public void onlySetBaseExpression(String expr)
	{
		// Unlike setBaseExpression, neither notifies nor marks the table for resorting.
		if(expr==null || expr.equals(this.getBaseExpression())) return;
		baseExpression.setExpr(expr);
	}
	
	/**
	 * 通知费用项目准备进行计算
	 * @param src msg消息的来源,当前观察对象
	 * @param msg 消息类型
	 */
	@Override 
	public void calcNotify(Object src, IMessage.MsgType msg)
	{		
		// Cleared before propagation so the base is re-evaluated on the next calculation.
		this.baseExpression.setCalced(false); 
		super.calcNotify(src, msg);		
	}	

	/**
	 * 获取费率值
	 * @return 费率值
	 */
	public double getRate() 
	{
		return rate;
	}
	
	
	/**
	 * 设置费率值
	 * @param rate 费率值
	 */
	public void setRate(double rate) 
	{
		// Exact comparison: setting the same value triggers no recalculation.
		if (rate != this.getRate())
		{
			this.rate = rate;
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * 设置费率值
	 * @param rate 费率值
	 */
	public void onlySetRate(double rate)
	{
		// Stores the rate without triggering recalculation.
		if (rate != this.getRate())
		{
			this.rate = rate;
		}
	}	
	/**
	 * 获取默认费率值
	 * @return 默认费率值
	 */
	public double getDefaultRate()
	{
		return defaultRate;
	}
	
	/**
	 * 设置默认费率值
	 * @param defaultRate 默认费率值
	 */
	public void setDefaultRate(double defaultRate)
	{
		this.defaultRate = defaultRate;
	}
	
	/**
	 * 获取计量单位
	 * @return 计量单位 
	 */
	public String getUnits()
	{
		return this.units;
	}
	
	/**
	 * 设置计量单位
	 * @param units 计量单位
	 */
	public void setUnits(String units)
	{
		// Null is ignored, so units cannot be cleared through this setter.
		if(units == null || units.equals(this.getUnits())) return; 
		this.units = units;
	}	

	/**
	 * 设置费用代号,注意:该函数会引起 calcNotify,并标记所在费用构成重新排序
	 * @param _code 费用代号
	 */
	@Override
	public void setCode(String _code)
	{
		if (_code == null||_code.equals(getCode())) return;
		super.setCode(_code);
		this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		CostTab ownerCostTab = this.getOwnerCostTab();
		if( ownerCostTab != null )
			ownerCostTab.markResort();
	}
	
	/**
	 * 实现计算功能:此处不做计算
	 * @return 计算返回值
	 */
	protected int calcing()
	{
		return 0;
	}
	
	/**
	 * 获取算费项目所在的费用构成
	 * @return 如果当前算费项目在费用构成中,则返回该费用构成;否则,返回NULL
	 */
	public CostTab getOwnerCostTab()
	{
		// Walks up the owner chain and stops at the first CostTab, not only the direct owner.
		CostTab ct = null;
		CalcCostItem cci = this;
		IBaseItem res = cci.getOwner();
		boolean flag = true;
		while (flag && (res != null))
		{
			if (res instanceof CostTab)
			{
				ct = (CostTab)res;
				flag = false;
			}
			res = res.getOwner();		
		}
		return ct;		
	}
	
	/**
	 * 判断算费项目的费率是否被修改过
	 * @return 对算费项目的费率进行了修改,则返回TRUE;否则,返回FALSE
	 */
	public boolean isRateModified()
	{
		// Differences under 1e-6 count as unmodified.
		if (Math.abs(this.rate - this.defaultRate) >= 1e-6) return true;
		return false;
	}

	/**
	 * 获取工作内容
	 * @return
	 */
	public String getWorkContent() {
		return this.workContent;
	}
	
	/**
	 * 设置工作内容
	 * @param workContent
	 */
	public void setWorkContent( String workContent ) {
		this.workContent = workContent;
	}	
	
	/**
	 * 设置算费项目的所属对象,并重置ID
	 * @param anOwner 所属对象
	 */
	@Override
	public void setOwner( IBaseItem anOwner )
	{
		// The id is reset to -1 on every owner change.
		this.setId(-1L);
		super.setOwner( anOwner);
	}
	
	/**
	 * 获取造价控制的总造价
	 * @return 总造价
	 */
	public double getCtrlTotal()
	{
		return ctrlTotal;
	}
	
	/**
	 * 设置造价控制的总造价
	 * @param ctrlTotal 总造价
	 */
	public void setCtrlTotal(double ctrlTotal)
	{
		this.ctrlTotal = ctrlTotal;
	}
	
	/**
	 * 获取造价控制的总造价系数
	 * @return 总造价系数
	 */
	public double getTotalCtrlRate()
	{
		// Example: total 330, ctrlTotal 300 gives 1.1, rounded to four places; near-zero ctrlTotal
		// yields 0.
		if(Math.abs(this.ctrlTotal) > 1e-7  ) 
		{
			return FuncMath.roundFloatTo(this.getTotal() / this.ctrlTotal, -4);
		}
		return 0;
	}

	/**
	 * 对造价控制数据进行赋值
	 */
	public void assignCtrlPriceData()
	{
		ctrlTotal = this.getTotal(); 
	}
	
	/**
	 * 生成自身的拷贝
	 * @return 自身的拷贝
	 */
	@Override
	public CalcCostItem clone() throws CloneNotSupportedException 
	{
		CalcCostItem costItem = (CalcCostItem)super.clone();
		// The copy gets id -1 and its own expression, so editing one does not affect the other's
		// base.
		costItem.setId(-1);
		if(baseExpression != null)	costItem.baseExpression = baseExpression.clone();
		return costItem;
	}	
	
	/**
	 * 获取基值表达式的值
	 * @return 基数的值
	 */
	public double getBaseValue(){
		if(baseExpression == null) return 0;
		return baseExpression.getValue();
	}
	
	@Override
	public void beforeDelete( BaseItem sender )
	{
		super.beforeDelete(sender);
		// Deleting or inserting an item changes the table's ordering, so it is marked for
		// resorting.
		CostTab costTab = this.getOwnerCostTab();
		if(costTab!=null) costTab.markResort();
	}
	
	@Override
	public void afterInsert(BaseItem sender) {
		super.afterInsert(sender);
		CostTab costTab = this.getOwnerCostTab();
		if(costTab!=null) costTab.markResort();
	}
	
	public String getXMTZ(){
		// Stored as the extended property "xmtz", like jsgz below.
		return this.getExtendPropValue("xmtz");
	}
	
	public void setXMTZ(String xmtz){
		this.setExtendPropValue("xmtz", xmtz);
	}
	
	/**
	 * 计算规则
	 * @return 计算规则
	 */
	public String getJSGZ(){
		return this.getExtendPropValue("jsgz");
	}
	
	public void setJSGZ(String jsgz){
		this.setExtendPropValue("jsgz", jsgz);
	}
	
}
