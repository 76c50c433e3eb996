/*
 * Section titled 全局参数 that builds a GlobalTabComposite for the project inside a one-column area
 * and exposes it through its getter.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;

import org.eclipse.swt.widgets.Composite;

public class ParamConfigGlobalComposite extends ParamConfigContentItemComposite {
	private GlobalTabComposite globalTabComposite;
	
	
	public ParamConfigGlobalComposite(Composite parent,Project project) {
		super(parent,"全局参数",project);

	}

   
	protected void createContentArea() {
		Composite parent = createNumColumnsComposite(1, compContent);
		globalTabComposite = new GlobalTabComposite(parent, project);
	}


	/**
	 * This returns null until createContentArea has run.
	 */
	public GlobalTabComposite getGlobalTabComposite() {
		return globalTabComposite;
	}

}
