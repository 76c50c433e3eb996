/*
 * Builds a tag picker from a symbol drop-down and a color button on a three-column grid; the
 * chosen symbol and RGB stay in fields that callers read through the getters. Choosing the first
 * combo entry clears the symbol, and any other entry stores its text and echoes it in a label. The
 * button opens a color dialog and, unless it is cancelled, stores the RGB and paints a preview
 * label with it.
 */
package com.drametia.atom.shell.quota.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TagComposite extends Composite {

	private Combo textCombo;
	/**
	 * Stays null until an entry other than the first is chosen.
	 */
	private String curText;
	/**
	 * Starts as white so the preview has a color before any choice; setCurRGB does not repaint the
	 * preview.
	 */
	private RGB curRGB = new RGB(255, 255, 255);
	private Color color;
	private Label curLabel;
	private Label curImg;

	/**
	 * create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public TagComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));

		createMainArea(this, SWT.NONE);
	}

	public String getCurText() {
		return curText;
	}

	public void setCurText(String curText) {
		this.curText = curText;
	}

	public RGB getCurRGB() {
		return curRGB;
	}

	public void setCurRGB(RGB curRGB) {
		this.curRGB = curRGB;
	}

	private void createMainArea(Composite parent, int style) {
		Label textLabel = new Label(parent, SWT.NONE);
		textLabel.setText("符号:");
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		textCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		textCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textCombo.setItems(new String[] { "选择符号", "#", "@", "*", "$" });
		// Entry 0 is a prompt and is selected at start, so curText starts as null.
		textCombo.select(0);
		textCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// curLabel is created after this listener is added, but before any event can fire,
				// so it is already set here.
				if (textCombo.getSelectionIndex() == 0) {
					curLabel.setText("");
					curText = null;
				} else {
					curLabel.setText(textCombo.getText());
					curText = textCombo.getText();
				}
			}
		});

		curLabel = new Label(parent, SWT.NONE);
		curLabel.setText("");
		curLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Starts the second grid row: with three columns, the color label, button and preview line
		// up under the symbol label, combo and echo label.
		Label textLabel1 = new Label(parent, SWT.NONE);
		textLabel1.setText("颜色:");
		textLabel1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button colorBtn = new Button(parent, SWT.NONE);
		colorBtn.setText("选择颜色");
		colorBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		colorBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				ColorDialog dialog = new ColorDialog(getShell());
				RGB rgb = dialog.open();
				// open returns null when the dialog is cancelled, which leaves curRGB and the
				// preview unchanged.
				if (rgb != null) {
					curRGB = rgb;
					color = new Color(getDisplay(), curRGB);
					curImg.setBackground(color);
					color.dispose();
				}

			}
		});

		curImg = new Label(parent, SWT.BORDER);
		curImg.setText("");
		color = new Color(getDisplay(), curRGB);
		curImg.setBackground(color);
		curImg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		color.dispose();
	}

	@Override
	public void dispose() {
		super.dispose();
		color.dispose();
	}
}
