/*
 * Checks that ticking the select-all lock box in the locking dialog and then pressing cancel
 * leaves the material unlocked. CalcTestEnv builds a project with one listing, one quota and one
 * cement material, which is calculated before the dialog is created. Controls are gathered by
 * walking the dialog's widget tree; the select-all button is fired on each LockingMateComposite,
 * then the first button labelled cancel.
 */
package com.drametia.atom.shell.yjtj;

import static org.junit.Assert.assertFalse;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 锁定材料对话框：勾选“锁”（含全选）后取消，材料的锁定还原为打开时的状态。
 */
public class LockingMateDialogTest {

	private Shell shell;

	@Before
	public void open() {
		CalcTestEnv.init();
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Depth-first walk that adds each control before its children, so every descendant of the
	 * parent ends up in the list.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, controls);
			}
		}
	}

	@Test
	public void cancelLeavesTheLockUnchanged() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		Material cement = CalcTestEnv.content(quota, "C01", "C", 10, "2");
		project.calc();
		LockingMateDialog dialog = new LockingMateDialog(shell, project, false);
		dialog.create();
		List<Control> controls = new ArrayList<Control>();
		collect(dialog.getShell(), controls);

		for (Control c : controls) {
			if (c instanceof LockingMateComposite) {
				Button all = ((LockingMateComposite) c).getBtnCheck();
				// In SWT, setSelection fires no Selection event, so the listeners are notified by
				// hand afterwards.
				all.setSelection(true);
				all.notifyListeners(SWT.Selection, new Event());
			}
		}
		for (Control c : controls) {
			if (c instanceof Button && "取消".equals(((Button) c).getText())) {
				// With a null event SWT builds a new Event itself; break makes sure cancel fires
				// only once.
				c.notifyListeners(SWT.Selection, null);
				break;
			}
		}

		// After cancel, the select-all must not have left the material locked.
		assertFalse(cement.isLocked());
	}
}
