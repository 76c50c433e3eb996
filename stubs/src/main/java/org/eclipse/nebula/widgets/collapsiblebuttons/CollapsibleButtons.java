// Stand-in for Nebula's CollapsibleButtons, written here from the callers.
package org.eclipse.nebula.widgets.collapsiblebuttons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A stack of large buttons (one selected at a time) above a small toolbar strip. A click selects
 * the button and tells the button listeners.
 */
public class CollapsibleButtons extends Composite {
	private final List<CustomButton> buttons = new ArrayList<>();
	private final List<ButtonListenerAdapter> listeners = new ArrayList<>();
	private final Composite toolbarComposite;
	private CustomButton selection;

	public CollapsibleButtons(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
		toolbarComposite = new Composite(this, SWT.NONE);
		toolbarComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
	}

	/** Adds a button above the toolbar strip (images may be null). */
	public CustomButton addButton(String name, String toolTip, Image bigImage, Image toolbarImage) {
		// The toolbar image is never used and buttons never collapse in this stub; Nebula's
		// CollapsibleButtons moves collapsed buttons into the toolbar strip, where that image
		// stands for them.
		checkWidget();
		CustomButton button = new CustomButton(this, SWT.NONE, name, bigImage);
		button.setToolTipText(toolTip);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		button.moveAbove(toolbarComposite);
		buttons.add(button);
		button.addListener(SWT.Dispose, e -> {
			buttons.remove(button);
			if (selection == button) {
				selection = null;
			}
		});
		layout(true);
		return button;
	}

	void buttonClicked(CustomButton button, MouseEvent e) {
		selectItem(button);
		for (ButtonListenerAdapter l : new ArrayList<>(listeners)) {
			l.buttonClicked(button, e);
		}
	}

	/** The selected button, or null. */
	public CustomButton getSelection() {
		checkWidget();
		return selection;
	}

	/** Selects the button (no event). */
	public void selectItem(CustomButton button) {
		checkWidget();
		selection = button;
		for (CustomButton b : buttons) {
			b.setSelected(b == button);
		}
	}

	/** The strip below the buttons. */
	public Composite getToolbarComposite() {
		checkWidget();
		return toolbarComposite;
	}

	public void addButtonListener(ButtonListenerAdapter listener) {
		checkWidget();
		listeners.add(listener);
	}
}
