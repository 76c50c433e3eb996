/*
 * Colors rows of a report tree by kind of node. Report items get one color. Scheme items, and
 * nodes whose first child is a report item, get another. Other nodes get a color chosen by depth 1
 * to 3. Root nodes, nodes deeper than 3 and elements that are not ReportData get the default
 * color.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

/**
 * Report Grid  colum show
 *
 */

public class ReportColumnLabelProvider extends DefaultColumnLabelProvider {

	public ReportColumnLabelProvider(String fieldName,
			Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}
	
	@Override
	public Color getBackground(Object element) {
		if (!(element instanceof ReportData))
			return super.getBackground(element);
		
		ReportData rptData=(ReportData)element;	
		
		if(rptData instanceof  ReportItem)
			return ResourceManager.getColor(211, 224, 255);
		else if(rptData instanceof ReportSchemeItem)
			return ResourceManager.getColor(242, 230, 242);
		else if(!rptData.isEmpty() &&
				rptData.getItemList().get(0) instanceof ReportItem )
			return ResourceManager.getColor(242, 230, 242);
		else
		{
			// Example: a node whose parent has one more parent above it is at level 2 and gets the
			// second depth color.
			int iLevel=getLevel(rptData);		  		
			
			switch (iLevel) {
				case 1:
					return ResourceManager.getColor(231, 255, 221);
				case 2:
					return ResourceManager.getColor(236, 233, 216);		
				case 3:
					return ResourceManager.getColor(242, 230, 242);
				default:
					break;
			}		
		}			          
		 		
		return super.getBackground(element);

	}
	
	
	
	/**
	 * Counts the ancestors by walking parent links up to the root, so a root is 0 and its direct
	 * children are 1; the list is used only for its size.
	 */
	public int getLevel(ReportData rptData)
	{
		if(!rptData.hasParent()) return 0;
		 
		List<ReportData> parents=new ArrayList<ReportData>();
		while(rptData.hasParent())
		{
			ReportData parentData=rptData.getParent();
			rptData=parentData;
			parents.add(0, rptData);
		} 	  
		return parents.size();
	}
	
	
	
}
