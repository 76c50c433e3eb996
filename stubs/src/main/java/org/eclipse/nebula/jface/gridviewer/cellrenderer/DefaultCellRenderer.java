// Stand-in for Nebula's grid cell renderer (DefaultCellRenderer), written here from the callers.
package org.eclipse.nebula.jface.gridviewer.cellrenderer;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.GridRenderer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class DefaultCellRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
	}

	public void paintUncheck(GC gc, Object value) {
	}

	public boolean isCheck() {
		return false;
	}

	public boolean isCheck(GridItem item) {
		return isCheck();
	}

	protected void doSelectCheckCell(GridItem item) {
	}

	public boolean overToggle(GridItem item, Point point) {
		return false;
	}
}
