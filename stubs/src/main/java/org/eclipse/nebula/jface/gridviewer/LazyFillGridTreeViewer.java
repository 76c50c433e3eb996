// Stand-in for the program's LazyFillGridTreeViewer (a GridTreeViewer filling rows when shown), written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * A {@link GridTreeViewer} in lazy-show mode: rows get their labels when first painted. While
 * "refresh children" is on, a refresh fills every row it touches at once.
 */
public class LazyFillGridTreeViewer extends GridTreeViewer {
	private boolean refreshChildern;

	public LazyFillGridTreeViewer(Composite parent, int style) {
		super(parent, style);
		setLazyShow(true);
	}

	public boolean isRefreshChildern() {
		return refreshChildern;
	}

	public void setRefreshChildern(boolean refreshChildern) {
		this.refreshChildern = refreshChildern;
	}

	@Override
	protected boolean isFillNow() {
		return refreshChildern || super.isFillNow();
	}

	/** Ties a new row to its element (row data and the viewer's element map) before its labels are set. */
	protected void doItemDataChange(Item item, Object element) {
		associate(element, item);
	}
}
