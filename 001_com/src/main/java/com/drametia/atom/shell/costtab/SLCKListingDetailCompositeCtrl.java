/*
 * Adds move-up, move-down and delete actions and an audit submenu to the grid of an
 * SLKCCostTabDetailComposite, through bottom buttons and a right-click menu that share the same
 * listener factories. Each action reads the SLKCListing rows selected in the grid, in on-screen
 * order, and changes them or their audit records. It sends an upward calc or audit-calc notice for
 * each item, recalculates the active project and refreshes the grid. The active project is looked
 * up from ProjectHelperManager on each call rather than kept in a field. Audit records are created
 * on demand by getAuditItem before any audit field is written.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage.MsgType;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * <p>Description: 概况汇总右键操作索引！<p>
 *
 */
public class SLCKListingDetailCompositeCtrl {
	/**
	 * Supplies the grid and tree viewer that every action reads its selection from and refreshes
	 * afterwards; it is set once in the constructor.
	 */
	private SLKCCostTabDetailComposite composite;

	/**
	 * @return the composite
	 */
	public SLKCCostTabDetailComposite getComposite() {
		return composite;
	}

	/**
	 * 构造方法.
	 * @param composite
	 */
	public SLCKListingDetailCompositeCtrl(final SLKCCostTabDetailComposite composite) {
		this.composite = composite;
	}

	/**
	 * 创建下部按钮！
	 * @param btnCom
	 * @return
	 */
	public Composite creatseBottomBtn(final Composite btnCom) {
		// The buttons are added to btnCom in this order and use the same listener factories as the
		// popup menu, so a button and its menu entry run the same code; the same btnCom is
		// returned.
		final Button moveUp = new Button(btnCom, SWT.NONE);
		moveUp.setText("上移");
		moveUp.addSelectionListener(this.moveListener(true));
		final Button moveDown = new Button(btnCom, SWT.NONE);
		moveDown.setText("下移");
		moveDown.addSelectionListener(this.moveListener(false));
		final Button delDown = new Button(btnCom, SWT.NONE);
		delDown.setText("删除");
		delDown.addSelectionListener(this.delListener());
		return btnCom;
	}

