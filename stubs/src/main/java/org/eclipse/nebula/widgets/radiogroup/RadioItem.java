// Stand-in for Nebula's RadioItem, written here from the callers.
package org.eclipse.nebula.widgets.radiogroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Item;

/** One radio button of a {@link RadioGroup}. */
public class RadioItem extends Item {
	private final RadioGroup parent;
	private final Button button;

	public RadioItem(RadioGroup parent, int style) {
		super(parent, style);
		this.parent = parent;
		button = new Button(parent, SWT.RADIO);
		button.addListener(SWT.Selection, e -> {
			if (button.getSelection()) {
				parent.itemSelected(this);
			}
		});
		parent.addItem(this);
	}

	public RadioGroup getParent() {
		return parent;
	}

	public Button getButton() {
		return button;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		button.setText(text);
		parent.layout(true);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		button.setImage(image);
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
