// Stand-in for Nebula's opal DynamicTableColumn, written here from the callers.
package org.eclipse.nebula.widgets.opal.dynamictablecolumns;

import org.eclipse.swt.widgets.TableColumn;

public class DynamicTableColumn extends TableColumn {

	public DynamicTableColumn(DynamicTable parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
