/*
 * Opens the project self-check composite for a project whose calc type is 定额计价, switches to the 招标
 * scheme and then to 全部, and disables its controls. The test has no assertions and passes as long
 * as none of these calls throws.
 */
package com.drametia.atom.shell.project.check;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;

/**
 * 定额计价工程的项目自检：选预置检查方案（无清单检查项）。
 */
public class CheckProjectCompositeTest {

	@Test
	public void quotaPricingProjectTakesAPresetScheme() {
		CalcTestEnv.init();
		Project project = new Project();
		project.setCalcType("定额计价");
		Shell shell = new Shell(Display.getDefault());
		try {
			CheckProjectComposite composite = new CheckProjectComposite(shell, SWT.NONE, project);
			composite.switchCheckScheme("招标");
			composite.switchCheckScheme("全部");
			composite.disableControl();
		} finally {
			shell.dispose();
		}
	}
}
