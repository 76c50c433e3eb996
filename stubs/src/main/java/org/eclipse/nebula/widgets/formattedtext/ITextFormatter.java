// Stand-in for Nebula's FormattedText's formatter contract (the part this program uses), written here from the callers.
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.swt.events.VerifyListener;

/**
 * Turns a value into the text of a {@link FormattedText} and back, and checks each typed
 * change (as a VerifyListener on the text control).
 */
public interface ITextFormatter extends VerifyListener {
	/**
	 * This stub passes the value or text as an argument, whereas Nebula's getEditString() and
	 * getValue() take no arguments because the formatter keeps the text itself.
	 */
	String getEditString(Object value);

	Object getValue(String text);
}
