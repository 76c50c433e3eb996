/*
 * Filters materials by a category code that MaterialSearchComposite sets from its category dialog.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MaterialTypeFilter extends ViewerFilter {
	private String chapterCode = "全部";

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof Material)) {
			return false;
		}
		if (chapterCode.equals("全部")) {
			return true;
		}
		Material mate = (Material) element;
		String mateType = mate.getType();
		if (chapterCode.equals("其他")) {
			return isOtherType(mateType);
		}
		if (StringUtil.isStringEmptyOrNull(mateType)) {
			return false;
		}
		if (mateType.startsWith(chapterCode)) {
			return true;
		}
		return false;
	}

	private boolean isOtherType(String mateType) {
		if (StringUtil.isStringEmptyOrNull(mateType)) {
			return true;
		}
		return false;
	}

	public void setType(String chapterCode) {
		this.chapterCode = chapterCode;
	}

	public String getChapterCode() {
		return chapterCode;
	}

}
