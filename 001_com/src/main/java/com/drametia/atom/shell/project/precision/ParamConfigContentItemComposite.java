/*
 * Base for each titled section of the parameter dialog. It gives the inherited compContent a
 * one-column layout with margins 10, 10, 15, 5, stores the project, then calls createContent.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.setting.SettingContentItemCompusite;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class ParamConfigContentItemComposite extends SettingContentItemCompusite {
	
	protected Project project;

	/**
	 * @param parent
	 * @param menuName
	 * @param project
	 */
	public ParamConfigContentItemComposite(Composite parent,String menuName,Project project) {
		super(parent, SWT.NONE, menuName, false);
		
		GridLayoutFactory.fillDefaults().extendedMargins(10, 10, 15, 5).numColumns(1).applyTo(compContent);
		// The project is assigned before createContent, so content built during that call sees it
		// instead of null.
		this.project=project;
		
		createContent();
	}

}
