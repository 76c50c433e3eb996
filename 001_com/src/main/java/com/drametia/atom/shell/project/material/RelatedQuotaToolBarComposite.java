/*
 * Adds check and project-selection tools in front of the inherited search tools, acting on rows of
 * the related quota composite passed to the constructor. "全选"/"全不选" tick or untick every grid row.
 * The project select and cancel tools set the selected flag on the items the composite reports as
 * chosen, then refresh the focused tab. The delete tool asks for confirmation and groups the
 * chosen items by owning cost item. It runs one delete command per owner as a single macro and, on
 * success, tells the related dialog to drop those quotas.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.search.SearchQuotaMenuComposite;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class RelatedQuotaToolBarComposite extends SearchQuotaMenuComposite {

	private RelatedQuotaCostItemComposite relatedQuotaCostItemComposite;

	public RelatedQuotaToolBarComposite(Composite parent, ICostItemComposite iCostItemComposite) {
		super(parent, SWT.NONE, iCostItemComposite);

		// The cast fails with a ClassCastException if any other ICostItemComposite implementation
		// is passed, so callers must supply a RelatedQuotaCostItemComposite.
		relatedQuotaCostItemComposite = (RelatedQuotaCostItemComposite) iCostItemComposite;

		GridDataFactory.fillDefaults().indent(5, 0).applyTo(this);
	}

	@Override
	protected void createToolItem(ToolBar toolBar) {
		// Created before the inherited items so these tools come first on the toolbar, since SWT
		// appends tool items in creation order.
		createCommonItem(toolBar);

		super.createToolItem(toolBar);
	}

	private void createCommonItem(ToolBar toolBar) {
		WidgetFactory.createToolItem(toolBar, "全选", buildSelectAllSelectionAdapter());

		WidgetFactory.createToolItem(toolBar, "全不选", buildUnSelectAllSelectionAdapter());

		WidgetFactory.createToolItem(toolBar, "在工程中选中", ShareIcons.getIcons("r_select.png"),
				buildSetSelectedSelectionAdapter());
		WidgetFactory.createToolItem(toolBar, "取消选中", buildCancelSelectedSelectionAdapter());
		WidgetFactory.createToolItem(toolBar, "在工程中删除", ShareIcons.getIcons("delete.gif"),
				buildDeleteSelectionAdapter());

	}

	/**
	 * Left empty so this toolbar adds no summary menu of its own.
	 */
	@Override
	protected void createSummaryMenu(ToolBar toolBar) {

	}

	private SelectionListener buildSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelect(true);
			}
		};
	}

	private SelectionListener buildUnSelectAllSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelect(false);
			}
		};
	}

	/**
	 * Only changes check marks, not the project's selected flag; returns quietly if the viewer is
	 * not built yet or the grid has no rows.
	 */
	private void doSelect(boolean select) {
		if (gridTreeViewer == null) {
			return;
		}

		GridItem[] items = gridTreeViewer.getGrid().getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		Arrays.asList(items).stream().forEach(item -> item.setChecked(select));
	}

	private SelectionListener buildSetSelectedSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doProjectSelect(true);
			}
		};
	}

	private SelectionListener buildCancelSelectedSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doProjectSelect(false);
			}
		};
	}

	/**
	 * Works on the composite's chosen items rather than the grid check state directly; with
	 * nothing chosen it shows a message naming the action and changes nothing.
	 */
	private void doProjectSelect(boolean select) {
		List<CostItem> selectItems = relatedQuotaCostItemComposite.getSelectItems();
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation(String.format("请选择需要%s的对象!", select ? "选中" : "取消选中"));
			return;
		}

		selectItems.stream().forEach(item -> item.setSelected(select));

		// Refresh is needed so the project tab shows the new selected flags.
		ProjectViewUtils.refreshFocusTabItem();
	}

	private SelectionListener buildDeleteSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<CostItem> selectItems = relatedQuotaCostItemComposite.getSelectItems();
				if (CollectionUtil.isEmpty(selectItems)) {
					DialogAssistant.openInfomation("请选择需要删除的定额!");
					return;
				}

				if (!DialogAssistant.openConfirm("确认要删除选中的定额？")) {
					return;
				}
				Result result = exeDeleCommand(selectItems);

				// The dialog's quota list is updated only when the macro reports success, but
				// views are refreshed in every case that gets past the confirmation.
				if (result != null && result.success()) {
					RelatedQuotaAndBcpDialog relatedQuotaAndBcpDialog = relatedQuotaCostItemComposite
							.getRelatedQuotaAndBcpDialog();
					relatedQuotaAndBcpDialog.delQuota(selectItems);
				}
				ProjectViewUtils.refreshViewsExceptReport();

			}
		};
	}

	/**
	 * Example: chosen items A1 and A2 owned by P and B1 owned by Q give two commands, delete [A1,
	 * A2] from P, then delete [B1] from Q.
	 */
	private Result exeDeleCommand(List<CostItem> selectItems) {
		if (CollectionUtil.isEmpty(selectItems)) {
			// Returns a failed Result without building any command when the list is null or empty.
			return Result.fail("没有可删除的数据");
		}

		// LinkedHashMap keeps owners in the order they are first met, so commands run in that
		// order.
		Map<CostItem, List<BaseItem>> maps = new LinkedHashMap<>();
		List<UndoableCommand> cmds = new ArrayList<>();

		for (BaseItem costItem : selectItems) {
			IBaseItem owner = costItem.getOwner();
			// Items whose owner is not a CostItem are skipped silently and are not deleted.
			if (!(owner instanceof CostItem)) {
				continue;
			}
			List<BaseItem> items = maps.get(owner);
			CostItem parent = (CostItem) owner;
			if (items == null) {
				items = new ArrayList<>();
				maps.put(parent, items);
			}
			items.add(costItem);
		}
		Iterator<CostItem> iterator = maps.keySet().iterator();
		while (iterator.hasNext()) {
			CostItem owner = iterator.next();
			UndoableCommand command = new CostItemDeleteCommand<>(maps.get(owner), owner);
			cmds.add(command);
		}

		String delName = "定额";
		// All per-owner commands run together as one macro named "删除定额".
		return executeAsMacro("删除" + delName, cmds.toArray(new UndoableCommand[0]));

	}

}
