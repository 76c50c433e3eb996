/*
 * Extends the listing grid for a progress-settlement project, registering the composite with
 * PSCompositeManager when built and removing it on dispose. It filters the inherited popup menu by
 * a fixed list of entry texts and appends per-period history columns built from the PSHistory
 * cache of the active project. Insert, cut, paste and insert-paste only show a message. Quantity
 * cells open a dialog editor, or a read-only editor when locked, and a combo edits each listing's
 * settlement mode. Menu actions run batch commands through CommandHistoryManager and then
 * recalculate the project, while footer renderers compute totals per column key, taking history
 * values from PSDB snapshots keyed by period index.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingPriceAsConstractCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingSetQuotaQtyCommand;
import com.drametia.atom.shell.frame.views.PSHistory;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.ps.PSCompositeManager;
import com.drametia.atom.shell.ps.summary.CostSummaryDataViewer;
import com.drametia.atom.shell.qty.viewersupport.QtyDialogCellEditor;
import com.drametia.atom.shell.speclisting.QuotaDeleteCellRender;
import com.drametia.atom.shell.speclisting.RemarkCellRender;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.editingsupport.ListingGridEditingSupport;
import com.drametia.atom.shell.ui.action.SettingQtyAction;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.ReadOnlyCellDeitor;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.persistent.ps.model.PSItem;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PSListingGridComposite extends ListingGridComposite implements IRefreshColumn {

	/**
	 * Used both as the text of the added quantity menu entry and in the list given to
	 * hideMenuItem, so the two stay the same string.
	 */
	private static final String SETTING_QTY_MENU_TITLE = "批量调整工程量";
	/**
	 * Holds the history columns; stays null when the history cache is empty, which is why
	 * getColumnList and buildHistoryGridFooter check for null.
	 */
	private ColumnGenerator addColumnGenerator;
	/**
	 * Created on first use and then shared by every lockConstract cell, so its two options are
	 * built only once.
	 */
	private ComboBoxTextCellEditor comboxTextEditor;

	public PSListingGridComposite(Composite parent, String gridSchema, int style) {
		super(parent, gridSchema, style);

		// Registers this grid with the manager; dispose removes it again.
		PSCompositeManager.getInstance().addComposite(this);

		List<String> showMenuItemTexts = CollectionUtil.createList("复制(&C)\tCtrl+C", "批注(&P)", "锁定清单", "解锁清单", "展开(&E)", "折叠(&R)",
				"保存为补充定额(&P)\tCtrl+P", "综合单价分析(&B)\tCtrl+B", "费用汇总(&T)\tCtrl+T", "表格设置", "批量设置结算模式", SETTING_QTY_MENU_TITLE);
		// Filters the inherited popup menu through WidgetFactory by the listed entry texts,
		// including SETTING_QTY_MENU_TITLE.
		WidgetFactory.hideMenuItem(showMenuItemTexts, grid.getMenu());
		// Runs after the super constructor has built columnGenerator, because the history columns
		// are added to the same tree viewer.
		addPSHistoryColumns();

		// A column missing from the scheme yields null here, and customOverRatioColumn skips null
		// viewers.
		customOverRatioColumn(columnGenerator.getColumnViewers().get("totalqty"),
				columnGenerator.getColumnViewers().get("RATIO"), columnGenerator.getColumnViewers().get("sumQty"),
				columnGenerator.getColumnViewers().get("sumRatio"));
	}

	/**
	 * Wraps each given column's existing label provider so font, foreground and text are delegated
	 * unchanged; only the sumRatio column on CostItem rows overrides the background: e.g. 120
	 * gives red, exactly 100 gives green, and 99.5 keeps the original colour.
	 */
	private void customOverRatioColumn(GridViewerColumn... columnViewers) {
		if (CollectionUtil.isEmpty(columnViewers)) {
			return;
		}
		for (final GridViewerColumn columnViewer : columnViewers) {
			if (null != columnViewer) {
				final String fieldName = columnViewer.getColumn().getFieldName();
				// The original provider is captured before being replaced, so the wrapper can
				// delegate to it; the cast expects a GridColumnLabelProvider.
				final GridColumnLabelProvider labelProvider = (GridColumnLabelProvider) columnViewer.getLabelProvider();
				columnViewer.setLabelProvider(new GridColumnLabelProvider() {

					@Override
					public Font getFont(Object element) {
						return labelProvider.getFont(element);
					}

					@Override
					public Color getBackground(Object element) {
						if ("sumRatio".equals(fieldName) && element instanceof CostItem) {
							double sumRatio = getSumRatio(element);
							if (sumRatio > 100) {
								return ResourceManager.getColor(255, 0, 0);
							} else if (sumRatio == 100) {
								return ResourceManager.getColor(50, 205, 50);
							}
						}
						return labelProvider.getBackground(element);
					}

					private double getSumRatio(Object element) {
						// The data viewer is chosen by the row's runtime class; any value that is
						// not a Double is read as 0, which keeps the default background.
						AbstractDataViewer curDataViewer = getDataViewers().get(element.getClass());
						Object objSum = curDataViewer.getFieldValue(element, "sumRatio");
						if (objSum instanceof Double) {
							return (Double) objSum;
						}
						return 0;
					}

					@Override
					public Color getForeground(Object element) {
						return labelProvider.getForeground(element);
					}

					@Override
					public String getText(Object element) {
						return labelProvider.getText(element);
					}
				});
			}
		}
	}

	/**
	 * Empty override, so the base class body of addAcion does not run for this grid.
	 */
	@Override
	protected void addAcion() {

	}

	/**
	 * Returns the base columns first and then the history columns, when they exist, in one new
	 * list.
	 */
	@Override
	public List<ColumnProperty> getColumnList() {
		List<ColumnProperty> result = new ArrayList<ColumnProperty>();
		result.addAll(columnGenerator.getColumnList());
		if (addColumnGenerator != null) {
			List<ColumnProperty> columnList = addColumnGenerator.getColumnList();
			result.addAll(columnList);
		}
		return result;
	}

	/**
	 * With an empty history cache no columns are added and addColumnGenerator stays null. One
	 * CostSummaryDataViewer given the cache serves both Listing and Quota rows; PSGridUIUtil
	 * builds the columns from "listingAddScheme.xml" with "sumRatio" passed along.
	 */
	protected void addPSHistoryColumns() {
		Map<Integer, PSDB> psHistoryCache = PSHistory
				.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
		if (CollectionUtil.isMapEmpty(psHistoryCache)) {
			return;
		}

		CostSummaryDataViewer costSummaryDataViewer = new CostSummaryDataViewer();
		costSummaryDataViewer.setPsCache(psHistoryCache);
		Map<Class<?>, AbstractDataViewer> advMap = new HashMap<Class<?>, AbstractDataViewer>();
		advMap.put(Listing.class, costSummaryDataViewer);
		advMap.put(Quota.class, costSummaryDataViewer);

		addColumnGenerator = PSGridUIUtil.addPsHistoryColumns(gridTreeViewer, advMap, "sumRatio", "listingAddScheme.xml");
		// Footers are attached right after the history columns exist, because the renderers are
		// bound per column.
		buildHistoryGridFooter();
	}

	/**
	 * Only history columns whose key ends with "->hj", such as "3->hj", get a total footer; the
	 * key is passed on so the renderer knows which period to read.
	 */
	private void buildHistoryGridFooter() {
		if(addColumnGenerator == null){
			return;
		}
		Map<String, GridViewerColumn> columnViewers = addColumnGenerator.getColumnViewers();
		Set<java.util.Map.Entry<String, GridViewerColumn>> entrySet = columnViewers.entrySet();

		for (java.util.Map.Entry<String, GridViewerColumn> entry : entrySet) {
			String key = entry.getKey();
			if (key == null || !key.endsWith("->hj")) {
				continue;
			}
			GridViewerColumn value = entry.getValue();
			if (value != null) {
				GridColumn column = value.getColumn();
				if (column != null) {
					column.setFooterRenderer(getTotalFooterRender(key));
				}
			}
		}
	}

	/**
	 * Reads the saved column scheme by this class and the inherited schemeName.
	 */
	@Override
	protected GridProperty getColumnProperty() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		return columnPersist.readScheme(PSListingGridComposite.class, schemeName);
	}

	/**
	 * totalqty and qty.expr get the same quantity behaviour, but each call creates its own editing
	 * support with its own editors.
	 */
	@Override
	protected void customizeEditingSupport() {
		addQtyEditingSupport(columnGenerator, "totalqty");
		addLockConstractEditingSupport(columnGenerator, "lockConstract");
		addQtyEditingSupport(columnGenerator, "qty.expr");
	}

	/**
	 * Binds the lockConstract column to a combo whose text is turned into a boolean before the
	 * base setValue stores it.
	 */
	private void addLockConstractEditingSupport(final ColumnGenerator columnGenerator, String fieldName) {
		columnGenerator.setEditingSupport(fieldName,
				new ListingGridEditingSupport(gridTreeViewer, fieldName, columnGenerator.getDataViewers()) {

					@Override
					public void setValue(Object element, Object value) {
						// String.valueOf turns a null value into "null", so null, like any text
						// other than the first option, stores false.
						String data = String.valueOf(value).trim();
						super.setValue(element, "清单结算".equals(data));
					}

					@Override
					public CellEditor getCellEditor(Object element) {
						List<String> values = new ArrayList<String>();
						Collections.addAll(values, "清单结算", "定额结算");
						if (comboxTextEditor == null) {
							comboxTextEditor = new ComboBoxTextCellEditor(grid, values.toArray(new String[0]));
						}
						return comboxTextEditor;
					}

					@Override
					public boolean canEdit(Object element) {
						// Only Listing rows can change their settlement mode; every other row is
						// refused before the base check runs.
						if (!(element instanceof Listing)) {
							return false;
						}
						return super.canEdit(element);
					}
				});
	}

	/**
	 * Each call makes a separate anonymous editing support, so its dialog and read-only editors
	 * are created lazily per field.
	 */
	private void addQtyEditingSupport(final ColumnGenerator columnGenerator, String fieldName) {
		columnGenerator.setEditingSupport(fieldName,
				new ListingGridEditingSupport(gridTreeViewer, fieldName, columnGenerator.getDataViewers()) {

					private QtyDialogCellEditor qtyDialogCellEditor;
					private CellEditor textLockEditor;

					// A locked listing cannot be edited, and neither can a quota whose owning
					// listing the settlement service reports as lock-constract; every other row
					// returns true without consulting super.canEdit.
					@Override
					public boolean canEdit(Object element) {
						if (element instanceof Listing) {
							if (CheckCellEditable.isListingLock(element)) {
								return false;
							}
						}
						if (element instanceof Quota) {
							Quota quota = (Quota) element;
							Listing listing = quota.getOwnerByClass(Listing.class);
							IProgressSettlementService psService = ServiceFactory
									.createService(IProgressSettlementService.class);
							if (psService.isListingLockConstract(listing)) {
								return false;
							}
						}
						return true;
					}

					@Override
					public CellEditor getCellEditor(Object element) {
						// For Listing and Quota rows a quantity lock on either kind gives the
						// read-only editor; otherwise the shared dialog editor is set up for this
						// row.
						if (element instanceof Listing || element instanceof Quota) {
							if (CheckCellEditable.isListingQtyLock(element)
									|| CheckCellEditable.isQuotaQtyLock(element)) {
								return getLockCellEditor(element);
							}

							// Built once and registered with the viewer, then reused for every row
							// of this column.
							if (qtyDialogCellEditor == null) {
								qtyDialogCellEditor = new QtyDialogCellEditor(grid);
								gridTreeViewer.addNewCellEditor(qtyDialogCellEditor);
							}
							// Project, element, viewer, data viewer and field are set on every
							// call because the single editor instance moves from row to row.
							qtyDialogCellEditor.setCurProject(PSListingGridComposite.this.getCurProject());
							qtyDialogCellEditor.setElement(element);
							qtyDialogCellEditor.setGridTreeViewer(gridTreeViewer);

							AbstractDataViewer dataViewer = null;
							if (element instanceof Listing) {
								dataViewer = columnGenerator.getDataViewers().get(Listing.class);
							} else if (element instanceof Quota) {
								dataViewer = columnGenerator.getDataViewers().get(Quota.class);
							}
							qtyDialogCellEditor.setGridDataViewer(dataViewer);
							qtyDialogCellEditor.setFieldName(getFieldName());
							qtyDialogCellEditor.setGridTreeViewerProvider(PSListingGridComposite.this);
							return qtyDialogCellEditor;
						}
						// Rows that are neither Listing nor Quota use the base editor.
						return super.getCellEditor(element);
					}

					// The read-only editor is created once with the grid font and registered with
					// the viewer, so locked cells show their value without allowing a change.
					private CellEditor getLockCellEditor(Object element) {
						if (textLockEditor == null) {
							textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
							Font gridFont = ThemeManager.getGridUIProvider().getGridFont();
							textLockEditor.getControl().setFont(gridFont);
							gridTreeViewer.addNewCellEditor(textLockEditor);
						}
						return textLockEditor;
					}
				});
	}

	/**
	 * Renderers go on the name and code columns only when those columns exist in the current
	 * scheme.
	 */
	@Override
	protected void customizeLabelProvider() {
		GridColumn findColumn = grid.getColumnByFieldName("name");
		if (findColumn != null)
			findColumn.setCellRenderer(new RemarkCellRender());
		findColumn = grid.getColumnByFieldName("code");
		if (findColumn != null)
			findColumn.setCellRenderer(new QuotaDeleteCellRender());

		addLockConstractLabelProvider();
	}

	/**
	 * Non-Listing rows in lockConstract get the uneditable background, which matches the canEdit
	 * rule of the combo editing support.
	 */
	private void addLockConstractLabelProvider() {
		GridViewerColumn columnView = columnGenerator.getColumnViewers().get("lockConstract");
		if (columnView != null) {
			columnView
					.setLabelProvider(new DefaultColumnLabelProvider("lockConstract", columnGenerator.getDataViewers()) {

						@Override
						public Color getBackground(Object element) {
							if (!(element instanceof Listing)) {
								return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
							}
							return super.getBackground(element);
						}

					});
		}
	}

	/**
	 * Shows a message and returns -1 without inserting anything for any operation type.
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		DialogAssistant.openInfomation("合同工程不能执行新增、插入、替换操作。");
		return -1;
	}

	/**
	 * Keeps the group paste action disabled whatever is selected.
	 */
	@Override
	public void setPasteEnable() {
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste", false);
	}

	/**
	 * Cut, paste and insert-paste are replaced by information messages; none of them changes the
	 * grid.
	 */
	@Override
	public void doCut() {
		DialogAssistant.openInfomation("结算项目不支持剪切操作。");
	}

	@Override
	public void doPaste() {
		DialogAssistant.openInfomation("结算项目不支持粘贴操作。");
	}

	@Override
	public void doInsertPaste() {
		DialogAssistant.openInfomation("结算项目不支持插入复制操作。");
	}

	@Override
	public void createGridPart(Composite parent) {
		// The popup entries are added only after super has built the grid, then the columns are
		// updated.
		super.createGridPart(parent);
		addPopMenu();
		updateColumn();
	}

	/**
	 * A separator is added only when a menu already exists; then come the settlement-mode cascade,
	 * a separator and the quantity entry, in that order.
	 */
	private void addPopMenu() {
		Menu menu = getGrid().getMenu();
		if (menu == null) {
			menu = new Menu(getGrid());
		} else {
			new MenuItem(menu, SWT.SEPARATOR);
		}

		createPSModelMenu(menu);
		new MenuItem(menu, SWT.SEPARATOR);
		createSettingQtyMenu(menu);

	}

	private void createSettingQtyMenu(Menu menu) {
		MenuItem qtyItem = new MenuItem(menu, SWT.NONE);
		qtyItem.setText(SETTING_QTY_MENU_TITLE);
		qtyItem.addSelectionListener(doSettingQty());
	}

	private SelectionListener doSettingQty() {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The current cost item's root is cast to Project and passed with the selected
				// base items; the grid is refreshed and observers notified after the action
				// returns.
				CostItem costItem = getCostItem();
				List<BaseItem> list = MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, BaseItem.class);
				new SettingQtyAction().setQty(ShellUtils.getActiveShell(), (Project) costItem.getRoot(), list);
				gridTreeViewer.refresh();
				updateObservers();
			}
		};
	}

	/**
	 * The first entry passes true for listing mode, the second false for quota mode, to the same
	 * listener factory.
	 */
	private void createPSModelMenu(Menu menu) {
		Menu menuPattern = new Menu(menu);
		MenuItem item = new MenuItem(menu, SWT.CASCADE);
		item.setText("批量设置结算模式");
		item.setMenu(menuPattern);

		MenuItem lisingPatternItem = new MenuItem(menuPattern, SWT.NONE);
		lisingPatternItem.setText("清单模式");
		lisingPatternItem.addSelectionListener(doSetListingLockConstract(true));

		MenuItem quotaPatternItem = new MenuItem(menuPattern, SWT.NONE);
		quotaPatternItem.setText("定额模式");
		quotaPatternItem.addSelectionListener(doSetListingLockConstract(false));
	}

	private List<Listing> getSelectedListings() {
		return MultiSelectBaseItemGridBuilder.getSelectedBaseItems(grid, Listing.class);
	}

	/**
	 * Selected listings already in the target mode are removed first; if none remain a message is
	 * shown and nothing runs.
	 */
	protected SelectionListener doSetListingLockConstract(final boolean isListingPattern) {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Listing> listings = getSelectedListings();
				listings = doFilter(listings, isListingPattern);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("请选择需要设置结算模式的清单！");
					return;
				}
				// The macro label records the direction of the change, so it differs for true and
				// false.
				MacroCommand command = new MacroCommand("批量设置结算模式为"
						+ (isListingPattern ? "定额模式->清单模式" : "清单模式->定额模式"));
				// Only the switch to listing mode adds the quota quantity command, and it is added
				// before the price command so it runs first inside the macro.
				if (isListingPattern) {
					command.addCommands(new BatchLockLisingSetQuotaQtyCommand(listings));
				}
				BatchLockLisingPriceAsConstractCommand batchLockLisingPriceAsConstractCommand = new BatchLockLisingPriceAsConstractCommand(
						listings, isListingPattern);
				command.addCommands(batchLockLisingPriceAsConstractCommand);
				CommandHistoryManager.getInstance().execute(command);

				// After the macro runs, a down-type notification is sent and the project is
				// recalculated before the grid is refreshed, so the grid shows recalculated
				// values.
				Project project = getCurProject();
				if (project != null) {
					project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
					project.calc();
				}
				refreshGrid();
			}
		};
	}

	// Drops the listings that are already in the requested settlement mode.
	private List<Listing> doFilter(List<Listing> listings, boolean isListingPattern) {
		// The given list is changed in place and returned; e.g. asking for listing mode with A
		// already lock-constract and B not leaves only B.
		if (CollectionUtil.isEmpty(listings)) {
			return listings;
		}
		IProgressSettlementService service = ServiceFactory
				.createService(IProgressSettlementService.class);
		Iterator<Listing> iterator = listings.iterator();
		while (iterator.hasNext()) {
			Listing listing = iterator.next();
			if (isListingPattern == service.isListingLockConstract(listing)) {
				iterator.remove();
			}
		}
		return listings;
	}

	/**
	 * Does nothing until the column generator exists; the flag passed comes from fillProject.
	 */
	@Override
	public void updateColumn() {
		ColumnGenerator columnGenerator = getColumnGenerator();
		if (columnGenerator == null) {
			return;
		}
		PSGridUIUtil.updateColumn(columnGenerator, fillProject());
	}

	/**
	 * Always false for this grid, and updateColumn passes it to PSGridUIUtil.
	 */
	@Override
	public boolean fillProject() {
		return false;
	}

	@Override
	public void dispose() {
		// Unregisters before the widgets are disposed by super.
		PSCompositeManager.getInstance().removeComposite(this);
		super.dispose();
	}

	@Override
	public boolean isDispose() {
		// Maps the IRefreshColumn method to the widget's isDisposed.
		return super.isDisposed();
	}

	@Override
	protected void buildGridFooter() {
		// After the base footers are built, columns keyed with a "_TOTAL" suffix, such as
		// "UF_TOTAL", or exactly "sumTotal" get the total renderer instead.
		super.buildGridFooter();
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		Set<Map.Entry<String, GridViewerColumn>> entrySet = columnViewers.entrySet();
		for (Map.Entry<String, GridViewerColumn> entry : entrySet) {
			String key = entry.getKey();
			if (key == null || !(key.endsWith("_TOTAL") || StringUtil.sameStr("sumTotal", key))) {
				continue;
			}
			GridViewerColumn value = entry.getValue();
			if (value != null) {
				GridColumn column = value.getColumn();
				if (column != null) {
					column.setFooterRenderer(getTotalFooterRender(key));
				}
			}
		}
	}

	/**
	 * The text is computed on each footer request from the inherited costItem. For GrpListing or
	 * Caption rows, UF_TOTAL, sumTotal and "->hj" keys have special sources and other keys read
	 * the field by key; StepCost rows use the CSQD variants; any other row gives "0".
	 */
	private ColumnFooterRender getTotalFooterRender(final String key) {
		return new ColumnFooterRender(new IColumnFooterProvider() {

			@Override
			public String getColumnFooterText() {
				if (costItem instanceof GrpListing || costItem instanceof Caption) {
					if (StringUtil.sameStr("UF_TOTAL", key)) {
						return FormatUtil.roundDecimal(PSConstantUtil.getUFTotal(costItem),
								7);
					} else if (StringUtil.sameStr("sumTotal", key)) {
						return FormatUtil.roundDecimal(PSConstantUtil.getSumTotal(costItem),
								7);
					} else if (key.endsWith("->hj")) {
						if (costItem instanceof Caption) {
							// Captions can fall back to summing their children, while other group
							// items only read the stored snapshot value.
							return getCaptionHistoryTotal(costItem, key);
						}
						return getHistoryTotal(costItem, key);
					}
					return FormatUtil.roundDecimal(PSConstantUtil.getDoubleValue(costItem, key),
							7);
				} else if (costItem instanceof StepCost) {
					if (StringUtil.sameStr("UF_TOTAL", key)) {
						return FormatUtil.roundDecimal(PSConstantUtil.getCSQDUFTotal((StepCost) costItem),
								7);
					} else if (StringUtil.sameStr("sumTotal", key)) {
						return FormatUtil.roundDecimal(PSConstantUtil.getCSQDSumTotal((StepCost) costItem),
								7);
					} else if (key.endsWith("->hj")) {
						return getCSQDHistoryTotal((StepCost) costItem, key);
					}
					// The key is used as a regex and every "TOTAL" is replaced, e.g. "RG_TOTAL"
					// becomes "RG_CSQDTOTAL".
					return FormatUtil.roundDecimal(
							PSConstantUtil.getCSQDTotal((StepCost) costItem, key.replaceAll("TOTAL", "CSQDTOTAL")),
							7);
				}
				return "0";
			}

			@Override
			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
	}

	/**
	 * The key has the form "index->hj", and the index before "->" must parse as an integer.
	 * Returns "0" for a non-Project root, an empty cache, a malformed key or a missing snapshot;
	 * otherwise the stored hj of the caption is used.
	 */
	private String getCaptionHistoryTotal(CostItem costItem, String fieldName) {
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			return "0";
		}
		IProjectParam projectParam = ((Project) root).getProjectParam();
		// The precision used when a caption total is summed from its children.
		int dec = projectParam.getPrecision("StepCostListing.Total");

		Map<Integer, PSDB> psHistoryCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
		if (CollectionUtil.isMapEmpty(psHistoryCache)) {
			return "0";
		}
		String[] hisValues = fieldName.split("->");
		if (hisValues.length != 2) {
			return "0";
		}
		int index = Integer.valueOf(hisValues[0]);
		PSDB psdb = psHistoryCache.get(index);
		if (psdb == null) {
			return "0";
		}
		PSItem findItem = psdb.findItem(costItem.getId());
		if (findItem == null) {
			// When the snapshot holds no entry for the caption itself, its total is rebuilt from
			// its children in the same snapshot.
			Number total = calcCostItem(psHistoryCache, costItem, fieldName, dec);
			return StringUtil.formatDecimalByDef(total);
		}
		return StringUtil.formatDecimalByDef(findItem.getHj());
	}

	/**
	 * Follows the same checks as getCaptionHistoryTotal, but returns "0" when the snapshot has no
	 * entry for this StepCost.
	 */
	protected String getCSQDHistoryTotal(StepCost costItem, String fieldName) {
		Map<Integer, PSDB> psHistoryCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
		if (CollectionUtil.isMapEmpty(psHistoryCache)) {
			return "0";
		}
		String[] hisValues = fieldName.split("->");
		if (hisValues.length != 2) {
			return "0";
		}
		int index = Integer.valueOf(hisValues[0]);
		PSDB psdb = psHistoryCache.get(index);
		if (psdb == null) {
			return "0";
		}
		PSItem findItem = psdb.findItem(costItem.getId());
		if (findItem == null) {
			return "0";
		}

		// When hj is nonzero but csqdTotal is still zero, the value is computed from children and
		// written back into the snapshot item, so later footer paints reuse it.
		if (!NumberUtil.doubleIsZero(findItem.getHj()) && NumberUtil.doubleIsZero(findItem.getCsqdTotal())) {
			double csqdTotal = calcCSQDHistoryTotal(psHistoryCache, costItem, fieldName);
			findItem.setCsqdTotal(csqdTotal);
		}
		return FormatUtil.roundDecimal(findItem.getCsqdTotal(), -7);
	}

	/**
	 * Unit-cost items collect children with CalcUtil.getItems level 0, others with level 1; an
	 * empty child list or a non-Project root gives 0.
	 */
	private double calcCSQDHistoryTotal(Map<Integer, PSDB> cache, StepCost item, String fieldName) {
		List<CostItem> children = null;
		if (CostItemUtil.isUnitCost(item)) {
			children = CalcUtil.getItems(item, 0);
		} else {
			children = CalcUtil.getItems(item, 1);
		}
		if (CollectionUtil.isEmpty(children)) {
			return 0.0d;
		}

		IBaseItem root = item.getRoot();
		if (!(root instanceof Project)) {
			return 0.0d;
		}
		IProjectParam projectParam = ((Project) root).getProjectParam();
		int dec = projectParam.getPrecision("StepCostListing.Total");

		double all = 0.0d;
		for (CostItem costItem : children) {
			// Each child adds its own history total, and the sum is rounded once to the
			// StepCostListing.Total precision.
			all += calcCostItem(cache, costItem, fieldName, dec);
		}
		return FuncMath.roundFloatTo(all, dec);
	}

	/**
	 * Callers check that the snapshot for the index exists before calling, since it is
	 * dereferenced here without a check. A non-caption item returns its stored hj unrounded, or 0
	 * when absent. A caption sums its direct children, recursing into nested captions, and rounds
	 * at each caption level: e.g. 1.234 + 2.1 plus a sub-caption of 3 gives 6.334 before rounding.
	 */
	private double calcCostItem(Map<Integer, PSDB> cache, CostItem costItem, String fieldName, int dec) {
		String[] hisValues = fieldName.split("->");
		int index = Integer.valueOf(hisValues[0]);
		if (!(costItem instanceof Caption)) {
			PSDB psdb = cache.get(index);
			PSItem findItem = psdb.findItem(costItem.getId());
			if (findItem == null) {
				return 0.0d;
			}
			return findItem.getHj();
		}
		double all = 0.0d;
		Caption caption = (Caption) costItem;
		List<BaseItem> directChildren = caption.getDirectChildren();
		if(CollectionUtil.isEmpty(directChildren)){
			return 0d;
		}
		for (BaseItem baseItem : directChildren) {
			if (baseItem instanceof Caption) {
				Caption curCaption = (Caption) baseItem;
				all += calcCostItem(cache, curCaption, fieldName, dec);
				continue;
			}
			// Every direct child that is not a Caption is treated as a CostItem; children without
			// a stored entry add nothing.
			CostItem curItem = (CostItem) baseItem;
			PSDB psdb = cache.get(index);
			PSItem findItem = psdb.findItem(curItem.getId());
			if (findItem != null) {
				all += findItem.getHj();
			}
		}
		return FuncMath.roundFloatTo(all, dec);
	}

	/**
	 * Returns the stored hj for the item in the snapshot named by the key, or "0" when the cache,
	 * key, snapshot or item entry is missing.
	 */
	protected String getHistoryTotal(CostItem costItem, String fieldName) {
		Map<Integer, PSDB> psHistoryCache = PSHistory.getHistory(ProjectHelperManager.getInstance().getActiveProjectHelper()).getPsHistoryCache();
		if (CollectionUtil.isMapEmpty(psHistoryCache)) {
			return "0";
		}
		String[] hisValues = fieldName.split("->");
		if (hisValues.length != 2) {
			 return "0";
		}
		int index = Integer.valueOf(hisValues[0]);
		PSDB psdb = psHistoryCache.get(index);
		if (psdb == null) {
			return "0";
		}
		PSItem findItem = psdb.findItem(costItem.getId());
		if(findItem == null){
			return "0";
		}
		return FormatUtil.roundDecimal(findItem.getHj(), -7);
	}

	/**
	 * Performs the same snapshot lookup by item id that the footer totals use, and returns the
	 * PSItem found.
	 */
	protected Object getPSHisItem(PSDB psdb, CostItem curItem) {
		PSItem findItem = psdb.findItem(curItem.getId());
		return findItem;
	}
}
