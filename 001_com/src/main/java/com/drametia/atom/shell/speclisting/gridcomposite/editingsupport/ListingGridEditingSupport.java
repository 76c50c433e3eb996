/*
 * Base editing support for the listing grid. It blocks edits on locked listings, and after the
 * data viewer stores a value it refreshes as much of the tree as the viewer's RefreshType calls
 * for. Whole-table refreshes of cost items are handed to ListingGridRefreshUtil.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * 清单专用的表格编辑组件
 */
public class ListingGridEditingSupport extends DefaultEditingSupport {
	/**
	 * Taken from the root of the first edited cost item and kept afterwards; setProject can
	 * replace it.
	 */
	private Project project;

	public ListingGridEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, fieldName, mapDataViewers);
	}

	public boolean canEdit(Object element) {
		if(element instanceof Listing){
			// A locked listing is never editable, whatever the base class says.
			return CheckCellEditable.isListingLock(element) ? false : super.canEdit(element);
		}
		return super.canEdit(element);
	}
	
	public void setValue(Object element, Object value) {
		if (element == null) {
			return;
		}
		// With no element, or no data viewer for the element's class, the edit is ignored.
		AbstractDataViewer dataViewer = getDataViewer(element.getClass());
		if (dataViewer == null) {
			return;
		}
		AbstractDataViewer.RefreshType refreshType = dataViewer.setFieldValue(element, getFieldName(), value);
		// Refresh scope follows what the data viewer reports. NONE and CELL update only this
		// column's cell, and ROW refreshes the row. TABLE refreshes the owner chain or the
		// whole tree.
		switch (refreshType) {
		case NONE:
		case CELL:
			this.getViewer();
			gridTreeViewer.update(element, new String[] { getFieldName() });
			break;
		case ROW:
			this.grid.deselectAll();
			gridTreeViewer.refresh(element);
			break;

		case TABLE:
			this.grid.deselectAll();
			
			if(element instanceof CostItem){
				CostItem costItem = (CostItem)element;
				//根据项目的计价方式来刷新视图
				iniProject(costItem);
				// The project's pricing type chooses how ListingGridRefreshUtil walks up the
				// owners. A missing project counts as not quota-priced.
				ListingGridRefreshUtil.refreshGrid(costItem, gridTreeViewer, project != null && project.isQuotaPricingType());
			}else if(element instanceof GridItemCreator){
				// 刷新整颗树
				gridTreeViewer.refresh();
			} else {
				gridTreeViewer.refresh(element);
			}
			// For these three fields a Selection event is fired after the refresh, so grid
			// selection listeners run again.
			if(StringUtil.sameStr("calcUnit", getFieldName())||StringUtil.sameStr("calcType", getFieldName())||StringUtil.sameStr("price", getFieldName())){
				grid.notifyListeners(SWT.Selection, new Event());
			}
			break;
		default:
			break;
		}
	}

	private void iniProject(CostItem costItem) {
		// Only the first call sets the project, and only when the item's root is a Project.
		if(project == null){
			IBaseItem root = costItem.getRoot();
			if(root instanceof Project){
				project = (Project)root;
			}
		}
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
