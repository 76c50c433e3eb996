/*
 * Turns a ReportData input into a flat array of the ReportItem entries that getItems collects, or
 * into an empty array when there are none; any other input is passed to CommonContentProvider.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class PrintListContentProvider extends CommonContentProvider{
	@Override
	public Object[] getElements(Object input) {
		
		if(input instanceof ReportData)
		{
		
			ReportData data=(ReportData)  input;
			List<ReportItem> items=data.getItems(data, ReportItem.class);
			if (CollectionUtil.isEmpty(items))
				return new Object[0];
			
			return items.toArray();
		}
		return super.getElements(input);
	}
}
