/*
 * Backs up a text field's content and selection in a composite memento, changes the text,
 * restores, and checks that both came back. A second restore, made after the field is disposed,
 * must not throw.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * 撤销时界面状态的恢复（WorkNameComposite.backup 等）：文本框的文字与选区回到备份时，销毁后恢复不出错。
 */
public class TextMementoTest {

	@Test
	public void restoresTextAndSelection() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Text text = new Text(shell, SWT.BORDER);
			text.setText("挖土方");
			text.setSelection(1, 2);
			CompositeUIMemento memento = new CompositeUIMemento();
			memento.add(new TextMemento(text));

			text.setText("回填土，夯实");
			memento.restore();
			assertEquals("挖土方", text.getText());
			assertEquals(new Point(1, 2), text.getSelection());

			// No assertion follows; the test fails here only if restore on a disposed Text throws.
			text.dispose();
			memento.restore();
		} finally {
			shell.dispose();
			display.dispose();
		}
	}
}
