/*
 * Holds one labour price-difference row. During afterCalc it pulls its base and total by code from
 * its owner's script values. Its unit price is either derived as total divided by base or kept as
 * the user entered it, and the autoCalcPriceDiff flag chooses between the two. setPrice turns that
 * flag off when a manual price really changes, and setAutoCalcPriceDiff can turn it back on.
 * Decimal places for base, price and total come from project parameters, with keys prefixed by
 * getPrefix.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;

/**
 * <CostDetailItem>
 * 			<font color=red>人工差价</font>合计 item，记录人工调差后的基数、单价及金额。
 */
@SuppressWarnings("serial")
public class RGPriceDiffSumItem extends CostDetailItem {
	
	/**
	 * 调差后基数小数位数的字典键（可带XM_前缀）
	 */
	public static final String PRE_BASE_KEY = "PDS_PRE_BASE";
	
	/**
	 * 人工调差后单价小数位数的字典键（可带XM_前缀）
	 */
	public static final String PRE_PRICE_KEY = "PDS_PRE_PRICE";
	
	/**
	 * 人工调差后金额小数位数的字典键（可带XM_前缀）
	 */
	public static final String PRE_TOTAL_KEY = "PDS_PRE_TOTAL";
	
	/**
	 * 调差后基数 
	 */
	private double base;
	
	/**
	 * 调差后单价
	 */
	private double price;
	
	/**
	 * 是否自动计算人工差价，默认true
	 */
	private boolean autoCalcPriceDiff = true;
	
	/**
	 * 项目级小数位数字典键前缀，父层级费用标识为XMRGFJC时使用
	 */
	public static final String XM_JC_PREFIX = "XM_";

	public double getBase() {
		return base;
	}

	public void setBase(double base) {
		this.base = base;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		IBaseItem root = getRoot();
		//默认小数位数：2
		int dec = 2;
		// Only a Project root supplies the decimal count; under any other root the default of 2 is
		// kept.
		if (root instanceof Project) {
			//XM_PDS_PRE_PRICE | PDS_PRE_PRICE
			dec = ((Project) root).getProjectParam().getIntParam(getPrefix() + PRE_PRICE_KEY);
		}
		//四舍五入(有差异才更新)
		double val = FuncMath.roundFloatTo(price, dec);
		// The comparison uses the rounded value, so an input that rounds to the stored price, such
		// as 3.141 against a stored 3.14 with 2 decimals, changes nothing and leaves auto
		// calculation on.
		if (Math.abs(val - this.price) > 1.0E-6D) {
			this.price = val;
			// A real manual change disables auto calculation, so the next afterCalc keeps this
			// price instead of recomputing it from total and base.
			this.autoCalcPriceDiff = false;
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public boolean isAutoCalcPriceDiff() {
		return autoCalcPriceDiff;
	}

	public void setAutoCalcPriceDiff(boolean autoSum) {
		if (autoSum != this.autoCalcPriceDiff) {
			this.autoCalcPriceDiff = autoSum;
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}
	
	@Override
	public Double getValueByName(String name) {
		// Names are resolved by the owner's script; when the owner is not an IScript this returns
		// null, which afterCalc treats as 0.
		IBaseItem baseItem = getOwner();
		if(baseItem instanceof IScript){
			return ((IScript)getOwner()).getValueByName(name);
		}
		return null;
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		String prefix = getPrefix();
		int decBase = projParam.getIntParam(prefix + PRE_BASE_KEY);
		int decPrice = projParam.getIntParam(prefix + PRE_PRICE_KEY);
		int decTotal = projParam.getIntParam(prefix + PRE_TOTAL_KEY);
		/*
		 * 人工调差后基数名称(IScript.getValueByName)：JCQ_Code；
		 * 人工调差后总金额名称(IScript.getValueByName)：JCT_Code；
		 * 自动计算时根据总额、基数计算单价，否则保留用户输入的单价；
		 * 最终金额 = 基数 × 单价。
		 */
		String baseTag = "JCQ_" + getCode();
		String totalTag = "JCT_" + getCode();
		Double baseVal = getValueByName(baseTag);
		Double totalVal = getValueByName(totalTag);
		// Missing values count as 0. The total set here is temporary and only feeds calcPrice
		// before being recomputed below.
		this.base = (baseVal == null) ? 0 : baseVal;
		setTotal((totalVal == null) ? 0 : totalVal);
		if (this.autoCalcPriceDiff) {
			calcPrice(decPrice);
		}else{
			//用户直接修改单价
			price = FuncMath.roundFloatTo(price, decPrice);
		}
		this.base = FuncMath.roundFloatTo(base, decBase);
		// The final total is always rebuilt from the rounded base and price: base 3 with a fetched
		// total of 100 gives price 33.33 at 2 decimals and a total of 99.99.
		setTotal(FuncMath.multiply(this.base, this.price, decTotal));
		setCalced(true);
		return 0;
	}
	
	/**
	 * 获取项目级小数位数字典键前缀。<br>
	 * 如果父层级费用标识为：XMRGFJC，则返回XM_，否则为空字符串
	 * @return 前缀
	 */
	public String getPrefix(){
		IBaseItem owner = getOwner();
		// The XM_ prefix is chosen only when the owning sum carries the project-level fee tag; any
		// other owner gets no prefix.
		if(owner instanceof RGPriceDiffSum){
			RGPriceDiffSum sum = (RGPriceDiffSum)owner;
			return "XMRGFJC".equals(sum.getFeeTag()) ? XM_JC_PREFIX : "";
		}
		return "";
	}

	/**
	 * 计算人工调差后单价
	 * @param decPrice 单价小数位数
	 */
	public void calcPrice(int decPrice){
		// A base within 1e-6 of zero would make total divided by base meaningless, so price and
		// total are both zeroed instead.
		if(Math.abs(this.base) < 1.0E-6D){
			this.price = 0D;
			setTotal(0D);
		}else{
			this.price = FuncMath.roundFloatTo(getTotal() / base, decPrice);
		}
	}
	
	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// Creates this item's audit record on the first notification that finds none, then
		// forwards the notification as usual.
		if(this.getAudit() == null){
			CostAuditManager.getInstance().buildAuditItem(this, false);
		}
		super.calcAuditNotify(src, msg);
	}
	
}
