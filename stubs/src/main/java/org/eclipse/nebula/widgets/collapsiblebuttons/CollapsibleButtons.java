// Stand-in for Nebula's CollapsibleButtons, written here from the callers.
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.widgets.Composite;

public class CollapsibleButtons extends Composite {

	public CollapsibleButtons(Composite parent, int style) {
		super(parent, style);
	}
}
