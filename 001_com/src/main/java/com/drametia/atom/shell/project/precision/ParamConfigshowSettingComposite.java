/*
 * Section titled 显示设置 that builds a ShowSettingComposite for the project inside a one-column area.
 * getShowSettingComposite returns it, or null before createContentArea has run.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;

import org.eclipse.swt.widgets.Composite;

public class ParamConfigshowSettingComposite extends ParamConfigContentItemComposite {
	
	private ShowSettingComposite showSettingComposite;
	
	public ParamConfigshowSettingComposite(Composite parent,Project project) {
		super(parent,"显示设置",project);
	}
	
    protected void createContentArea() {
		Composite parent = createNumColumnsComposite(1, compContent);
		showSettingComposite = new ShowSettingComposite(parent, project);
	}

	public ShowSettingComposite getShowSettingComposite() {
		return showSettingComposite;
	}

}
