/*
 * Combo editor whose items are rows of several columns: setItems turns each row into one display
 * string, and doGetValue maps a chosen display string back to its first column.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.swt.widgets.Composite;

/**
 * 多列下拉单元格编辑器：每个下拉项有几列（如“标记”、“说明”），下拉中各列并排显示，
 * 选中后单元格的值为第一列的文字。
 */
public class TableComboTextCellEditor extends ComboBoxTextCellEditor {

	/** 各列标题 */
	private final String[] columnTitles;

	/** 显示的列数 */
	private final int columnCount;

	/** 下拉项的各列文字 */
	private String[][] rows = new String[0][];

	public TableComboTextCellEditor(Composite parent, String[] columnTitles, int columnCount) {
		super(parent, new String[0]);
		this.columnTitles = columnTitles == null ? new String[0] : columnTitles;
		// At least one column is always shown.
		this.columnCount = Math.max(1, columnCount);
		if (comboBox != null) {
			comboBox.setToolTipText(String.join(" | ", this.columnTitles));
		}
	}

	/**
	 * 设置下拉项，每项为各列的文字
	 */
	public void setItems(String[][] rows) {
		this.rows = rows == null ? new String[0][] : rows;
		String[] display = new String[this.rows.length];
		for (int i = 0; i < this.rows.length; i++) {
			StringBuilder sb = new StringBuilder();
			String[] row = this.rows[i] == null ? new String[0] : this.rows[i];
			// Example with columnCount 2: row {"A1", "Alpha", "x"} displays as "A1    Alpha"; null
			// cells show as empty text.
			for (int c = 0; c < Math.min(columnCount, row.length); c++) {
				if (c > 0) {
					sb.append("    ");
				}
				sb.append(row[c] == null ? "" : row[c]);
			}
			display[i] = sb.toString();
		}
		// Calls the superclass's String[] overload, not this method.
		setItems(display);
	}

	@Override
	protected Object doGetValue() {
		int index = comboBox.getSelectionIndex();
		String text = comboBox.getText();
		// The first column is returned only while the text still equals the selected item; text
		// typed over it is returned as typed.
		if (index >= 0 && index < rows.length && rows[index] != null && rows[index].length > 0
				&& text.equals(comboBox.getItem(index))) {
			return rows[index][0];
		}
		return text;
	}
}
