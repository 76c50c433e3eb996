/*
 * Collapses the whole tree, expands it to a fixed level counted from the input root, then restores
 * the first selected element if a grid item still carries it.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 展开到用户指定级别
 */
public class ZJListingExpandAction extends Action {
	private IGridTreeViewerProvider gridTreeViewerProvider;
	private int level;
	public ZJListingExpandAction(IGridTreeViewerProvider gridTreeViewerProvider, String text, int level) {
		setText(text);
		this.gridTreeViewerProvider = gridTreeViewerProvider;
		this.level = level;
	}

	@Override
	public void run() {
		GridTreeViewer gridTreeViewer = gridTreeViewerProvider.getGridTreeViewer();
		// Only the first element of the current selection is remembered.
		StructuredSelection selection = (StructuredSelection)gridTreeViewer.getSelection();
		Object selectData = null;
		if(selection != null) {
			selectData = selection.getFirstElement();
		}
		/** 先折叠 */
		gridTreeViewer.collapseAll();
		
		// Level n leaves rows n levels below the input visible and nothing deeper. For example,
		// level 1 shows only the top rows and level 2 also opens each top row.
		gridTreeViewer.expandToLevel(level);
		
		if(selectData != null) {
			for(GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
				// The match compares by identity. The selection is reapplied only when some item
				// still holds the same object.
				if(gridItem.getData() == selectData) {
					/** 恢复选中项 */
					gridTreeViewer.setSelection(new StructuredSelection(selectData)); 
					break;
				}
			} 
		}
	}
}
