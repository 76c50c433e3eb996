// Stand-in for Nebula's FormattedText, written here from the callers.
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field whose content is kept in shape by an {@link ITextFormatter}: the formatter
 * checks each typed change and turns values into text and back.
 */
public class FormattedText {
	private final Text text;
	private ITextFormatter formatter;

	public FormattedText(Composite parent, int style) {
		text = new Text(parent, style);
	}

	public Text getControl() {
		return text;
	}

	public void setFormatter(ITextFormatter formatter) {
		if (this.formatter != null) {
			text.removeVerifyListener(this.formatter);
		}
		this.formatter = formatter;
		if (formatter != null) {
			text.addVerifyListener(formatter);
		}
	}

	/** Shows the value (through the formatter's edit string). */
	public void setValue(Object value) {
		// This stub always shows the edit string; Nebula's FormattedText shows the display string
		// while the field lacks focus.
		String s = formatter != null ? formatter.getEditString(value) : value == null ? "" : String.valueOf(value);
		if (formatter != null) {
			text.removeVerifyListener(formatter);
		}
		text.setText(s == null ? "" : s);
		if (formatter != null) {
			text.addVerifyListener(formatter);
		}
	}

	/** The value of the text (through the formatter), or the text itself without one. */
	public Object getValue() {
		return formatter != null ? formatter.getValue(text.getText()) : text.getText();
	}
}
