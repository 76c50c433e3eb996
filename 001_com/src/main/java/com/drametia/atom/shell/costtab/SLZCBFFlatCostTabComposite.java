/*
 * ZCBF project cost tab: sets its table scheme and builds the grid with the CBF summary part,
 * passing itself as the owner.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

public class SLZCBFFlatCostTabComposite extends SLProjectFlatCostTabComposite {
    public SLZCBFFlatCostTabComposite(Composite parent, int style, String costTabCode) {
        super(parent, style, costTabCode);
    }

    @Override
    protected String getSchemeName() {
        return "SL_ZCBFCostTabTableScheme.xml";
    }

    @Override
    protected SLSumFlatCostTabMainComposite createMainCostTabPart(Composite parent) {
        return new SLCBFSumFlatCostTabMainComposite(parent, getSchemeName(), this);
    }
}
