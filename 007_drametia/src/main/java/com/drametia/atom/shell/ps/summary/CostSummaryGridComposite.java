/*
 * A grid composite that shows the summary tree under a selected cost item. It can add history
 * columns built from the active project's progress-settlement history cache. After the base
 * constructor runs, the data viewer gets the cache, the composite registers with
 * PSCompositeManager until it is disposed, and a popup menu opens the grid settings. updateColumn
 * adjusts columns through PSGridUIUtil, and fillProject tells it whether project rows are
 * included.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.action.CostTabGridSettingAction;
import com.drametia.atom.shell.frame.views.PSHistory;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.ps.PSCompositeManager;
import com.drametia.atom.shell.ps.speclisting.PSGridUIUtil;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CostSummaryGridComposite extends BaseGridComposite implements
		IRefreshColumn, IGridTreeViewerProvider {

	private CostSummaryDataViewer costSummaryDataViewer;

	/**
	 * Maps a history index to its snapshot. It is set in getColumnProperty and shared with the
	 * data viewer.
	 */
	protected Map<Integer, PSDB> hisCache;

	public CostSummaryGridComposite(Composite parent, int style) {
		this(parent, style, "psSummarGridScheme.xml");
	}

	public CostSummaryGridComposite(Composite parent, int style, String schemeName) {
		super(parent, CostSummaryGridComposite.class, schemeName);
		// costSummaryDataViewer is only assigned in setGridTreeViewer, so this line relies on the
		// base constructor having called it. The viewer gets whatever map hisCache refers to at
		// this point.
		costSummaryDataViewer.setPsCache(this.hisCache);
		PSCompositeManager.getInstance().addComposite(this);

		buildPopupMenu();
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
		// Expands the tree at once, so all levels show without clicks.
		this.gridTreeViewer.expandAll();
	}

	@Override
	protected void setGridTreeViewer() {

		costSummaryDataViewer = new CostSummaryDataViewer();

		registDataViewer(costSummaryDataViewer, Project.class,
				SubProject.class, UnitProject.class, SpecListing.class);

		// Only sub-projects can expand, so unit projects and spec listings show as leaves. A
		// CostItem input shows its children as root rows, not itself.
		this.setContentProvider(new CommonContentProvider() {

			@Override
			public Object[] getChildren(Object parentEleme) {
				BaseItem bItem = (BaseItem) parentEleme;
				return getElements(bItem.getChildren());
			}

			@Override
			public boolean hasChildren(Object element) {
				return (element instanceof SubProject);

			}

			@Override
			public Object[] getElements(Object input) {
				if (input instanceof CostItem) {
					input = ((CostItem) input).getChildren();
				}
				return super.getElements(input);
			}

		});

	}

	@Override
	protected GridProperty getColumnProperty() {

		GridProperty columnProperty = super.getColumnProperty();

		// Reloads the cache from the active project's history each time columns are built. With no
		// history, the scheme's columns are returned unchanged.
		hisCache = PSHistory.getHistory(ProjectHelperManager.getInstance()
				.getActiveProjectHelper()).getPsHistoryCache();
		if (CollectionUtil.isMapEmpty(this.hisCache)) {
			return columnProperty;
		}

		this.fillHisColumn(columnProperty);

		return columnProperty;
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// Adjusts columns once the grid part exists. updateColumn does nothing while there is no
		// column generator.
		updateColumn();
	}

	/**
	 * Passes the column templates from summarAddScheme.xml, the cache and the "sumRatio" name to
	 * PSGridUIUtil. Subclasses override this to use another scheme.
	 */
	protected void fillHisColumn(GridProperty columnProperty) {

		GridProperty gpHis = new ColumnPropertyPersistent()
				.readPluginScheme(this.getClass(), "summarAddScheme.xml");

		PSGridUIUtil.fillHisColumns(columnProperty, gpHis.getColumns(),
				hisCache, "sumRatio");

	}

	@Override
	public void updateColumn() {
		ColumnGenerator columnGenerator = getColumnGenerator();
		if (columnGenerator == null) {
			return;
		}
		PSGridUIUtil.updateColumn(columnGenerator, this.fillProject());
	}

	@Override
	public boolean fillProject() {
		// Returns false here; the project-level subclass returns true.
		return false;
	}

	@Override
	public void dispose() {
		// Unregisters before the base disposal, so the manager stops holding this composite.
		PSCompositeManager.getInstance().removeComposite(this);

		super.dispose();
	}

	@Override
	public boolean isDispose() {

		return super.isDisposed();
	}

	@SuppressWarnings("unchecked")
	public void buildPopupMenu() {
		final Grid grid = this.getGridTreeViewer().getGrid();
		@SuppressWarnings("rawtypes")
		final IGridTreeViewerProvider provider = this;

		Menu menu = new Menu(grid);
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("表格设置");
		menuItem.setImage(ShareIcons.getIcons("GridSetting.png"));
		menuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				new CostTabGridSettingAction(
						provider,
						CostSummaryGridComposite.this
								.getSchemeName()).run();
			}

		});
		grid.setMenu(menu);
	}

}
