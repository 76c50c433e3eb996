/*
 * Orders materials by ascending getSortIndex, e.g. index 3 before 7, and treats any pair that
 * includes a non-material as equal.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * 材料sort
 * 
 */
public class MaterialViewerComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof Material && e2 instanceof Material) {
			Material srcMate = (Material) e1;
			Material destMate = (Material) e2;
			return srcMate.getSortIndex() - destMate.getSortIndex();
		}
		return 0;
	}

}
