/*
 * Step cost-table grid whose FlatCalcCostItem cells are handled by the SL data viewer.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

public class SLStepCostTabMainComposite extends StepCostTabMainComposite {
    public SLStepCostTabMainComposite(Composite parent, String schemeName) {
        super(parent, schemeName);
    }

    @Override
    protected void initCostItemDataViewer() {
        calcCostItemDataViewer = new SLCalcCostItemDataViewer(this);
    }
}
