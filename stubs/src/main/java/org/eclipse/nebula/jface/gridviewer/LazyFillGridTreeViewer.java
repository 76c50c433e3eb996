// Stand-in for Nebula's grid customisation LazyFillGridTreeViewer, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.swt.widgets.Composite;

public class LazyFillGridTreeViewer extends GridTreeViewer {

	public LazyFillGridTreeViewer(Composite parent, int style) {
		super(parent, style);
	}
}
