/*
 * Collects the BaseItems a user has selected in a Grid. It first tries
 * MultiSelectBaseItemGridBuilder's selection logic, then falls back to the grid's own selection.
 * In the grid's selection a row may hold a BaseItem directly or wrapped in a TreeNode.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Widget;

/**
 * 基础的工具项目相关工具
 */
public class BaseItemGridUtil {
	public static List<BaseItem> getGridSelectionItems(Grid grid){
  	List<BaseItem> selectItems = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, BaseItem.class);
		// The helper already falls back to the focus row, so the code below runs only when neither
		// gave a BaseItem.
		if (!CollectionUtil.isEmpty(selectItems)) {
			return selectItems;
		}
  	GridItem[] gridItems = grid.getSelection();
  	if (CollectionUtil.isEmpty(gridItems)) {
  		// Null, not an empty list, signals that there is no usable selection.
  		return null;
  	}
  	List<Object> nodeItems = Stream.of(gridItems)
  	.filter(g->(g.getData() instanceof BaseItem || (g.getData() instanceof TreeNode && ((TreeNode)g.getData()).getData() instanceof BaseItem) ))
  	.map(Widget::getData).collect(Collectors.toList());
  	if (CollectionUtil.isEmpty(nodeItems)) {
  		return null;
  	}
  	// The first element decides the shape of the list. Plain BaseItems are copied as they are;
  	// otherwise the data field of each TreeNode is read.
  	if (nodeItems.get(0) instanceof BaseItem) {
  		List<BaseItem> result = new ArrayList<>();
  		nodeItems.forEach(e->{result.add((BaseItem)e);});
  		return result;
  	}
  	return CollectionUtil.getFieldList(nodeItems, "data", BaseItem.class);
	}
}
