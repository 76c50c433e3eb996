/*
 * Controls a quota's flat cost table and layers quota-specific behaviour over the generic
 * flat-table controller. Edits such as add, add child, insert, delete and move build or locate
 * FlatCalcCostItem rows. They run a command through the private execute, which wraps the command
 * in a TemplateCostTabCommand when the quota still uses a template table and the command asks for
 * a new table. Each edit then updates the tree view, switches the composite's buttons and
 * refreshes the quota cost-tab observers. The audit actions work on the selected CalcCostItems,
 * recalculate the project and redraw the grid. Audit-item lookup and calc notifications go to the
 * owning Quota when there is one, and otherwise to the superclass.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaCostTabCtrl;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.command.costtab.AddQuotaFlatCostItemCommand;
import com.drametia.atom.shell.command.costtab.AuditToCurCommand;
import com.drametia.atom.shell.command.costtab.CancelStandAloneCostTabCommand;
import com.drametia.atom.shell.command.costtab.ClearAuditCommand;
import com.drametia.atom.shell.command.costtab.CommonCostTabCommand;
import com.drametia.atom.shell.command.costtab.CurToAuditCommand;
import com.drametia.atom.shell.command.costtab.DelCostTabItemCommand;
import com.drametia.atom.shell.command.costtab.FlatCostTabMoveUpAndDownCommand;
import com.drametia.atom.shell.command.costtab.RecalcAuditCommand;
import com.drametia.atom.shell.command.costtab.ResetRateCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.costtab.dealer.CostItemCodeDealer;
import com.drametia.atom.shell.quota.rate.QuotaDefRateItem;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateUtil;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.security.InvalidParameterException;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;

public class QuotaCostTabCompositeCtrl extends FlatCostTabCompositeCtrl {

	/**
	 * Holds the same composite that is passed to super, typed narrowly so that quota-only calls
	 * such as switchButton, getObserverContainer and isTemplateTab are available.
	 */
	private QuotaFlatCostTabMainComposite quotaCostTabCmp;
	
	/**
	 * super runs before the type check, so a wrong composite type fails with
	 * InvalidParameterException only after the superclass constructor has finished.
	 */
	public QuotaCostTabCompositeCtrl(FlatCostTabMainComposite composite, String gridScheme) {
		super(composite, gridScheme);
		if (!(composite instanceof QuotaFlatCostTabMainComposite)) {
			throw new InvalidParameterException("定额费用表控制类参数传递错误");
		}
		quotaCostTabCmp = (QuotaFlatCostTabMainComposite) composite;
	}

	@Override
	public boolean doAddChild() {
		boolean doAddChild = false;
		if (this.quotaCostTabCmp.getCostTab() == null) {
			doAddChild = false;
		}
		TreeNode selectNode = super.getGridFocusNode();
		doAddChild = addChildNode(selectNode);
		quotaCostTabCmp.switchButton(doAddChild);
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		return doAddChild;
	}

	@Override
	protected boolean doAdd() {
		boolean doAdd = false;

		if (this.quotaCostTabCmp.getCostTab() == null) {
			doAdd = false;
		}
		// Adds a sibling of the focused node by adding a child to its parent. For a top-level node
		// the parent is null, so addChildNode places the new item at row 0.
		TreeNode selectNode = super.getGridFocusNode();
		if (selectNode != null) {
			TreeNode parentNode = selectNode.getParent();
			doAdd = addChildNode(parentNode);
		} else {
			FlatCalcCostItem newItem = new FlatCalcCostItem();
			// getInsertIndex runs before code generation here, so the null owner it sets is
			// replaced by the composite's table inside doGenerateCodeForCostItem.
			int index = getInsertIndex(null, newItem);
			doGenerateCodeForCostItem(newItem);
			doAdd = execute(new AddQuotaFlatCostItemCommand((FlatCostTab)quotaCostTabCmp.getCostTab(), newItem, null, index)).success();
			TreeNode treeNode = new TreeNode(newItem);
			super.addElement(null, treeNode);
		}
		this.quotaCostTabCmp.switchButton(doAdd);
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		return doAdd;
	}
	
	/**
	 * Returns 0 when there is no parent and otherwise the parent's itemIndex plus 2; for example,
	 * a parent at itemIndex 4 gives 6. It also copies the parent's owner onto the item, or null
	 * when there is no parent.
	 */
	protected int getInsertIndex(FlatCalcCostItem parent, FlatCalcCostItem item) {
		int rowIndex = parent == null ? 0 : parent.getItemIndex() + 2;
		item.setOwner(parent == null ? null : parent.getOwner());
		return rowIndex;
	}

	/**
	 * The new row is placed after the whole subtree of parentNode, at one level deeper. For
	 * example, if parent P has children A and B, and B has child B1, then beforeItem is B1 and the
	 * index is B1.itemIndex + 2. When parentNode is null, no level is set, beforeItem stays null
	 * and the index is 0.
	 */
	private boolean addChildNode(TreeNode parentNode) {
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		FlatCalcCostItem beforeItem = null;
		if (parentNode != null) {
			FlatCalcCostItem parentItem = (FlatCalcCostItem) parentNode.getData();
			newItem.setLevel(parentItem.getLevel() + 1);
			TreeNode beforeNode = null;
			// The walk starts at the last child, or at parentNode itself when it has no children.
			// The loop then descends through last children until it reaches a leaf.
			beforeNode = parentNode.hasChild() ? (TreeNode) parentNode.getChildren().get(parentNode.getChildren().size() - 1) : parentNode;
			while (beforeNode.hasChild()) {
				beforeNode = (TreeNode) beforeNode.getChildren().get(beforeNode.getChildren().size() - 1);
			}
			beforeItem = (FlatCalcCostItem) beforeNode.getData();
		}
		doGenerateCodeForCostItem(newItem);
		TreeNode treeNode = new TreeNode(newItem);
		int index = getInsertIndex(beforeItem, newItem);
		boolean result = execute(new AddQuotaFlatCostItemCommand((FlatCostTab)quotaCostTabCmp.getCostTab(), newItem, beforeItem, index)).success();
		super.addElement(parentNode, treeNode);
		return result;
	}


	@Override
	public boolean doInsert(boolean def100Rate) {
		boolean doInsert = false;
		if (quotaCostTabCmp.getCostTab() == null) {
			return false;
		}
		TreeNode selectNode = super.getGridFocusNode();
		FlatCalcCostItem newItem = new FlatCalcCostItem();
		doGenerateCodeForCostItem(newItem);
		FlatCalcCostItem insertItem = null;
		TreeNode treeNode = new TreeNode(newItem);
		if (selectNode != null) {
			FlatCalcCostItem selectItem = (FlatCalcCostItem) selectNode.getData();
			newItem.setLevel(selectItem.getLevel());
			TreeNode insertNode = selectNode;
			insertItem = (FlatCalcCostItem) insertNode.getData();
			// The model row goes directly after the focused item; a focused itemIndex of 3 gives
			// rowIndex 4, with no before-item passed to the command.
			int rowIndex = insertItem.getItemIndex() + 1;
			doInsert = execute(new AddQuotaFlatCostItemCommand((FlatCostTab)quotaCostTabCmp.getCostTab(), newItem, null, rowIndex)).success();
		} else {
			int index = getInsertIndex(null, newItem);
			doInsert = execute(new AddQuotaFlatCostItemCommand((FlatCostTab)quotaCostTabCmp.getCostTab(), newItem, null, index)).success();
		}
		super.insertElement(selectNode, treeNode);
		this.quotaCostTabCmp.switchButton(doInsert);
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		return doInsert;
	}

	@Override
	protected boolean doDelete() {
		boolean doDelete = doTrueDelete();
		this.quotaCostTabCmp.switchButton(doDelete);
		if (doDelete) {
			if (quotaCostTabCmp.getObserverContainer() != null) {
				quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
				super.refresh(true);
			}
		}
		return doDelete;
	}

	protected boolean doTrueDelete() {
		if (quotaCostTabCmp.getCostTab() == null) {
			return false;
		}
		
		
		// The selection comes from the composite, not from the focused node, so several rows can
		// be deleted at once.
		BaseItem[] selectItems = quotaCostTabCmp.getSelectedItems();
		if (validate(selectItems)) {
			// Each entry is the item's itemIndex plus 1, and minIndex keeps the smallest itemIndex
			// for reselection. For example, rows at itemIndex 2 and 5 give deletIndex {3, 6} and
			// minIndex 2.
			int[] deletIndex = new int[selectItems.length];
			int minIndex = 200;
			for (int i = 0; i < selectItems.length; i++) {
				FlatCalcCostItem selectItem = (FlatCalcCostItem) selectItems[i];
				deletIndex[i] = selectItem.getItemIndex() + 1;
				
				if (selectItem.getItemIndex() < minIndex) {
					minIndex = selectItem.getItemIndex();
				}
			}
			// The tree controller deletes first. Only when that succeeds does
			// DelCostTabItemCommand remove the rows from the model and the project get
			// recalculated; otherwise focus simply returns to the grid.
			if (this.quotaCostTabCmp.getTreeNodeCtrl().delete(deletIndex)) {
				execute(new DelCostTabItemCommand(quotaCostTabCmp.getCostTabCtrl().getFlatCostTab(), deletIndex));
				Project project = (Project) quotaCostTabCmp.getCostTab().getRoot();
				project.calc();
				
				GridColumn focusColumn = this.quotaCostTabCmp.getGridTreeViewer().getGrid().getFocusColumn();
				// Falls back to column 0 so that the reselection after refresh always has a column
				// to focus.
				if (focusColumn == null) {
					focusColumn = this.quotaCostTabCmp.getGridTreeViewer().getGrid().getColumn(0);
				}
				GridUtil.refreshGrid(this.quotaCostTabCmp.getGridTreeViewer());
				GridUtil.selectGridItem(this.quotaCostTabCmp.getGridTreeViewer(), minIndex, this.quotaCostTabCmp.getGridTreeViewer().getGrid().indexOf(focusColumn));
				return true;
			} else {
				this.quotaCostTabCmp.getGridTreeViewer().getGrid().setFocus();
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	
	/**
	 * Shows an info dialog and returns false on a null or empty selection. Otherwise it returns
	 * the answer to a yes/no confirmation that names the selected count.
	 */
	private boolean validate(BaseItem[] selectedItems) {
		if (selectedItems == null || selectedItems.length == 0) {
			DialogAssistant.openInfomation("请选择要操作的行");
			return false;
		}
		boolean isConfirm = DialogAssistant.openConfirm(new StringBuilder("确认要删除选中的 ").append(selectedItems.length).append(" 项？").toString());
		if (isConfirm) {
			return true;
		} else {
			return false;
		}
	}
	
	
	// ----------------------------------------------------------------------------------------------------
    // 移动
    // ----------------------------------------------------------------------------------------------------
	
	/**
	 * 向上移动选中的费用行
	 */
	@Override
	protected boolean doMoveUp() {
		// Does nothing and returns false without a table or a focused node, or when the node is
		// already first among its siblings.
		if (getComposite().getCostTab() == null) {
			return false;
		}
		TreeNode treeNode = this.getGridFocusNode();
		if (treeNode == null) {
			return false;
		}
		if (getSelectIndexOfTreeNode(treeNode) == 0) {
			return false;
		}
		FlatCostTabMoveUpAndDownCommand command = new FlatCostTabMoveUpAndDownCommand(treeNode, (QuotaCostTabCtrl)(getComposite().getCostTabCtrl()), MoveUpAndDownCommand.Direction.UP);
		boolean doMoveUp = execute(command).success();
		refreshQuotaCostTabComposite(treeNode, doMoveUp, false);
		return doMoveUp ;
	}
	
	/**
	 * Gives the node's position among its siblings. Top-level nodes are looked up in the
	 * controller's top-level list and others in their parent's children; the result is -1 when the
	 * tree list is empty, or when indexOf finds no match.
	 */
	private int getSelectIndexOfTreeNode(TreeNode selectTreeNode) {
		TreeNodeControler treeNodeCtrl = getComposite().getTreeNodeCtrl();
		List<TreeNode> treeNodeList = treeNodeCtrl.getTreeNodeList();
		if (CollectionUtil.isEmpty(treeNodeList)) {
			return -1;
		}
		
		if (selectTreeNode.getParent() == null) {
			return treeNodeList.indexOf(selectTreeNode);
		}
		TreeNode parent = selectTreeNode.getParent();
		return parent.getChildren().indexOf(selectTreeNode);
	}

	/**
	 * 向下移动选中的费用行
	 */
	@Override
	protected boolean doMoveDown() {
		if (getComposite().getCostTab() == null) {
			return false;
		}
		
		TreeNode treeNode = this.getGridFocusNode();
		if (treeNode == null) {
			return false;
		}
		if (!canMoveDown(treeNode)) {
			return false;
		}
		FlatCostTabMoveUpAndDownCommand command = new FlatCostTabMoveUpAndDownCommand(getGridFocusNode(), (QuotaCostTabCtrl)(getComposite().getCostTabCtrl()), MoveUpAndDownCommand.Direction.DOWN);
		boolean doMoveDown = execute(command).success();
		refreshQuotaCostTabComposite(treeNode, doMoveDown, true);
		return doMoveDown;
	}
	
	/**
	 * Movement is limited to the node's own sibling list. For example, a node at index 2 under a
	 * parent with 3 children cannot move down, and an empty tree list also gives false.
	 */
	private boolean canMoveDown(TreeNode selectTreeNode) {
		TreeNodeControler treeNodeCtrl = getComposite().getTreeNodeCtrl();
		List<TreeNode> treeNodeList = treeNodeCtrl.getTreeNodeList();
		if (CollectionUtil.isEmpty(treeNodeList)) {
			return false;
		}
		int selectIndexOfTreeNode = getSelectIndexOfTreeNode(selectTreeNode);
		if (selectTreeNode.getParent() == null) {
			if (selectIndexOfTreeNode != treeNodeList.size() - 1) {
				return true;
			}
			return false;
		}
		TreeNode parent = selectTreeNode.getParent();
		if (selectIndexOfTreeNode != parent.getChildren().size() - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Observers are updated only when the move succeeded. The focus cell is read before
	 * refreshData and reused afterwards, with a negative column clamped to 0.
	 */
	private void refreshQuotaCostTabComposite(TreeNode moveData, boolean doMove, boolean isMoveDown) {
		if (quotaCostTabCmp.isTemplateTab()) {
			quotaCostTabCmp.switchButton(doMove);
		}
		quotaCostTabCmp.switchButton(doMove);
		
		if (doMove && quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		
		Grid grid = quotaCostTabCmp.getGridTreeViewer().getGrid();
		Point point = grid.getFocusCell();
		
		quotaCostTabCmp.refreshData();
		refresh(moveData, point.x < 0 ? 0 : point.x);
	}
	
	/**
	 * Looks up the node again by its item after the data refresh instead of reusing the old node.
	 * It then selects that node and reads the resulting grid row to set the focus column, the
	 * focus item and the cell selection.
	 */
	private void refresh(TreeNode tItem, int focusColumn) {
		GridTreeViewer gridTreeViewer = quotaCostTabCmp.getGridTreeViewer();
		Grid grid = gridTreeViewer.getGrid();
		TreeNode newTreeNode = findTreeNode((FlatCalcCostItem)tItem.getData());
		gridTreeViewer.setSelection(new StructuredSelection(newTreeNode));
		int row = grid.getSelectionIndex();
		grid.setFocusColumn(grid.getColumn(focusColumn));
		grid.setFocusItem(grid.getItem(row));
		grid.setCellSelection(new Point(focusColumn,row));
	}
	
	private TreeNode findTreeNode(FlatCalcCostItem fItem) {
		List<TreeNode> treeNodeList = quotaCostTabCmp.getTreeNodeList();
		return findTreeNode(fItem, treeNodeList);
	}
	
	/**
	 * Searches the tree depth-first and matches items by reference (==), not equals. It returns
	 * the first match, or null when no node holds the item.
	 */
	private TreeNode findTreeNode(FlatCalcCostItem fItem, List<TreeNode> treeNodeList) {
		if (treeNodeList.isEmpty()) {
			return null;
		}
		for (TreeNode treeNode : treeNodeList) {
			if (treeNode.getData() == fItem) {
				return treeNode;
			}
			if (treeNode.hasChild()) {
				TreeNode findTreeNode = findTreeNode(fItem, treeNode.getChildren());
				if (findTreeNode != null) {
					return findTreeNode;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the focus cell one row down or up. Nothing happens for a null point or negative
	 * coordinates; for example, (2,5) with isMoveDown becomes (2,6).
	 */
	private void refreshFocusItem(Point point, boolean isMoveDown) {
		if (point == null || point.x < 0 || point.y < 0) {
			return;
		}
		int y = point.y;
		if (isMoveDown) {
			y = point.y + 1;
		} else {
			y = point.y - 1;
		}
		Point newPoint = new Point(point.x,y);
		this.cellFocusUpdate(newPoint);
	}

	
	// ----------------------------------------------------------------------------------------------------
    // 恢复定额费率
    // ----------------------------------------------------------------------------------------------------
	@Override
	protected void doResetRate() {
		// 模板费用表不进行调价
		if (getQuota().isTemplateTab()) {
			return;
		}
		
		// Stops quietly when no table is bound or the table has no sub-items.
		CostTab costTab = quotaCostTabCmp.getCostTab();
		if (costTab == null || costTab.subSize() <= 0) {
			return;
		}
		
		// The default rates for this quota come from RestoreQuotaDefRateUtil over the whole
		// project. ResetRateCommand is run straight on the composite, bypassing the
		// template-wrapping execute, and the project is then recalculated before refresh.
		Project project = (Project) getQuota().getRoot();
		RestoreQuotaDefRateUtil util = new RestoreQuotaDefRateUtil(project);
		List<QuotaDefRateItem> defRateItems = util.getDefRateItem(getQuota());
		quotaCostTabCmp.execute(new ResetRateCommand(costTab, defRateItems));
		project.calc();
		refresh(false);
		
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
	}
	
	
	/**
	 * 构建取消按钮监听器
	 */
	SelectionListener buildCancelListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCancelButtonSelectedAction();
			}
		};
	}
	
	/**
	 * 取消独立出来的费用表，恢复为模板费用表
	 */
	@Override
	public void doCancelButtonSelectedAction() {
		// Acts only when the bound table's owner is a Quota. If the command reports its tag,
		// pre-audit data was kept, so the user is told and the buttons stay enabled.
		CostTab costTab = quotaCostTabCmp.getCostTab();
		if (costTab != null && costTab.getOwner() instanceof Quota) {
			Quota quota = (Quota) costTab.getOwner();
			CancelStandAloneCostTabCommand command = new CancelStandAloneCostTabCommand(quota);
			quotaCostTabCmp.execute(command);
			if (command.isTag()) {
				DialogAssistant.openInfomation("由于定额费用组成表中含有审前数据，导致取消独立取费恢复模板时审前数据未被清空");
				quotaCostTabCmp.switchButton(true);
			} else {
				quotaCostTabCmp.switchButton(false);
			}
			
			// Rebinds the composite to the table the quota holds after the command, then
			// recalculates and refreshes. Observers are updated even when no Quota owner was
			// found.
			quotaCostTabCmp.setCostTab(quota.getCostTab(), quota);
			Project project = (Project) quota.getRoot();
			project.calc();
			refresh(false);
		}
		
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
		
	}
	
	@Override
	protected void doSetDefaultRate() {
		super.doSetDefaultRate();
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
	}
	
	
	
	
	
	@Override
	protected void createRemarkMenuItem(Menu menu) {
		
	}
	
	@Override
	protected com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
		if (costItem.getOwner().getOwner() instanceof Quota) {
			Quota quota = (Quota) costItem.getOwner().getOwner();
			if (quota.getAudit() == null) {
				CostAuditManager.getInstance().buildAuditItem(quota, false);
			}
			if (quota.getAudit() instanceof QuotaAudit) {
				QuotaAudit audit = (QuotaAudit) quota.getAudit();
				QuotaCostTabAudit tabAudit = audit.getTabAudit();
				NormalCalcCostItemAudit cAudit = tabAudit.getAudit(costItem.getCode());
				if (cAudit == null) {
					cAudit = new NormalCalcCostItemAudit();
					tabAudit.putAudit(costItem.getCode(), cAudit);
				}
				return cAudit;
			} else {
				// Returns null when the quota's audit is not a QuotaAudit.
				return null;
			}
		}
		return super.getCalcAuditItem(costItem);
	}
	
	
	@Override
	protected void calcAuditNotify(CalcCostItem item) {
		if(item.getOwnerCostTab().getOwner() instanceof Quota) {
			Quota quota = (Quota) item.getOwnerCostTab().getOwner();
			quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		} else {
			super.calcAuditNotify(item);
		}
	}
	
	
	@Override
	protected void calcNotify(CalcCostItem item) {
		if (item.getOwnerCostTab().getOwner() instanceof Quota) {
			Quota quota = (Quota) item.getOwnerCostTab().getOwner();
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		} else {
			super.calcNotify(item);
		}
	}
	
	
	@Override
	protected void doAuditToCur() {
		BaseItem[] selectItems = quotaCostTabCmp.getSelectedItems();
		if (selectItems == null || selectItems.length == 0) {
			DialogAssistant.openInfomation("请选择要进行审转预的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要将所选择的项目的审前量转换为审后量？")) {
			return;
		}
		List<BaseItem> tempItem = CollectionUtil.asList(selectItems);
		// TypeCastUtil narrows the selected BaseItems to CalcCostItem before they reach the
		// command.
		List<CalcCostItem> calcCostItems = TypeCastUtil.filterAndCastToType(tempItem, CalcCostItem.class);
		AuditToCurCommand command = new AuditToCurCommand(calcCostItems, getCostTab());
		execute(command);
		getCurProject().calc();
		
		quotaCostTabCmp.switchButton(true);
		GridUtil.refreshGrid(quotaCostTabCmp.getGridTreeViewer());
		
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
	}
	
	private CostTab getCostTab() {
		return this.quotaCostTabCmp.getCostTab();
	}
	
	@Override
	protected void doClearAudit() {
		// Unlike doAuditToCur, this method still updates the observers when the user declines the
		// confirmation.
		BaseItem[] selectItems = quotaCostTabCmp.getSelectedItems();
		if (selectItems == null || selectItems.length == 0) {
			DialogAssistant.openInfomation("请选择要清空审前量的项目");
			return;
		}
		if (DialogAssistant.openConfirm("确定要清空所选择的项目的审前量？")) {
			List<BaseItem> tempItem = CollectionUtil.asList(selectItems);
			List<CalcCostItem> calcCostItems = TypeCastUtil.filterAndCastToType(tempItem, CalcCostItem.class);
			// ClearAuditCommand is run through CommandHistoryManager directly, not through the
			// template-wrapping execute.
			CommandHistoryManager.getInstance().execute(new ClearAuditCommand(getQuota(), calcCostItems));
			getCurProject().calc();
			GridUtil.refreshGrid(quotaCostTabCmp.getGridTreeViewer());
		}
		
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
	}
	
	@Override
	protected void doCurToAudit() {
		// Takes the selection from getComposite() rather than quotaCostTabCmp; the constructor
		// binds both to the same composite.
		BaseItem[] selectItems = getComposite().getSelectedItems();
		if (selectItems == null || selectItems.length == 0) {
			DialogAssistant.openInfomation("请选择要进行预转审的项目");
			return;
		}
		if (DialogAssistant.openConfirm("确定要将所选择的项目的审后量转换为审前量？")) {
			List<BaseItem> tempItem = CollectionUtil.asList(selectItems);
			CurToAuditCommand command = new CurToAuditCommand(TypeCastUtil.filterAndCastToType(tempItem, CalcCostItem.class), getQuota(), getCostTab());
			execute(command);
			getCurProject().calc();
			GridUtil.refreshGrid(getComposite().getGridTreeViewer());
		}
		
		if (quotaCostTabCmp.getObserverContainer() != null) {
			quotaCostTabCmp.getObserverContainer().getQuotaCostTabObservers().updateObservers();
		}
	}
	
	
	/**
	 * Reads the quota from the table controller, which must be a QuotaCostTabCtrl for the cast to
	 * work.
	 */
	private Quota getQuota() {
		return ((QuotaCostTabCtrl)quotaCostTabCmp.getCostTabCtrl()).getQuota();
	}
	

	/**
	 * Runs commands through the composite. When the quota uses a template table and the command
	 * reports needsApplyNewCostTab, the command is wrapped with the quota and the current table
	 * first.
	 */
	private Result execute(CommonCostTabCommand command) {
		if (isTemplateCostTab() && command.needsApplyNewCostTab()) {
			return quotaCostTabCmp.execute(new TemplateCostTabCommand(command, (Quota)quotaCostTabCmp.getCostItem(), (FlatCostTab) getCostTab()));
		}
		return quotaCostTabCmp.execute(command);
	}
	
	/**
	 * Casts the composite's cost item to Quota, so a non-Quota item fails here with
	 * ClassCastException.
	 */
	private boolean isTemplateCostTab() {
		return ((Quota)quotaCostTabCmp.getCostItem()).isTemplateTab();
	}
	
	@Override
	protected void doReCalcAudit() {
		Quota quota = getQuota();
		if (quota == null || !quota.hasAudit()) {
			return;
		}
		ICommand command = new RecalcAuditCommand(quota);
		quotaCostTabCmp.execute(command);
		GridUtil.refreshGrid(quotaCostTabCmp.getGridTreeViewer());
	}

	/**
	 * Makes sure the item has an owner table, defaulting to the composite's table, before
	 * CostItemCodeDealer assigns its code from an empty starting value.
	 */
	private void doGenerateCodeForCostItem(FlatCalcCostItem item) {
		FlatCostTab costTab = (FlatCostTab) item.getOwner();
		if (costTab == null) {
			costTab = (FlatCostTab) quotaCostTabCmp.getCostTab();
			item.setOwner(costTab);
		}
		CostItemCodeDealer codeDealer = new CostItemCodeDealer(quotaCostTabCmp, new CostItemCodeCtrl(costTab), new FlatCostTabCtrl(costTab));
		codeDealer.setCodeValue(item, "");
	}
	
	
}
