// Stand-in for Nebula's CollapsibleButtons' CustomButton, written here from the callers.
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class CustomButton extends Canvas {

	CustomButton(Composite parent, int style) {
		super(parent, style);
	}
}
