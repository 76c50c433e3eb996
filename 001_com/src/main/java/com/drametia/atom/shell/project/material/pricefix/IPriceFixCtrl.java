/*
 * Controller view of a price fix editor: it gives access to the project, the current rows, the
 * template combo and the current template name, lets callers switch templates, and refreshes the
 * editor.
 */
package com.drametia.atom.shell.project.material.pricefix;

import com.drametia.atom.cost.business.project.Project;

import java.util.List;

import org.eclipse.swt.widgets.Combo;

public interface IPriceFixCtrl {

	public Project getProject();
	
	public List<Object> getCurrentData();
	
	public Combo getCmbStandard();
	
	public String getCurPriceFixName();
	
	public void setCurPriceFixName(String name, boolean refreshTip);
	
	public void updateCom();
}
