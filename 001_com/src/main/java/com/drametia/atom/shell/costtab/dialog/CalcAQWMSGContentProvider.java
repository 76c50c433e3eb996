/*
 * Builds a two-level tree for the safety-fee split dialog in which each CalcAQWMSGModel lists its
 * unit projects. The input list is kept on inputChanged so that getParent can search it for the
 * model that holds a given unit project.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;

/**
 * 安全文明施工费分包列表的内容:输入为分包分部(CalcAQWMSGModel)列表,各分包分部下为其包含的单位工程。
 */
public class CalcAQWMSGContentProvider extends ViewContentProvider {

	private List<?> calcModels;

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// An input that is not a list clears the cache, and getParent then returns null for every
		// element.
		calcModels = newInput instanceof List<?> ? (List<?>) newInput : null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof CalcAQWMSGModel) {
			List<UnitProject> unitProjects = ((CalcAQWMSGModel) parentElement).getUnitProjects();
			return unitProjects == null ? new Object[0] : unitProjects.toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof UnitProject && calcModels != null) {
			for (Object model : calcModels) {
				// Each input element is cast to CalcAQWMSGModel; if one unit project appears in
				// two models, the first one in list order is returned.
				List<UnitProject> unitProjects = ((CalcAQWMSGModel) model).getUnitProjects();
				if (unitProjects != null && unitProjects.contains(element)) {
					return model;
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof CalcAQWMSGModel
				&& !CollectionUtil.isEmpty(((CalcAQWMSGModel) element).getUnitProjects());
	}

}
