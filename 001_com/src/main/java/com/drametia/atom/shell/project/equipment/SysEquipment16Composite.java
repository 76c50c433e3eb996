/*
 * Shows, for one cost item, the project's equipment list in an editable grid, with read-only
 * totals for owner-supplied, contractor-supplied and overall equipment cost beneath it. A toolbar
 * and a popup menu let the user reorder rows, assign a supplier to many rows, open related quotas,
 * filter rows and toggle bid equipment. setCostItem drives the display: it stores the item,
 * updates the filters and data viewers, and sets the grid input to rows generated from the
 * project's equipment list. The totals come from an EquipCompositeCtrl and are recomputed whenever
 * the grid repaints. createGridPart must run before setCostItem, and setContainer must be called
 * before setCostItem.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.equipment.dataviewer.Equipment16ContentProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentCellRender;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentGridEditingSupport;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentListLabelProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.VirtualEquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.VirtualEquipmentGenerator;
import com.drametia.atom.shell.project.material.RelatedQuotaAndBcpDialog;
import com.drametia.atom.shell.speclisting.filter.EquipmentCompositeGridFilterDialog;
import com.drametia.atom.shell.speclisting.filter.EquipmentGridFilter;
import com.drametia.atom.shell.speclisting.filter.GridFilterManager;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 系统属性视图下的表格设备
 *
 */
