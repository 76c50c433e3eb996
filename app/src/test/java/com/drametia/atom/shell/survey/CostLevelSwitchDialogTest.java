/*
 * Checks that pressing OK in the cost-level switch dialog, on a project whose unit holds a bare
 * spec listing, shows one prompt and ends with a CANCEL return code. A display-wide Show filter
 * records each shell titled as a prompt and closes it later, so the test never waits on a message
 * box. The test adds the filter and the teardown removes it.
 */
package com.drametia.atom.shell.survey;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * 切换取费层次对话框：切换失败时提示用户，对话框不以“确定”关闭。
 */
public class CostLevelSwitchDialogTest {

	private final Display display = Display.getDefault();
	private final Shell parent = new Shell(display);
	/**
	 * Titles of prompt shells caught by the filter; the test expects exactly one.
	 */
	private final List<String> messages = new ArrayList<String>();
	// 弹出的提示框记下标题后关掉
	private final Listener closeMessages = new Listener() {
		@Override
		public void handleEvent(Event event) {
			if (!(event.widget instanceof Shell)) {
				return;
			}
			final Shell shell = (Shell) event.widget;
			if ("提示信息".equals(shell.getText())) {
				messages.add(shell.getText());
				// The close is deferred with asyncExec because the shell is still being shown when
				// the Show event fires, so it runs only after that event has been handled.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						shell.close();
					}
				});
			}
		}
	};

	@After
	public void close() {
		// The Display is shared by every test in the run, so a filter left here would keep closing
		// prompt shells elsewhere.
		display.removeFilter(SWT.Show, closeMessages);
		parent.dispose();
	}

	@Test
	public void failedSwitchIsReportedAndNotClosedWithOk() {
		display.addFilter(SWT.Show, closeMessages);
		// 分部下没有清单组，切换时出错
		Project project = new Project();
		UnitProject unit = new UnitProject();
		project.add(unit);
		unit.add(new SpecListing());
		CostLevelSwitchDialog dialog = new CostLevelSwitchDialog(parent, project, "单位工程取费");
		// With blocking off, open returns at once so okPressed can be called directly; otherwise
		// open would sit in the event loop until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();

		dialog.okPressed();

		assertEquals(1, messages.size());
		assertEquals(Window.CANCEL, dialog.getReturnCode());
	}
}
