// Stand-in for Nebula's column footer renderer, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.graphics.GC;

public class GridFooterRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
	}
}
