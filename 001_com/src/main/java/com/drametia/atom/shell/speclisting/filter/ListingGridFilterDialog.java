/*
 * Filter dialog for the listing grid, stored under GRPLISTING_FILTER in the project's filter
 * store. It adds a checkbox to the button bar for showing empty rows. On OK it turns each
 * filled-in field into a ListingGridFilter and saves the chosen symbol and bound for each field.
 * It then replaces the grid's filters, updating or adding a ListingGridItemCreatorFilter for the
 * empty-row setting.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ListingGridFilterDialog extends CommonGridFilterDialog {

	private Button btnShowEmpty;

	public ListingGridFilterDialog(Shell parentShell, Project project, GridTreeViewer gridTreeViewer) {
		super(parentShell, project, gridTreeViewer, "GRPLISTING_FILTER");
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		this.btnShowEmpty = new HButton(parent, SWT.CHECK);
		this.btnShowEmpty.setText("显示空白行");
		Map<String, Object> tranParamStore = projectParam.getFilterStore("GRPLISTING_FILTER");
		// The checkbox starts checked when no showEmptyRow setting has been saved.
		boolean flag = true;
		if (tranParamStore != null && tranParamStore.containsKey("showEmptyRow")) {
			flag = (Boolean) tranParamStore.get("showEmptyRow");
		}
		this.btnShowEmpty.setSelection(flag);

	}

	@Override
	protected void okPressed() {
		List<ListingGridFilter> filters = new ArrayList<>();
		for (FilterModel model : models) {
			Tuple<String, ValueComparatorFilter.CompareOperate> tuple = model.getOperator();
			String fieldName = model.getFieldName();
			Double value = model.getTextValue();
			// A blank bound drops this field's saved setting and adds no filter for it.
			if (value == null) {
				projectParam.removeFilterStoreItem(filterType, fieldName);
				continue;
			}
			projectParam.addFilterStoreItem(filterType, fieldName, new Tuple<>(tuple.left(), value));
			filters.add(createFilter(fieldName, value, tuple.right()));
		}

		projectParam.addFilterStoreItem(filterType, "showEmptyRow", btnShowEmpty.getSelection());
		addFilters2Grid(filters);
		super.okPressed();
	}

	private void addFilters2Grid(List<ListingGridFilter> filters) {
		ViewerFilter[] oldFilters = gridTreeViewer.getFilters();
		// When the viewer has no filters yet, the empty-row filter is created and added after the
		// value filters.
		if (CollectionUtil.isEmpty(oldFilters)) {
			for (ListingGridFilter filter : filters)
				gridTreeViewer.addFilter(filter);
			ListingGridItemCreatorFilter emptyRowFilter = new ListingGridItemCreatorFilter();
			emptyRowFilter.setFilterItemCreator(btnShowEmpty.getSelection());
			gridTreeViewer.addFilter(emptyRowFilter);
			return;
		}
		// keep the empty-row filter, drop all others
		for (ViewerFilter oldFilter : oldFilters) {
			if (oldFilter instanceof ListingGridItemCreatorFilter)
				((ListingGridItemCreatorFilter) oldFilter).setFilterItemCreator(btnShowEmpty.getSelection());
			else
				gridTreeViewer.removeFilter(oldFilter);
		}
		// The grid selection is cleared only on this path, not when the viewer started with no
		// filters.
		gridTreeViewer.getGrid().deselectAll();
		for (ListingGridFilter filter : filters)
			gridTreeViewer.addFilter(filter);
	}

	private ListingGridFilter createFilter(String fieldName, Double baseValue,
			ValueComparatorFilter.CompareOperate operate) {
		ListingGridFilter result = new ListingGridFilter();
		result.setFilter(fieldName, baseValue, operate);
		return result;
	}

}
