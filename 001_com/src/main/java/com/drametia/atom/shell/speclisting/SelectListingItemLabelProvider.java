/*
 * Check-column label provider that adds nothing of its own: the constructor passes the field name
 * and viewer cache up, and update only calls the inherited update.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;

public class SelectListingItemLabelProvider extends CheckColumnLabelProvider {

	public SelectListingItemLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> mapCache) {
		super(fieldName, mapCache);
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);

	}
}
