/*
 * Runs the editing actions of a flat cost table shown in a grid tree viewer: adding, inserting,
 * deleting and moving rows, resetting rates, switching how expressions are shown, audit
 * conversions and remarks. Structural edits are applied to two models: the tree nodes, through the
 * composite's tree node controller, and the cost table rows, through its cost table controller.
 * After each edit, totals are recalculated and the grid is refreshed. Cost table row positions
 * come from an item's getItemIndex plus an offset, so the two models must stay aligned row for
 * row. Menu items and the grid key listener go through builder methods to do-methods, which read
 * the grid's focused row or its selection from the composite at the moment of the call.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.action.CostTabGridSettingAction;
import com.drametia.atom.shell.dialog.BaseItemRemarkDialog;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.remark.SearchAllRemarkDialog;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Holds only the composite and the latest remark submenu. The cost tab, the viewer and both
 * controllers are fetched from the composite on every call, so they can change between actions.
 */
public class FlatCostTabCompositeCtrl {

	/**
	 * Source of the cost tab, the grid tree viewer, the tree node controller, the cost table
	 * controller and the current selection used by every action.
	 */
	private FlatCostTabMainComposite composite;
	
    /**
     * Replaced each time createRemarkMenuItem runs, so it always refers to the submenu built last.
     */
    private Menu remarkSetMenu;
	
	public FlatCostTabMainComposite getComposite() {
		return this.composite;
	}
	
	/**
	 * Only the composite is kept. The context menu is created later, by buildPopupMenu.
	 */
	public FlatCostTabCompositeCtrl(FlatCostTabMainComposite composite,String gridScheme) {
		this.composite=composite;
	}

	/**
	 * Adds an unnamed row with no generated serial number and no default rate. It returns false
	 * only when doAdd gets no item back, which happens when no cost table is open.
	 */
	protected boolean doAdd() {
		if (doAdd(null, null, null, false, false) != null)
			return true;
		else
			return false;
	}

	/**
	 * With a focused row, the new item becomes a sibling of that row: it goes under the focused
	 * node's parent, after that parent's whole subtree. With no focused row, it is inserted at
	 * cost table row 0 as a top-level item. Example of the serial number: the parent has sno "2"
	 * and is followed by three rows one level deeper, then a shallower row; the new item gets
	 * "2.4".
	 */
	public FlatCalcCostItem doAdd(String name, String code, String unit, boolean genSno, boolean def100Rate) {
		CostTab costTab = this.composite.getCostTab();
		if (costTab == null)
			return null;
		// Uses the grid's focus item, not the selection, so a multi-row selection still adds
		// relative to one row.
		TreeNode selectNode = getGridFocusNode();
		// 根节点
		String sno = genCostTabDetailCode(costTab);
		FlatCalcCostItem newItem = null;
		if (selectNode != null) {
			TreeNode parentNode = selectNode.getParent();
			// 有父节点
			if (parentNode != null && parentNode.getData() instanceof CalcCostItem) {
				CalcCostItem data = (CalcCostItem) parentNode.getData();
				sno = new StringBuilder(String.valueOf(data.getSno())).append(".").append(genCostTabDetailCode(data))
						.toString();
			}
			// For a top-level focused row the parent is null. addChildNode then puts the item at
			// cost table row 0, the same as the branch without focus. The sno is passed as an
			// empty string when genSno is false.
			newItem = addChildNode(parentNode, name, code, unit, genSno ? sno : "");
		} else {
			newItem = new FlatCalcCostItem();
			if (!StringUtil.isStringEmptyOrNull(name))
				newItem.setName(name);
			if (!StringUtil.isStringEmptyOrNull(code))
				newItem.setCode(code);
			if (!StringUtil.isStringEmptyOrNull(unit))
				newItem.setUnits(unit);
			addCalcCostItem(null, newItem);
			if (genSno)
				newItem.setSno(sno);
			TreeNode treeNode = new TreeNode(newItem);
			addElement(null, treeNode);
		}
		// Sets both the current and the default rate, so later rate restores start from the same
		// 100.
		if (def100Rate) {
			newItem.setRate(100.0D);
			newItem.setDefaultRate(100.0D);
		}
		// Recalculates the whole cost item after the structure changes, so every total includes
		// the new row.
		CostItemUtil.calc(this.composite.getCostItem());
		return newItem;
	}

