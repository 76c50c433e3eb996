// Stand-in for Nebula opal's DynamicTableColumn, written here from the callers.
package org.eclipse.nebula.widgets.opal.dynamictablecolumns;

import org.eclipse.swt.widgets.TableColumn;

/** A column of a {@link DynamicTable} whose width is given as "80px" or "25%". */
public class DynamicTableColumn extends TableColumn {
	private final DynamicTable table;
	private boolean percent;
	private int dynamicWidth;

	public DynamicTableColumn(DynamicTable parent, int style) {
		super(parent, style);
		this.table = parent;
	}

	@Override
	protected void checkSubclass() {
	}

	/** "80px" (or "80") for pixels, "25%" for a share of the width left by pixel columns. */
	public void setWidth(String width) {
		String w = width == null ? "" : width.trim();
		percent = w.endsWith("%");
		if (percent || w.endsWith("px")) {
			w = w.substring(0, w.length() - (percent ? 1 : 2)).trim();
		}
		try {
			dynamicWidth = Math.max(0, Integer.parseInt(w));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("column width must be like \"80px\" or \"25%\": " + width);
		}
		table.layoutColumns();
	}

	boolean isPercent() {
		return percent;
	}

	int getDynamicWidth() {
		return dynamicWidth;
	}
}
