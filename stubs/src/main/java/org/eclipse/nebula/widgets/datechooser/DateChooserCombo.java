// Stand-in for Nebula's DateChooserCombo, written here from the callers.
package org.eclipse.nebula.widgets.datechooser;

import org.eclipse.swt.widgets.Composite;

public class DateChooserCombo extends Composite {

	public DateChooserCombo(Composite parent, int style) {
		super(parent, style);
	}
}
