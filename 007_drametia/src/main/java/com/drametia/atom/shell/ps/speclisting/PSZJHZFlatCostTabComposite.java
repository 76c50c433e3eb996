/*
 * Builds the total-price summary cost table, whose main area is a PSSumFlatCostTabMainComposite
 * with its default settlement scheme.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.shell.costtab.FlatCostTabComposite;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.UnitCostTabType;

import org.eclipse.swt.widgets.Composite;

/**
 * @ClassName: PSZJHZFlatCostTabComposite
 * @Description: 总价汇总费用表，主区域使用PSSumFlatCostTabMainComposite
 */
public class PSZJHZFlatCostTabComposite extends FlatCostTabComposite {

    /**
     * @param parent parent
     * @param style style
     */
    public PSZJHZFlatCostTabComposite(Composite parent, int style) {
        // The TOTLA_COST type name tells the parent which cost table type this is.
        super(parent, style, UnitCostTabType.CostTabType.TOTLA_COST.getName());
    }
    
    /*
     * (non-Javadoc)
     * @see com.drametia.atom.shell.costtab.FlatCostTabComposite#createMainCostTabPart(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected FlatCostTabMainComposite createMainCostTabPart(Composite parent) {
        // Factory hook: the one-argument constructor applies the psCostTabTableScheme.xml scheme.
        return new PSSumFlatCostTabMainComposite(parent);
    }
}
