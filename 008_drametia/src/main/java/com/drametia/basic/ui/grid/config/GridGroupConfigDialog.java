/*
 * Dialog that lists the grid's modifiable columns in a check table, one row per column with a
 * spinner for its width. The columns and widthSpinners lists run parallel to the table rows, so
 * index i means the same column in all three. OK applies visibility and width to the live grid,
 * then writes them into the scheme named schemeName for belongCls. The restore button deletes the
 * user scheme and reloads the remaining scheme into the rows, changing only the dialog until OK.
 */
package com.drametia.basic.ui.grid.config;

import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 表格列设置对话框：勾选显示的列、设置列宽。确定后应用到表格，并把设置保存到用户的表格方案，
 * 下次按该方案生成表格时沿用。“恢复默认”删除用户的方案，恢复程序自带的列设置。
 */
public class GridGroupConfigDialog extends Dialog {

	/**
	 * CLIENT_ID + 1 keeps this id clear of the standard dialog ids, so buttonPressed can tell it
	 * apart.
	 */
	private static final int RESTORE_ID = IDialogConstants.CLIENT_ID + 1;

	protected GridTreeViewer gridTreeViewer;

	protected String schemeName;

	/** 方案所属的类；为空时方案按名称保存 */
	private Class<?> belongCls;

	private Table table;

	/** 表格中列出的表格列，与对话框表格的行一一对应 */
	private final List<GridColumn> columns = new ArrayList<GridColumn>();

	private final List<Spinner> widthSpinners = new ArrayList<Spinner>();

	public GridGroupConfigDialog(Shell parentShell, GridTreeViewer gridTreeViewer, String schemeName) {
		super(parentShell);
		this.gridTreeViewer = gridTreeViewer;
		this.schemeName = schemeName;
		// RESIZE lets the user enlarge the dialog for long column lists.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * 设置方案所属的类（与读取方案时用的类一致）
	 */
	public void setBelongCls(Class<?> belongCls) {
		this.belongCls = belongCls;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("列设置");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(420, 480);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		table = new Table(container, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn colTitle = new TableColumn(table, SWT.NONE);
		colTitle.setText("列名");
		colTitle.setWidth(240);
		TableColumn colWidth = new TableColumn(table, SWT.NONE);
		colWidth.setText("列宽");
		colWidth.setWidth(100);

		Grid grid = gridTreeViewer.getGrid();
		for (GridColumn column : grid.getColumns()) {
			// Columns flagged as not modifiable get no row and keep their current state.
			if (column.isNotModifyVisible()) {
				continue;
			}
			TableItem item = new TableItem(table, SWT.NONE);
			String title = column.getText();
			if (column.getColumnGroup() != null && column.getColumnGroup().getText().length() > 0) {
				// Grouped columns are listed as "Group - Title".
				title = column.getColumnGroup().getText() + " - " + title;
			}
			item.setText(0, title);
			item.setChecked(column.getVisible());
			columns.add(column);
			Spinner spinner = new Spinner(table, SWT.NONE);
			spinner.setMinimum(0);
			// Widths are limited to 0 through 2000; a wider column shows 2000 and is saved as 2000
			// on OK.
			spinner.setMaximum(2000);
			spinner.setSelection(column.getWidth());
			widthSpinners.add(spinner);
			TableEditor editor = new TableEditor(table);
			editor.grabHorizontal = true;
			// The spinner sits in the width cell and fills it horizontally.
			editor.setEditor(spinner, item, 1);
		}

		Composite buttons = new Composite(container, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		Button btnAll = new Button(buttons, SWT.PUSH);
		btnAll.setText("全部显示");
		btnAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// These buttons only change the checks; nothing reaches the grid before OK.
				for (TableItem item : table.getItems()) {
					item.setChecked(true);
				}
			}
		});
		Button btnNone = new Button(buttons, SWT.PUSH);
		btnNone.setText("全部隐藏");
		btnNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TableItem item : table.getItems()) {
					item.setChecked(false);
				}
			}
		});
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard buttons so it comes first in the button bar.
		createButton(parent, RESTORE_ID, "恢复默认", false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == RESTORE_ID) {
			restoreDefault();
			// Returning here keeps the dialog open after the restore.
			return;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * 恢复程序自带的列设置：删除用户方案，按自带方案设置列的显示和宽度
	 */
	private void restoreDefault() {
		ColumnPropertyPersistent persistent = new ColumnPropertyPersistent();
		// The deletion comes before the read, so the values loaded below are the ones left once
		// the user scheme is gone.
		persistent.deleteUserScheme(belongCls, schemeName);
		GridProperty gridProperty = persistent.readScheme(belongCls, schemeName);
		for (int i = 0; i < columns.size(); i++) {
			ColumnProperty property = gridProperty.getColumnByFieldName(columns.get(i).getFieldName());
			// Rows whose field has no property keep their current check and width.
			if (property != null) {
				table.getItem(i).setChecked(property.isVisible());
				widthSpinners.get(i).setSelection(property.getWidth());
			}
		}
	}

	@Override
	protected void okPressed() {
		Grid grid = gridTreeViewer.getGrid();
		// Redraw stays off while all the columns change, so the grid repaints once; finally turns
		// it back on even if a column throws.
		grid.setRedraw(false);
		try {
			for (int i = 0; i < columns.size(); i++) {
				GridColumn column = columns.get(i);
				// Grid columns may have been disposed while the dialog was open, so they are
				// skipped.
				if (column.isDisposed()) {
					continue;
				}
				column.setVisible(table.getItem(i).getChecked());
				column.setWidth(widthSpinners.get(i).getSelection());
			}
		} finally {
			grid.setRedraw(true);
		}
		try {
			saveScheme();
		} catch (IOException e) {
			// A save failure is reported but does not stop the dialog from closing, and the grid
			// keeps the applied settings.
			MessageDialog.openError(getShell(), "列设置", "保存列设置失败：" + e.getMessage());
		}
		super.okPressed();
	}

	/**
	 * 把列的显示和宽度写入表格方案，保存为用户方案
	 */
	private void saveScheme() throws IOException {
		// Without a scheme name only the grid is changed and nothing is saved.
		if (schemeName == null || schemeName.length() == 0) {
			return;
		}
		ColumnPropertyPersistent persistent = new ColumnPropertyPersistent();
		// The existing scheme is read and edited in place, so properties this dialog does not show
		// keep their values.
		GridProperty gridProperty = persistent.readScheme(belongCls, schemeName);
		boolean changed = false;
		for (int i = 0; i < columns.size(); i++) {
			GridColumn column = columns.get(i);
			ColumnProperty property = gridProperty.getColumnByFieldName(column.getFieldName());
			if (property == null) {
				continue;
			}
			property.setVisible(table.getItem(i).getChecked());
			property.setWidth(widthSpinners.get(i).getSelection());
			changed = true;
		}
		// Nothing is written when no grid column matched a property in the scheme.
		if (changed) {
			persistent.saveScheme(belongCls, schemeName, gridProperty);
		}
	}
}