public class SysEquipment16Composite extends BaseGridComposite implements
		ISelectionDialogReceiver {
	/**
	 * The same label is used for the popup menu item and for the toolbar button.
	 */
	private static final String RELA_QUOTA_ACTION_TEXT = "查看相关定额";
	private static final String MOVE_UP = "上移";
	private static final String MOVE_DOWN = "下移";

	private static final String FILTER = "过滤";
	private static final String CANCEL_FILTER = "取消过滤";
	/**
	 * Holds the dialog from the most recent filter run; a new dialog is built each time the filter
	 * button is pressed.
	 */
	private EquipmentCompositeGridFilterDialog equipmentCompositeGridFilterDialog;
	private Composite infoComp;
	private Text lblJGTotal;
	private Text lblYGTotal;
	private Text lblTotal;
	private EquipmentDataViewer equipmentDataViewer;
	/**
	 * Stays null until setCostItem gets a non-null item. It may then hold an item whose root is
	 * not a Project.
	 */
	private CostItem costItem;
	/** 计算价格信息和显示的控制器 */
	private EquipCompositeCtrl ctrl;
	/**
	 * Renders VirtualEquipment rows, while equipmentDataViewer renders MateEquipment rows; both
	 * receive the cost item again on every setCostItem call.
	 */
	private VirtualEquipmentDataViewer virtualEquipmentDataviewer;
	private EquipmentFilter equipmentFilter;
	/**
	 * Remains null when no column carries the purchase-cost header.
	 */
	private EquipmentCellRender cellRenderer;

	private ToolItem moveUpToolItem;
	private ToolItem moveDownToolItem;
	private ToolBar toolBar;

	/**
	 * Scheme file opened by the table-settings dialog; it names the same file the constructor
	 * passes to the base class.
	 */
	protected String gridSchemeName = "equipList16CostScheme.xml";
	private Equipment16Composite container;
	/**
	 * Its check state is pushed to the container on every setCostItem call as well as when it is
	 * clicked.
	 */
	private ToolItem tiShowZBEquip;

	public SysEquipment16Composite(Composite parent, int style) {
		super(parent, "equipList16CostScheme.xml", style);
		// This call dereferences the grid and both move buttons, so they must already exist once
		// the base constructor returns.
		setToolItemAndMenuEnable();
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		createInfoComp(parent);
		createBottomComposite(parent);
		return null;
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// The filter and data viewers are created here, often with costItem still null;
		// setCostItem later passes them the real item.
		setFilter();
		setContentProvider(new Equipment16ContentProvider());
		virtualEquipmentDataviewer = new VirtualEquipmentDataViewer();
		equipmentDataViewer = new EquipmentDataViewer();
		virtualEquipmentDataviewer.setCostItem(costItem);
		equipmentDataViewer.setCostItem(costItem);
		// Rows are dispatched by data class: MateEquipment rows go to equipmentDataViewer and
		// VirtualEquipment rows to the virtual viewer. The label and editing setups further down
		// are placed after these registrations.
		registDataViewer(equipmentDataViewer, new Class[] { MateEquipment.class });
		registDataViewer(virtualEquipmentDataviewer, new Class[] { VirtualEquipment.class });
		customizeLabelProvider(columnGenerator);
		customizeCellRender();
		setEditingSupport(columnGenerator);
		buildPopupMenu();
	}

	@Override
	protected void buildColumnGenerator() {
		super.buildColumnGenerator();
		// Without ERP, material fields listed as unused are withheld from the column generator;
		// handleSpecColumnVisible re-applies this after table settings change.
		if (!GlobalParams.isErpEnable()) {
			columnGenerator.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
	}

	@Override
	protected void registerGridEvent() {
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		// Adds the selection, shortcut-key and paint listeners after the shared grid events are
		// registered.
		addGridListener();
	}

	private void buildPopupMenu() {
		// Popup order: related quotas, a separator, the bulk-supplier cascade, then table
		// settings.
		Menu menu = new Menu(grid);
		grid.setMenu(menu);
		WidgetFactory.createMenuItem(menu, RELA_QUOTA_ACTION_TEXT,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						handleRelativeQuota();
					}
				});
		new MenuItem(menu, SWT.SEPARATOR);
		createSetMateProvMenuItem(menu);
		WidgetFactory.createMenuItem(menu, "表格设置", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridGroupConfigDialog dialog = new GridGroupConfigDialog(
						getShell(), gridTreeViewer, gridSchemeName);
				// On OK, the unused fields are hidden again so that, without ERP, they stay hidden
				// under the new column settings.
				if (dialog.open() == Window.OK) {
					handleSpecColumnVisible();
				}
			}
		}).setImage(ShareIcons.getIcons("GridSetting.png"));
	}

	private void createSetMateProvMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置供方");

		Menu provMenu = new Menu(menu);
		menuItem.setMenu(provMenu);
		// The submenu is empty when created and is filled by the listener each time it opens.
		provMenu.addMenuListener(buildMateProvMenuListener(provMenu));
	}

	private MenuListener buildMateProvMenuListener(final Menu provMenu) {
		// Rebuilds the supplier submenu on every show, so it reflects the project's current
		// supplier parameters. Items from the previous show are disposed, last first, and the list
		// is cleared before new ones are added. costItem must already have a Project root, or the
		// cast below fails.
		return new MenuListener() {
			List<MenuItem> subMenuList = new ArrayList<MenuItem>();

			@Override
			public void menuShown(MenuEvent e) {
				if (!subMenuList.isEmpty()) {
					for (int i = subMenuList.size() - 1; i >= 0; i--) {
						MenuItem mItem = subMenuList.get(i);
						mItem.dispose();
					}
					subMenuList.clear();
				}
				Project root = (Project) costItem.getRoot();
				Tuples<String, MateProvider> mateProvider = MateProviderUtil
						.getMateProvider(root.getProjectParam());
				// When the project defines no suppliers, the submenu stays empty.
				if (mateProvider.isEmpty()) {
					return;
				}
				for (Iterator iterator = mateProvider.iterator(); iterator
						.hasNext();) {
					final Tuple<String, MateProvider> tuple = (Tuple<String, MateProvider>) iterator
							.next();
					MenuItem mItem = new MenuItem(provMenu, SWT.NONE);
					StringBuilder builder = new StringBuilder();
					builder.append("批量设为").append(tuple.left());
					mItem.setText(builder.toString());
					// One item per supplier tuple: left is the display name and right is the
					// MateProvider that is applied.
					mItem.setData(tuple);
					mItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							handleMultiSetProvider(tuple.right());
							// Unlike the toolbar buttons, this path also marks the active project
							// dirty.
							ProjectViewUtils.getActiveProject().setDirty(true);
						}
					});
					subMenuList.add(mItem);
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {
			}
		};
	}

	/**
	 * 创建底部组合
	 * 
	 * @param parent
	 *            父组合
	 */
	private void createBottomComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Three columns hold the toolbar and a blank spacer label.
		GridLayout bottCompGl = new GridLayout(3, false);
		bottCompGl.marginHeight = 2;
		composite.setLayout(bottCompGl);
		// 创建操作工具栏
		createOperateToolBar(composite);
		new Label(composite, SWT.NONE).setText("         ");
	}

	private void createInfoComp(Composite parent) {
		Composite cmpConatainer = new HComposite(parent, SWT.NONE);
		cmpConatainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The container has two equal-width columns, but only the left one is filled by infoComp.
		GridLayout mainLayout = LayOutUtil.createFillGridLayout();
		mainLayout.numColumns = 2;
		mainLayout.makeColumnsEqualWidth = true;
		cmpConatainer.setLayout(mainLayout);
		infoComp = new Composite(cmpConatainer, SWT.NONE);
		infoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Twelve columns are declared, yet only six widgets follow: three captions, each paired
		// with a read-only right-aligned total (owner-supplied, contractor-supplied, overall).
		infoComp.setLayout(new GridLayout(12, false));
		createLabel(infoComp, "甲供:");
		lblJGTotal = new HText(infoComp, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		lblJGTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(infoComp, "乙供:");
		lblYGTotal = new HText(infoComp, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		lblYGTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLabel(infoComp, "总价:");
		lblTotal = new HText(infoComp, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		lblTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * 创建操作工具栏
	 * 
	 * @param parent
	 *            父组合
	 */
	private void createOperateToolBar(Composite parent) {
		toolBar = new ToolBar(parent, SWT.RIGHT);
		moveUpToolItem = WidgetFactory.createToolItem(toolBar, MOVE_UP,
				SWT.PUSH, new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doMove(true);
					}
				});
		moveDownToolItem = WidgetFactory.createToolItem(toolBar, MOVE_DOWN,
				SWT.PUSH, new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doMove(false);
					}
				});
		// 批量设供方toolItem
		switchProviderToolItem();
		WidgetFactory.createToolItem(toolBar, RELA_QUOTA_ACTION_TEXT,
				SWT.PUSH, new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						handleRelativeQuota();
					}
				});

		WidgetFactory.createToolItem(toolBar, FILTER, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IBaseItem root = costItem.getRoot();
				// Filtering runs only for a Project root; the grid is refreshed only when the
				// dialog closes with OK.
				if (root instanceof Project) {
					equipmentCompositeGridFilterDialog = new EquipmentCompositeGridFilterDialog(
							getShell(), (Project) root, gridTreeViewer,
							costItem);
					if (equipmentCompositeGridFilterDialog.open() != Window.OK) {
						return;
					}
					GridUtil.refreshGrid(gridTreeViewer);
				}
			}
		});
		WidgetFactory.createToolItem(toolBar, CANCEL_FILTER,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Removes the EquipmentGridFilter registered under the key EQUIP_FILTER,
						// which drops the filter applied through the filter dialog.
						GridFilterManager.removeFilter(gridTreeViewer,
								EquipmentGridFilter.class, "EQUIP_FILTER");
					}
				});

		tiShowZBEquip = WidgetFactory.createToolItem(toolBar, "显示招标设备", SWT.CHECK,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						ToolItem ti = (ToolItem) e.widget;
						// Forwards the check state to the container, so setContainer must have
						// been called before this button is used.
						container.showZBEquipment(ti.getSelection());
					}
				});
	}

	/**
	 * Public so supplier buttons can be re-synced with the active project's parameters. It reads
	 * the active project from ProjectHelperManager, not from costItem, so it works before any cost
	 * item is set. It returns early if the toolbar was never built or is disposed.
	 */
	public void switchProviderToolItem() {
		// 设供方toolItem
		if (toolBar == null || toolBar.isDisposed()) {
			return;
		}
		// Existing supplier buttons must go first, or each call would add a duplicate set.
		disposeProviderToolItem(toolBar);// 先清空已有的批量设供方按钮
		Project root = ProjectHelperManager.getInstance().getActiveProject();
		Tuples<String, MateProvider> mateProvider = MateProviderUtil
				.getMateProvider(root.getProjectParam());
		if (mateProvider.isEmpty()) {
			return;
		}
		for (Iterator iterator = mateProvider.iterator(); iterator.hasNext();) {
			final Tuple<String, MateProvider> tuple = (Tuple<String, MateProvider>) iterator
					.next();
			WidgetFactory.createToolItem(toolBar,
					"批量设为" + tuple.left(), SWT.PUSH, new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							handleMultiSetProvider(tuple.right());
						}
					});
		}
		// Re-lays out the toolbar's parent so added or removed buttons get their space.
		toolBar.getParent().layout();
	}

	/**
	 * 释放批量设供方按钮
	 * 
	 * @param toolBar
	 *            工具栏
	 */
	private void disposeProviderToolItem(ToolBar toolBar) {
		// Buttons are identified only by their text, so any tool item whose label is in the set is
		// disposed.
		Set<String> set = getProviderNameSet();
		for (ToolItem toolItem : toolBar.getItems()) {
			if (set.contains(toolItem.getText())) {
				toolItem.dispose();
				toolItem = null;
			}
		}
	}

	private Set<String> getProviderNameSet() {
		// These labels must match the "批量设为" plus name text built in switchProviderToolItem, or
		// old buttons are not found and removed.
		Set<String> set = new HashSet<String>();
		set.add("批量设为甲方");
		set.add("批量设为乙方");
		set.add("批量设为甲供(财政)");
		set.add("批量设为甲供(发包人)");
		set.add("批量设为乙供");
		set.add("批量设为甲控乙供");
		return set;
	}

	/**
	 * Works on the focused row. It remembers the focus column (0 when none), moves the equipment
	 * in the model and refreshes. It then finds the row again by its data object, because the row
	 * index has changed. For example, with focus in column 3, the row now holding the equipment is
	 * selected in column 3.
	 */
	protected void doMove(boolean isUp) {
		Equipment targetEquipment = getSelectEquipment();
		if (targetEquipment == null) {
			return;
		}
		int rowIndex;
		int colIndex = 0;
		EquipmentList equipmentList = getEquipmentList();
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn);
		if (isUp) {
			moveUpEquipment(targetEquipment, equipmentList);
		} else {
			moveDownEquipment(targetEquipment, equipmentList);
		}
		GridUtil.refreshGrid(gridTreeViewer);
		grid.deselectAll();
		GridItem newGridItem = GridUtil.getItemByData(grid, targetEquipment);
		// If the moved equipment is no longer shown, for example because it was filtered out, the
		// selection simply stays cleared.
		if (newGridItem == null) {
			return;
		}
		rowIndex = grid.indexOf(newGridItem);
		GridUtil.selectGridItem(gridTreeViewer, rowIndex, colIndex);
	}

	private void moveDownEquipment(Equipment targetEquipment,
			EquipmentList equipmentList) {
		// The two type checks are independent; an equipment that is neither MateEquipment nor
		// UserEquipment is not moved.
		if (targetEquipment instanceof MateEquipment) {
			equipmentList.moveDownMateEquipment(costItem,
					(MateEquipment) targetEquipment);
		}
		if (targetEquipment instanceof UserEquipment) {
			equipmentList.moveDownUserEquipment(costItem,
					(UserEquipment) targetEquipment);
		}
	}

	private void moveUpEquipment(Equipment targetEquipment,
			EquipmentList equipmentList) {
		if (targetEquipment instanceof MateEquipment) {
			equipmentList.moveUpMateEquipment(costItem,
					(MateEquipment) targetEquipment);
		}
		if (targetEquipment instanceof UserEquipment) {
			equipmentList.moveUpUserEquipment(costItem,
					(UserEquipment) targetEquipment);
		}
	}

	/**
	 * Uses the focus item rather than the selection. Equipment data counts only once costItem is
	 * set, but a GridItemCreator row is returned regardless.
	 */
	private Object getSelectObject() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null) {
			return null;
		}
		Object grdData = gridItem.getData();
		if (costItem != null && grdData instanceof Equipment) {
			return (Equipment) grdData;
		} else if (grdData instanceof GridItemCreator) {
			return (GridItemCreator) grdData;
		}
		return null;
	}

	/**
	 * 获得选中的设备
	 * 
	 * @return 设备
	 */
	private Equipment getSelectEquipment() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null) {
			return null;
		}
		Object grdData = gridItem.getData();
		// Returns null for creator rows and other data, and for every row while costItem is null,
		// so doMove does nothing then.
		if (costItem != null && grdData instanceof Equipment) {
			return (Equipment) grdData;
		}
		return null;
	}

	/**
	 * 获得设备列表
	 * 
	 * @return 设备列表
	 */
	private EquipmentList getEquipmentList() {
		// Assumes the cost item's root is a Project.
		Project prj = (Project) costItem.getRoot();
		return prj.getEquipmentList();
	}

	private void handleMultiSetProvider(MateProvider mateProvider) {
		// Uses the whole selection, not the focus row. Rows whose data is not an Equipment are
		// skipped, and a selection holding none gets the same message as an empty one.
		GridItem[] selection = grid.getSelection();
		if (CollectionUtil.isEmpty(selection)) {
			openInformation("请选择要批量设置的设备!");
			return;
		}
		List<Equipment> equipments = CollectionUtil
				.createList(new Equipment[0]);
		for (GridItem gridItem : selection) {
			Object data = gridItem.getData();
			if (data instanceof Equipment) {
				Equipment equipment = (Equipment) data;
				equipments.add(equipment);
			}
		}
		if (CollectionUtil.isEmpty(equipments)) {
			openInformation("请选择要批量设置的设备!");
			return;
		}
		if (openConfirm(new StringBuilder("确定要将选择的设备批量设置供方为【")
				.append(getMateProvName(mateProvider)).append("】?").toString())) {
			for (Equipment equipment : equipments) {
				equipment.setProvider(mateProvider);
			}
			// After the suppliers are set, ctrl recalculates before refresh redraws the grid and
			// rewrites the totals. ctrl exists only once setCostItem has run with a Project root.
			ctrl.recalc();
			refresh();
		}
	}

	private String getMateProvName(final MateProvider provider) {
		Project root = (Project) costItem.getRoot();
		return MateProviderUtil.getMateProviderName(root.getProjectParam(),
				provider);
	}

	/**
	 * 处理相关定额
	 */
	private void handleRelativeQuota() {
		GridItem[] selection = grid.getSelection();
		// Needs exactly one selected row. With no selection the length test short-circuits, so
		// isVirEquipOrCreator never reads an empty array.
		if (selection.length != 1 || isVirEquipOrCreator(selection)) {
			openInformation("请选择一条要查看关联定额的人材机设备!");
			return;
		}
		if (selection[0].getData() instanceof UserEquipment) {
			openInformation("该设备无法找到关联定额!");
			return;
		}
		// The quota dialog receives the equipment's material and the current cost item.
		MateEquipment equipment = (MateEquipment) selection[0].getData();
		RelatedQuotaAndBcpDialog dialog = new RelatedQuotaAndBcpDialog(
				getShell(), equipment.getMaterial(), costItem);
		dialog.open();
	}

	private boolean isVirEquipOrCreator(GridItem[] selection) {
		// Checks only the first selected row; handleRelativeQuota calls this only when exactly one
		// row is selected.
		boolean virTag = selection[0].getData() instanceof VirtualEquipment;
		boolean creaTag = selection[0].getData() instanceof GridItemCreator;
		if (!virTag && !creaTag) {
			return false;
		}
		return true;
	}

	/**
	 * 为“计入设备购置费”列设置单元格渲染器
	 */
	private void customizeCellRender() {
		GridColumn[] columns = grid.getColumns();
		if (CollectionUtil.isEmpty(columns)) {
			return;
		}
		// Matches on the header text, so the renderer is attached only to the first column titled
		// 计入设备购置费 (counted in equipment purchase cost). If the scheme renames that header, the
		// default renderer is kept.
		for (GridColumn gridColumn : columns) {
			String text = gridColumn.getText();
			if ("计入设备购置费".equals(text)) {
				cellRenderer = new EquipmentCellRender();
				gridColumn.setCellRenderer(cellRenderer);
				return;
			}
		}
	}

	private void setFilter() {
		// Built with whatever costItem holds at grid creation; setCostItem passes the filter later
		// items.
		equipmentFilter = new EquipmentFilter(this.costItem);
		gridTreeViewer.addFilter(equipmentFilter);
	}

	private void customizeLabelProvider(ColumnGenerator generator) {
		List<String> columnNameList = new ArrayList<String>();
		columnNameList.add("qty");
		columnNameList.add("equipName");
		columnNameList.add("spec");
		columnNameList.add("unit");
		// Each of these four field names must have a column viewer in the scheme, or the lookup
		// returns nothing to set a provider on.
		for (String columnName : columnNameList) {
			GridViewerColumn column = generator.getColumnViewers()
					.get(columnName);
			column.setLabelProvider(new EquipmentListLabelProvider(columnName,
					generator.getDataViewers()));
		}
	}

	/**
	 * 自定义表格单元格编辑器
	 * 
	 * @param generator
	 *            列生成器
	 */
	private void setEditingSupport(ColumnGenerator generator) {
		// Every column property gets its own editing support, with this composite as the receiver;
		// each field needs a matching column viewer.
		for (ColumnProperty columnProperty : generator.getColumnPropertyList()) {
			String fieldName = columnProperty.getFieldName();
			EquipmentGridEditingSupport equipGES = new EquipmentGridEditingSupport(
					gridTreeViewer, fieldName, generator.getDataViewers(),
					grid, this);
			GridViewerColumn gridViewerColumn = generator.getColumnViewers()
					.get(fieldName);
			gridViewerColumn.setEditingSupport(equipGES);
		}
	}

	/**
	 * 更新价格信息
	 */
	private void updatePriceInfo() {
		// Without a cost item or ctrl the totals show "0" instead of values from ctrl.
		if (costItem == null || ctrl == null) {
			clearPriceInfo();
			return;
		}
		// Reads owner-supplied (JGSBF), contractor-supplied (YGSBF) and overall (SBF) totals from
		// the controller's value set.
		ValueSet priceValueSet = ctrl.getPriceValueSet();
		lblJGTotal.setText(getRoundDoubleValue(priceValueSet.getValue("JGSBF")));
		lblYGTotal.setText(getRoundDoubleValue(priceValueSet.getValue("YGSBF")));
		lblTotal.setText(getRoundDoubleValue(priceValueSet.getValue("SBF")));
	}

	private String getRoundDoubleValue(double value) {
		// Rounds with FuncMath.roundFloatTo, then formats with the default decimal formatting.
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(value, -2));
	}

	/**
	 * 设置CostItem
	 * 
	 * @param costItem
	 *            CostItem对象
	 */
	public void setCostItem(CostItem costItem) {
		// Runs before the null check, so container must be set even for a null argument.
		container.showZBEquipment(tiShowZBEquip.getSelection());
		// costItem为null时清空底部价格信息
		if (costItem == null) {
			clearPriceInfo();
			return;
		}
		this.costItem = costItem;
		// 同时更新过滤器的条件信息
		equipmentFilter.setCostItem(costItem);
		IBaseItem root = costItem.getRoot();
		// For a non-Project root the grid is emptied, but ctrl and the data viewers keep their
		// earlier item.
		if(!(root instanceof Project)){
			grid.deselectAll();
			gridTreeViewer.setInput(null);
			return;
		}
		
		// A single controller is created on first use and then retargeted on later calls.
		if (ctrl == null) {
			ctrl = new EquipCompositeCtrl(costItem);
		} else {
			ctrl.setCostItem(costItem);
		}
		
		// Points any active equipment grid filter at the new item's id, so the filter keeps
		// applying after the switch.
		for (ViewerFilter filter : gridTreeViewer.getFilters()) {
			if (filter instanceof EquipmentGridFilter) {
				EquipmentGridFilter equipFilter = (EquipmentGridFilter) filter;
				equipFilter.setCostItemId(costItem.getId());
			}
		}
		
		Project project = (Project) root;
		equipmentDataViewer.setCostItem(costItem);
		virtualEquipmentDataviewer.setCostItem(costItem);
		grid.deselectAll();
		VirtualEquipmentGenerator generator = new VirtualEquipmentGenerator();
		EquipmentList equipmentList = project.getEquipmentList();
		// The grid input is the list built from the project's equipment list, not the equipment
		// list itself.
		gridTreeViewer.setInput(generator.genVirtualEquipments(equipmentList,
				project));
		gridTreeViewer.expandAll();
		//初始化时默认定位到第一个支持选中的单元格
		initGridFirstSelection();
	}
	
	private void initGridFirstSelection(){
		// The point's x is a column index; when the grid has no visible cell, nothing is selected
		// or focused.
		Point firstCell = GridUtil.getFirstVisbleCell(grid);
		if(firstCell!=null){
			grid.selectCell(firstCell);
			grid.showSelection();
			grid.setFocusColumn(grid.getColumn(firstCell.x));
			// Focuses the row just selected, so the move buttons and focus-based lookups act on
			// it.
			grid.setFocusItem(grid.getSelection()[0]);
		}
	}

	/**
	 * 刷新表格
	 */
	public void refresh() {
		// Clears the selection before refreshing, then rewrites the totals from ctrl.
		grid.deselectAll();
		gridTreeViewer.refresh();
		updatePriceInfo();
	}

	/**
	 * 清空价格信息
	 */
	private void clearPriceInfo() {
		// Writes "0" into all three total fields.
		Text[] texts = { lblJGTotal, lblYGTotal, lblTotal };
		for (Text text : texts) {
			text.setText("0");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.ISelectionDialogReceiver#getCurrentComposite
	 * ()
	 */
	@Override
	public Composite getCurrentComposite() {
		// Gives the grid itself as this receiver's composite.
		return grid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drametia.atom.shell.util.inf.ISelectionDialogReceiver#insertSelection(
	 * java.lang.Object, com.drametia.basic.ui.util.OperationType)
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		return 0;
	}

	/**
	 * 获得CostItem对象
	 * 
	 * @return CostItem对象
	 */
	public CostItem getCostItem() {
		return costItem;
	}

	protected void setToolItemAndMenuEnable() {
		Object selectItem = getSelectObject();

		// Buttons are enabled only for an Equipment focus row. A creator row or no focus row
		// disables them, and any other data type leaves them as they were.
		if (selectItem == null) {
			moveUpToolItem.setEnabled(false);
			moveDownToolItem.setEnabled(false);
		} else {
			if (selectItem instanceof Equipment) {
				moveUpToolItem.setEnabled(true);
				moveDownToolItem.setEnabled(true);
			} else if (selectItem instanceof GridItemCreator) {
				moveUpToolItem.setEnabled(false);
				moveDownToolItem.setEnabled(false);
			}
		}
	}

	private void addGridListener() {
		grid.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				setToolItemAndMenuEnable();
			}
		});
		// 快捷键监听
		grid.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Shortcut keys follow the button state, so a move is never run by key when the
				// button is disabled.
				if (moveUpToolItem.isEnabled() && EventUtil.isMoveUpKeyEvent(e)) {
					doMove(true);
				} else if (moveDownToolItem.isEnabled()
						&& EventUtil.isMoveDownKeyEvent(e)) {
					doMove(false);
				}
			}
		});
		grid.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				// Totals are recomputed on every grid repaint, so they follow edits without an
				// explicit refresh.
				updatePriceInfo();
			}
		});
	}

	/**
	 * 设置容器
	 * 
	 * @param container
	 *            设备组合
	 */
	public void setContainer(Equipment16Composite container) {
		// Must be called before setCostItem or the bid-equipment toggle, since both call the
		// container.
		this.container = container;
	}
	
	private void handleSpecColumnVisible() {
		// Re-hides the non-ERP unused fields after the column settings dialog changes the grid.
		if (!GlobalParams.isErpEnable()) {
			columnGenerator.hideUnUseField(grid);
		}
	}
}
