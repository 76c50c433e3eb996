// Stand-in for Nebula's TableCombo, written here from the callers.
package org.eclipse.nebula.widgets.tablecombo;

import org.eclipse.swt.widgets.Composite;

public class TableCombo extends Composite {

	public TableCombo(Composite parent, int style) {
		super(parent, style);
	}
}
