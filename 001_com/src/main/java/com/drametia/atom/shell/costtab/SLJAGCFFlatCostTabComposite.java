/*
 * A variant of the project cost table that loads its grid from SL_CostTabTableScheme.xml and
 * builds its main part as SLJASumFlatCostTabMainComposite, passing that scheme name on.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

public class SLJAGCFFlatCostTabComposite extends SLProjectFlatCostTabComposite {

	public SLJAGCFFlatCostTabComposite(Composite parent, int style, String costTabCode) {
		super(parent, style, costTabCode);
	}

	@Override
	protected String getSchemeName() {
		return "SL_CostTabTableScheme.xml";
	}

	@Override
	protected SLSumFlatCostTabMainComposite createMainCostTabPart(Composite parent) {
		return new SLJASumFlatCostTabMainComposite(parent, getSchemeName());
	}
}
