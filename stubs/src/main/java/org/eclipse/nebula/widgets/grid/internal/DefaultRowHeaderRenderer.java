// Stand-in for Nebula's DefaultRowHeaderRenderer, written here from the callers.
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.GridRenderer;
import org.eclipse.swt.graphics.GC;

public class DefaultRowHeaderRenderer extends GridRenderer {

	public String getHeaderText(GridItem item) {
		return item.getHeaderText();
	}

	@Override
	public void paint(GC gc, Object value) {
	}
}
