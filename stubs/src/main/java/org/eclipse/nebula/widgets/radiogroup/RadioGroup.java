// Stand-in for Nebula's RadioGroup (with the program's constructor over item texts), written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.widgets.Composite;

public class RadioGroup extends Composite {

	public RadioGroup(Composite parent, int style) {
		super(parent, style);
	}

	public RadioGroup(Composite parent, String[] texts, int style) {
		super(parent, style);
	}
}
