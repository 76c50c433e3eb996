/*
 * Toggles control-price mode for the active project and keeps its cost grids in step with it.
 * Grids register under their project UUID through addGridTreeViewer. Their lockable columns,
 * column properties and data viewers sit in static maps keyed by the viewer, and a dispose
 * listener plus removeDisposeGridTreeViewer drop those entries once a grid is gone. run stores the
 * new mode, shows or hides the control columns with changeVisible, and hands project rules to
 * CostControlLogicHandler. It then passes any changed lock flag to each grid's lock-rule
 * container. changeLockState rebuilds label providers and editing support on the lockable columns
 * so that editing follows the lock setting.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.costtab.rule.ILockRuleMgrSupport;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.atom.shell.util.other.CostControlLogicHandler;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.PercentCellEditor;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.ClassConverterUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>Description:  控制价操作Action实现 </p>
 */
public class CostControlExecuteAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Action id, also used by changeState to set this action's checked state.
	 */
	public static final String ID = "com.drametia.atom.shell.CostControlExecuteAction";

	//主要工料机，
	public static final String MAIN_CTRL_ITEM = "主要";
	//单价列标题
	public static final String CTRL_PRICE = "控制单价";
	//单价下浮率列标题
	public static final String PRICE_CTRL_RATE = "单价下浮%";
	//汇总合价列标题
	public static final String CTRL_TOTAL_PRICE = "控制合价";
	//合价下浮率列标题
	public static final String TOTAL_CTRL_RATE = "合价下浮%";
	//汇总限价列标题
	public static final String CTRL_TOTAL = "限价";
	//最低限价列标题
	public static final String LOW_CTRL_PRICE = "最低控制价";
	//控制价列标题
	public static final String MATE_CTRL_PRICE = "控制价";
	//控制价下浮率列标题
	public static final String FJPriceRate = "控制价下浮(%)";

	/**
	 * Registered grids per project, keyed by project UUID; getGridList creates and stores an empty
	 * list on first lookup.
	 */
	private static Map<String, List<GridTreeViewer>> prjGridMap = new HashMap<>();
	/**
	 * Per grid, only the viewer columns that passed checkLockColumn when added; changeLockState
	 * searches this list by header text.
	 */
	private static Map<GridTreeViewer, List<GridViewerColumn>> gridViewerColumnMap = new HashMap<>();
	/**
	 * Per grid, the column properties that passed checkLockColumn; changeLockState reads field
	 * names and editor contexts from them.
	 */
	public static Map<GridTreeViewer, List<ColumnProperty>> columnPropertyMap = new HashMap<>();
	/**
	 * Per grid, data viewers keyed by element class; checkLockColumn and checkColumn treat a map
	 * containing Material.class as a material grid and read the map without a null check.
	 */
	private static Map<GridTreeViewer, Map<Class<?>, AbstractDataViewer>> dataViewerMaps = new HashMap<>();

	/**
	 * Prunes disposed grids from the active project's list and removes the same viewers from the
	 * three per-grid maps, so none of them keep stale viewers; the iterator makes removal during
	 * the walk legal.
	 */
	private static void removeDisposeGridTreeViewer() {
		List<GridTreeViewer> list = getGridList();
		if(list == null) {
			return;
		}
		Iterator<GridTreeViewer> iterator = list.iterator();
		while(iterator.hasNext()) {
			GridTreeViewer gridTreeViewer = iterator.next();
			if(gridTreeViewer != null && gridTreeViewer.getGrid() != null && gridTreeViewer.getGrid().isDisposed()) {
				iterator.remove();
				gridViewerColumnMap.remove(gridTreeViewer);
				columnPropertyMap.remove(gridTreeViewer);
				dataViewerMaps.remove(gridTreeViewer);
			}
		}
	}
	/**
	 * Returns the live list for the active project, creating and storing an empty one when absent,
	 * so additions show up in prjGridMap; an active project is required because its UUID is read
	 * directly.
	 */
	private static List<GridTreeViewer> getGridList() {
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		String uuid = activeProject.getPrjUUID();
		List<GridTreeViewer> list = prjGridMap.get(uuid);
		if (list == null) {
			list = new ArrayList<>();
			prjGridMap.put(uuid, list);
		}
		return list;
	}
	/**
	 * Same lazy lookup, but keyed by the given project's UUID instead of the active one.
	 */
	private static List<GridTreeViewer> getGridList(Project project) {
		String uuid = project.getPrjUUID();
		List<GridTreeViewer> list = prjGridMap.get(uuid);
		if (list == null) {
			list = new ArrayList<>();
			prjGridMap.put(uuid, list);
		}
		return list;
	}
	/**
	 * checkLockColumn reads this map when a column titled MAIN_CTRL_ITEM is added, so a grid's
	 * data viewers are expected to be registered before its columns.
	 */
	public static void addDataViewer(GridTreeViewer gridTreeViewer, Map<Class<?>, AbstractDataViewer> dataViewerMap) {
		dataViewerMaps.put(gridTreeViewer, dataViewerMap);
	}
	/**
	 * Adds the viewer to the active project's list once and, on widget disposal, removes it from
	 * that captured list and from all per-grid maps; the listener is attached on every call, even
	 * when the viewer was already listed.
	 */
	public static void addGridTreeViewer(GridTreeViewer gridTreeViewer) {
		List<GridTreeViewer> list = getGridList();
		if (!list.contains(gridTreeViewer)) {
			list.add(gridTreeViewer);
		}
		gridTreeViewer.getGrid().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				list.remove(gridTreeViewer);
				gridViewerColumnMap.remove(gridTreeViewer);
				columnPropertyMap.remove(gridTreeViewer);
				dataViewerMaps.remove(gridTreeViewer);
			}
		});
	}
	/**
	 * Keeps only lock-relevant columns, judged by header text; the stored list is appended to, so
	 * adding the same columns twice stores them twice.
	 */
	public static void addGridViewerColumn(List<GridViewerColumn> gridViewerColumnList, GridTreeViewer gridTreeViewer) {
		if (!gridViewerColumnMap.containsKey(gridTreeViewer)) {
			List<GridViewerColumn> gridViewerColumns = new ArrayList<GridViewerColumn>();
			gridViewerColumnMap.put(gridTreeViewer, gridViewerColumns);
		}
		List<GridViewerColumn> list = gridViewerColumnMap.get(gridTreeViewer);
		for (int i = 0; i < gridViewerColumnList.size(); i++) {
			if (checkLockColumn(gridTreeViewer, gridViewerColumnList.get(i).getColumn().getText())) {
				list.add(gridViewerColumnList.get(i));
			}
		}
	}
	/**
	 * Filters by property title exactly as addGridViewerColumn filters by header text;
	 * changeLockState later pairs the two lists by matching that text.
	 */
	public static void addColumnProperty(List<ColumnProperty> columnPropertyList, GridTreeViewer gridTreeViewer) {
		if (!columnPropertyMap.containsKey(gridTreeViewer)) {
			List<ColumnProperty> columnPropertys = new ArrayList<ColumnProperty>();
			columnPropertyMap.put(gridTreeViewer, columnPropertys);
		}
		List<ColumnProperty> list = columnPropertyMap.get(gridTreeViewer);
		for (int i = 0; i < columnPropertyList.size(); i++) {
			if (checkLockColumn(gridTreeViewer, columnPropertyList.get(i).getTitle())) {
				list.add(columnPropertyList.get(i));
			}
		}
	}
	/**
	 * 设置执行操作后State
	 * @param inControlling 是否执行
	 */
	public static void changeState(boolean inControlling) {
		// Sets this action's check mark, the active project's column visibility and the enable
		// state of two related actions, all from the same flag.
		ActionInternalUtil.setActionCheck(ID, inControlling);

		changeVisible(inControlling);

		/*
		 * 预算转控制：控制状态
		 * 锁定；控制状态
		 */
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", inControlling);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", inControlling);

	}
	/**
	 * Shows or hides control columns of one grid according to the model state of the item's root
	 * project. It returns early if the root is not a Project, the grid is not registered for that
	 * project, or the grid is disposed. Outside model mode, every column that checkColumn matches
	 * is hidden.
	 */
	public static void changeVisible(GridTreeViewer gridTreeViewer, CostItem cItem) {
		if (gridTreeViewer == null || cItem == null) {
			return;
		}
		IBaseItem root = cItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project prj = (Project) root;
		List<GridTreeViewer> gridList = prjGridMap.get(prj.getPrjUUID());
		if(CollectionUtil.isEmpty(gridList) || !gridList.contains(gridTreeViewer)) {
			return;
		}
		Grid grid = gridTreeViewer.getGrid();
		if (grid == null || grid.isDisposed()) {
			return;
		}
		boolean inCtrol = prj.isInModel();
		GridColumn[] columns = grid.getColumns();
		for (GridColumn column : columns) {
			if (checkColumn(gridTreeViewer, column.getText())) {
				if (!inCtrol) {
					column.setVisible(false);
					continue;
				}
				// A Caption is replaced by its owner before the column set is chosen; because
				// cItem is reassigned, later columns in the loop use the owner too.
				if (cItem instanceof Caption) {
					cItem = (CostItem) cItem.getOwner();
				}
				// Step costs show MAIN_CTRL_ITEM, CTRL_TOTAL_PRICE and TOTAL_CTRL_RATE and hide
				// the listing set, while grouped listings do the reverse. Example: on a StepCost,
				// CTRL_PRICE is hidden and CTRL_TOTAL_PRICE is shown; MAIN_CTRL_ITEM is in both
				// sets, so it is shown either way.
				if (cItem instanceof StepCost) {
					if (isStepListingColumn(column.getText())) {
						column.setVisible(inCtrol);
					} else {
						column.setVisible(!inCtrol);
					}
				} else if (cItem instanceof GrpListing) {
					if (isListingColumn(column.getText())) {
						column.setVisible(inCtrol);
					} else {
						column.setVisible(!inCtrol);
					}
				}
				// Checked last, so CTRL_TOTAL, LOW_CTRL_PRICE, FJPriceRate and MATE_CTRL_PRICE
				// follow the mode whatever the item-type branch chose for them.
				if (isCtrlPriceColumn(column.getText()) || isLowCtrlPriceColumn(column.getText())) {
					column.setVisible(inCtrol);
				}
			}
		}
	}

	/**
	 * 切换控制价模式
	 * @param inAudit 是否需要切换到控制价模式
	 */
	public static void changeVisible(boolean inAudit) {
		// Uses the active project's grids; the private overload prunes disposed ones first.
		List<GridTreeViewer> list = getGridList();
		changeVisible(inAudit, list);
	}
	/**
	 * Any grid of the active project lying under parent triggers a pass, and each pass updates
	 * every grid in the list, not only those under parent.
	 */
	public static void changeVisible(Control parent, boolean inAudit) {
		List<GridTreeViewer> list = getGridList();
		for (int i=list.size()-1;i>=0;i--) {
			if (WidgetFactory.isOwner(parent, list.get(i).getGrid())) {
				changeVisible(inAudit, list);
			}
		}
	}
	/**
	 * When inAudit is false, all matched columns are hidden; otherwise each column's visibility
	 * comes from the grid's input. recalculateHeader recomputes the header after visibility
	 * changes. An exception in one grid is caught so the remaining grids are still processed.
	 */
	private static void changeVisible(boolean inAudit, List<GridTreeViewer> list) {
		removeDisposeGridTreeViewer();
		for (GridTreeViewer gridTreeViewer : list) {
			try {
				Grid grid = gridTreeViewer == null ? null : gridTreeViewer.getGrid();
				if (grid != null && !grid.isDisposed()) {

					for (GridColumn column : grid.getColumns()) {
						if (checkColumn(gridTreeViewer, column.getText())) {
							if (!inAudit) {
								column.setVisible(inAudit);
								continue;
							}
							changeVisible(gridTreeViewer, column, inAudit);
						}
					}

					grid.recalculateHeader();
				}

			} catch (Exception e) {
			}
		}
	}
	/**
	 * Same selection rule as the item-based overload, but driven by the viewer's input. If the
	 * input, after Caption unwrapping, is neither StepCost nor GrpListing, the item-specific
	 * columns keep their visibility, while the price-limit columns still follow inAudit.
	 */
	private static void changeVisible(GridTreeViewer gridTreeViewer,
			GridColumn column, boolean inAudit) {
		Object input = gridTreeViewer.getInput();
		if (input instanceof Caption) {
			input = ((Caption) input).getOwner();
		}
		if (input instanceof StepCost) {
			if (isStepListingColumn(column.getText())) {
				column.setVisible(inAudit);
			} else {
				column.setVisible(!inAudit);
			}
		} else if (input instanceof GrpListing) {
			if (isListingColumn(column.getText())) {
				column.setVisible(inAudit);
			} else {
				column.setVisible(!inAudit);
			}
		}
		if (isCtrlPriceColumn(column.getText()) || isLowCtrlPriceColumn(column.getText())) {
			column.setVisible(inAudit);
		}

	}
	/**
	 * 切换控制价列的锁定状态
	 * @param canEdit 是否可编辑
	 */
	public static void changeLockState(Boolean canEdit) {
		// Recreates label providers and editing support for each lockable column of every live
		// grid, so cells become editable or styled as uneditable according to canEdit. Columns are
		// matched by header text against both registered lists, and a column without a matching
		// ColumnProperty is skipped. A failure in one grid is caught and the next grid is handled.
		List<GridTreeViewer> list = getGridList();
		removeDisposeGridTreeViewer();
		for (int i=0;i<list.size();i++) {
			GridTreeViewer gridTreeViewer = list.get(i);
			Grid grid = null;
			try {
				grid = gridTreeViewer == null ? null : gridTreeViewer.getGrid();
				if(grid != null && !grid.isDisposed()) {
					GridColumn[] columns = grid.getColumns();
					List<GridViewerColumn> columnViewerList = gridViewerColumnMap.get(gridTreeViewer);
					List<ColumnProperty> columnPropertyList = columnPropertyMap.get(gridTreeViewer);
					GridViewerColumn columnViewer = null;
					for (int j=0;j<columns.length;j++) {
						if (checkLockColumn(gridTreeViewer, columns[j].getText())) {

							// When several registered viewer columns share the header text, the
							// last one found is used.
							for(int k=0;k<columnViewerList.size();k++) {
								if (columns[j].getText().equals(columnViewerList.get(k).getColumn().getText())) {
									columnViewer = columnViewerList.get(k);
								}
							}
							ColumnProperty columnProperty = null;
							for(int k=0;k<columnPropertyList.size();k++) {
								if (columns[j].getText().equals(columnPropertyList.get(k).getTitle())) {
									columnProperty = columnPropertyList.get(k);
									// The checkable flag is set on the viewer column as soon as
									// the matching property is found, before the providers are
									// rebuilt.
									columnViewer.getColumn().setCheckable(canEdit);
									break;
								}
							}
							if (columnProperty == null) {
								continue;
							}
							String fieldName = columnProperty.getFieldName();
							addLabelProvider(columnProperty, gridTreeViewer, canEdit, columnViewer);
							addEditingSupport(fieldName, gridTreeViewer, canEdit, columnProperty, columnViewer);

						}
					}
					// Refreshing redraws the cells with their new styles and editors.
					gridTreeViewer.refresh();
				}
			}
			catch (Exception e) {

			}
		}

	}
	/**
	 * Installs editing support whose cell editor depends on the property's editor context; the
	 * percent and dialog editors are created once per support instance and registered with the
	 * viewer. The mainCtrlItem field gets no editor and its value is read through
	 * Listing.isMainCtrlItem, so elements in that column must be Listings.
	 */
	public static void addEditingSupport(String fieldName, GridTreeViewer gridTreeViewer, boolean canEdit, ColumnProperty columnProperty, GridViewerColumn columnViewer) {
		columnViewer.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, fieldName, dataViewerMaps.get(gridTreeViewer)) {
			private PercentCellEditor percentCellEditor;
			private DialogCellEditorEx dialogCellEditor;
			@Override
			public CellEditor getCellEditor(Object element) {
				if (!fieldName.equals("mainCtrlItem")) {
					if ("PERCENT".equalsIgnoreCase(columnProperty.getEditorContext())) {
						if (percentCellEditor == null) {
							percentCellEditor = new PercentCellEditor(gridTreeViewer.getGrid());
							gridTreeViewer.addNewCellEditor(percentCellEditor);
						}
						return percentCellEditor;
					} else if ("dialog".equalsIgnoreCase(columnProperty.getEditorContext())) {
						if (dialogCellEditor == null) {
							dialogCellEditor = new DialogCellEditorEx(gridTreeViewer.getGrid());
							gridTreeViewer.addNewCellEditor(dialogCellEditor);
						}
						return dialogCellEditor;
					} else if ("CheckBox".equalsIgnoreCase(columnProperty.getEditorContext())) {
						return null;
					}
					return super.getCellEditor(element);
				}
				return null;
			}
			@Override
			public boolean canEdit(Object element) {
				// Editing needs both the column-level flag and a listing that CheckCellEditable
				// does not report as locked.
				if (canEdit && !CheckCellEditable.isListingLock(element)) {
					return true;
				}
				return false;
			}
			@Override
			public Object getValue(Object element) {
				if (fieldName.equals("mainCtrlItem")) {
					Listing listing = (Listing) element;
					return listing.isMainCtrlItem();
				}
				return super.getValue(element);
			}
			@Override
			public void setValue(Object element, Object value) {
				if (!fieldName.equals("mainCtrlItem")) {
					try {
						Object val = value;
						// String-typed properties are converted with ClassConverterUtil; every
						// other type is parsed as a Double from the text. Example: "12.5" is
						// stored as 12.5, while "abc" throws, the exception is caught and
						// super.setValue is never called.
						if (columnProperty.getType() != null && String.class == columnProperty.getType()) {
							val = ClassConverterUtil.convertFromString(columnProperty.getType(),
									String.valueOf(value));
						} else {
							val = Double.valueOf(String.valueOf(value));
						}
						super.setValue(element, val);
					} catch (Exception e) {

					}
				} else {
					// For mainCtrlItem the value must be a Boolean, matching what getValue
					// returns, and it is unboxed before being stored.
					Boolean obj = (Boolean)value;
					value = obj.booleanValue();
					super.setValue(element, value);
				}
			}

		});
	}
	/**
	 * Check-box columns get a check label provider; other columns get a default provider whose
	 * style is REGULAR_CELL when the cell is editable under the same rule as canEdit in
	 * addEditingSupport, and UNEDITABLE_CELL otherwise. A null property is ignored.
	 */
	public static void addLabelProvider(ColumnProperty colProperty, GridTreeViewer gridTreeViewer, boolean canEdit, GridViewerColumn columnViewer) {
		if (colProperty == null) {
			return;
		}
		CellLabelProvider provider;
		if ("CheckBox".equalsIgnoreCase(colProperty.getEditorContext())) {
			provider = new CheckColumnLabelProvider(colProperty.getFieldName(),
					dataViewerMaps.get(gridTreeViewer));
		} else {
			provider = new DefaultColumnLabelProvider(colProperty.getFieldName(), dataViewerMaps.get(gridTreeViewer)) {
				@Override
				public String getStyleName(Object element) {
					boolean editable = canEdit && !CheckCellEditable.isListingLock(element);
					if (editable) {
						return "REGULAR_CELL";
					} else {
						return "UNEDITABLE_CELL";
					}
				}
			};
		}
		columnViewer.setLabelProvider(provider);
	}
	/**
	 * Lockable titles are CTRL_PRICE, CTRL_TOTAL_PRICE, CTRL_TOTAL and MATE_CTRL_PRICE, plus
	 * MAIN_CTRL_ITEM on grids whose data viewers have no Material entry; the rate columns and all
	 * other titles are not lockable.
	 */
	private static boolean checkLockColumn(GridTreeViewer gridTreeViewer, String title) {

		if (title.equals(MAIN_CTRL_ITEM)) {
			Map<Class<?>, AbstractDataViewer> map = dataViewerMaps.get(gridTreeViewer);
			return !map.containsKey(Material.class);
		} else if (title.equals(CTRL_PRICE) || title.equals(CTRL_TOTAL_PRICE) || title.equals(CTRL_TOTAL) || title.equals(MATE_CTRL_PRICE)) {
			return true;
		}
		return false;
	}
	/**
	 * Columns whose visibility the mode controls: the listing and step-listing sets on
	 * non-material grids, and CTRL_TOTAL plus the low-price set on any grid. Example:
	 * PRICE_CTRL_RATE counts on a listing grid but not on a material grid, where MATE_CTRL_PRICE
	 * still counts.
	 */
	public static boolean checkColumn(GridTreeViewer gridTreeViewer, String title) {
		Map<Class<?>, AbstractDataViewer> map = dataViewerMaps.get(gridTreeViewer);
		if (!map.containsKey(Material.class)) {
			if (isListingColumn(title)) {
				return true;
			} else if (isStepListingColumn(title)) {
				return true;
			}
		}
		if (isCtrlPriceColumn(title)) {
			return true;
		} else if (isLowCtrlPriceColumn(title)) {
			return true;
		}
		return false;
	}
	/**
	 * Groups LOW_CTRL_PRICE, FJPriceRate and MATE_CTRL_PRICE; every caller handles this set the
	 * same way as CTRL_TOTAL.
	 */
	private static boolean isLowCtrlPriceColumn(String title) {
		if (title.equals(LOW_CTRL_PRICE) || title.equals(FJPriceRate) || title.equals(MATE_CTRL_PRICE)) {
			return true;
		}
		return false;
	}
	private static boolean isCtrlPriceColumn(String title) {
		if (title.equals(CTRL_TOTAL)) {
			return true;
		}
		return false;
	}
	/**
	 * Step-cost column set; MAIN_CTRL_ITEM also belongs to the listing set.
	 */
	private static boolean isStepListingColumn(String title) {
		if (title.equals(MAIN_CTRL_ITEM) || title.equals(CTRL_TOTAL_PRICE) || title.equals(TOTAL_CTRL_RATE)) {
			return true;
		}
		return false;
	}
	/**
	 * Listing column set, working on unit prices rather than totals.
	 */
	private static boolean isListingColumn(String title) {
		if (title.equals(MAIN_CTRL_ITEM) || title.equals(CTRL_PRICE) || title.equals(PRICE_CTRL_RATE)) {
			return true;
		}
		return false;
	}
	/**
	 * Copies each material's market price into its control price for the current project;
	 * non-Material children are skipped, and an empty material list returns at once.
	 */
	public static void matePriToCtrl() {
		Project project = CostAuditExecuteAction.getCurrentProject();
		
		MaterialList materialList = project.getMaterialList();
		if (materialList.subSize() == 0) {
			return;
		}
		List<BaseItem> children = materialList.getChildren();
		
		for(BaseItem baseItem : children) {
			if (baseItem instanceof Material ) {
				((Material) baseItem).setFjCtrlPrice(((Material) baseItem).getMarketPrice());
			}
		}
		
	}
	/**
	 * Fills control-price data for the current project in three passes: every Listing, then the
	 * flat-calc items under each SpecListing's cost tabs, then those under each StepCost's cost
	 * tab. If the project has no listings, the method returns before the later passes run.
	 */
	public static void preToCtrl() {
		Project project = CostAuditExecuteAction.getCurrentProject();
		Class[] listingTypes = { Listing.class };
		List<BaseItem> listingList = project.getChildItemByClass(listingTypes, listingTypes);
		if (CollectionUtil.isEmpty(listingList)) {
			return;
		}
		for (BaseItem baseItem : listingList) {
			if(baseItem instanceof Listing) {
				((Listing) baseItem).assignCtrlPriceData();
			}
		}
		Class[] specListingTypes = { SpecListing.class };
		List<BaseItem> specListingList = project.getChildItemByClass(specListingTypes, specListingTypes);
		for (BaseItem specListing : specListingList) {
			if (specListing instanceof SpecListing) {
				List<CostTab> costTabs = ((SpecListing)specListing).getCostTabList();
				for (BaseItem costTab : costTabs) {
					if (costTab instanceof CostTab) {
						List<BaseItem> flatCalcCostItems = ((CostTab)costTab).getChildren();
						if (flatCalcCostItems != null && flatCalcCostItems.size()>0) {
							for (BaseItem flatCalcCostItem : flatCalcCostItems) {
								if (flatCalcCostItem instanceof FlatCalcCostItem) {
									((FlatCalcCostItem)flatCalcCostItem).assignCtrlPriceData();
								}
							}
						}
					}
				}
			}
		}
		Class[] stepCostTypes = { StepCost.class };
		List<BaseItem> stepCostList = project.getChildItemByClass(stepCostTypes, stepCostTypes);
		for (BaseItem stepCost : stepCostList) {
			if (stepCost instanceof StepCost) {
				CostTab costTab =  ((StepCost)stepCost).getCostTab();
				if (costTab instanceof CostTab) {
					List<BaseItem> flatCalcCostItems = costTab.getChildren();
					if (flatCalcCostItems != null && flatCalcCostItems.size()>0) {
						for (BaseItem flatCalcCostItem : flatCalcCostItems) {
							if (flatCalcCostItem instanceof FlatCalcCostItem) {
								((FlatCalcCostItem)flatCalcCostItem).assignCtrlPriceData();
							}
						}
					}
				}
			}
		}

	}
	/**
	 * Column visibility of the active project's grids is switched before the project logic runs.
	 */
	public static void doAction(Project project, boolean checked) {
		changeVisible(checked);
		changeLogic(project, checked);
	}

	/**
	 * <p>Description: 是否同步招标甲供 </p>
	 * @param project
	 * @param checked
	 */
	protected void synZTBJGCLF(Project project, boolean checked) {
		// Acts only for 17-quota projects and only when entering control mode. If zbItem's value
		// is empty or numerically zero, it copies jgItem's value into both the value and the edit
		// value of zbItem. Example: "0" or "" is replaced, while "15" is kept.
		if (!project.is17CostQuota()) {
			return;
		}
		if (!checked) {
			return;
		}
		Survey survey = project.getSurvey();
		if (survey == null) {
			return;
		}
		SurveyItem zbItem = survey.getItemByName("招标甲供材料费");
		if (zbItem == null) {
			return;
		}
		SurveyItem jgItem = survey.getItemByName("甲供材料费(含税)");
		if (jgItem == null) {
			return;
		}
		String value = zbItem.getValue();
		if (StringUtil.isStringEmptyOrNull(value)
				|| (NumberUtil.isDouble(value)
						&& NumberUtil.doubleIsZero(Double.valueOf(value)))){
			try {
				zbItem.setValue(jgItem.getValue());
				zbItem.setEditValue(jgItem.getValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	private static void changeLogic(Project project, boolean checked) {
		// Project-side rule changes for the mode are delegated to CostControlLogicHandler.
		CostControlLogicHandler.changeLogic(project, checked);
	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {
		// Reads the action's new checked state, then applies it in this order: tool status, which
		// stores the mode on the project; visibility and logic; survey sync; access hook. The
		// active project is dereferenced directly, so one must exist.
		boolean checked = action.isChecked();

		Project project = ProjectViewUtils.getActiveProject();

		// Both lock flags are sampled before the mode steps; only a flag that differs afterwards
		// is pushed to the grids, entering the lock when it was previously unlocked and exiting it
		// otherwise.
		boolean iniIsLockAQWM = project.isAQWMSGFLock();
		boolean iniIsLockQT = project.isZLJNZGJLock();
        
		changeToolStatus(action, checked, project);
		doAction(project, checked);
        
		synZTBJGCLF(project, checked);
		settingAccess(project, checked);

        
		if(iniIsLockAQWM != project.isAQWMSGFLock()) {
			changeUIControlLockState(LockRuleManager.LockRuleType.AQWM, !iniIsLockAQWM);
		}
		if(iniIsLockQT != project.isZLJNZGJLock()) {
			changeUIControlLockState(LockRuleManager.LockRuleType.QT, !iniIsLockQT);
		}
        

		// Refreshes the focused tab and the system toolbar so they show the new mode.
		ProjectViewUtils.refreshFocusTabItem();
		ProjectViewUtils.refreshSysToolBar();
	}

	/**
	 * Empty hook run after the survey sync; subclasses can override it.
	 */
	protected void settingAccess(Project project, boolean checked) {

	}

	protected void changeToolStatus(IAction action, boolean checked,
			Project project) {
		// Stores the mode on the project when there is one. It enables the two control actions
		// only in control mode, and the bid action only outside control mode on 17-quota projects.
		// The tooltip offers the opposite transition.
		if (project != null) {

			project.setInControlling(checked);
		}

		/*
		 * 预算转控制：控制状态
		 * 锁定；控制状态
		 */

		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", checked);
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", checked);

		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.CostBidExecuteAction",!checked && CostQuotaUtil.is17CostQuota(project));

		if (checked) {
			action.setToolTipText("退出控制价");

		} else {
			action.setToolTipText("进入控制价");
		}
	}

	/**
	 * Applies a lock-type change to every grid of the active project: true enters the lock, false
	 * exits it.
	 */
	public static void changeUIControlLockState(LockRuleManager.LockRuleType lckType, boolean lck){
		if(lck){
			enterCtrl(null, lckType);
		}else{
			exitCtrl(null, lckType);
		}
	}
	/**
	 * Same as the overload above, limited to grids lying under parent.
	 */
	public static void changeUIControlLockState(Control parent, LockRuleManager.LockRuleType lckType, boolean lck){
		if(lck){
			enterCtrl(parent,lckType);
		}else{
			exitCtrl(parent, lckType);
		}
	}
	/**
	 * Walks the list from the end and sends enterLock to the nearest ILockRuleMgrSupport ancestor
	 * of each selected grid; an empty list returns at once.
	 */
	private static void enterCtrl(Control parent, LockRuleManager.LockRuleType lckType) {
		List<GridTreeViewer> list = getGridList();
		if(CollectionUtil.isEmpty(list)){
			return;
		}
		for(int i=list.size()-1;i>=0;i--){
			GridTreeViewer gridTreeViewer = list.get(i);
			Grid grid= gridTreeViewer.getGrid();
			if(parent!=null){
				if(WidgetFactory.isOwner(parent, grid)){
					doEnterCtrl(lckType, grid);
				}
			}else{
				doEnterCtrl(lckType, grid);
			}
		}

	}
	private static void doEnterCtrl(LockRuleManager.LockRuleType lckType, Grid grid) {
		Composite lockRuleSupport = getLockRuleSupport(grid);
		if(lockRuleSupport instanceof ILockRuleMgrSupport){
			((ILockRuleMgrSupport)lockRuleSupport).enterLock(lckType);
		}
	}
	/**
	 * Climbs the parent chain, starting with the widget itself, and returns the first
	 * ILockRuleMgrSupport, or null once the top of the widget tree is passed.
	 */
	private static Composite getLockRuleSupport(Composite uiWidget) {
		if(uiWidget instanceof ILockRuleMgrSupport){
			return uiWidget;
		}
		Composite parent = uiWidget.getParent();
		if(parent==null){
			return null;
		}
		return getLockRuleSupport(parent);
	}
	/**
	 * Mirror of enterCtrl that calls exitLock on each selected grid's lock-rule container.
	 */
	private static void exitCtrl(Control parent, LockRuleManager.LockRuleType lckType) {
		List<GridTreeViewer> list = getGridList();
		if(CollectionUtil.isEmpty(list)){
			return;
		}
		for(int i=list.size()-1;i>=0;i--){
			GridTreeViewer gridTreeViewer = list.get(i);
			Grid grid= gridTreeViewer.getGrid();
			if(parent!=null){
				if(WidgetFactory.isOwner(parent, grid)){
					doExitCtrl(lckType, grid);
				}
			}else{
				doExitCtrl(lckType, grid);
			}
		}
	}
	private static void doExitCtrl(LockRuleManager.LockRuleType lckType, Grid grid) {
		Composite lockRuleSupport = getLockRuleSupport(grid);
		if(lockRuleSupport instanceof ILockRuleMgrSupport){
			((ILockRuleMgrSupport)lockRuleSupport).exitLock(lckType);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	public static void refresh() {
		// Asks the focused tab of the active detail view to refresh if it implements
		// IViewNeedRefresh; does nothing when there is no view or no focused tab.
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null)
			return;

		CTabItem focusTabItem = view.getFocusTabItem();
		if (focusTabItem == null) {
			return;
		}
		if (focusTabItem instanceof IViewNeedRefresh) {
			((IViewNeedRefresh) focusTabItem).refreshView();
		}
	}
}
