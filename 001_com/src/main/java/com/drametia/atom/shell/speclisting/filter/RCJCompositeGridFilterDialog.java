/*
 * Filter dialog for material rows under one cost item, stored under RCJ_FILTER in the project's
 * filter store. On OK it saves each field's symbol and bound and builds an RCJGridFilter for each
 * filled-in field. These replace the grid's existing RCJGridFilter instances, and filters of other
 * types stay in place.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Shell;

public class RCJCompositeGridFilterDialog extends CommonGridFilterDialog {

	/**
	 * Cost item whose id every created filter uses to read quantities, so it must be non-null by
	 * the time OK is pressed.
	 */
	private CostItem currentCostItem;

	public RCJCompositeGridFilterDialog(Shell parentShell, Project project, GridTreeViewer gridTreeViewer,
			CostItem costItem) {
		super(parentShell, project, gridTreeViewer, "RCJ_FILTER");
		this.currentCostItem = costItem;
	}

	@Override
	protected void okPressed() {
		List<RCJGridFilter> filters = new ArrayList<>();
		for (FilterModel model : models) {
			Tuple<String, ValueComparatorFilter.CompareOperate> tuple = model.getOperator();
			String fieldName = model.getFieldName();
			Double value = model.getTextValue();
			// A blank bound removes this field's saved setting and adds no filter for it.
			if (value == null) {
				projectParam.removeFilterStoreItem(filterType, fieldName);
				continue;
			}
			projectParam.addFilterStoreItem(filterType, fieldName, new Tuple<>(tuple.left(), value));
			filters.add(createFilter(fieldName, value, tuple.right()));
		}
		addFilters2Grid(filters);
		super.okPressed();
	}

	private void addFilters2Grid(List<RCJGridFilter> filters) {
		ViewerFilter[] oldFilters = gridTreeViewer.getFilters();
		// Only RCJGridFilter instances are removed; unlike the listing dialog, there is no
		// empty-row setting to keep.
		if (!CollectionUtil.isEmpty(oldFilters)) {
			for (ViewerFilter oldFilter : oldFilters) {
				if (oldFilter instanceof RCJGridFilter)
					gridTreeViewer.removeFilter(oldFilter);
			}
		}
		gridTreeViewer.getGrid().deselectAll();
		for (RCJGridFilter filter : filters)
			gridTreeViewer.addFilter(filter);
	}

	private RCJGridFilter createFilter(String fieldName, Double baseValue, ValueComparatorFilter.CompareOperate operate) {
		RCJGridFilter result = new RCJGridFilter(currentCostItem.getId());
		result.setFilter(fieldName, baseValue, operate);
		return result;
	}

}
