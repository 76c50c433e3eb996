/*
 * Stores a computed subtotal as this summary row's quantity text, rounding it with the -7 decimal
 * argument.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.support.tools.FormatUtil;

/**
 * 汇总行表达式
 *
 */
public class CaptionQtyExpression extends QtyExpression {

	public CaptionQtyExpression() {
		setName("汇总");
	};

    public void setCalcValue(double calcValue) {
    	setQtyExpr(FormatUtil.roundDecimal(calcValue, -7));
    	return;
    }
	
}
