/*
 * Keeps a static registry of grid tree viewers and, on changeLockState, applies the current
 * project's lock settings to each live grid. For grids inside a ListingGridComposite, it first
 * updates the lock menu text and the insert-listing menu item. Then, for every column, it either
 * rebuilds the price-control editing support through CostControlExecuteAction or wraps the
 * existing label provider in a ColumnLockLabelProvider. Viewers leave the registry when their grid
 * is disposed, and disposed entries are also swept before each pass. changeLockListingNameState
 * separately refreshes a feature composite from the feature-lock flag.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.ui.grid.ColumnEditingSupport;
import com.drametia.atom.shell.ui.grid.ColumnLockLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 
 * 清单锁定
 *
 */
@Deprecated
public class LockListingAction {

	/**
	 * Static and shared by every caller. Entries come only from addGridTreeViewer and leave on
	 * grid disposal or in removeDisposeGridTreeViewer.
	 */
	private static List<GridTreeViewer> gridTreeViewerList = new ArrayList<GridTreeViewer>();

	/**
	 * The dispose listener drops the viewer when its grid goes away. Registering the same viewer
	 * twice adds it twice, and each copy is then processed.
	 */
	public static void addGridTreeViewer(final GridTreeViewer gridTreeViewer) {
		gridTreeViewerList.add(gridTreeViewer);
		Grid grid = gridTreeViewer.getGrid();
		grid.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				gridTreeViewerList.remove(gridTreeViewer);
			}
		});
	}

	/**
	 * Sweeps disposed entries first, then applies the project returned by
	 * CostAuditExecuteAction.getCurrentProject to the rest.
	 */
	public static void changeLockState() {
		removeDisposeGridTreeViewer();
		Project project = CostAuditExecuteAction.getCurrentProject();
		dealWithAllGrid(project);
	}

	private static void dealWithAllGrid(Project project) {
		if (CollectionUtil.isEmpty(gridTreeViewerList))
			return;
		for (GridTreeViewer gridTreeViewer : gridTreeViewerList) {
			// Also skips null entries and entries with no grid, which the sweep leaves in place.
			if (null == gridTreeViewer || null == gridTreeViewer.getGrid() || gridTreeViewer.getGrid().isDisposed()) {
				continue;
			}
			dealWithOneGrid(project, gridTreeViewer);
		}
	}

	private static void dealWithOneGrid(Project project, final GridTreeViewer gridTreeViewer) {
		// The menu update happens only for grids under a ListingGridComposite; column handling
		// below runs for every grid that has columns.
		if (gridTreeViewer.getGrid().getParent() instanceof ListingGridComposite) {
			dealWithGridUnderListingGridComposite(project, gridTreeViewer);
		}
		
		GridColumn[] columns = gridTreeViewer.getGrid().getColumns();
		if (null == columns || columns.length == 0) {
			return;
		}
		dealWithGridColumns(project, gridTreeViewer, columns);
	}

	private static void dealWithGridColumns(Project project, final GridTreeViewer gridTreeViewer,
			GridColumn[] columns) {
		for (int j = 0; j < columns.length; j++) {
			GridColumn gridColumn = columns[j];
			dealWithOneGridColumn(project, gridTreeViewer, gridColumn);
		}
	}

	private static void dealWithOneGridColumn(Project project, final GridTreeViewer gridTreeViewer,
			GridColumn gridColumn) {
		// The viewer column is read from the widget data key JFace uses to link a GridColumn to
		// its viewer column.
		GridViewerColumn viewerColumn = (GridViewerColumn) gridColumn
				.getData("org.eclipse.jface.columnViewer");
		// Field name and editability are read before any provider is replaced, the latter from the
		// column's current editing support.
		String fieldName = findFiledNameOfColumn(gridColumn);
		boolean isEditable = judgeColumnIsEditable(viewerColumn);
		ColumnLockLabelProvider labelProvider = genColumnLockLabelProvider(gridColumn,
				viewerColumn, fieldName, isEditable);
		setColumnIsEditable(project, gridTreeViewer, gridColumn, viewerColumn, fieldName, labelProvider);
	}

	private static void setColumnIsEditable(Project project, final GridTreeViewer gridTreeViewer,
			GridColumn gridColumn, GridViewerColumn viewerColumn, String fieldName,
			ColumnLockLabelProvider labelProvider) {
		String columnHeader = gridColumn.getText();
		// Price-control columns get fresh editing support and a label provider; every other column
		// gets the lock-aware provider wrapping its previous one.
		if (CostControlExecuteAction.checkColumn(gridTreeViewer, columnHeader)) {
			setEditingSupportToControlPriceColumn(project, gridTreeViewer, gridColumn, viewerColumn, fieldName, columnHeader);
		} else {
			viewerColumn.setLabelProvider(labelProvider);
		}
	}

	@SuppressWarnings("unchecked")
	private static void setEditingSupportToControlPriceColumn(Project project, final GridTreeViewer gridTreeViewer,
			GridColumn gridColumn, GridViewerColumn viewerColumn, String fieldName, String columnHeader) {
		// The order is: decide editability, find the column's property (which also sets its
		// checkable state), then add editing support and the label provider.
		boolean canEdit = judeControlPriceColumnIsEditable(project, columnHeader);
		ColumnProperty columnProperty = genPriceControlColumnProperty(gridTreeViewer, gridColumn, viewerColumn, canEdit);
		CostControlExecuteAction.addEditingSupport(fieldName, gridTreeViewer, canEdit, columnProperty, viewerColumn);
		CostControlExecuteAction.addLabelProvider(columnProperty, gridTreeViewer, canEdit, viewerColumn);
	}

	@SuppressWarnings("unchecked")
	private static ColumnProperty genPriceControlColumnProperty(final GridTreeViewer gridTreeViewer,
			GridColumn gridColumn, GridViewerColumn viewerColumn, boolean canEdit) {
		// Matches the column title against the properties registered for this viewer; the first
		// match wins. Returns null if no title matches.
		List<ColumnProperty> columnPropertyList = CostControlExecuteAction.columnPropertyMap.get(gridTreeViewer);
		String text = gridColumn.getText();
		for (ColumnProperty columnProperty : columnPropertyList) {
			if (text.equals(columnProperty.getTitle())) {
				viewerColumn.getColumn().setCheckable(canEdit);
				return columnProperty;
			}
		}
		
		return null;
	}

	/**
	 * Both percentage headers are always read-only. Otherwise a column is editable only when the
	 * listing is unlocked and control prices are editable; a locked listing gives false whatever
	 * the other flag says.
	 */
	private static boolean judeControlPriceColumnIsEditable(Project project, String columnHeader) {
		boolean canEdit = true;
		if("单价下浮%".equals(columnHeader) || "合价下浮%".equals(columnHeader))
		{
			canEdit = false;
		} else {
			canEdit = !project.isListingLock() & project.isControlPriceEditable();
		}
		return canEdit;
	}
	
	
	private static ColumnLockLabelProvider genColumnLockLabelProvider(GridColumn gridColumn,
			GridViewerColumn viewerColumn, String fieldName, boolean isEditable) {
		ColumnLockLabelProvider labelProvider = null;
		Map<Class<?>, AbstractDataViewer> dataViewers = getDataViewers(gridColumn);
		// The column with this title shows a checkbox: its text is cleared and the check at the
		// cell's visual index follows a Boolean value. A non-Boolean value leaves the check as it
		// was.
		if (gridColumn.getText().equals("主要")) {
			labelProvider = new ColumnLockLabelProvider(viewerColumn.getLabelProvider(), isEditable,
					fieldName, dataViewers) {
				@SuppressWarnings("unchecked")
				@Override
				public void update(ViewerCell cell) {
					super.update(cell);
					cell.setText("");
					Object value = getCellValue(cell.getElement());
					if(value instanceof Boolean){
						if ((boolean) value){
							((GridItem) cell.getItem()).setChecked(cell.getVisualIndex(), true);
						}else{
							((GridItem) cell.getItem()).setChecked(cell.getVisualIndex(), false);
						}
					}
				}
			};
		} else {
			labelProvider = new ColumnLockLabelProvider(viewerColumn.getLabelProvider(), isEditable,
					fieldName, dataViewers);
		}
		return labelProvider;
	}

	/**
	 * Grids outside a ListingGridComposite get an empty map, so the lock provider has no data
	 * viewers for them.
	 */
	private static Map<Class<?>, AbstractDataViewer> getDataViewers(GridColumn gridColumn) {
		Grid parent = gridColumn.getParent();
		if (parent.getParent() instanceof ListingGridComposite) {
			ListingGridComposite composite = (ListingGridComposite) parent.getParent();
			return composite.getDataViewers();
		} else {
			return new HashMap<Class<?>, AbstractDataViewer>();
		}
	}

	/**
	 * ColumnEditingSupport reports its own flag, DefaultEditingSupport counts as editable, and no
	 * support or any other kind counts as read-only.
	 */
	private static boolean judgeColumnIsEditable(GridViewerColumn viewerColumn) {
		EditingSupport oldEditingSupport = viewerColumn.getEditingSupportex();
		if (oldEditingSupport instanceof ColumnEditingSupport) {
			return ((ColumnEditingSupport) oldEditingSupport).isEditable();
		} else if (oldEditingSupport instanceof DefaultEditingSupport) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when no property title matches, including every grid outside a
	 * ListingGridComposite, whose property list is empty.
	 */
	private static String findFiledNameOfColumn(GridColumn gridColumn) {
		List<ColumnProperty> columnPropertyList = getColumnProperties(gridColumn);
		for (int k = 0; k < columnPropertyList.size(); k++) {
			if (gridColumn.getText().equals(columnPropertyList.get(k).getTitle()))
				return columnPropertyList.get(k).getFieldName();
		}
		return null;
	}

	private static List<ColumnProperty> getColumnProperties(GridColumn gridColumn) {
		Grid parent = gridColumn.getParent();
		
		if (parent.getParent() instanceof ListingGridComposite) {
			ListingGridComposite composite = (ListingGridComposite) parent.getParent();
			return composite.getColumnList();
		} else {
			return CollectionUtil.createList();
		}

	}

	private static void dealWithGridUnderListingGridComposite(final Project project, final GridTreeViewer gridTreeViewer) {
		ListingGridComposite composite = (ListingGridComposite) gridTreeViewer.getGrid().getParent();

		// The menu text switches between the unlock and lock labels to match the project's listing
		// lock. Inserting listings is disabled while the listing is locked.
		MenuItem listingLockMenuItem = composite.getListingLockMenuItem();
		if ((null != listingLockMenuItem) && (!listingLockMenuItem.isDisposed())) {
			if (project.isListingLock())
				listingLockMenuItem.setText("解锁清单");
			else
				listingLockMenuItem.setText("锁定清单");
		}
		if (null != composite.getInsertListingMenuItem()) {
			WidgetFactory.setEnable(composite.getInsertListingMenuItem(), !project.isListingLock());
		}
	}

	/**
	 * Null or disposed composites are ignored. This uses the listing-feature lock, not the listing
	 * lock applied by changeLockState.
	 */
	public static void changeLockListingNameState(ProjectFeatureComposite projectFeatureComposite) {
		if (null == projectFeatureComposite || projectFeatureComposite.isDisposed())
			return;
		Project project = CostAuditExecuteAction.getCurrentProject();
		projectFeatureComposite.refreshCompositeStatus(project.isListingFeatureLock());
	}
	
	/**
	 * Removes only entries whose grid is disposed; null entries and entries without a grid stay.
	 */
	private static void removeDisposeGridTreeViewer() {
		for(int i=0; i<gridTreeViewerList.size(); i++) {
			if ((null != gridTreeViewerList.get(i)) && (null != gridTreeViewerList.get(i).getGrid()) && (gridTreeViewerList.get(i).getGrid().isDisposed())) {
				gridTreeViewerList.remove(i);
				// stay on the same index so the element shifted into it is checked too
				i--;
			}
		}
	}
}
