/*
 * Wizard page whose control is a SetMateSumTypeComposite, created when the wizard calls
 * createControl; the page keeps no reference to it.
 */
package com.drametia.atom.shell.yjba17v2_0;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SetMateSumTypePage extends WizardPage{

	private static final String PAGENAME = "MATETAG";
	public SetMateSumTypePage() {
		super(PAGENAME, "设置材料统计类别", null);
		setDescription("设置材料的统计类别后，备案文件会自动将相应的材料汇总到指标分析中。");
	}

	@Override
	public void createControl(Composite parent) {
		SetMateSumTypeComposite sumMateComposite = new SetMateSumTypeComposite(parent);
		setControl(sumMateComposite);
	}
}
