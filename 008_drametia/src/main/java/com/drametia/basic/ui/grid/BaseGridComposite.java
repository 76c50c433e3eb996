/*
 * Builds a panel whose middle part is a Nebula grid tree viewer, with columns taken from a saved
 * or bundled grid scheme and optional top and bottom controls supplied by subclasses. The two
 * scheme constructors call createMainArea at once. It runs the overridable hooks in a fixed order:
 * viewer, column generator, the data viewer and content provider hooks, column generation, then
 * event registration. The column generator owns the shared class-to-data-viewer map, so
 * registration, sorting and field lookups all go through it and need it to exist first. The top
 * and bottom controls are kept only so they can be hidden later.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.grid.sorter.BaseGridViewerSorter;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 表格面板基类：上部（可选）、表格、下部（可选）三部分。
 * <p>
 * 表格的列按表格方案文件生成。构造时依次调用 {@link #createTopPart}、{@link #createGridPart}、
 * {@link #createBottomPart}；createGridPart 中建表格视图（{@link #buildGridTreeViewer}），
 * 读方案建列生成器（{@link #buildColumnGenerator}），再调用子类的 {@link #setDataViewer()}、
 * {@link #setContentProvider()}，最后生成列并注册表格的键盘、鼠标事件（{@link #registerGridEvent()}）。
 */
public class BaseGridComposite extends CommandComposite implements IGridTreeViewerProvider {

	protected Grid grid;

	protected GridTreeViewer gridTreeViewer;

	/**
	 * Created in buildColumnGenerator. registDataViewer, asDataViewer, getSortInfo and
	 * setSortSupport use it without a null check, so they only work after createGridPart has
	 * reached that step.
	 */
	protected ColumnGenerator columnGenerator;

	/** 表格方案文件名 */
	protected String schemeName;

	/** 方案所属的插件类；不为空时读该插件自带的方案 */
	protected Class<?> pluginClass;

	/** 排序信息 */
	private BaseGridViewerSorter.SortInfo sortInfo;

	/** 建好的上部、下部（没有为 null） */
	private Control topPart;

	private Control bottomPart;

	/**
	 * 只建面板，不建内容；子类设置好方案名后调用 {@link #createMainArea(Composite)}
	 */
	public BaseGridComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @param schemeName 表格方案文件名
	 */
	public BaseGridComposite(Composite parent, String schemeName, int style) {
		super(parent, style);
		this.schemeName = schemeName;
		// The subclass hooks run from inside this super constructor. Fields that the subclass sets
		// in its own declarations or constructor are not yet assigned when createTopPart,
		// setDataViewer or setContentProvider run.
		createMainArea(this);
	}

	/**
	 * @param pluginClass 方案所属插件的类，读该插件自带的方案
	 * @param schemeName 表格方案文件名
	 */
	public BaseGridComposite(Composite parent, Class<?> pluginClass, String schemeName) {
		super(parent, SWT.NONE);
		this.pluginClass = pluginClass;
		this.schemeName = schemeName;
		createMainArea(this);
	}

	/**
	 * 建上部、表格、下部
	 */
	protected void createMainArea(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		topPart = createTopPart(parent);
		createGridPart(parent);
		bottomPart = createBottomPart(parent);
	}

	/**
	 * 隐藏上部、下部（如工具栏），只留表格
	 */
	public void hideTopNBottomPart() {
		hidePart(topPart);
		hidePart(bottomPart);
	}

	private static void hidePart(Control part) {
		if (part == null || part.isDisposed()) {
			return;
		}
		// Reuses the existing GridData so its other settings survive. Setting exclude takes the
		// control out of the layout calculation, which setVisible(false) alone would not do, so no
		// empty gap is left.
		GridData data = part.getLayoutData() instanceof GridData ? (GridData) part.getLayoutData() : new GridData();
		data.exclude = true;
		part.setLayoutData(data);
		part.setVisible(false);
		part.getParent().layout(true, true);
	}

	/**
	 * 上部，默认没有
	 */
	public Control createTopPart(Composite parent) {
		return null;
	}

	/**
	 * 下部，默认没有
	 */
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/**
	 * 建表格：表格视图、列生成器、数据显示器、内容提供器、列、事件
	 */
	public void createGridPart(Composite parent) {
		// buildColumnGenerator needs gridTreeViewer, and the hooks in setGridTreeViewer may
		// register data viewers on the generator, so the viewer and then the generator must exist
		// before those hooks run. Events are registered last so they see the generated columns.
		buildGridTreeViewer(parent);
		buildColumnGenerator();
		setGridTreeViewer();
		columnGenerator.generateColumns();
		registerGridEvent();
	}

	/**
	 * 建表格视图并设置表格的外观
	 */
	protected void buildGridTreeViewer(Composite parent) {
		createGridTreeViewer(parent);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(true);
	}

	/**
	 * 新建表格视图（多选、带滚动条）
	 */
	protected void createGridTreeViewer(Composite parent) {
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	}

	/**
	 * 设置表格视图的数据显示器和内容提供器
	 */
	protected void setGridTreeViewer() {
		setDataViewer();
		setContentProvider();
	}

