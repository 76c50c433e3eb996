/*
 * Sets a HySingleNumberFormat on a FormattedText as the shortcut field does, then types into its
 * underlying Text to check what the formatter accepts.
 */
package com.drametia.atom.shell.tagManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 个性标记的快捷键框（Ctrl + 数字），如 EditTagDetailDialog 所建：只收一位数字，可清空。
 */
public class HySingleNumberFormatTest {

	private Shell shell;

	private FormattedText spnShortKey;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
		spnShortKey = new FormattedText(shell, SWT.BORDER | SWT.LEFT);
		spnShortKey.setFormatter(new HySingleNumberFormat());
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void keepsOneDigitOnly() {
		Text text = spnShortKey.getControl();
		spnShortKey.setValue(Integer.valueOf(5));
		assertEquals("5", text.getText());
		assertEquals(5, spnShortKey.getValue());

		// Caret after the existing 5; inserting there would make two digits, which is refused.
		text.setSelection(1, 1);
		text.insert("3");
		assertEquals("a second digit is refused", "5", text.getText());
		// An empty field gives a null value, not 0.
		text.setText("");
		assertNull(spnShortKey.getValue());
		text.insert("x");
		assertEquals("a letter is refused", "", text.getText());
		// A single digit is accepted once the field is empty.
		text.insert("7");
		assertEquals("7", text.getText());
	}
}
