/*
 * Combo of report schemes that marks user-defined schemes, meaning those not flagged as system,
 * with a special colour and an icon. A selection change is passed on to the report composite's
 * controller.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.quota.composite.AbstractTableComboComposite;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ReportSchemeTableCombo extends AbstractTableComboComposite {

	private ReportComposite rptComposite;
	
	public ReportSchemeTableCombo(Composite parent, ReportComposite rptComposite, int style) {
		super(parent, style);
		this.rptComposite = rptComposite;
	}
	
	@Override
	public boolean isSpecItem(Object data) {
		// Data that is not a ReportSchemeItem is never special and is shown as an empty string.
		if(data instanceof ReportSchemeItem)
		return !((ReportSchemeItem)data).isSystemed();
		return false;
	}
	
	@Override
	public String getDisplayText(Object data) {
		if(data instanceof ReportSchemeItem)
		return ((ReportSchemeItem)data).getName();
		return "";
	}
	
	@Override
	public Color getSpecialColor(Object data) {
		// Returns pure blue (0, 0, 255) whatever data is passed.
		return ResourceManager.getColor(0, 0, 255);
	}
	
	@Override
	public Image getTableItemImg(Object data) {
		if(isSpecItem(data))
		return ResourceManager.getImage("icons/rptuser.png");
		return null;
	}

	@Override
	public void doSelectionChange() {
		rptComposite.getReportCompositeCtrl().doReportSchemeChange();
	}

}