	/**
	 * 读表格方案，建列生成器
	 */
	protected void buildColumnGenerator() {
		// The scheme is read only here. Later changes to schemeName or pluginClass have no effect
		// until a new generator is built, or until setGridProperty and generateColumns are called
		// on this one.
		columnGenerator = new ColumnGenerator(gridTreeViewer, getColumnProperty());
	}

	/**
	 * 读表格方案（用户保存的优先）；有所属插件类时按该类读取
	 */
	protected GridProperty getColumnProperty() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		if (pluginClass != null) {
			return columnPersist.readScheme(pluginClass, schemeName);
		}
		return columnPersist.readScheme(schemeName);
	}

	/**
	 * 注册表格的编辑、键盘、滚轮、Tab 切换事件
	 */
	protected void registerGridEvent() {
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
	}

	/**
	 * 子类在此注册数据显示器
	 */
	public void setDataViewer() {
	}

	/**
	 * 设置内容提供器，默认用通用内容提供器（集合、数组的元素为行）；子类可另设
	 */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	public void setContentProvider(IContentProvider contentProvider) {
		gridTreeViewer.setContentProvider(contentProvider);
	}

	/**
	 * 给若干类的行对象注册同一个数据显示器
	 *
	 * @return 本面板，可连续注册
	 */
	public BaseGridComposite registDataViewer(AbstractDataViewer dataViewer, Class<?>... types) {
		// A null varargs array registers nothing. Registering the same type again replaces the
		// earlier viewer, because the generator map is keyed by class.
		if (types != null) {
			for (Class<?> type : types) {
				columnGenerator.registDataViewer(type, dataViewer);
			}
		}
		return this;
	}

	/**
	 * 让 type 类的行用 asType 类已注册的数据显示器（asType 尚未注册时不做）
	 *
	 * @return 本面板，可连续注册
	 */
	public BaseGridComposite asDataViewer(Class<?> type, Class<?> asType) {
		// This is an exact map lookup on asType, so a viewer registered only for a superclass of
		// asType is not found. asType must be registered directly, and before this call.
		AbstractDataViewer dataViewer = columnGenerator.getDataViewers().get(asType);
		if (dataViewer != null) {
			columnGenerator.registDataViewer(type, dataViewer);
		}
		return this;
	}

	/**
	 * @return 表格中选中的第一行；未选中时为 null
	 */
	public GridItem getSelectGridItem() {
		GridItem[] items = grid.getSelection();
		return items == null || items.length == 0 ? null : items[0];
	}

	public void setInput(Object data) {
		gridTreeViewer.setInput(data);
	}

	/**
	 * 给表格加过滤器
	 */
	public void addFilter(ViewerFilter... filters) {
		if (filters == null) {
			return;
		}
		for (ViewerFilter filter : filters) {
			gridTreeViewer.addFilter(filter);
		}
	}

	/**
	 * 刷新表格，保持选中
	 */
	public void refreshGrid() {
		GridUtil.refreshGrid(gridTreeViewer);
	}

	/**
	 * @return 字段对应的表格列，没有为 null
	 */
	public GridColumn getColByField(String fieldName) {
		return columnGenerator == null ? null : columnGenerator.getColByField(fieldName);
	}

	public Grid getGrid() {
		return grid;
	}

	/**
	 * @return 表格中选中的行，没有选中时为空数组
	 */
	public GridItem[] getSelectGridItems() {
		return grid.getSelection();
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public ColumnGenerator getColumnGenerator() {
		return columnGenerator;
	}

	public String getSchemeName() {
		return schemeName;
	}

	/**
	 * @return 本表格的排序信息（点列头排序时更新）
	 */
	public BaseGridViewerSorter.SortInfo getSortInfo() {
		if (sortInfo == null) {
			// Created lazily from the generator's live data-viewer map, so viewers registered
			// after this call are still seen through it.
			sortInfo = new BaseGridViewerSorter.SortInfo(columnGenerator.getDataViewers());
		}
		return sortInfo;
	}

	/**
	 * 点列头按该列排序，再点一次反向
	 */
	public void setSortSupport(final BaseGridViewerSorter sorter) {
		// Listeners are attached only to the columns that exist now. After generateColumns
		// rebuilds the columns, this must be called again.
		for (final GridViewerColumn viewerColumn : columnGenerator.getGridViewerColumnList()) {
			final GridColumn column = viewerColumn.getColumn();
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					BaseGridViewerSorter.SortInfo info = sorter.getSortInfo();
					info.toggle(column.getFieldName());
					for (GridViewerColumn other : columnGenerator.getGridViewerColumnList()) {
						other.getColumn().setSort(SWT.NONE);
					}
					column.setSort(info.isAscending() ? SWT.UP : SWT.DOWN);
					// The first click installs the comparator, which makes the viewer sort. After
					// that the comparator is already in place, so only a refresh re-applies the
					// toggled sort state.
					if (gridTreeViewer.getComparator() != sorter) {
						gridTreeViewer.setComparator(sorter);
					} else {
						gridTreeViewer.refresh();
					}
				}
			});
		}
	}
}
