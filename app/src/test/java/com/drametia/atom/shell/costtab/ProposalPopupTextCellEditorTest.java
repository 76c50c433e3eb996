/*
 * Checks that a cell editor with a proposal popup keeps editing after the popup is closed, even
 * when the cell has no value. The editor is opened with two proposals and a null value, then
 * focused. Events are processed so the popup can appear, and every shell except the test shell is
 * closed. The editor's text must still hold focus, and the editor must still be activated.
 */
package com.drametia.atom.shell.costtab;

import static org.junit.Assert.assertTrue;

import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 带下拉提示的文本单元格编辑器：文本有焦点时关掉提示框，编辑不结束（单元格还没有值时也一样）。
 */
public class ProposalPopupTextCellEditorTest {

	private Display display;

	private Shell shell;

	@Before
	public void open() {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(300, 100);
	}

	@After
	public void close() {
		shell.dispose();
	}

	/** 处理半秒内的界面事件（焦点、提示框的打开） */
	private void settle() {
		// Runs the event loop for 500 ms. When no event is queued it sleeps 10 ms so the loop does
		// not spin, and an interrupt ends the wait early.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Test
	public void closingThePopupKeepsEditingACellWithNoValue() {
		ProposalPopupTextCellEditor editor = new ProposalPopupTextCellEditor(shell,
				new SimpleContentProposalProvider(new String[] { "钢筋", "混凝土" }), null);
		// The null value is the case under test: a cell that has no value yet.
		editor.setValue(null);
		editor.getControl().setVisible(true);
		shell.open();
		editor.setFocus();
		settle();
		// Any shell other than the test shell at this point is taken to be the proposal popup.
		for (Shell popup : display.getShells()) {
			if (popup != shell) {
				popup.close();
			}
		}
		settle();
		assertTrue(editor.getControl().isFocusControl());
		assertTrue(editor.isActivated());
	}
}