	/**
	 * For a cost table, counts the direct level-1 FlatCalcCostItem children and returns one more
	 * than that, or "1" when there are none. For a FlatCalcCostItem, walks the owner's rows that
	 * follow it and counts the consecutive rows exactly one level deeper. The count stops at the
	 * first row at any other level. Example: the item is at index 4, level 1; rows 5 and 6 are
	 * level 2; row 7 is level 3. The count is 2, so the result is "3". Any other input gives "".
	 */
	public String genCostTabDetailCode(CostItem item) {
		if (item == null)
			return "";
		if (item instanceof CostTab) { // 根节点的时候, 如果指定费用项无子孙项时, 则序号为1, 否则计算根节点第一级费用项
			if (!item.hasChildren())
				return "1";
			// 有子项的时候, 获取第一级费用项的数量
			int childrenCount = 0;
			// Children that are not flat items are skipped, so they never raise the number.
			for (BaseItem baseItem : item.getChildren()) {
				if (!(baseItem instanceof FlatCalcCostItem))
					continue;

				FlatCalcCostItem calcCostItem = (FlatCalcCostItem) baseItem;
				if (calcCostItem.getLevel() == 1) {
					++childrenCount;
					continue;
				}

			}

			return String.valueOf(childrenCount + 1);
		}
		if (item instanceof FlatCalcCostItem) {
			FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
			int parentLv = calcItem.getLevel();
			int subLv = parentLv + 1;
			BaseItem owner = (BaseItem) calcItem.getOwner();
			// The position within the owner's flat list of rows. Children are not nested in that
			// list; they follow their parent row.
			int index = owner.indexOf(calcItem);
			// 从选中项的下一行开始遍历, 统计连续的下一级子项数量来确定序号
			int childrenCount = 0;
			for (int i = index + 1; i < owner.subSize(); ++i) {
				// The cast assumes every following row in the owner is a FlatCalcCostItem.
				FlatCalcCostItem calcCostItem = (FlatCalcCostItem) owner.getItem(i);
				if (calcCostItem.getLevel() != subLv) {
					break;
				}
				++childrenCount;
			}

			return String.valueOf(childrenCount + 1);
		}
		return "";
	}