	/**
	 * 建立树列表右键菜单！
	 */
	void buildPopupMenu() {
		final Grid grid = composite.getGridTreeViewer().getGrid();
		final Menu menu = new Menu(grid);
		grid.setMenu(menu);
		this.createCommonMenu(menu);
		this.createAuditMenuItem(menu);
		// When the menu opens, the audit cascade is enabled only while the project is in auditing.
		// The cascade is found by its label text, so renaming it in createAuditMenuItem also
		// requires changing the string here.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(final MenuEvent e) {
				final Project project = getCurProject();
				final MenuItem[] mitems = menu.getItems();
				for (final MenuItem menuItem : mitems) {
					if ("审核操作".equals(menuItem.getText())) {
						menuItem.setEnabled(project.isInAuditing());
					}
				}
			}
		});
	}

	/**
	 * 创建普通菜单.
	 * @param menu
	 */
	public void createCommonMenu(final Menu menu) {
		WidgetFactory.createMenuItem(menu, "上移", this.moveListener(true));
		WidgetFactory.createMenuItem(menu, "下移", this.moveListener(false));
		WidgetFactory.createMenuItem(menu, "删除", this.delListener());
		// The separator divides the common entries from the audit cascade that buildPopupMenu adds
		// right after.
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * 审核菜单.
	 * @param menu
	 */
	protected void createAuditMenuItem(final Menu menu) {
		// A CASCADE item carries the child menu; each of its four entries calls one protected do*
		// method, so a subclass can change the behaviour without rebuilding the menu.
		final MenuItem auditMenuItem = new MenuItem(menu, SWT.CASCADE);
		auditMenuItem.setText("审核操作");
		final Menu auditMenu = new Menu(menu);
		auditMenuItem.setMenu(auditMenu);

		final MenuItem menuItem = new MenuItem(auditMenu, SWT.NONE);
		menuItem.setText("预转审(审后转为审前)");
		menuItem.addSelectionListener(this.buildCurToAuditListener());

		final MenuItem menuItem1 = new MenuItem(auditMenu, SWT.NONE);
		menuItem1.setText("审转预(审前转为审后)");
		menuItem1.addSelectionListener(this.buildAuditToCurListener());

		final MenuItem menuItem2 = new MenuItem(auditMenu, SWT.NONE);
		menuItem2.setText("清空审前量");
		menuItem2.addSelectionListener(this.buildClearAuditListener());

		final MenuItem menuItem3 = new MenuItem(auditMenu, SWT.NONE);
		menuItem3.setText("审前重算");
		menuItem3.addSelectionListener(this.buildReCalcAuditListener());
	}

	/**
	 * 返回审前计算的事件监听类！
	 * @return
	 */
	private SelectionListener buildReCalcAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {

				doReCalcAudit();
			}
		};
	}

	/**
	 * 返回清空审前量的事件监听类！
	 * @return
	 */
	private SelectionListener buildClearAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doClearAudit();
			}
		};
	}

	/**
	 * 返回审前转预算的事件监听类！
	 * @return
	 */
	private SelectionListener buildAuditToCurListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doAuditToCur();
			}
		};
	}

	/**
	 * 返回预算转审前的事件监听类！
	 * @return
	 */
	private SelectionListener buildCurToAuditListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doCurToAudit();
			}
		};
	}

	/**
	 * 获得当前项目索引！
	 * @return
	 */
	protected Project getCurProject() {
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}

	/**
	 * 清空选中的项目
	 */
	protected void doClearAudit() {
		// getSelectedItems returns null for an empty selection, which isEmpty treats as empty;
		// cancelling the confirm dialog changes nothing.
		final List<SLKCListing> selectItems = getSelectedItems();
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选择要清空审前量的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要清空所选择的项目的审前量？")) {
			return;
		}
		for (final SLKCListing slkcListing : selectItems) {
			// Sets the audit price, quantity and total to zero per row and notifies upward before
			// a single project-wide calcAudit.
			final SLKCListingAudit audit = this.getAuditItem(slkcListing);
			audit.setAuditPrice(0.0);
			audit.setAuditQty(0.0);
			audit.setAuditTotal(0.0);

			calcAuditNotify(slkcListing);
		}
		getCurProject().calcAudit();
		composite.refreshGrid();
	}

	/**
	 * 审前转预 所选择项目
	 */
	protected void doAuditToCur() {
		final List<SLKCListing> selectItems = getSelectedItems();
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选择要进行审转预的项目");
			return;
		}
		if (!DialogAssistant.openConfirm("确定要将所选择的项目的审前量转换为审后量？")) {
			return;
		}
		// Copies audit price, quantity and total into the listing itself. Because current values
		// change, the loop uses calcNotify and then project calc, not the audit variants.
		for (final SLKCListing slkcListing : selectItems) {
			final SLKCListingAudit audit = this.getAuditItem(slkcListing);
			slkcListing.setPrice(audit.getAuditPrice());
			slkcListing.setQty(audit.getAuditQty());
			slkcListing.setTotal(audit.getAuditTotal());

			calcNotify(slkcListing);
		}
		getCurProject().calc();
		composite.refreshGrid();
	}

	/**
	 * 预转审 所选择项目
	 */
	protected void doCurToAudit() {
		List<SLKCListing> selectItems = getSelectedItems();
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选择要进行预转审的项目");
			return;
		}

		if (!DialogAssistant.openConfirm("确定要将所选择的项目的审后量转换为审前量？")) {
			return;
		}
		for (final SLKCListing slkcListing : selectItems) {
			final SLKCListingAudit audit = this.getAuditItem(slkcListing);
			// The listing is handed to its audit record's assignAuditData, and the audit side is
			// then recalculated.
			audit.assignAuditData(slkcListing);
			calcAuditNotify(slkcListing);
		}
		getCurProject().calcAudit();
		composite.refreshGrid();
	}

	/**
	 * 获得表格中选中的树节点.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected List<TreeNode> getSelectGridNodes() {
		final Grid grid = composite.getGridTreeViewer().getGrid();
		final GridItem[] gridItems = grid.getSelection();
		// Returns null when nothing is selected but an empty list when selected rows hold no
		// TreeNode, so callers must handle both.
		if (CollectionUtil.isEmpty(gridItems)) {
			return null;
		}
		List<TreeNode> result = new ArrayList<TreeNode>();
		for (final GridItem gItem : gridItems) {
			final Object gData = gItem.getData();
			if (gData instanceof TreeNode) {
				result.add((TreeNode) gData);
			}
		}
		return result;
	}

	/**
	 * 重算审前
	 */
	protected void doReCalcAudit() {
		// Ignores the selection: the whole project is notified and then its audit totals are
		// recalculated.
		Project project = getCurProject();

		project.calcAuditNotify(project, MsgType.UPMSG_TYPE);
		getCurProject().calcAudit();
		composite.refreshGrid();
	}

	/**
	 * 获得数据造价对象.
	 * @param sListingModel
	 * @return
	 */
	private SLKCListingAudit getAuditItem(final SLKCListing sListingModel) {
		// Builds a missing audit record on the listing, and on its owner project when there is an
		// owner, before casting. This lets callers write audit fields without null checks.
		if (sListingModel.getAudit() == null) {
			CostAuditManager.getInstance().buildSLKCListingModelAudit(sListingModel, false);
		}
		Project project = sListingModel.getOwner();
		if (project != null && project.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(project, false);
		}
		return (SLKCListingAudit) sListingModel.getAudit();
	}

	/**
	 * 删除概况汇总数据！
	 * @return
	 */
	private SelectionListener delListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Project project = getCurProject();
				if (project == null) {
					return;
				}
				final List<SLKCListing> slkcListingModels = getSelectedItems();
				if (CollectionUtil.isEmpty(slkcListingModels)) {
					DialogAssistant.openInfomation("请选择要删除的数据！");
					return;
				}

				Grid grid = composite.getGrid();
				// The selection index is read before the confirm dialog and the removal, and is
				// reapplied afterwards. The row that slides into that position becomes selected;
				// for example, after deleting row 3, the next row, now at index 3, is selected.
				int selectionIndex = grid.getSelectionIndex();

				if (!DialogAssistant.openConfirm("确定删除？")) {
					return;
				}

				for (final SLKCListing slkcListingModel : slkcListingModels) {
					// Rows are removed directly from the project's listing list, one selected item
					// at a time.
					project.getSlkcListingModels().remove(slkcListingModel);
				}

				grid.setSelection(selectionIndex);

				// Current totals are always notified; audit totals are notified only while the
				// project is in auditing, before a single project calc.
				project.calcNotify(project, MsgType.UPMSG_TYPE);
				if (project.isInAuditing()) {
					project.calcAuditNotify(project, MsgType.UPMSG_TYPE);
				}

				project.calc();
				composite.refreshGrid();
			}
		};
	}

	/**
	 * 移动概况汇总数据！
	 * 
	 * @param isUp
	 * @return
	 */
	private SelectionListener moveListener(final boolean isUp) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Project project = getCurProject();
				if (project == null) {
					return;
				}

				final List<SLKCListing> slkcListingModels = getSelectedItems();
				if (CollectionUtil.isEmpty(slkcListingModels)) {
					DialogAssistant.openInfomation("请选择要移动的数据！");
					return;
				}
				if (!isUp) {
					// When moving down, the lowest row moves first so it does not collide with the
					// next selected row. For example, with rows 2 and 3 selected, 3 goes to 4 and
					// then 2 goes to 3.
					Collections.reverse(slkcListingModels);
				}

				Grid grid = composite.getGrid();

				Map<Integer, Integer> row2ColMap = new HashMap<Integer, Integer>();

				for (final SLKCListing targetEquipment : slkcListingModels) {
					int colIndex = 0;
					// The focus column is captured for each item so the moved row can be
					// reselected in the same column.
					GridColumn focusColumn = grid.getFocusColumn();
					if (focusColumn == null) {
						colIndex = 0;
					} else {
						colIndex = grid.indexOf(focusColumn);
					}

					boolean success = false;
					if (isUp) {
						success = project.moveUpKCListing(targetEquipment);
					} else {
						success = project.moveDownKCListing(targetEquipment);
					}
					// If an item cannot move, such as the top row moving up, the handler ends
					// before the deselect, refresh and reselect below. Items already moved stay
					// moved.
					if (!success) {
						return;
					}
					int rowIndex = 0;

					GridItem newGridItem = GridUtil.getItemByData(grid, targetEquipment);
					if (newGridItem == null) {
						continue;
					}
					// The grid is not refreshed until after the loop, so this is the row's old
					// index. The offset gives its expected new row; for example, a row at 5 moving
					// up maps to 4. The map keys by row, so duplicate targets keep one column.
					rowIndex = grid.indexOf(newGridItem);
					row2ColMap.put(isUp ? rowIndex - 1 : rowIndex + 1, colIndex);
				}
				// Clears the selection, refreshes to show the new order, then selects each
				// expected row at its saved column; HashMap gives no fixed order.
				grid.deselectAll();
				composite.getGridTreeViewer().refresh();
				for (Map.Entry<Integer, Integer> map : row2ColMap.entrySet()) {
					int rowIndex = map.getKey().intValue();
					int colIndex = map.getValue().intValue();
					GridUtil.selectGridItem(composite.getGridTreeViewer(), rowIndex, colIndex);
				}
			}

		};
	}

	/**
	 * 取得概况汇总列表中选中的数据
	 * @return
	 */
	private List<SLKCListing> getSelectedItems() {
		// Keeps only rows whose data is an SLKCListing, in UI order, and returns null instead of
		// an empty list. Callers therefore test with CollectionUtil.isEmpty.
		List<SLKCListing> list = new ArrayList<SLKCListing>();
		@SuppressWarnings("unchecked")
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(composite.getGridTreeViewer());
		for (GridItem item : items) {
			if (item.getData() instanceof SLKCListing) {
				list.add((SLKCListing) item.getData());
			}
		}
		if (!CollectionUtil.isEmpty(list)) {
			return list;
		}
		return null;
	}

	/**
	 * 计算审前计算通知！
	 * @param item
	 */
	protected void calcAuditNotify(CostItem item) {
		// The item is both the source and the subject of the upward audit-calc message.
		item.calcAuditNotify(item, MsgType.UPMSG_TYPE);
	}

	/**
	 * 计算通知！
	 * @param item
	 */
	protected void calcNotify(CostItem item) {
		// As above, but for current rather than audit values.
		item.calcNotify(item, MsgType.UPMSG_TYPE);
	}
}
