// Stand-in for Nebula's DefaultTopLeftRenderer, written here from the callers.
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.GridRenderer;
import org.eclipse.swt.graphics.GC;

public class DefaultTopLeftRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
	}
}
