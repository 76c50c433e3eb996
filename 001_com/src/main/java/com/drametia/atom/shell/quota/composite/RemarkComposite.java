/*
 * Builds a remark input panel on a three-column grid: a label spanning four rows sits beside a
 * wrapping, multi-line text field. The field takes the other two columns and all spare space, and
 * accepts at most 500 characters; callers read it through getText.
 */
package com.drametia.atom.shell.quota.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RemarkComposite extends Composite {

	private Text text;

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	/**
	 * create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public RemarkComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));

		createMainArea(this, SWT.NONE);
	}

	private void createMainArea(Composite parent, int style) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("批注:");
		// Both widgets span the same four rows, which keeps the label beside the text field,
		// centered on it vertically.
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 4));

		text = new Text(parent, SWT.MULTI | SWT.WRAP);
		text.setTextLimit(500);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 4));
	}

}
