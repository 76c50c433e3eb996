// Stand-in for the check item of CheckGroup (the program's addition beside Nebula's RadioGroup), written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Item;

/** One check box of a {@link CheckGroup}. */
public class CheckItem extends Item {
	private final CheckGroup parent;
	private final Button button;

	public CheckItem(CheckGroup parent, int style) {
		super(parent, style);
		this.parent = parent;
		button = new Button(parent, SWT.CHECK);
		button.addListener(SWT.Selection, e -> parent.itemToggled(this));
		parent.addItem(this);
	}

	public CheckGroup getParent() {
		return parent;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		button.setText(text);
		parent.layout(true);
	}

	public boolean isSelected() {
		return button.getSelection();
	}

	public void setSelected(boolean selected) {
		button.setSelection(selected);
	}

	public boolean isEnabled() {
		return button.getEnabled();
	}

	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		parent.removeItem(this);
		button.dispose();
		super.dispose();
	}
}
