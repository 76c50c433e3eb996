/*
 * Summary composite for this cost tab that uses SL_CostTabTableScheme.xml and builds its main part
 * as SLKCSumFlatCostTabMainComposite, so the summary gets that class's limits on adding items.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

/**
 * 勘察费汇总表
 */
public class SLKCSJFFlatCostTabComposite extends SLProjectFlatCostTabComposite {
	
	public SLKCSJFFlatCostTabComposite(Composite parent, int style, String costTabCode) {
		super(parent, style, costTabCode);
	}

	@Override
	protected String getSchemeName() {
		return "SL_CostTabTableScheme.xml";
	}


	@Override
	protected SLSumFlatCostTabMainComposite createMainCostTabPart(Composite parent) {
		// Passes the same scheme name that getSchemeName returns to the main part.
		return new SLKCSumFlatCostTabMainComposite(parent, getSchemeName());
	}

}
