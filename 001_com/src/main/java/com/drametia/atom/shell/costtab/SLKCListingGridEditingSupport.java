/*
 * Decides which cells can be edited. On the blank creator row only the name and XMNR cells can be
 * edited, because those are the fields SLKCListingCreatorDataViewer copies into a new listing.
 * Every cell of any other row is editable.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 勘察费模拟清单表格的编辑支持类
 */
public class SLKCListingGridEditingSupport extends DefaultEditingSupport {

	public SLKCListingGridEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, fieldName, mapDataViewers);
	}
	
	@Override
	public boolean canEdit(Object element) {
		final String fieldName = getFieldName();
		// Other fields on the creator row would have no field to fill on the new listing.
		if (element instanceof GridItemCreator) {
			if ("name".equals(fieldName)) {
				return true;
			}
			if ("XMNR".equals(fieldName)) {
				return true;
			}
			return false;
		}
		return true;
	}

}
