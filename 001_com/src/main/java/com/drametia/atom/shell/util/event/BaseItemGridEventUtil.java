/*
 * Restores the expanded or collapsed state of a GridTreeViewer from the isExpanded flags on its
 * BaseItem data. Both public entry points detach every selection listener from the grid, set the
 * viewer's expanded elements, and then reattach the same listeners, so expanding rows does not run
 * selection handling. The eager path covers only the root's own scope. The lazy path expands at
 * most 13 top children at once with redraw off, then queues a full recursive pass on the display
 * thread.
 */
package com.drametia.atom.shell.util.event;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;

/**
 * 和基础树表相关的事件工具
 */
public class BaseItemGridEventUtil {
	/**
	 * 通过定额数据初始化各树节点的展开状态
	 *
	 * @param gridTreeViewer
	 * @param root
	 */
	public static void initTreeExpandStatue(GridTreeViewer gridTreeViewer, BaseItem root) {
		// 展开期间暂时移除选择监听
		Grid grid = gridTreeViewer.getGrid();
		// The listeners are kept in this array so the same instances can be reattached after
		// expanding.
		Listener[] listeners = grid.getListeners(SWT.Selection);
		if (!CollectionUtil.isEmpty(listeners)) {
			for (Listener listener : listeners) {
				grid.removeListener(SWT.Selection, listener);
			}
		}
		expandTreeViewer(gridTreeViewer, root);
		if (!CollectionUtil.isEmpty(listeners)) {
			for (Listener listener : listeners) {
				grid.addListener(SWT.Selection, listener);
			}
		}
	}

	/**
	 * 根据状态进行展开
	 *
	 * @param gridTreeViewer
	 * @param root
	 */

	private static void expandTreeViewer(GridTreeViewer gridTreeViewer, BaseItem root) {
		List<BaseItem> children = new ArrayList<>();
		// For a Caption, its children are the siblings that follow it in the owner with a higher
		// level, and the scan stops at the first item whose level is equal or lower. For example,
		// a caption at level 1 followed by levels 2, 3, 1: the two deeper items are checked, and
		// the scan stops at the level-1 item.
		if (root instanceof Caption) {
			Caption caption = (Caption) root;
			BaseItem owner = (BaseItem) caption.getOwner();
			if (owner == null) {
				return;
			}
			int index = owner.indexOf(caption);
			int level = caption.getLevel();
			for (int i = index + 1; i < owner.subSize(); i++) {
				BaseItem item = owner.getItem(i);
				// Items that do not provide a level are skipped without ending the scan.
				if (item instanceof IBaseItemLevelProvider) {
					int nextLevel = ((IBaseItemLevelProvider) item).getLevel();
					if (nextLevel > level) {
						if (item.isExpanded()) {
							children.add(item);
						}
					} else {
						break;
					}
				}
			}
		} else {
			if (root.hasChildren()) {
				List<BaseItem> subItem = root.getChildren();
				for (BaseItem baseItem : subItem) {
					if (baseItem.isExpanded()) {
						children.add(baseItem);
					}
				}
			}
		}
		Object[] elements = children.toArray();
		// setExpandedElements replaces the viewer's whole expanded set, so any node not in this
		// array is collapsed.
		gridTreeViewer.setExpandedElements(elements);
	}

	public static void lazyInitTreeExpandStatue(GridTreeViewer gridTreeViewer, BaseItem root) {
		Grid grid = gridTreeViewer.getGrid();
		// Redraw stays off until the end of the method, including while the listeners are swapped.
		grid.setRedraw(false);
		// 展开期间暂时移除选择监听
		Listener[] listeners = grid.getListeners(SWT.Selection);
		if (!CollectionUtil.isEmpty(listeners)) {
			for (Listener listener : listeners) {
				grid.removeListener(SWT.Selection, listener);
			}
		}
		List<BaseItem> children = null;
		if (root instanceof Caption) {
			children = ((Caption) root).getDirectChildren();
		} else {
			children = root.getRelatedChildren();
		}
		if (gridTreeViewer != null && !CollectionUtil.isEmpty(children)) {
			// The first pass covers at most 13 children. With 20 children the first 13 are
			// expanded now; with 5 children all 5 are.
			int iniExpandSize = 13;
			if (children.size() < iniExpandSize) {
				iniExpandSize = children.size();
			}
			expandTreeViewer(gridTreeViewer, children.subList(0, iniExpandSize));
		}
		if (!CollectionUtil.isEmpty(listeners)) {
			for (Listener listener : listeners) {
				grid.addListener(SWT.Selection, listener);
			}
		}
		if (!CollectionUtil.isEmpty(children)) {
			// The full list is expanded later through asyncExec, after this method has returned,
			// redraw is back on and the listeners are reattached. subList(0, size) is a view over
			// the same list.
			final List<BaseItem> subList = children.subList(0, children.size());
			grid.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					expandTreeViewer(gridTreeViewer, subList);
				}
			});
		}
		grid.setRedraw(true);
	}

	private static void expandTreeViewer(GridTreeViewer viewer, List<BaseItem> list) {
		List<Object> elementList = new ArrayList<Object>();
		searchExpandedList(list, elementList);
		Object[] elements = elementList.toArray();
		viewer.setExpandedElements(elements);
	}

	private static void searchExpandedList(List<BaseItem> searchingList, List<Object> expandedElements) {
		// Depth-first walk that collects expanded items with no duplicates. The first Quota met in
		// a list ends the walk of that list, so the Quota and its later siblings are neither
		// collected nor searched.
		for (BaseItem baseItem : searchingList) {
			if (baseItem instanceof Quota) {
				break;
			}
			if (baseItem.isExpanded()) {
				if (!expandedElements.contains(baseItem)) {
					expandedElements.add(baseItem);
				}
			}
			List<BaseItem> relatedChildren = null;
			// Captions recurse through getDirectChildren and other items through
			// getRelatedChildren, the same choice lazyInitTreeExpandStatue makes for the top
			// level.
			if (baseItem instanceof Caption) {
				relatedChildren = ((Caption) baseItem).getDirectChildren();
			}else {
				relatedChildren = baseItem.getRelatedChildren();
			}
			if (!CollectionUtil.isEmpty(relatedChildren)) {
				searchExpandedList(relatedChildren, expandedElements);
			}
		}
	}
}
