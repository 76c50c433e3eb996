/*
 * Carries out the add, add-child, insert, delete and move commands for the grid of FBJ cost items
 * held by an FBJCostTabGridComposite. Each grid row's data is a TreeNode wrapping an
 * FBJCalcCostItem. Each command changes two models in step: the tree, through the composite's
 * tree-node control, and the flat row list, through its cost-tab control. Most commands act on the
 * focused row and do nothing when the composite has no FBJ cost table; after a change they
 * recalculate and refresh the grid.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;

public class FBJCostTabGridCtrl {
	private FBJCostTabGridComposite composite;
	private Grid grid;
	private GridTreeViewer gridTreeViewer;
	
	/**
	 * Caches the composite's viewer and grid once, so the composite must have built them before
	 * this controller is created.
	 */
	public FBJCostTabGridCtrl(FBJCostTabGridComposite compsoite) {
		this.composite = compsoite;
		this.gridTreeViewer = compsoite.getGridTreeViewer();
		this.grid = composite.getGrid();
	}

	/**
	 * Adds a sibling of the focused item by adding a child to its parent; a top-level focus has a
	 * null parent, so the new item goes to row 0 at the top level. Without a focused row, an
	 * information message is shown instead.
	 */
	public void doAdd() {
		if (composite.getFbjCostTab() == null) return;
		TreeNode<?> selectNode = getGridFocusNode();
		if (selectNode != null) {
			TreeNode<?> parentNode = selectNode.getParent();
			addChildNode(parentNode);
			CostItemUtil.calc(composite.getFbjCostTab());
		} else {
			DialogAssistant.openInfomation("\u8bf7\u9009\u62e9\u53d1\u5305\u4ef7\u76f8\u5e94\u7684\u8d39\u7528\u9879\uff01");
		}
	}

    /**
     * Returns the TreeNode stored as data of the grid's focus item, or null when no row has focus.
     */
    protected TreeNode<?> getGridFocusNode() {
    	TreeNode<?> result = null;
		GridItem item = grid.getFocusItem();
    	if (item != null) {
    		result = (TreeNode<?>)item.getData();
    	}
		return result;
	}

    /**
     * Creates an item one level below the parent and places it after the parent's last descendant,
     * so it ends the parent's subtree in both the flat list and the tree.
     */
    private void addChildNode(TreeNode<?> parentNode) {
    	FBJCalcCostItem newItem = new FBJCalcCostItem();
		FBJCalcCostItem beforeItem = null;
    	if (parentNode != null) {
			FBJCalcCostItem parentItem = (FBJCalcCostItem) parentNode.getData();
			newItem.setLevel(parentItem.getLevel() + 1);

		// 找到父节点下最后一个后代节点，新节点插在其后
		TreeNode<?> beforeNode = parentNode;
		// Follows the last child at each level: for a parent P whose last child B has a child C,
		// this stops at C, and a parent with no children is its own last descendant.
		while (true) {
			if (!beforeNode.hasChild()) break;
			beforeNode = (TreeNode<?>) beforeNode.getChildren().get(beforeNode.getChildren().size() - 1);
		}
			beforeItem = (FBJCalcCostItem) beforeNode.getData();
		}
		addCalcCostItem(beforeItem,  newItem);
		TreeNode<FlatCalcCostItem> treeNode = new TreeNode<FlatCalcCostItem>(newItem);
		addElement(parentNode, treeNode);
	}

	/**
	 * With a reference item, the row is its item index plus two, one past the index-plus-one row
	 * that doDelete and the move commands use for that item; for example, index 4 gives row 6. The
	 * new item also takes that item's owner. Without a reference item, row 0 and a null owner are
	 * used.
	 */
	protected void addCalcCostItem(FBJCalcCostItem parent, FBJCalcCostItem item) {
    	int rowIndex = (parent == null) ? 0 : parent.getItemIndex() + 2;
		item.setOwner((parent == null) ? null : parent.getOwner());
		composite.getCostTabCtrl().insertItem(rowIndex, item);
	}

	/**
	 * Adds the node to the tree model, refreshes without restoring cell focus, and expands the
	 * parent so the new child is visible.
	 */
	public void addElement(TreeNode<?> parent, TreeNode<?> element) {
		composite.getTreeNodeCtrl().add(parent, element);
		refresh(false); // 加元素不需要保持 行列
		if (parent != null) {
			gridTreeViewer.setExpandedState(parent, true);
		}
	}

	/**
	 * With cellFocusUpdate, the focused row's data and cell are saved before the viewer refresh
	 * and restored after it; without it, only the viewer is refreshed. Either way, the grid then
	 * takes focus and the selection follows the focus item.
	 */
	protected void refresh(boolean cellFocusUpdate) {
		if (cellFocusUpdate) {
			Point point = grid.getFocusCell();
			GridItem focusItem = grid.getFocusItem();
			// With no focus item, an empty grid is just refreshed and focused; otherwise the first
			// row stands in for the focus.
			if (focusItem == null) {
				if (grid.getItemCount() <= 0) {
					gridTreeViewer.refresh();
					grid.setFocus();
					return;
				} else {
					focusItem = grid.getItem(0);
				}
			}
			StructuredSelection selection = new StructuredSelection(focusItem.getData());
			grid.deselectAll();
			gridTreeViewer.refresh();
			gridTreeViewer.setSelection(selection);
			if(point != null && point.x >= 0 && point.y >= 0) {
				int y = point.y;
				Point[] tmp = grid.getCellSelection();
				Point tmpPoint = null;
				if(tmp != null && tmp.length > 0) {
					tmpPoint = tmp[0];
				}
				// The row comes from the current cell selection when there is one, or else from
				// the saved row clamped to the last row; for example, saved row 7 in a grid now
				// holding 5 rows gives row 4.
				if(tmpPoint != null) {
					y = tmpPoint.y;
				} else if (y >= grid.getItemCount()) {
					y = grid.getItemCount() - 1;
				}
				Point newPoint = new Point(point.x, y);
				cellFocusUpdate(newPoint);
			}
		} else {
			gridTreeViewer.refresh();
		}
		grid.setFocus();
		GridItem focusItem = grid.getFocusItem();
		if(focusItem != null) {
			gridTreeViewer.setSelection(new StructuredSelection(focusItem.getData()));
		}
	}

	protected void cellFocusUpdate(Point newPoint) {
		// Rows outside the grid are ignored. For a valid row, the focus item and cell selection
		// move there, and the editor's focus cell is kept in the viewer's data under currentCell.
		if (newPoint.y >= 0 && newPoint.y < grid.getItemCount()) {
			GridItem item = grid.getItem(newPoint.y);
			grid.setFocusItem(item);
			grid.setCellSelection(newPoint);
			gridTreeViewer.setData("currentCell", gridTreeViewer.getColumnViewerEditor().getFocusCell());
		}
	}

	/**
	 * Adds a child under the focused node, placed after its last descendant, and then recalculates
	 * the FBJ cost table.
	 */
	protected void doAddChild() {
		if (composite.getFbjCostTab() == null) return;
		TreeNode<?> selectNode = getGridFocusNode();
		if (selectNode == null) {
			DialogAssistant.openInfomation("\u8bf7\u9009\u62e9\u53d1\u5305\u4ef7\u76f8\u5e94\u7684\u8d39\u7528\u9879\uff01");
		} else {
			addChildNode(selectNode);
			CostItemUtil.calc(composite.getFbjCostTab());
		}
	}

	/**
	 * Inserts a new item at the focused item's level, at row item index plus one in the flat list,
	 * with its tree node inserted relative to the focused node; refresh(true) keeps the cell
	 * focus.
	 */
	protected void doInsert() {
		if (composite.getFbjCostTab() == null) return;
		TreeNode<?> selectNode = getGridFocusNode();
		FBJCalcCostItem newItem = new FBJCalcCostItem();
		FBJCalcCostItem insertItem = null;
		int rowIndex = 0;
		TreeNode<?> treeNode = new TreeNode<FlatCalcCostItem>(newItem);
		if (selectNode == null) {
			DialogAssistant.openInfomation("\u8bf7\u9009\u62e9\u53d1\u5305\u4ef7\u76f8\u5e94\u7684\u8d39\u7528\u9879\uff01");
			return;
		}
		FBJCalcCostItem selectItem = (FBJCalcCostItem) selectNode.getData();
		newItem.setLevel(selectItem.getLevel());
		TreeNode<?> insertNode = selectNode;
		insertItem = (FBJCalcCostItem) insertNode.getData();
		rowIndex = insertItem.getItemIndex() + 1;

		composite.getCostTabCtrl().insertItem(rowIndex, newItem);

		insertElement(selectNode, treeNode);
		CostItemUtil.calc(composite.getFbjCostTab());
	}

	/**
	 * A null target adds the element at the top level through addElement, which refreshes once
	 * before the cell-focus refresh here.
	 */
	protected void insertElement(TreeNode<?> treeNode, TreeNode<?> element) {
		if (treeNode == null) {
			addElement(null, element);
		} else {
			composite.getTreeNodeCtrl().insert(treeNode, element);
		}
		refresh(true);
	}

	/**
	 * Deletes the selected items after confirmation, removing them from the tree first and from
	 * the flat list only when the tree deletion succeeds.
	 */
	protected boolean doDelete() {
		if (composite.getFbjCostTab() == null ) return false;
		BaseItem[] selectItems = composite.getSelectedItems();
		if(!validate(selectItems)) return false;
		int[] deletIndex = new int[selectItems.length];
		int minIndex = 200;
		for(int i=0;i<selectItems.length;i++) {
			FBJCalcCostItem selectItem = (FBJCalcCostItem) selectItems[i];
			deletIndex[i] = selectItem.getItemIndex() + 1;
			// The lowest selected item index is kept so the grid can select the row at that index
			// after the refresh.
			if(selectItem.getItemIndex() < minIndex) minIndex = selectItem.getItemIndex();
		}
	if (composite.getTreeNodeCtrl().delete(deletIndex)) {
		composite.getCostTabCtrl().deleteItem(deletIndex);
		composite.getCostTabCtrl().apply();

		// The root of the FBJ cost table is cast to Project, and the whole project is recalculated
		// after the flat-list change is applied.
		Project project = (Project) composite.getFbjCostTab().getRoot();
		project.calc();

		// 删除之后，刷新界面
		GridColumn focusColumn = grid.getFocusColumn();
		// The focused column, or the first column when none has focus, is captured before the grid
		// refresh so that the reselected row keeps that column.
		if (focusColumn == null) {
			focusColumn = grid.getColumn(0);
		}
		GridUtil.refreshGrid(gridTreeViewer);

		GridUtil.selectGridItem(gridTreeViewer, minIndex, grid.indexOf(focusColumn));
		return true;
	} else {
		grid.setFocus();
		return false;
	}
}

	/**
	 * An empty or null selection shows a message; otherwise the user must confirm deleting the
	 * shown count of items, and cancelling returns false.
	 */
	private boolean validate(BaseItem[] selectItems) {
		if(selectItems == null || selectItems.length == 0) {
			DialogAssistant.openInfomation("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u884c");
			return false;
		}
		if(!DialogAssistant.openConfirm("\u786e\u8ba4\u8981\u5220\u9664\u9009\u4e2d\u7684 " + selectItems.length +" \u9879\uff1f")) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the focused node up in the tree and, only if that succeeds, moves its flat-list row,
	 * given as item index plus one, passing true for up.
	 */
	protected void doMoveUp() {
		if (composite.getFbjCostTab() == null ) return;
		TreeNode<?> treeNode = getGridFocusNode();
		if (composite.getTreeNodeCtrl().moveUp(treeNode)) {
			FBJCalcCostItem selectItem = (FBJCalcCostItem) treeNode.getData();
			int curRowIndex = selectItem.getItemIndex() + 1;
			composite.getCostTabCtrl().moveItem(curRowIndex, true);
			refresh(true);
		}
	}

	/**
	 * Mirrors doMoveUp, passing false to moveItem to move the row down.
	 */
	protected void doMoveDown() {
		if (composite.getFbjCostTab() == null ) return;
		TreeNode<?> treeNode = getGridFocusNode();
		if (composite.getTreeNodeCtrl().moveDown(treeNode)) {
			FBJCalcCostItem selectItem = (FBJCalcCostItem) treeNode.getData();
			int curRowIndex = selectItem.getItemIndex() + 1;
			composite.getCostTabCtrl().moveItem(curRowIndex, false);
			refresh(true);
		}
	}


}
