/*
 * ZDJE project cost tab: sets its table scheme and builds the grid with the ZDJE summary part,
 * passing itself as its owner.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

public class SLZDJEFlatCostTabComposite extends SLProjectFlatCostTabComposite {

    public SLZDJEFlatCostTabComposite(Composite parent, int style, String costTabCode) {
        super(parent, style, costTabCode);
    }

    @Override
    protected String getSchemeName() {
        return "SL_ZDJECostTabTableScheme.xml";
    }

    @Override
    protected SLSumFlatCostTabMainComposite createMainCostTabPart(Composite parent) {
        return new SLZDJESumFlatCostTabMainComposite(parent, getSchemeName(), this);
    }
}
