/*
 * Removes filters of a given type from a grid viewer and resets the active project's saved
 * settings for that filter group.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class GridFilterManager {

	public static <T> boolean removeFilter(GridTreeViewer viewer, Class<T> removeType, String filterType) {
		List<ViewerFilter> newFilters = new ArrayList<>();
		ViewerFilter[] filters = viewer.getFilters();
		// With no filters or no active project, it returns false and leaves both the viewer and
		// the stored settings unchanged.
		if (CollectionUtil.isEmpty(filters))
			return false;
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if (project == null)
			return false;
		for (ViewerFilter viewerFilter : filters) {
			if (removeType.isInstance(viewerFilter))
				continue;
			newFilters.add(viewerFilter);
		}
		ViewerFilter[] result = new ViewerFilter[newFilters.size()];
		newFilters.toArray(result);
		viewer.setFilters(result);
		IProjectParam projectParam = project.getProjectParam();
		// The stored group is cleared and showEmptyRow is saved as true, the same default the
		// listing dialog uses when that key is absent.
		if(projectParam instanceof ProjectParam){
			((ProjectParam)projectParam).clearFilterStore(filterType);
			((ProjectParam)projectParam).addFilterStoreItem(filterType, "showEmptyRow", true);
		}
		
		return true;
	}
}
