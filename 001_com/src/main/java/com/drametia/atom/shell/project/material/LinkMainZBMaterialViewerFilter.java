/*
 * Hides the materials that do not match a reference material on the chosen criteria: display code
 * for CODE, name for NAME and spec for SPEC. The set of active criteria is built on first use and
 * changed by the check boxes. When the set is empty every Material is shown, and elements that are
 * not Material are always hidden.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class LinkMainZBMaterialViewerFilter extends ViewerFilter {
	private Material currentMaterial;// 当前选中的材料
	// 定义过滤类型
	public enum FilterType {
		CODE, NAME, SPEC
	}

	/**
	 * The set is created on first access, so add, remove and select all work before any criterion
	 * has been chosen.
	 */
	public Set<FilterType> getFilterTtpes() {
		if (filterTtpes == null) {
			filterTtpes = new HashSet<FilterType>();
		}
		return filterTtpes;
	}

	public void removeFilterType(FilterType filterType) {
		if (getFilterTtpes().contains(filterType)) {
			getFilterTtpes().remove(filterType);
		}
	}

	public void addFilterType(FilterType filterType) {
		getFilterTtpes().add(filterType);
	}

	public LinkMainZBMaterialViewerFilter(Material currentMaterial) {
		super();
		this.currentMaterial = currentMaterial;
	}

	private Set<FilterType> filterTtpes;

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof Material)) {
			return false;
		}
		Material material = (Material) element;
		if (CollectionUtil.isEmpty(getFilterTtpes())) {
			return true;
		}
		// Every active criterion must match. For example, with NAME and SPEC active, a row with
		// the same name but a different spec is rejected.
		for (FilterType filterType : filterTtpes) {
			if (FilterType.CODE == filterType && !StringUtil.sameStr(currentMaterial.getDispCode(), material.getDispCode())) {
				return false;
			}
			if (FilterType.NAME == filterType && !StringUtil.sameStr(currentMaterial.getName(), material.getName())) {
				return false;
			}
			if (FilterType.SPEC == filterType && !StringUtil.sameStr(currentMaterial.getMspec(), material.getMspec())) {
				return false;
			}
		}
		return true;
	}

}
