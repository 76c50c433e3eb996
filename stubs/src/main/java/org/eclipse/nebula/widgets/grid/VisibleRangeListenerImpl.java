// Stand-in for the program's VisibleRangeListenerImpl (fills rows of a lazy grid viewer as they come into view), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/** Gives rows that come into view their labels from the viewer (lazy-show mode). */
public class VisibleRangeListenerImpl implements GridVisibleRangeSupport.IRangeChangeListener {
	private final GridTreeViewer viewer;

	public VisibleRangeListenerImpl(GridTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void rangeChanged(GridItem[] newlyShown) {
		viewer.fillItems(newlyShown);
	}
}
