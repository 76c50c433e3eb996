// Stand-in for Nebula's VisibleRangeListenerImpl (lazy filling of the rows scrolled into view), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class VisibleRangeListenerImpl {
	private final GridTreeViewer viewer;

	public VisibleRangeListenerImpl(GridTreeViewer viewer) {
		this.viewer = viewer;
	}
}
