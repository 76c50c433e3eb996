/*
 * A sum cost-tab panel whose controller, after formatting an expression, asks the project panel
 * passed to the constructor to refresh its UI.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.util.ExpressionFormat;

import org.eclipse.swt.widgets.Composite;

public class SLCBFSumFlatCostTabMainComposite extends SLSumFlatCostTabMainComposite{
	private SLProjectFlatCostTabComposite slProjectFlatCostTabComposite;
	public SLCBFSumFlatCostTabMainComposite(Composite parent, String schemeName, SLProjectFlatCostTabComposite slProjectFlatCostTabComposite) {
		super(parent, schemeName);
		this.slProjectFlatCostTabComposite = slProjectFlatCostTabComposite;
	}

	@Override
	public void iniCostTabCtrl() {
		compositeCtrl = new FlatCostTabCompositeCtrl(this, GRID_SCHEME) {
			@Override
			public void formatExpression(ExpressionFormat.FormatType formatType) {
				super.formatExpression(formatType);
				// When no project panel was given, the formatting still runs but no refresh is
				// requested.
				if(slProjectFlatCostTabComposite == null) return;
				slProjectFlatCostTabComposite.notifyUpdateUI();
			}
		};
	}
}
