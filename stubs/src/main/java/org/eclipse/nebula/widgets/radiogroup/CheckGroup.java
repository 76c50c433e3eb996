// Stand-in for the check group beside Nebula's RadioGroup (the program's addition), written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A row (SWT.HORIZONTAL) or column (SWT.VERTICAL) of check boxes, one per text. Selection
 * listeners hear each user tick (event item: the {@link CheckItem}).
 */
public class CheckGroup extends Composite {
	private final List<CheckItem> items = new ArrayList<>();

	public CheckGroup(Composite parent, String[] texts, int style) {
		super(parent, style & (SWT.BORDER | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT));
		RowLayout layout = new RowLayout((style & SWT.VERTICAL) != 0 ? SWT.VERTICAL : SWT.HORIZONTAL);
		layout.center = true;
		setLayout(layout);
		if (texts != null) {
			for (String text : texts) {
				new CheckItem(this, SWT.NONE).setText(text);
			}
		}
	}

	void addItem(CheckItem item) {
		items.add(item);
	}

	void removeItem(CheckItem item) {
		items.remove(item);
	}

	void itemToggled(CheckItem item) {
		Event e = new Event();
		e.item = item;
		notifyListeners(SWT.Selection, e);
	}

	public CheckItem[] getItems() {
		checkWidget();
		return items.toArray(new CheckItem[0]);
	}

	/** The ticked items, in their order. */
	public List<CheckItem> getSelection() {
		checkWidget();
		List<CheckItem> list = new ArrayList<>();
		for (CheckItem item : items) {
			if (item.isSelected()) {
				list.add(item);
			}
		}
		return list;
	}

	/** Ticks every item (no event). */
	public void selectAll() {
		checkWidget();
		for (CheckItem item : items) {
			item.setSelected(true);
		}
	}

	/** Enables or disables the items with the given text. */
	public void setEnableItem(String text, boolean enabled) {
		checkWidget();
		for (CheckItem item : items) {
			if (item.getText().equals(text)) {
				item.setEnabled(enabled);
			}
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}
}
