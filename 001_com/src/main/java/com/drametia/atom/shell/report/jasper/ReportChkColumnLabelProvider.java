/*
 * Shows a Boolean cell value as the GridItem's check box and blanks the cell text; a value that is
 * not Boolean leaves the check state as it is, and the background comes from
 * ReportColumnLabelProvider.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * Report Grid  colum show
 *
 */

public class ReportChkColumnLabelProvider extends ReportColumnLabelProvider {

	public ReportChkColumnLabelProvider(String fieldName,
			Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}


	public void update(ViewerCell cell) {
		
		super.update(cell);
		
		cell.setText("");
		Object value=getCellValue(cell.getElement());
		if(  value instanceof Boolean)
		{
			Boolean isSelect=(Boolean)value;
			// Uses the visual index, which differs from the column index once columns have been
			// reordered.
			if(isSelect)
				((GridItem)cell.getItem()).setChecked( cell.getVisualIndex(),true);   
			else
				((GridItem)cell.getItem()).setChecked( cell.getVisualIndex(), false); 
		}
	}

	
}
