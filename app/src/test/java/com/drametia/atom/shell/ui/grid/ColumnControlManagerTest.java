/*
 * Tests locking and unlocking a column through ColumnControlManager.changeColumnState on a
 * one-column GridTreeViewer built by ColumnGenerator. Each test builds a grid, selects cell (0,0),
 * toggles, then checks the column's ColumnEditingSupport or the rendered cell. The grid helper
 * marks the column editable and registers a data viewer for Material only, so rows of other types
 * have none. The cases are a field-specific lock on a locked material, locking across mixed rows,
 * unlocking on a second toggle, and check boxes surviving a toggle.
 */
package com.drametia.atom.shell.ui.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Arrays;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 锁定/解锁列：切换后的列仍按列的字段做字段相关的锁定判断。
 */
public class ColumnControlManagerTest {

	/**
	 * A new shell is made for each test and is the parent of every viewer; disposing it after the
	 * test disposes those viewers too.
	 */
	private Shell shell;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void unlockedMarketPriceColumnKeepsLockedMaterialsPriceLocked() {
		// Unlike the grid helper, this column is not set editable and no data viewer is
		// registered.
		ColumnProperty property = new ColumnProperty();
		property.setFieldName("marketPrice");
		property.setTitle("市场价");
		GridProperty gridProperty = new GridProperty();
		gridProperty.getColumns().add(property);
		GridTreeViewer viewer = new GridTreeViewer(shell, SWT.NONE);
		ColumnGenerator generator = new ColumnGenerator(viewer, gridProperty);
		generator.generateColumns();
		viewer.setContentProvider(new CommonContentProvider());
		Material material = new Material();
		material.setCode("C001");
		material.setLocked(true);
		viewer.setInput(Arrays.asList(material));
		viewer.getGrid().setCellSelectionEnabled(true);
		// Like every test here, the only cell of the sole column in row 0 is selected before
		// toggling.
		viewer.getGrid().setCellSelection(new Point(0, 0));

		// 不可编辑的市场价列解锁
		ColumnControlManager.changeColumnState(viewer, generator.getDataViewers(), gridProperty.getColumns());

		GridViewerColumn viewerColumn = generator.getColumnViewers().get("marketPrice");
		// The material itself is locked, so canEdit must still refuse it even after the column has
		// been unlocked.
		assertFalse(((ColumnEditingSupport) viewerColumn.getEditingSupportex()).canEdit(material));
	}

	/** 名称列（可编辑）的表格，只有材料行有数据显示器；选中名称列的单元格 */
	private ColumnGenerator nameGrid(Object... rows) {
		ColumnProperty property = new ColumnProperty();
		property.setFieldName("name");
		property.setTitle("名称");
		return grid(property, rows);
	}

	/** 单列（可编辑）的表格，只有材料行有数据显示器；选中该列的单元格 */
	private ColumnGenerator grid(ColumnProperty property, Object... rows) {
		// Forcing the column editable means the first toggle locks it and the second unlocks it
		// again.
		property.setEditable(true);
		GridProperty gridProperty = new GridProperty();
		gridProperty.getColumns().add(property);
		GridTreeViewer viewer = new GridTreeViewer(shell, SWT.NONE);
		ColumnGenerator generator = new ColumnGenerator(viewer, gridProperty);
		// An empty anonymous subclass is enough; it is registered only for Material, so Listing
		// rows get no data viewer.
		generator.registDataViewer(Material.class, new AbstractDataViewer() {
		});
		generator.generateColumns();
		viewer.setContentProvider(new CommonContentProvider());
		viewer.setInput(Arrays.asList(rows));
		viewer.getGrid().setCellSelectionEnabled(true);
		viewer.getGrid().setCellSelection(new Point(0, 0));
		return generator;
	}

	private static void toggle(ColumnGenerator generator) {
		// Uses the generator's own viewer, data viewers and column list, so the helper-built tests
		// keep no extra state.
		ColumnControlManager.changeColumnState(generator.getViewer(), generator.getDataViewers(), generator.getColumnList());
	}

	private static ColumnEditingSupport nameEditing(ColumnGenerator generator) {
		return (ColumnEditingSupport) generator.getColumnViewers().get("name").getEditingSupportex();
	}

	@Test
	public void lockedColumnStaysLockedForEveryRowAndUnlocksOnTheNextToggle() {
		Material material = new Material();
		Listing listing = new Listing();
		// Row 0 is the material and row 1 the listing; the selected cell is on the material row.
		ColumnGenerator generator = nameGrid(material, listing);

		// 锁定后各行都不可编辑（清单行没有数据显示器）
		toggle(generator);
		assertFalse(nameEditing(generator).canEdit(material));
		assertFalse(nameEditing(generator).canEdit(listing));

		// 再切换一次即解锁（列的状态不随最后检查的行改变）
		toggle(generator);
		// isEditable reads the column's state rather than a row, so it shows the second toggle
		// restored editing whatever row canEdit last saw.
		assertTrue(nameEditing(generator).isEditable());
	}

	@Test
	public void toggledCheckBoxColumnStillShowsCheckBoxes() {
		ColumnProperty property = new ColumnProperty();
		property.setFieldName("locked");
		property.setTitle("锁定");
		property.setEditorContext(ColumnProperty.EDITOR_CHECKBOX);
		Material material = new Material();
		material.setLocked(true);
		ColumnGenerator generator = grid(property, material);
		GridTreeViewer viewer = generator.getViewer();

		toggle(generator);

		// 单元格仍是勾选的复选框，不显示“true”
		assertEquals("", viewer.getGrid().getItem(0).getText(0));
		assertTrue(viewer.getGrid().getItem(0).getChecked(0));
	}
}
