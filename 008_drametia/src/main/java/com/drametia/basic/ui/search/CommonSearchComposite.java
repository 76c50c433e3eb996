/*
 * Adds a find bar for a Nebula Grid: Enter or "下一个" searches forward and "上一个" searches backward.
 * A match is the trimmed, lower-cased key found as a substring of a visible cell's text. Cells are
 * visited row by row in one linear order that wraps at both ends, starting after the last match
 * kept in lastRow and lastColumn. Editing the text resets that position, so a new key starts from
 * the first cell when going forward or the last cell when going backward.
 */
package com.drametia.basic.ui.search;

import java.util.Collections;
import java.util.Set;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 表格的查找栏：输入文字后按回车或“下一个/上一个”，在表格各行可见列的文字中（不区分大小写）查找并定位。
 * 子类可用 {@link #getFilterColumnNames()} 排除不参与查找的列（按列标题）。
 */
public class CommonSearchComposite extends Composite {

	/** 被查找的表格 */
	private final Grid grid;

	/** 查找文字 */
	private final Text txtSearch;

	/** 上次找到的行与列 */
	private int lastRow = -1;

	/**
	 * Column of the last match; it is only read together with lastRow.
	 */
	private int lastColumn = -1;

	/**
	 * @param parent 父容器
	 * @param grid   被查找的表格
	 */
	public CommonSearchComposite(Composite parent, Grid grid) {
		super(parent, SWT.NONE);
		this.grid = grid;
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		setLayout(layout);

		Label label = new Label(this, SWT.NONE);
		label.setText("查找：");
		txtSearch = new Text(this, SWT.BORDER | SWT.SEARCH);
		txtSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				search(true);
			}
		});
		txtSearch.addModifyListener(e -> {
			// Any edit forgets the last match, so the new key does not start in the middle of the
			// grid.
			lastRow = -1;
			lastColumn = -1;
		});
		Button btnNext = new Button(this, SWT.PUSH);
		btnNext.setText("下一个");
		btnNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search(true);
			}
		});
		Button btnPrev = new Button(this, SWT.PUSH);
		btnPrev.setText("上一个");
		btnPrev.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search(false);
			}
		});
	}

	/**
	 * @return 不参与查找的列的标题，默认为空
	 */
	public Set<String> getFilterColumnNames() {
		return Collections.emptySet();
	}

	/**
	 * 从上次找到的位置起向后（或向前）查找，到头后从另一端继续
	 * 
	 * @param forward 是否向后
	 * @return 是否找到
	 */
	private boolean search(boolean forward) {
		String key = txtSearch.getText().trim().toLowerCase();
		if (key.isEmpty() || grid == null || grid.isDisposed()) {
			return false;
		}
		GridItem[] items = grid.getItems();
		GridColumn[] columns = grid.getColumns();
		int cols = columns.length;
		// Cells are numbered pos = row * cols + col; for example, 3 rows of 4 columns give
		// positions 0 to 11.
		int total = items.length * cols;
		if (total == 0) {
			return false;
		}
		Set<String> excluded = getFilterColumnNames();
		// With no previous match, forward starts at -1 so the first step visits 0, and backward
		// starts at total so the first step visits total - 1. After a match at row 1, column 2 of
		// a 3×4 grid, start is 6 and the next forward cell is 7, which is row 1, column 3.
		int start = lastRow < 0 ? (forward ? -1 : total) : lastRow * cols + lastColumn;
		for (int step = 1; step <= total; step++) {
			// floorMod also wraps negatives: going backward from position 0 gives -1, which
			// becomes 11 in a 12-cell grid. The loop takes total steps, so the last cell checked
			// is the start itself, and a lone match is found again.
			int pos = Math.floorMod(forward ? start + step : start - step, total);
			int row = pos / cols;
			int col = pos % cols;
			GridColumn column = columns[col];
			// Skips hidden columns and columns whose header text is in getFilterColumnNames; a
			// null set from a subclass is treated as empty.
			if (!column.isVisible() || (excluded != null && excluded.contains(column.getText()))) {
				continue;
			}
			GridItem item = items[row];
			String text = item.getText(col);
			if (text != null && text.toLowerCase().contains(key)) {
				lastRow = row;
				lastColumn = col;
				locate(item, column, col);
				return true;
			}
		}
		return false;
	}

	/**
	 * Expands every ancestor row so a child row can be shown, then selects, focuses and scrolls to
	 * the cell.
	 */
	private void locate(GridItem item, GridColumn column, int col) {
		GridItem parent = item.getParentItem();
		while (parent != null) {
			parent.setExpanded(true);
			parent = parent.getParentItem();
		}
		// 行选择与单元格选择模式都适用：先选中行，单元格选择模式下再选中单元格
		grid.setSelection(new GridItem[] { item });
		// Cell selection takes the column index and the item's index in the grid.
		grid.setCellSelection(new Point(col, grid.indexOf(item)));
		grid.setFocusItem(item);
		grid.setFocusColumn(column);
		grid.showItem(item);
		grid.showColumn(column);
	}
}
