// Stand-in for CollapsibleButtons' ButtonListenerAdapter, written here from the callers.
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.events.MouseEvent;

/** Told when one of the buttons of a {@link CollapsibleButtons} is clicked; does nothing by default. */
public class ButtonListenerAdapter {

	public void buttonClicked(CustomButton button, MouseEvent e) {
	}
}
