/*
 * Opens the grid tree down to listing rows. It expands each Caption or container row by one level
 * and then recurses into the child items that expansion creates. Rows of other types and rows
 * without children are left as they are.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 按目录树结构展开表格到清单显示
 */
public class ZJListingExpand2ListingAction extends Action {
	private IGridTreeViewerProvider gridTreeViewerProvider;

	public ZJListingExpand2ListingAction(IGridTreeViewerProvider gridTreeViewerProvider) {
		setText("清单(&L)"); 
		this.gridTreeViewerProvider = gridTreeViewerProvider;
	}

	@Override
	public void run() {
		// The walk starts from grid.getItems() and descends only through the items it expands
		// itself.
		Grid grid = gridTreeViewerProvider.getGridTreeViewer().getGrid();
		GridItem[] items = grid.getItems();
		expand2Listing(items);
	}
	
	/**
	 * 递归展开到清单级别
	 * @param items
	 */
	private void expand2Listing(GridItem[] items) {
		// Stops on a null or empty item array.
		if(CollectionUtil.isEmpty(items)) return;
		GridTreeViewer gridTreeViewer = gridTreeViewerProvider.getGridTreeViewer();
		Stream.of(items).forEach(item -> {
			
			/** 是叶子节点了，就不再处理了 */
			if(!item.hasChildren()) return;
			Object data = item.getData();

			// Containers match by exact class against ownerCls, while Caption matches by
			// instanceof, so Caption subclasses also open.
			if(!(data instanceof Caption) && !BatchZJUtil.ownerCls.contains(data.getClass())) return;
			
			/** 展开到子级 */
			gridTreeViewer.expandToLevel(data, 1);
			
			/** 是叶子节点了，就不再处理了 */
			if(!item.hasChildren()) return;
			// The second check is needed because the first expansion can still leave the item
			// without children. The recursion then walks the child items just created.
			expand2Listing(item.getItems());
		});
	}
}
