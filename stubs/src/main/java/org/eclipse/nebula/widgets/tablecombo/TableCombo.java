// Stand-in for Nebula's TableCombo, written here from the callers.
package org.eclipse.nebula.widgets.tablecombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A combo whose drop-down is a table (several columns, images, colours per row). The field shows
 * the first column of the selected row, in that row's colour. A user's pick tells the selection
 * listeners.
 */
public class TableCombo extends Composite {
	private final Text text;
	private final Button arrow;
	private final Shell popup;
	private final Table table;
	private int visibleItemCount = 5;
	private int selectionIndex = -1;

	public TableCombo(Composite parent, int style) {
		super(parent, style & (SWT.BORDER | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		arrow.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		arrow.addListener(SWT.Selection, e -> togglePopup());
		text.addListener(SWT.MouseDown, e -> {
			if ((getStyle() & SWT.READ_ONLY) != 0 || (text.getStyle() & SWT.READ_ONLY) != 0) {
				togglePopup();
			}
		});
		table.addListener(SWT.MouseUp, e -> {
			TableItem item = table.getItem(new Point(e.x, e.y));
			if (item != null) {
				pick(table.indexOf(item));
			}
		});
		table.addListener(SWT.DefaultSelection, e -> pick(table.getSelectionIndex()));
		table.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				hidePopup();
			}
		});
		popup.addListener(SWT.Deactivate, e -> getDisplay().asyncExec(this::hidePopup));
		addListener(SWT.Dispose, e -> {
			if (!popup.isDisposed()) {
				popup.dispose();
			}
		});
	}

	private void togglePopup() {
		if (popup.isVisible()) {
			hidePopup();
			return;
		}
		if (table.getItemCount() == 0 || !isEnabled()) {
			return;
		}
		int rows = Math.max(1, Math.min(visibleItemCount, table.getItemCount()));
		Rectangle b = getDisplay().map(this, null, getClientArea());
		int width = Math.max(b.width, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		int height = rows * table.getItemHeight() + table.getBorderWidth() * 2 + 2;
		popup.setBounds(b.x, b.y + b.height, width, height);
		if (selectionIndex >= 0) {
			table.setSelection(selectionIndex);
		}
		popup.setVisible(true);
		table.setFocus();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (wHint == SWT.DEFAULT) {
			GC gc = new GC(text);
			int w = gc.textExtent("MMMMMM").x;
			for (TableItem item : table.getItems()) {
				w = Math.max(w, gc.textExtent(item.getText(0)).x);
			}
			gc.dispose();
			size.x = Math.max(size.x, w + 12 + arrow.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		}
		return size;
	}

	/** Closes the drop-down. */
	public void hidePopup() {
		if (!popup.isDisposed() && popup.isVisible()) {
			popup.setVisible(false);
		}
	}

	private void pick(int index) {
		hidePopup();
		if (index < 0 || index >= table.getItemCount()) {
			return;
		}
		select(index);
		text.setFocus();
		Event e = new Event();
		e.item = table.getItem(index);
		notifyListeners(SWT.Selection, e);
	}

	/** The table of the drop-down, to be filled with items. */
	public Table getTable() {
		checkWidget();
		return table;
	}

	/** Makes the table have this many columns. */
	public void defineColumns(int count) {
		checkWidget();
		for (TableColumn c : table.getColumns()) {
			c.dispose();
		}
		for (int i = 0; i < count; i++) {
			TableColumn c = new TableColumn(table, SWT.NONE);
			c.setWidth(count == 1 ? 200 : 100);
		}
		if (count == 1) {
			table.addListener(SWT.Resize, e -> {
				if (table.getColumnCount() == 1) {
					table.getColumn(0).setWidth(Math.max(table.getClientArea().width, 40));
				}
			});
		}
	}

	/** Rows shown in the drop-down before it scrolls. */
	public void setVisibleItemCount(int count) {
		checkWidget();
		visibleItemCount = count;
	}

	/** Selects the row (no event) and shows it in the field. */
	public void select(int index) {
		checkWidget();
		if (index < 0 || index >= table.getItemCount()) {
			selectionIndex = -1;
			text.setText("");
			return;
		}
		selectionIndex = index;
		table.setSelection(index);
		refreshText(index);
	}

	/** Shows the row's first column text, and its colour, in the field. */
	public void refreshText(int index) {
		checkWidget();
		if (index < 0 || index >= table.getItemCount()) {
			return;
		}
		TableItem item = table.getItem(index);
		text.setText(item.getText(0));
		text.setForeground(item.getForeground());
	}

	public int getSelectionIndex() {
		checkWidget();
		return selectionIndex < table.getItemCount() ? selectionIndex : -1;
	}

	public String getText() {
		checkWidget();
		return text.getText();
	}

	public void setText(String string) {
		checkWidget();
		text.setText(string == null ? "" : string);
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		arrow.setEnabled(enabled);
		if (!enabled) {
			hidePopup();
		}
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}
}
