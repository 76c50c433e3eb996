/*
 * A viewer filter: for the ZB_FILTER type it keeps only materials flagged "zbMate", and it passes
 * every other filter type to MaterialFilter.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;

import org.eclipse.jface.viewers.Viewer;

/**
  * 扩展货比材料 筛选
  *
  * <br>Package:com.drametia.atom.shell.project.material
  * <br>ClassName:ZBMaterialFilter
  */
public class ZBMaterialFilter extends MaterialFilter {

	public ZBMaterialFilter(MaterialFilterType type, Object val) {
		super(type, val);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Elements that are not Material are rejected under every type, before the superclass is
		// consulted.
		if (!(element instanceof Material)) {
			return false;
		}

		// 筛选结果
		boolean result = true;

		// 筛选扩展货比标记材料
		Material m = (Material) element;

		if (MaterialFilterType.ZB_FILTER.equals(type)) {
			result = m.isMateContainFlag("zbMate");
		} else {
			return super.select(viewer, parentElement, element);
		}

		return result;
	}
}
