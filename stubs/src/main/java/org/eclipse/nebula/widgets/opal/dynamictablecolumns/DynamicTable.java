// Stand-in for Nebula's opal DynamicTable, written here from the callers.
package org.eclipse.nebula.widgets.opal.dynamictablecolumns;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class DynamicTable extends Table {

	public DynamicTable(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
