/*
 * Builds the step-cost flat cost tab: the parent gets the step-cost tab type name, and the main
 * part is a PSEditStepCostTabMainComposite loaded from the audit step-cost table scheme file.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

/**
 * 步骤输入
 *
 */
public class PSEditStepCostFlatCostTabComposite extends FlatCostTabComposite {

    public PSEditStepCostFlatCostTabComposite(final Composite parent, final int style) {
        super(parent, style, UnitCostTabType.CostTabType.STEP_COST.getName());
    }

    protected FlatCostTabMainComposite createMainCostTabPart(final Composite parent) {
        return new PSEditStepCostTabMainComposite(parent, "auditStepCostTabTableScheme.xml"); //$NON-NLS-1$
    }
}
