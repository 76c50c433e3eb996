/*
 * Applies the common filter dialog to a grid under the "EQUIP_FILTER" store key. On OK it saves
 * each filled row's sign and value to the project parameters and deletes the entries for empty
 * rows. It also builds an EquipmentGridFilter per filled row, tied to the current cost item's id,
 * and swaps them into the viewer before the base class writes the summary.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.equipment.EquipmentFilter;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Shell;

public class EquipmentCompositeGridFilterDialog extends CommonGridFilterDialog {
	private CostItem currentCostItem;

	public EquipmentCompositeGridFilterDialog(Shell parentShell, Project project, GridTreeViewer gridTreeViewer, CostItem currentCostItem) {
		super(parentShell, project, gridTreeViewer, "EQUIP_FILTER");
		this.currentCostItem = currentCostItem;
	}

	public EquipmentCompositeGridFilterDialog(Shell parentShell, Project project, GridTreeViewer gridTreeViewer, CostItem currentCostItem, String priceText) {
		super(parentShell, project, gridTreeViewer, "EQUIP_FILTER", priceText);
		this.currentCostItem = currentCostItem;
	}

	/**
	 * The left of the operator tuple (the sign text) is what gets saved, for initUIData to restore
	 * later; the right is the compare operation the filter applies.
	 */
	@Override
	protected void okPressed() {
		List<EquipmentGridFilter> filters = new ArrayList<EquipmentGridFilter>();
		for(FilterModel model : models) {
			Tuple<String, ValueComparatorFilter.CompareOperate> tuple = model.getOperator();
			String fieldName = model.getFieldName();
			Double value = model.getTextValue();
			if(value == null) {
				this.projectParam.removeFilterStoreItem(filterType,fieldName);
				continue;
			}
			else {
				projectParam.addFilterStoreItem(filterType, fieldName,new Tuple<String, Double>(tuple.left(), value));
			}
			EquipmentGridFilter filter = createFilter(fieldName, value, tuple.right());
			filters.add(filter);
		}
		addFilters2Grid(filters);
		super.okPressed();
	}

	/**
	 * 添加过滤到表格中
	 * @param filters
	 */
	private void addFilters2Grid(List<EquipmentGridFilter> filters) {
		// With no filters yet, the new ones are simply added; otherwise every filter that is not
		// an EquipmentFilter is removed first.
		ViewerFilter[] oldFilters = this.gridTreeViewer.getFilters();
		
		if(CollectionUtil.isEmpty(oldFilters)) {
			for(EquipmentGridFilter filter : filters) {
				this.gridTreeViewer.addFilter(filter);
			}
			return;
		}
		
		for(ViewerFilter oldFilter : oldFilters) {
			if(!(oldFilter instanceof EquipmentFilter)) {
				this.gridTreeViewer.removeFilter(oldFilter);
			}
		}
		
		// The grid selection is cleared before the new filters are added, so no selection is kept
		// on rows the new filters may hide.
		this.gridTreeViewer.getGrid().deselectAll();
		
		for(EquipmentGridFilter filter : filters) {
			this.gridTreeViewer.addFilter(filter);
		}
		
	}

	/**
	 * Each filter holds one field name, base value and operation, bound to the id of the cost item
	 * given at construction.
	 */
	private EquipmentGridFilter createFilter(String propName, Double baseValue, ValueComparatorFilter.CompareOperate operate) {
		EquipmentGridFilter result = new EquipmentGridFilter(this.currentCostItem.getId());
		result.setFilter(propName, baseValue, operate);
		return result;
	}
	
	
}
