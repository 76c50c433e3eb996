/*
 * Cost-tab composite for step costs in the payment calculation. It passes the STEP_COST tab type
 * name to the base class and supplies a PSStepCostTabMainComposite as its main part.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.shell.costtab.FlatCostTabComposite;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.UnitCostTabType;

import org.eclipse.swt.widgets.Composite;

/**
 * @Description: 进度款计算步骤定额
 */
public class PSCSFlatCostTabComposite extends FlatCostTabComposite {
    public PSCSFlatCostTabComposite(Composite parent,int style) {
        super(parent,style, UnitCostTabType.CostTabType.STEP_COST.getName());
    }
    
    @Override
    protected FlatCostTabMainComposite createMainCostTabPart(Composite parent){
        return new PSStepCostTabMainComposite(parent);
    }
}
