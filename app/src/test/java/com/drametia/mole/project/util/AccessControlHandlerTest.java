/*
 * Checks the handler's save-as check: a project with no check policy is not refused, and one
 * carrying an ICheckPolicyInf that always returns true is refused.
 */
package com.drametia.mole.project.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.drametia.atom.core.costintf.ICheckPolicyInf;
import com.drametia.atom.cost.business.project.Project;

public class AccessControlHandlerTest {

	/** "另存为"/"另存为模板"：没有审查策略的工程可以保存（无服务器也不抛异常），工程携带的策略判为非本方时拒绝并提示 */
	@Test
	public void saveAsRefusedOnlyWhenProjectPolicySaysNotOurs() {
		Project project = new Project();
		assertFalse(AccessControlHandler.handleSaveNotDrametiaProject(project));

		final Display display = Display.getDefault();
		project.getExtendItems().add((ICheckPolicyInf) p -> true);
		// Fires on the display thread 300 ms later, while the refusal prompt is open, and closes
		// every shell so the call returns.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				shell.close();
			}
		});
		assertTrue(AccessControlHandler.handleSaveNotDrametiaProject(project));
	}
}
