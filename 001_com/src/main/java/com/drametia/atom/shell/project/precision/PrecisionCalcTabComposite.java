/*
 * Section titled 计算参数 that builds a CalcTabComposite for the project inside a one-column area.
 * getCalcTabComposite returns it, or null before createContentArea has run.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;

import org.eclipse.swt.widgets.Composite;

public class PrecisionCalcTabComposite extends ParamConfigContentItemComposite {
	
	private CalcTabComposite calcTabComposite;
	
	public PrecisionCalcTabComposite(Composite parent,Project project) {
		super(parent,"计算参数",project);
	}
	
	protected void createContentArea() {
		Composite parent = createNumColumnsComposite(1, compContent);
		calcTabComposite = new CalcTabComposite(parent, project);
	}

	public CalcTabComposite getCalcTabComposite() {
		return calcTabComposite;
	}
}
