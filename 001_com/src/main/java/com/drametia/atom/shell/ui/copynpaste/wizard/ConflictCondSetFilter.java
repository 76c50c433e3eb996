/*
 * Hides conditions named "单位工程类别" from both grids, the same name the page skips when comparing and
 * merging; every other element passes.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.condition.Cond;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ConflictCondSetFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Cond) {
			Cond cond = (Cond) element;
			if ("单位工程类别".equals(cond.getName())) {
				return false;
			}
		}
		return true;
	}

}
