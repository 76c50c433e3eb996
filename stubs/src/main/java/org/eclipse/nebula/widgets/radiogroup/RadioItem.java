// Stand-in for Nebula's RadioItem, written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.widgets.Item;

public class RadioItem extends Item {

	public RadioItem(RadioGroup parent, int style) {
		super(parent, style);
	}
}
