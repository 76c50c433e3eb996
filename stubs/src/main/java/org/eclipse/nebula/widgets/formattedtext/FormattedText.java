// Stand-in for Nebula's FormattedText, written here from the callers.
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FormattedText {
	private final Text text;

	public FormattedText(Composite parent, int style) {
		text = new Text(parent, style);
	}

	public Text getControl() {
		return text;
	}
}
