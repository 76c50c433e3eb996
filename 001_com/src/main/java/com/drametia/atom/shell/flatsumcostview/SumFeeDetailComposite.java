/*
 * Fee detail view drawn by BaseFeeDetailComposite from its survey layout file; setInput keeps the
 * item in a field before passing it to the base class.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costlib.costitem.CostItem;

import org.eclipse.swt.widgets.Composite;

/**
 * 汇总规费信息界面<br>
 *
 */
public class SumFeeDetailComposite extends BaseFeeDetailComposite {
	private static final String FEE_SURVEY_NAME = "FullFeeDetaiSurvey.xml";
	private CostItem costItem;
	public SumFeeDetailComposite(Composite parent) {
		super(parent, FEE_SURVEY_NAME);
	}
	@Override
    public void setInput(CostItem costItem) {
		this.costItem = costItem;
		super.setInput(costItem);
	}
	
}
