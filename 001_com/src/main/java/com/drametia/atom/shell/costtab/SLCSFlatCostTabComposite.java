/*
 * Cost table composite that picks its main part by cost table type: a step table for STEP_COST,
 * and a summary flat table for any other type. Both read the same scheme file.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

/**
 * <p>Description: 单项或单位工程造价表！<p>
 *
 */
@SuppressWarnings("rawtypes")
public class SLCSFlatCostTabComposite extends CSFlatCostTabComposite {

	/**
	 * 构造方法.
	 * @param parent
	 * @param style
	 */
	public SLCSFlatCostTabComposite(final Composite parent, final int style) {
		super(parent, style);
	}

	/**
	 * 主界面！
	 */
	@Override
	protected FlatCostTabMainComposite createMainCostTabPart(final Composite parent) {
		if (UnitCostTabType.CostTabType.STEP_COST == costTabType) {
			return new SLStepCostTabMainComposite(parent, "SL_auditStepCostTabTableScheme.xml");
		}
		return new SLSumFlatCostTabMainComposite(parent, "SL_auditStepCostTabTableScheme.xml");
	}
}
