// Stand-in for Nebula opal's DynamicTable, written here from the callers.
package org.eclipse.nebula.widgets.opal.dynamictablecolumns;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A table whose {@link DynamicTableColumn}s take widths in pixels ("80px") or as shares of the
 * width left over ("100%"), laid out again whenever the table is resized.
 */
public class DynamicTable extends Table {

	public DynamicTable(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Resize, e -> layoutColumns());
	}

	@Override
	protected void checkSubclass() {
	}

	/** Gives the columns their pixel widths, then shares the rest by the percentages. */
	void layoutColumns() {
		if (isDisposed()) {
			return;
		}
		int width = getClientArea().width;
		int fixed = 0;
		for (TableColumn c : getColumns()) {
			if (c instanceof DynamicTableColumn && !((DynamicTableColumn) c).isPercent()) {
				fixed += ((DynamicTableColumn) c).getDynamicWidth();
			}
		}
		int rest = Math.max(0, width - fixed);
		for (TableColumn c : getColumns()) {
			if (c instanceof DynamicTableColumn) {
				DynamicTableColumn dc = (DynamicTableColumn) c;
				int w = dc.isPercent() ? rest * dc.getDynamicWidth() / 100 : dc.getDynamicWidth();
				if (c.getWidth() != w) {
					c.setWidth(w);
				}
			}
		}
	}
}
