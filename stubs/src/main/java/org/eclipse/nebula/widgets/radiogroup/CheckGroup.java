// Stand-in for Nebula's check group beside RadioGroup (the program's addition), written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.widgets.Composite;

public class CheckGroup extends Composite {

	public CheckGroup(Composite parent, String[] texts, int style) {
		super(parent, style);
	}
}
