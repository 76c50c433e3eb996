/*
 * Holds one quota's share of a listing's quantity: a coefficient, given as a number or as an
 * expression, scales either the listing's given quantity or the quota's own quantity. A fixed
 * adjusted quantity, when set, overrides that product. getResultQty reads these fields in priority
 * order and returns the result as text.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

public class QuotasOfSameListing implements Cloneable {

	private Quota quota;
	private Expression expCoef;
	private Double coef;
	private Double adjQty;
	private Double orgListingQty;
	private boolean isListingQty = true;     //系数调整 true=按给定量*系数  false=按定额量*系数
	private boolean adjustCoef =false;
    private boolean adjustExpr =false;

	
	public Double getCoef() {
		return coef;
	}
	/**
	 * The expression is rounded to 5 places with no context, and its value is copied into coef
	 * only for non-empty text; empty text leaves the earlier coef in place.
	 */
	public void setExpCoef(String value) {
		this.expCoef.setExpr(value);
		this.expCoef.roundCalc(null, 5);
		if(!StringUtil.isStringEmptyOrNull(value))
		{
		    this.setCoef(this.expCoef.getValue());
		}
	}
	public Quota getQuota() {
		return quota;
	}
	public void setQuota(Quota quota) {
		this.quota = quota;
	}
	public Double getAdjQty() {
		return adjQty;
	}
	public void setAdjQty(Double adjQty) {//同一份清单内的不同工程量系数，调整数量按设置的精度四舍五入
		// Rounding depends on getPrecision, which reads the quota's root, so the quota must be set
		// before this is called.
		String formValue = FormatUtil.formatDecimal(adjQty,getPrecision());
		this.adjQty = Double.valueOf(formValue);
	}
	public Expression getExpCoef() {
		return expCoef;
	}
	public String getCoefExprStr() {
		return this.expCoef.getExpr();
	}
	public void setExpCoef(Expression expCoef) {
		this.expCoef = expCoef;
	}
	public QuotasOfSameListing() {
		super();
		this.expCoef = new Expression();
		this.expCoef.setValue(1.0);
	}
	
	public void setCoef(Double coef) {
		this.coef = coef;
	}
	
	public Double getOrgListingQty() {
		return orgListingQty;
	}
	public void setOrgListingQty(Double orgListingQty) {
		this.orgListingQty = orgListingQty;
	}
	
	public boolean isListingQty() {
		return isListingQty;
	}
	public void setListingQty(boolean isListingQty) {
		this.isListingQty = isListingQty;
	}
	public boolean isAdjustCoef() {
		return adjustCoef;
	}
	public void setAdjustCoef(boolean adjustCoef) {
		this.adjustCoef = adjustCoef;
	}
	public boolean isAdjustExpr() {
		return adjustExpr;
	}
	public void setAdjustExpr(boolean adjustExpr) {
		this.adjustExpr = adjustExpr;
	}
	public String getResultQty()
	{
		// The adjusted quantity wins over any coefficient; without it and without a quota the
		// result is empty text.
		if(this.getAdjQty() != null)
		{
		    return String.valueOf(this.getAdjQty());
		}
		if(quota == null)
		{
		    return "";
		}
		Double qty = null;
		if(this.isListingQty())
		{
		    if(this.getCoef() == null)
		    {
		        return String.valueOf(this.orgListingQty);
		    }
		    // Example: a given quantity of 10 with coefficient 1.5 yields "15.0"; with no
		    // coefficient the unscaled quantity is returned.
		    qty = this.orgListingQty * this.getCoef();
		}
		else
		{
		    if(this.getCoef() == null)
		    {
		        return String.valueOf(this.quota.getQty());
		    }
		    qty = this.quota.getQty() * this.getCoef();
		}
		
		return String.valueOf(qty);
	}
	
	private int getPrecision()//非工程下的定额精度固定为2
	{
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project)){
			return 2;
		}
		// Inside a project the precision comes from the project parameters for the quota's "Qty"
		// field.
		Project prj = (Project)root;
		return prj.getProjectParam().getPrecision(quota, "Qty");
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
	    // Object.clone copies field references, so the copy shares its quota and expression
	    // objects with the original.
	    return super.clone();
	}
}
