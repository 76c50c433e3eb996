/*
 * Colors survey grid cells by item: group items are grey, read-only items use the grid's
 * non-editable background, and all other items fall back to the default provider.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class SurveyColumnLabelProvider extends DefaultColumnLabelProvider {

	public SurveyColumnLabelProvider(String fieldName,
			Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public Color getBackground(Object element) {
		// Elements must be TreeNodes whose data is a SurveyItem; any other element fails the cast.
		TreeNode node=(TreeNode)element;
		SurveyItem item=(SurveyItem)node.getData();
		// The group check comes first, so a read-only group is still shown grey.
		if(SurveyItem.ClassType.GROUP==item.getClassType()){
			return ResourceManager.getColor(195, 195, 195);
		}
		
		if(item.isReadOnly()){
			return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
		}
		return super.getBackground(element);
	}
	
	
}
