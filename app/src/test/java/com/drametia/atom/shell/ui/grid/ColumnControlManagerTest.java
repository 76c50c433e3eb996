package com.drametia.atom.shell.ui.grid;

import static org.junit.Assert.assertFalse;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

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
		viewer.getGrid().setCellSelection(new Point(0, 0));

		// 不可编辑的市场价列解锁
		ColumnControlManager.changeColumnState(viewer, generator.getDataViewers(), gridProperty.getColumns());

		GridViewerColumn viewerColumn = generator.getColumnViewers().get("marketPrice");
		assertFalse(((ColumnEditingSupport) viewerColumn.getEditingSupportex()).canEdit(material));
	}
}