	/**
	 * Each call returns a new adapter. The same builders feed both the context menu and the grid
	 * key listener.
	 */
	SelectionListener buildAddSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doAdd();
			}
		};
	}

	/**
	 * Cost table positions are 0 with no reference item, otherwise the reference's getItemIndex()
	 * + 2. Delete and move in this class address a row as getItemIndex() + 1, so +2 is the slot
	 * right after the reference row. Example: reference index 5 gives position 7. Callers pass the
	 * last descendant of the target parent, so the new row lands after that subtree. The owner is
	 * copied from the reference, or set to null at top level.
	 */
	protected void addCalcCostItem(FlatCalcCostItem parent, FlatCalcCostItem item) {
		int rowIndex = (parent == null) ? 0 : (parent.getItemIndex() + 2);
		item.setOwner((parent == null) ? null : parent.getOwner());
		this.composite.getCostTabCtrl().insertItem(rowIndex, item);
	}

	/**
	 * The refresh leaves cell focus alone. The parent is expanded after the refresh, so the new
	 * child is visible at once.
	 */
	public void addElement(TreeNode parent, TreeNode element) {
		this.composite.getTreeNodeCtrl().add(parent, element);
		refresh(false);
		if (parent != null)
			this.composite.getGridTreeViewer().setExpandedState(parent, true);
	}

	/**
	 * A null reference falls back to addElement, which refreshes on its own. The second refresh
	 * then restores cell focus and selection.
	 */
	protected void insertElement(TreeNode treeNode, TreeNode element) {
		if (treeNode == null)
			addElement(null, element);
		else
			this.composite.getTreeNodeCtrl().insert(treeNode, element);
		refresh(true);
	}

	/**
	 * Returns null when the grid has no focus row. The cast requires every grid item's data to be
	 * a TreeNode.
	 */
	protected TreeNode getGridFocusNode() {
		TreeNode result = null;
		GridItem item = this.composite.getGridTreeViewer().getGrid().getFocusItem();
		if (item != null) {
			result = (TreeNode) item.getData();
		}
		return result;
	}

	private void addChildNode(TreeNode parentNode) {
		addChildNode(parentNode, null, null, null, null);
	}

	/**
	 * The new item is one level below the parent, and the parent's ZD flag is cleared. The cost
	 * table row goes after the parent's last descendant. That descendant is found by stepping into
	 * the last child until a leaf is reached. Example: parent P has children A and B, and B has
	 * child B1; the reference becomes B1. With a null parent, no level is set and the row goes to
	 * position 0.
	 */
	protected FlatCalcCostItem addChildNode(TreeNode parentNode, String name, String code, String unit, String sno) {
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		newItem.setSno(sno);
		if (!StringUtil.isStringEmptyOrNull(name))
			newItem.setName(name);
		if (!StringUtil.isStringEmptyOrNull(code))
			newItem.setCode(code);
		if (!StringUtil.isStringEmptyOrNull(unit))
			newItem.setUnits(unit);

		FlatCalcCostItem beforeItem = null;
		if (parentNode != null) {
			// The cast assumes the parent node holds a FlatCalcCostItem.
			FlatCalcCostItem parentItem = (FlatCalcCostItem) parentNode.getData();

			newItem.setLevel(parentItem.getLevel() + 1);
			parentItem.setZD(false);

			TreeNode beforeNode = parentNode;
			while ((beforeNode.hasChild()))
				beforeNode = (TreeNode) beforeNode.getChildren().get(beforeNode.getChildren().size() - 1);
			beforeItem = (FlatCalcCostItem) beforeNode.getData();
		}
		addCalcCostItem(beforeItem, newItem);

		TreeNode treeNode = new TreeNode(newItem);

		addElement(parentNode, treeNode);

		return newItem;
	}

	/**
	 * The focused row becomes the parent. With no focus, the item is added at top level, at row 0.
	 * No name, code or serial number is set.
	 */
	public boolean doAddChild() {
		if (this.composite.getCostTab() == null)
			return false;
		TreeNode selectNode = getGridFocusNode();
		addChildNode(selectNode);
		CostItemUtil.calc(this.composite.getCostItem());

		return true;
	}

	SelectionListener buildAddChildSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doAddChild();
			}
		};
	}

	/**
	 * The new item takes the focused row's level. Its cost table row is placed at the focused
	 * row's own getItemIndex() + 1 position. The tree node is inserted relative to the focused
	 * node through insertElement. With no focus, it goes to row 0, as in add.
	 */
	public boolean doInsert(boolean def100Rate) {
		if (this.composite.getCostTab() == null) {
			return false;
		}
		TreeNode selectNode = getGridFocusNode();
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		if (def100Rate) {
			newItem.setRate(100.0D);
			newItem.setDefaultRate(100.0D);
		}
		FlatCalcCostItem insertItem = null;
		TreeNode treeNode = new TreeNode(newItem);
		if (selectNode != null) {
			FlatCalcCostItem selectItem = (FlatCalcCostItem) selectNode.getData();
			newItem.setLevel(selectItem.getLevel());
			TreeNode insertNode = selectNode;
			insertItem = (FlatCalcCostItem) insertNode.getData();
			int rowIndex = insertItem.getItemIndex() + 1;
			this.composite.getCostTabCtrl().insertItem(rowIndex, newItem);
		} else {
			addCalcCostItem(null, newItem);
		}
		insertElement(selectNode, treeNode);
		CostItemUtil.calc(this.composite.getCostItem());

		return true;
	}

	SelectionListener buildInsertSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doInsert(false);
			}
		};
	}

	/**
	 * Shows a notice when nothing is selected. Otherwise it asks for confirmation with the number
	 * of selected items and returns false if the user cancels.
	 */
	private boolean validate(BaseItem[] selectItems) {
		if ((selectItems == null) || (selectItems.length == 0)) {
			DialogAssistant.openInfomation("请选择要操作的行");
			return false;
		}
		if (!DialogAssistant
				.openConfirm(new StringBuilder("确认要删除选中的 ").append(selectItems.length).append(" 项？").toString()))
			return false;
		return true;
	}

	/**
	 * Each selected row is mapped to getItemIndex() + 1, or to -1 when the composite marks it as
	 * not editable. The tree deletes first. Only if that succeeds are the cost table rows deleted
	 * and applied, the project recalculated, and the grid refreshed. minIndex starts at 200 and is
	 * lowered to the smallest editable index; a non-editable row sets it to its own index
	 * directly. Example: editable rows at indices 3 and 7 give {4, 8} and minIndex 3, so the row
	 * now at 3 is selected afterwards.
	 */
	protected boolean doDelete() {
		if (this.composite.getCostTab() == null)
			return false;
		BaseItem[] selectItems = this.composite.getSelectedItems();
		if (validate(selectItems)) {
			int[] deletIndex = new int[selectItems.length];
			int minIndex = 200;
			for (int i = 0; i < selectItems.length; ++i) {
				FlatCalcCostItem selectItem = (FlatCalcCostItem) selectItems[i];
				if (!this.composite.flatCalcItemCanEdit(selectItem)) {
					deletIndex[i] = -1;
					minIndex = selectItem.getItemIndex();
				} else {
					deletIndex[i] = (selectItem.getItemIndex() + 1);
					if (selectItem.getItemIndex() < minIndex)
						minIndex = selectItem.getItemIndex();
				}
			}
			// The tree deletion acts as the gate. If it fails, the cost table is left untouched.
			if (this.composite.getTreeNodeCtrl().delete(deletIndex)) {
				this.composite.getCostTabCtrl().deleteItem(deletIndex);
				this.composite.getCostTabCtrl().apply();
				// Recalculates from the project root, because removed rows can be referenced by
				// expressions anywhere in the project.
				Project project = (Project) this.composite.getCostTab().getRoot();
				project.calc();

				// The focus column is captured before the refresh, so the cursor stays in the same
				// column. It falls back to column 0.
				GridColumn focusColumn = this.composite.getGridTreeViewer().getGrid().getFocusColumn();
				if (focusColumn == null) {
					focusColumn = this.composite.getGridTreeViewer().getGrid().getColumn(0);
				}
				GridUtil.refreshGrid(this.composite.getGridTreeViewer());
				GridUtil.selectGridItem(this.composite.getGridTreeViewer(), minIndex,
						this.composite.getGridTreeViewer().getGrid().indexOf(focusColumn));
				return true;
			}
			this.composite.getGridTreeViewer().getGrid().setFocus();
			return false;
		}

		return false;
	}

	SelectionListener buildDeleteSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doDelete();
			}
		};
	}

	/**
	 * The tree move acts as the gate. Only if it succeeds is the cost table row at getItemIndex()
	 * + 1 moved in the same direction, followed by a refresh that keeps cell focus. Rows that are
	 * not editable, or a missing focus row, do nothing.
	 */
	protected boolean doMoveUp() {
		if (this.composite.getCostTab() == null)
			return false;
		// getGridFocusNode returns null when the grid has no focused row; nothing is moved then.
		TreeNode treeNode = getGridFocusNode();
		if (treeNode == null)
			return false;
		FlatCalcCostItem selectItem = (FlatCalcCostItem) treeNode.getData();
		if (!this.composite.flatCalcItemCanEdit(selectItem))
			return false;
		if (this.composite.getTreeNodeCtrl().moveUp(treeNode)) {
			int curRowIndex = selectItem.getItemIndex() + 1;
			this.composite.getCostTabCtrl().moveItem(curRowIndex, true);
			refresh(true);
			return true;
		}
		return false;
	}

	/**
	 * Marks the active project dirty after every invocation, whatever doMoveUp returns.
	 */
	SelectionListener buildMoveUpSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doMoveUp();
				ProjectViewUtils.setActiveDirty(true);
			}
		};
	}

	/**
	 * Mirrors doMoveUp: the tree move acts as the gate, then the cost table row moves down and the
	 * grid refreshes with focus kept.
	 */
	protected boolean doMoveDown() {
		if (this.composite.getCostTab() == null)
			return false;
		TreeNode treeNode = getGridFocusNode();
		if (treeNode == null)
			return false;
		FlatCalcCostItem selectItem = (FlatCalcCostItem) treeNode.getData();
		if (!this.composite.flatCalcItemCanEdit(selectItem))
			return false;
		if (this.composite.getTreeNodeCtrl().moveDown(treeNode)) {
			int curRowIndex = selectItem.getItemIndex() + 1;
			this.composite.getCostTabCtrl().moveItem(curRowIndex, false);
			refresh(true);
			return true;
		}
		return false;
	}

	SelectionListener buildMoveDownSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doMoveDown();
				ProjectViewUtils.setActiveDirty(true);
			}
		};
	}

	/**
	 * Rows outside the grid are ignored. The focused cell is stored under the viewer data key
	 * "currentCell" for code that reads the current cell from the viewer.
	 */
	protected void cellFocusUpdate(Point newPoint) {
		Grid grid = this.composite.getGridTreeViewer().getGrid();
		if ((newPoint.y >= 0) && (newPoint.y < grid.getItemCount())) {
			GridItem item = grid.getItem(newPoint.y);
			grid.setFocusItem(item);
			GridColumn column = grid.getColumn(newPoint.x);
			grid.setFocusColumn(column);
			grid.setCellSelection(newPoint);
			this.composite.getGridTreeViewer().setData("currentCell",
					this.composite.getGridTreeViewer().getColumnViewerEditor().getFocusCell());
		}
	}

	/**
	 * With cellFocusUpdate, remembers the focused cell and the focused item's data, refreshes,
	 * selects that data again, and moves the focus back. The row is taken from the first cell
	 * selection if there is one; otherwise the old row is clamped to the last row. Example: focus
	 * (2,9), the grid now has 8 rows and no cell selection, so the focus becomes (2,7). An empty
	 * grid only refreshes and returns.
	 */
	protected void refresh(boolean cellFocusUpdate) {
		GridTreeViewer gridTreeViewer = this.composite.getGridTreeViewer();
		Grid grid = gridTreeViewer.getGrid();
		if (cellFocusUpdate) {
			Point point = grid.getFocusCell();
			GridItem focusItem = grid.getFocusItem();
			if (focusItem == null) {
				if (grid.getItemCount() <= 0) {
					gridTreeViewer.refresh();
					grid.setFocus();
					return;
				}
				focusItem = grid.getItem(0);
			}
			// The selection is built from the data before the refresh, because the grid items can
			// be rebuilt by it.
			StructuredSelection selection = new StructuredSelection(focusItem.getData());
			grid.deselectAll();
			gridTreeViewer.refresh();
			gridTreeViewer.setSelection(selection);
			if (point != null && point.x >= 0 && point.y >= 0) {
				int y = point.y;
				Point[] tmp = grid.getCellSelection();
				Point tmpPoint = (tmp != null && tmp.length > 0) ? tmp[0] : null;
				if (tmpPoint != null)
					y = tmpPoint.y;
				else if (y >= grid.getItemCount()) {
					y = grid.getItemCount() - 1;
				}
				Point newPoint = new Point(point.x, y);
				cellFocusUpdate(newPoint);
			}
		} else {
			gridTreeViewer.refresh();
		}
		// Both paths end with the grid focused and the focused item selected, so keyboard actions
		// keep working.
		grid.setFocus();

		GridItem focusItem = grid.getFocusItem();
		if (focusItem != null)
			gridTreeViewer.setSelection(new StructuredSelection(focusItem.getData()));
	}

	SelectionListener buildExprSelectionListener(ExpressionFormat.FormatType formatType) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.formatExpression(formatType);
			}
		};
	}

	/**
	 * Changes only how expressions are displayed. It sets the shared format type singleton, stores
	 * the type's name under "COSTTAB_FORMAT_TYPE" in global params, and refreshes. No values are
	 * recalculated.
	 */
	public void formatExpression(ExpressionFormat.FormatType formatType) {
		if (this.composite.getCostTab() == null)
			return;
		ExprFormatTypeCtrl.getInstance().setType(formatType);
		updateProjectParam(formatType);
		this.composite.getGridTreeViewer().getGrid().deselectAll();
		this.composite.getGridTreeViewer().refresh();
	}

	private void updateProjectParam(ExpressionFormat.FormatType formatType) {
		GlobalParams.getParams().setProperty("COSTTAB_FORMAT_TYPE", formatType.name());
	}

	/**
	 * Restores every top-level child of the cost table. The cast assumes each one is a
	 * CalcCostItem. The rate expressions are then recalculated, the change is notified upward, and
	 * the project is recalculated before the display refreshes.
	 */
	protected void doResetRate() {
		CostTab costTab = this.composite.getCostTab();
		if ((costTab == null) || (costTab.subSize() <= 0)) {
			return;
		}
		for (BaseItem baseItem : costTab.getChildren()) {
			CalcCostItem calcCostItem = (CalcCostItem) baseItem;
			calcCostItem.restore();
		}
		costTab.calcRateExpr(true);
		costTab.calcNotify(costTab, IMessage.MsgType.UPMSG_TYPE);
		Project project = (Project) costTab.getRoot();
		project.calc();
		refresh(false);
	}

	SelectionListener buildRateResetListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doResetRate();
			}
		};
	}

	/**
	 * While the active project is in model mode, cost tables with code QT, ZLJE or ZYGCZGJ ignore
	 * these keys. Character 0x7f triggers delete. EventUtil decides which keys mean move up or
	 * move down. The adapters are called with a null event, which their bodies never read.
	 */
	KeyListener buildGridDelKeyListener() {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (ProjectViewUtils.getActiveProject().isInModel()) {
					CostTab costTab = FlatCostTabCompositeCtrl.this.composite.getCostTab();
					String code = costTab.getCode();
					if ((StringUtil.sameStr(code, "QT")) || (StringUtil.sameStr(code, "ZLJE"))
							|| (StringUtil.sameStr(code, "ZYGCZGJ"))) {
						return;
					}
				}
				if (e.character == '\u007f')
					FlatCostTabCompositeCtrl.this.buildDeleteSelectionListener().widgetSelected(null);
				if (EventUtil.isMoveUpKeyEvent(e)) {
					FlatCostTabCompositeCtrl.this.buildMoveUpSelectionListener().widgetSelected(null);
				} else if (EventUtil.isMoveDownKeyEvent(e))
					FlatCostTabCompositeCtrl.this.buildMoveDownSelectionListener().widgetSelected(null);
			}
		};
	}

	/**
	 * Does nothing in this class.
	 */
	protected void doCancelButtonSelectedAction() {
	}

	/**
	 * Same flow as validate, with a confirmation that names the restore to default rates.
	 */
	private boolean isResetDefaultRateValid(BaseItem[] selectItems) {
		if ((selectItems == null) || (selectItems.length == 0)) {
			DialogAssistant.openInfomation("请选择要操作的行");
			return false;
		}
		if (!DialogAssistant.openConfirm(new StringBuilder("确认要将选中 ").append(selectItems.length)
				.append(" 项费用项的费率恢复为系统默认费率？").toString()))
			return false;
		return true;
	}

	/**
	 * Restores each selected item, recalculates the project and refreshes with focus kept. The
	 * grid gets focus again even when the user cancels or selected nothing.
	 */
	protected void doSetDefaultRate() {

		if (this.composite.getCostTab() == null)
			return;
		BaseItem[] selectItems = this.composite.getSelectedItems();
		if (isResetDefaultRateValid(selectItems)) {
			for (int i = 0; i < selectItems.length; ++i) {
				FlatCalcCostItem selectItem = (FlatCalcCostItem) selectItems[i];
				selectItem.restore();
			}
			Project project = (Project) this.composite.getCostTab().getRoot();
			project.calc();
			refresh(true);
		}
		this.composite.getGridTreeViewer().getGrid().setFocus();
	}

	SelectionListener buildUseDefaultRateListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doSetDefaultRate();
			}
		};
	}

	/**
	 * Menu order: the common edit items, the default rate item, move up and down, the audit
	 * submenu, a separator, the expression display modes, remarks, grid settings, and column
	 * locking.
	 */
	void buildPopupMenu() {
		Grid grid = this.composite.getGridTreeViewer().getGrid();
		Menu menu = new Menu(grid);

		createCommonMenu(menu);

		createDefaultRateMenuItem(menu);

		MenuItem menuItem7 = new MenuItem(menu, SWT.NONE);
		// The part after the tab is shown as accelerator text only; no accelerator is set. The
		// keys themselves are handled by the grid key listener.
		menuItem7.setText("上移(&U)\tCtrl+U");
		menuItem7.setImage(ShareIcons.getIcons("上移.png"));
		menuItem7.addSelectionListener(buildMoveUpSelectionListener());

		MenuItem menuItem8 = new MenuItem(menu, SWT.NONE);
		menuItem8.setText("下移(&I)\tCtrl+I");
		menuItem8.setImage(ShareIcons.getIcons("下移.png"));
		menuItem8.addSelectionListener(buildMoveDownSelectionListener());

		createAuditMenuItem(menu);

		new MenuItem(menu, SWT.SEPARATOR);

		createBaseExpressMenuItem(menu);
		createRemarkMenuItem(menu);

		MenuItem repeatMI = new MenuItem(menu, SWT.NONE);
		repeatMI.setText("表格设置");
		repeatMI.setImage(ShareIcons.getIcons("GridSetting.png"));
		repeatMI.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The settings action is created with the composite's current grid schema on each
				// click.
				new CostTabGridSettingAction(FlatCostTabCompositeCtrl.this.composite,
						FlatCostTabCompositeCtrl.this.composite.getGridSchema()).run();
			}

		});
		
		MenuItem menuItem13 = new MenuItem(menu, SWT.NONE);
		menuItem13.setText("锁定/解锁列");
		menuItem13.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Locks or unlocks based on the grid's current cell selection.
				ColumnLocknUnlock columnLocknUnlock=new ColumnLocknUnlock(composite.getGridTreeViewer(),composite.getColumnPropertyList(),composite.getDataViewers());
				columnLocknUnlock.locknUnlockColumn(composite.getGridTreeViewer().getGrid().getCellSelection());
			}
		});
		
		grid.setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// 审核操作菜单仅在工程处于审核状态时可用
				Project project = getCurProject();
				MenuItem[] mitems = menu.getItems();
				for (MenuItem menuItem : mitems) {
					// Found by matching the text, so this string must equal the label set in
					// createAuditMenuItem.
					if ("审核操作".equals(menuItem.getText())) {
						menuItem.setEnabled(project.isInAuditing());
					}
				}

			}
		});
	}

	/**
	 * Adds the restore item followed by its own separator.
	 */
	protected void createDefaultRateMenuItem(Menu menu) {
		MenuItem menuItem6 = new MenuItem(menu, SWT.NONE);
		menuItem6.setText("恢复为系统默认费率");
		menuItem6.addSelectionListener(buildUseDefaultRateListener());

		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * Add, add child, insert and delete, closed by a separator. Add is built in its own method so
	 * it can be overridden on its own.
	 */
	public void createCommonMenu(Menu menu) {
		createAddMenu(menu);

		MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
		menuItem2.setText("添加子项");
		menuItem2.addSelectionListener(buildAddChildSelectionListener());

		MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
		menuItem3.setText("插入");
		menuItem3.addSelectionListener(buildInsertSelectionListener());

		MenuItem menuItem4 = new MenuItem(menu, SWT.NONE);
		menuItem4.setText("删除(&D)\tDel");
		menuItem4.setImage(ShareIcons.getIcons("delete.gif"));
		menuItem4.addSelectionListener(buildDeleteSelectionListener());

		new MenuItem(menu, SWT.SEPARATOR);
	}

	public void createAddMenu(Menu menu) {
		MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
		menuItem1.setText("添加");
		menuItem1.setImage(ShareIcons.getIcons("添加.png"));
		menuItem1.addSelectionListener(buildAddSelectionListener());
	}

	/**
	 * Creates a new submenu and overwrites remarkSetMenu each time it is called.
	 */
	protected void createRemarkMenuItem(Menu menu) {
		MenuItem remarkSetItem = new MenuItem(menu, SWT.CASCADE);
		remarkSetItem.setText("批注");
		remarkSetMenu = new Menu(menu);
		remarkSetItem.setMenu(remarkSetMenu);

		MenuItem addRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
		addRemarkItem.setText("添加/修改批注(&A)");
		addRemarkItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddRemark();
			}
		});

		MenuItem delRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
		delRemarkItem.setText("删除选中批注(&D)");
		delRemarkItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDelRemark();
			}
		});

		MenuItem searchRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
		searchRemarkItem.setText("搜索批注(&S)");
		searchRemarkItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSearchRemark();
			}
		});
	}

	/**
	 * Each display mode gets its own listener, tied to one ExpressionFormat type.
	 */
	protected void createBaseExpressMenuItem(Menu menu) {
		MenuItem menuItem12 = new MenuItem(menu, SWT.NONE);
		menuItem12.setText("表达式显示为行号");
		menuItem12.addSelectionListener(buildExprSelectionListener(ExpressionFormat.FormatType.ROWNO));

		MenuItem menuItemSNo = new MenuItem(menu, SWT.NONE);
		menuItemSNo.setText("表达式显示为序号");
		menuItemSNo.addSelectionListener(buildExprSelectionListener(ExpressionFormat.FormatType.SNO));

		MenuItem menuItem21 = new MenuItem(menu, SWT.NONE);
		menuItem21.setText("表达式显示为名称");
		menuItem21.addSelectionListener(buildExprSelectionListener(ExpressionFormat.FormatType.NAME));

		MenuItem menuItem211 = new MenuItem(menu, SWT.NONE);
		menuItem211.setText("表达式显示为费用代码");
		menuItem211.addSelectionListener(buildExprSelectionListener(ExpressionFormat.FormatType.CODE));
	}

	/**
	 * The label of this cascade item is matched in buildPopupMenu's menuShown to enable it only
	 * during auditing.
	 */
	protected void createAuditMenuItem(Menu menu) {
		MenuItem auditMenuItem = new MenuItem(menu, SWT.CASCADE);
		auditMenuItem.setText("审核操作");
		Menu auditMenu = new Menu(menu);
		auditMenuItem.setMenu(auditMenu);
		MenuItem menuItem = new MenuItem(auditMenu, SWT.NONE);
		menuItem.setText("预转审(审后转为审前)");
		menuItem.addSelectionListener(buildCurToAuditListener());

		MenuItem menuItem2 = new MenuItem(auditMenu, SWT.NONE);
		menuItem2.setText("审转预(审前转为审后)");
		menuItem2.addSelectionListener(buildAuditToCurListener());

		MenuItem menuItem3 = new MenuItem(auditMenu, SWT.NONE);
		menuItem3.setText("清空审前量");
		menuItem3.addSelectionListener(buildClearAuditListener());

		MenuItem menuItem4 = new MenuItem(auditMenu, SWT.NONE);
		menuItem4.setText("审前重算");
		menuItem4.addSelectionListener(buildReCalcAuditListener());
	}

	private SelectionListener buildReCalcAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doReCalcAudit();
			}
		};
	}

	private SelectionListener buildClearAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doClearAudit();
			}
		};
	}

	private SelectionListener buildAuditToCurListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doAuditToCur();
			}
		};
	}

	private SelectionListener buildCurToAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlatCostTabCompositeCtrl.this.doCurToAudit();
			}
		};
	}

	/**
	 * Used by the audit and menu code as the project to recalculate.
	 */
	protected Project getCurProject() {
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}

	/**
	 * Non-calculated items are skipped. For each calculated item, the audit record is created if
	 * missing, then its expression is cleared and its base value, rate and total are zeroed. The
	 * item is notified upward, then the project is recalculated.
	 */
	protected void doClearAudit() {
		BaseItem[] selectItems = this.composite.getSelectedItems();
		if ((selectItems == null) || (selectItems.length == 0)) {
			DialogAssistant.openInfomation("请选择要清空审前量的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要清空所选择的项目的审前量？"))
			return;
		for (BaseItem bItem : selectItems) {
			if (bItem instanceof CalcCostItem) {
				NormalCalcCostItemAudit audit = getCalcAuditItem((CalcCostItem) bItem);
				audit.setAuditBaseExpr("");
				audit.setAuditBaseValue(0.0D);
				audit.setAuditRate(0.0D);
				audit.setAuditTotal(0.0D);
				calcAuditNotify((CalcCostItem) bItem);
			}
		}
		getCurProject().calc();
		GridUtil.refreshGrid(this.composite.getGridTreeViewer());
	}

	/**
	 * Copies only the audit expression and rate into the item. Its base value and total are
	 * recomputed by calcNotify and the project recalculation.
	 */
	protected void doAuditToCur() {
		BaseItem[] selectItems = this.composite.getSelectedItems();
		if ((selectItems == null) || (selectItems.length == 0)) {
			DialogAssistant.openInfomation("请选择要进行审转预的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要将所选择的项目的审前量转换为审后量？"))
			return;
		for (BaseItem bItem : selectItems) {
			if (bItem instanceof CalcCostItem) {
				CalcCostItem calcItem = (CalcCostItem) bItem;
				NormalCalcCostItemAudit audit = getCalcAuditItem(calcItem);
				calcItem.setBaseExpression(audit.getAuditBaseExpr());
				calcItem.setRate(audit.getAuditRate());
				calcNotify(calcItem);
			}
		}
		getCurProject().calc();
		GridUtil.refreshGrid(this.composite.getGridTreeViewer());
	}

	/**
	 * Copies the current expression, rate, base value and total into the audit record, then runs
	 * an upward audit notification.
	 */
	protected void doCurToAudit() {
		BaseItem[] selectItems = this.composite.getSelectedItems();
		if ((selectItems == null) || (selectItems.length == 0)) {
			DialogAssistant.openInfomation("请选择要进行预转审的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要将所选择的项目的审后量转换为审前量？"))
			return;
		for (BaseItem bItem : selectItems) {
			if (bItem instanceof CalcCostItem) {
				CalcCostItem calcItem = (CalcCostItem) bItem;
				NormalCalcCostItemAudit audit = getCalcAuditItem(calcItem);
				audit.setAuditBaseExpr(calcItem.getBaseExpression());
				audit.setAuditRate(calcItem.getRate());
				audit.setAuditBaseValue(calcItem.getBase().getValue());
				audit.setAuditTotal(calcItem.getTotal());

				calcAuditNotify(calcItem);
			}
		}
		getCurProject().calc();
		GridUtil.refreshGrid(this.composite.getGridTreeViewer());
	}

	/**
	 * 为选中的费用项目添加批注
	 */
	private void doAddRemark() {
		// A null result means no grid row is selected. An empty list, where no row holds a
		// BaseItem, is caught by the items check below.
		List<TreeNode> selectGridNodes = getSelectGridNodes();
		if (selectGridNodes == null) {
			DialogAssistant.openInfomation("请选择需要添加批注的项目！");
			return;
		}
		List<BaseItem> items = new ArrayList<>();
		for (TreeNode node : selectGridNodes) {
			if (node.getData() instanceof BaseItem) {
				items.add((BaseItem) node.getData());
			}
		}

		if (CollectionUtil.isEmpty(items)) {
			DialogAssistant.openInfomation("请选择需要添加批注的项目！");
			return;
		}

		// All selected items are passed to one dialog, which edits their remarks together.
		BaseItemRemarkDialog dialog = new BaseItemRemarkDialog(composite.getShell(), items);
		dialog.open();
	}

	/**
	 * 删除费用项目批注
	 */
	private void doDelRemark() {
		// After confirmation, clears the remark on every selected BaseItem. It only refreshes the
		// viewer and marks the project dirty; nothing is recalculated.
		List<TreeNode> selectGridNodes = getSelectGridNodes();
		if (CollectionUtil.isEmpty(selectGridNodes)) {
			DialogAssistant.openInfomation("请选择需要删除批注的项目！");
			return;
		}
		List<BaseItem> items = new ArrayList<>();
		for (TreeNode treeNode : selectGridNodes) {
			Object data = treeNode.getData();
			if (data instanceof BaseItem) {
				items.add((BaseItem) data);
			}
		}

		if (!DialogAssistant.openConfirm("确定删除选中对象的批注？")) {
			return;
		}

		for (BaseItem bItem : items) {
			bItem.setRemark(null);
		}
		composite.getGridTreeViewer().refresh();
		ProjectViewUtils.getActiveProject().setDirty(true);
	}

	/**
	 * Searches remarks across the whole cost table, not just the selection.
	 */
	private void doSearchRemark() {
		SearchAllRemarkDialog dialog = new SearchAllRemarkDialog(composite.getShell(), composite.getCostTab());
		dialog.open();
	}

	/**
	 * Returns null for an empty selection. Otherwise it returns the TreeNode data of the selected
	 * items; grid items with other data are left out.
	 */
	protected List<TreeNode> getSelectGridNodes() {
		Grid grid = this.composite.getGridTreeViewer().getGrid();
		GridItem[] gridItems = grid.getSelection();
		if (CollectionUtil.isEmpty(gridItems)) {
			return null;
		}

		List<TreeNode> result = new ArrayList<>();
		for (GridItem gItem : gridItems) {
			Object gData = gItem.getData();
			if (gData instanceof TreeNode) {
				result.add((TreeNode) gData);
			}
		}
		return result;
	}

	/**
	 * Notifies audit values both upward and downward from the cost table, then recalculates the
	 * project. No selection is needed.
	 */
	protected void doReCalcAudit() {
		CostTab ct = this.composite.getCostTab();
		if (ct != null) {
			ct.calcAuditNotify(ct, IMessage.MsgType.UPMSG_TYPE);
			ct.calcAuditNotify(ct, IMessage.MsgType.DOWNMSG_TYPE);
			getCurProject().calc();
			GridUtil.refreshGrid(this.composite.getGridTreeViewer());
		}
	}

	/**
	 * Builds the audit records on demand, for the item and for its owning cost table, before
	 * returning the item's audit. The cast requires it to be a NormalCalcCostItemAudit.
	 */
	protected NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
		if (costItem.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(costItem, false);
		}
		CostTab ct = costItem.getOwnerCostTab();
		if ((ct != null) && (ct.getAudit() == null)) {
			CostAuditManager.getInstance().buildAuditItem(ct, false);
		}

		return (NormalCalcCostItemAudit) costItem.getAudit();
	}

	/**
	 * Upward notification, so rows that depend on this item's audit values are recalculated.
	 */
	protected void calcAuditNotify(CalcCostItem item) {
		item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * Upward notification of current values, so dependent rows are recalculated.
	 */
	protected void calcNotify(CalcCostItem item) {
		item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
	}
}
