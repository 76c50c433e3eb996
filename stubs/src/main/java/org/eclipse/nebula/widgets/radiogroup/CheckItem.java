// Stand-in for Nebula's check item of CheckGroup (the program's addition), written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.widgets.Item;

public class CheckItem extends Item {

	public CheckItem(CheckGroup parent, int style) {
		super(parent, style);
	}
}
