// Stand-in for Nebula's Grid widget (with the customisations this program uses), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class Grid extends Canvas {

	public Grid(Composite parent, int style) {
		super(parent, style);
	}
}
