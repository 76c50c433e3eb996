/*
 * Exports the grid tree viewer's full contents to Excel. It expands every row for the duration of
 * the export, lets the parent exporter write them, and then restores the user's expansion state.
 * Redraw is off throughout, so the expand and collapse are never painted.
 */
package com.drametia.basic.ui.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 把表格视图的全部内容导出为 Excel：先展开全部行，收起的子行也一并导出
 */
public class SimpleGridViewExcelExporter extends SimpleGridExcelExporter {

	protected GridTreeViewer gridTreeViewer;

	public SimpleGridViewExcelExporter(GridTreeViewer gridTreeViewer) {
		super(gridTreeViewer.getGrid());
		this.gridTreeViewer = gridTreeViewer;
	}

	/**
	 * Expansion is captured before expandAll and restored in finally, so even a failing export
	 * leaves the tree as it was; collapseAll comes first so only the saved rows reopen.
	 */
	@Override
	public void export(String fileName) {
		Object[] expanded = gridTreeViewer.getExpandedElements();
		grid.setRedraw(false);
		try {
			gridTreeViewer.expandAll();
			super.export(fileName);
		} finally {
			gridTreeViewer.collapseAll();
			gridTreeViewer.setExpandedElements(expanded);
			grid.setRedraw(true);
		}
	}

	@Override
	protected List<GridItem> getExportItems() {
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getItems()) {
			items.add(item);
		}
		return items;
	}
}
