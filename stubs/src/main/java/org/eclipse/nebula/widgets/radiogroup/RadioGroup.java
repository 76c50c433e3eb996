// Stand-in for Nebula's RadioGroup (with the program's constructor over item texts), written here from the callers.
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
 * A row (SWT.HORIZONTAL, the default) or column (SWT.VERTICAL) of radio buttons, one per
 * {@link RadioItem}; exactly one is selected once there are items. Selection listeners hear a
 * user's choice (event item: the RadioItem).
 */
public class RadioGroup extends Composite {
	private final List<RadioItem> items = new ArrayList<>();
	private RadioItem selection;

	public RadioGroup(Composite parent, int style) {
		super(parent, style & (SWT.BORDER | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT));
		RowLayout layout = new RowLayout((style & SWT.VERTICAL) != 0 ? SWT.VERTICAL : SWT.HORIZONTAL);
		layout.center = true;
		setLayout(layout);
	}

	/** A group with one item per text. */
	public RadioGroup(Composite parent, String[] texts, int style) {
		this(parent, style);
		if (texts != null) {
			for (String text : texts) {
				new RadioItem(this, SWT.NONE).setText(text);
			}
		}
	}

	void addItem(RadioItem item) {
		items.add(item);
		if (selection == null) {
			setSelection(item);
		}
		layout(true);
	}

	void removeItem(RadioItem item) {
		items.remove(item);
		if (selection == item) {
			selection = null;
		}
	}

	/** Called by an item whose button the user chose. */
	void itemSelected(RadioItem item) {
		setSelection(item);
		Event e = new Event();
		e.item = item;
		notifyListeners(SWT.Selection, e);
	}

	public RadioItem[] getItems() {
		checkWidget();
		return items.toArray(new RadioItem[0]);
	}

	public RadioItem getItem(int index) {
		checkWidget();
		return items.get(index);
	}

	/** The selected item, or null. */
	public RadioItem getSelection() {
		checkWidget();
		return selection;
	}

	public int getSelectionIndex() {
		checkWidget();
		return selection == null ? -1 : items.indexOf(selection);
	}

	public void setSelection(RadioItem item) {
		checkWidget();
		selection = item;
		for (RadioItem i : items) {
			i.getButton().setSelection(i == item);
		}
	}

	/** Selects the item at the index (no event). */
	public void select(int index) {
		checkWidget();
		if (index >= 0 && index < items.size()) {
			setSelection(items.get(index));
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}
}
