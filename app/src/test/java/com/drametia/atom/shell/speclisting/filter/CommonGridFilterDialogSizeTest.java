/*
 * Opens the filter-condition dialog without blocking and checks its size rules.
 */
package com.drametia.atom.shell.speclisting.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import com.drametia.atom.cost.business.project.Project;

/**
 * 过滤条件对话框：至少 400×250（非审核）打开，且不能缩到比打开时更小。
 */
public class CommonGridFilterDialogSizeTest {

	private final Shell parent = new Shell(Display.getDefault());

	@After
	public void close() {
		parent.dispose();
	}

	@Test
	public void opensAtLeastAtTheMinimumAndCannotShrinkBelowIt() {
		CommonGridFilterDialog dialog = new CommonGridFilterDialog(parent, new Project(), null, "listing");
		// Without this, open would wait for the dialog to close and the checks below would never
		// run.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		Point opened = shell.getSize();
		assertTrue(opened.x >= 400 && opened.y >= 250);
		assertEquals(opened, shell.getMinimumSize());
		// A request below the minimum leaves the shell at its opened size.
		shell.setSize(100, 100);
		assertEquals(opened, shell.getSize());
		dialog.close();
	}
}
