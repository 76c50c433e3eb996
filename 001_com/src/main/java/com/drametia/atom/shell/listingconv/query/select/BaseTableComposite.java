/*
 * Builds an SWT composite around a JFace table viewer whose columns come from a grid scheme named
 * by schemeName, with optional top and bottom areas that subclasses supply. The three-argument
 * constructor runs createMainArea, which lays out the top, table and bottom parts in that order.
 * createTablePart creates the viewer and reads the scheme into a TableGenerator. It then lets
 * subclasses register data viewers through setDataViewer, sets a content provider, and only then
 * generates the columns. The chained add and regist methods return this and use table or
 * columnGenerator, so those must already exist when they are called.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.TableGenerator;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.table.ITableViewerProvider;

import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class BaseTableComposite extends CommandComposite implements ITableViewerProvider {

	protected TableViewer tableViewer;
	protected Table table;
	protected TableGenerator columnGenerator;
	protected String schemeName;

	public Table getTable() {
		return table;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public TableGenerator getColumnGenerator() {
		return columnGenerator;
	}

	public BaseTableComposite(Composite parent, int style, String schemeName) {
		super(parent, style);
		this.schemeName = schemeName;
		createMainArea();
		// On disposal of this composite, the table's context menu is disposed too, unless it is
		// absent or already disposed.
		addDisposeListener(new DisposeListener() {
			// 释放表格的右键菜单
			public void widgetDisposed(DisposeEvent e) {

				Menu gridMenu = table.getMenu();
				if (gridMenu != null && !gridMenu.isDisposed()) {
					gridMenu.dispose();
				}
			}
		});
	}

	/**
	 * This constructor builds no layout, table or generator, so table, tableViewer and
	 * columnGenerator stay null. A subclass must create them before any getter or chained method
	 * here relies on them.
	 */
	public BaseTableComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * The order of the calls fixes the order of the controls in the fill grid layout: top, then
	 * table, then bottom.
	 */
	protected void createMainArea() {
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		setLayout(gridLayout);
		createTopPart(this);
		createTablePart(this);
		createBottomPart(this);
	}

	/**
	 * Hook that returns null by default; createMainArea ignores the returned control.
	 */
	public Control createTopPart(Composite parent) {
		return null;
	}

	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/**
	 * Empty hook called from setGridTreeViewer before the content provider is set and before the
	 * columns are generated; subclasses register their data viewers here.
	 */
	public void setDataViewer() {
	}

	/**
	 * Delegates to the column generator, so createTablePart must have run first.
	 */
	public BaseTableComposite registDataViewer(Class<?> clz, AbstractDataViewer dataViewer) {
		columnGenerator.registDataViewer(clz, dataViewer);
		return this;
	}

	/**
	 * Pressing Delete on the table calls delGridItem, which does nothing unless a subclass
	 * overrides it.
	 */
	public BaseTableComposite addDelKeyListener() {
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// 如果是delete键
				if (e.character == SWT.DEL) {
					delGridItem();
				}
			}

		});
		return this;
	}

	public BaseTableComposite addKeyListener(KeyAdapter keyAdpter) {
		table.addKeyListener(keyAdpter);
		return this;
	}

	public BaseTableComposite addMouseListener(MouseAdapter mouseAdapter) {
		table.addMouseListener(mouseAdapter);
		return this;
	}

	public BaseTableComposite addSelectionListener(SelectionAdapter selectionAdapter) {
		table.addSelectionListener(selectionAdapter);
		return this;
	}

	protected void delGridItem() {

	}

	public void setContentProvider(IContentProvider provider) {
		tableViewer.setContentProvider(provider);
	}

	public void setContentProvider() {
		tableViewer.setContentProvider(new CommonContentProvider());
	}

	public void createTablePart(Composite parent) {
		// buildColumnGenerator needs the tableViewer created here. generateColumns runs last, so
		// data viewers and the content provider are already in place when the columns are built.
		createTableViewer(parent);
		buildColumnGenerator();

		setGridTreeViewer();
		columnGenerator.generateColumns();
	}

	/**
	 * Works on the widget directly: it clears the selection and the rows but leaves the viewer's
	 * input unchanged.
	 */
	protected void clearData() {
		table.deselectAll();
		table.removeAll();
	}

	/**
	 * Returns the style name of the first column whose field name equals fieldName, or null when
	 * the list is null, empty or has no match. fieldName must not be null, because equals is
	 * called on it.
	 */
	protected String getColumnStyle(List<ColumnProperty> colList, String fieldName) {
		if (colList == null || colList.isEmpty()) {
			return null;
		}
		for (ColumnProperty colP : colList) {
			if (fieldName.equals(colP.getFieldName())) {
				return colP.getStyleName();
			}
		}
		return null;

	}

	protected void createTableViewer(Composite parent) {
		// createTableControl assigns tableViewer, so table can only be read after this call; the
		// GridData makes the table fill and grab space both ways.
		createTableControl(parent);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
	}

	protected void createTableControl(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
	}

	protected void createTableControl(Composite parent, int style) {
		tableViewer = new TableViewer(parent, style);
	}

	/**
	 * The generator gets the columns of whatever GridProperty getColumnProperty returns;
	 * subclasses can override that method to change the columns.
	 */
	protected void buildColumnGenerator() {
		GridProperty gridProperty = getColumnProperty();
		columnGenerator = new TableGenerator(tableViewer, gridProperty.getColumns());
	}

	protected GridProperty getColumnProperty() {

		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		return columnPersist.readScheme(schemeName);
	};

	protected void setGridTreeViewer() {
		setDataViewer();
		setContentProvider();
	}

	public void setInput(Object data) {
		// Clears the selection before handing the new data to the viewer, whose content provider
		// turns it into rows.
		table.deselectAll();
		tableViewer.setInput(data);
	}

	public String getSchemeName() {
		return schemeName;
	}
	
	public TableColumn getColByField(String fieldName){
		// Looks the field up in the generator's column-viewer map; a field with no column gives
		// null.
		TableViewerColumn gridViewerColumn  =  columnGenerator.getColumnViewers().get(fieldName);
		if(gridViewerColumn == null) return null;
		return gridViewerColumn.getColumn();
	}

}
