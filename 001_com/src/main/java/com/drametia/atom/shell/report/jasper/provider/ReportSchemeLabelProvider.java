/*
 * Labels each ReportData element with its name. Any other element gets the default
 * ColumnLabelProvider text.
 */
package com.drametia.atom.shell.report.jasper.provider;

import com.drametia.atom.shell.report.jasper.data.ReportData;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class ReportSchemeLabelProvider extends ColumnLabelProvider {

	public ReportSchemeLabelProvider() {

	}
	
	@Override
	public String getText(Object element) {
		if(element instanceof ReportData){
			ReportData item = (ReportData) element;
			return item.getName();
		}

		return super.getText(element);
	}


}
