/*
 * Checks that GlobalTabComposite.apply keeps the stored quota price modify style 议价模式 when no
 * radio button was chosen. For the test, the system parameter file is pointed at a temporary
 * folder. The project is opened as active through CalcTestEnv.openAsActive.
 */
package com.drametia.atom.shell.project.precision;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 系统设置应用时保留已存的修改定额单价方式（议价模式），未点选单选框也不改写。
 */
public class GlobalTabCompositeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void applyKeepsStoredConsultedPriceStyle() {
		CalcTestEnv.init();
		// The parameter file is redirected into the temporary folder before anything is stored, so
		// the style set below and anything apply writes go there.
		GlobalParams.setDefSysParamFile(new File(tmp.getRoot(), GlobalParams.CONFIG_FILE));
		Shell shell = new Shell(Display.getDefault());
		Project project = new Project();
		ProjectHelper helper = CalcTestEnv.openAsActive(project);
		try {
			CostItemUtil.setModifyQuotaPriceStyle("议价模式");
			new GlobalTabComposite(shell, project).apply();
			assertEquals("议价模式", CostItemUtil.getModifyQuotaPriceStyle());
		} finally {
			// Cleanup runs even when the assertion fails. The helper is removed, the parameter
			// file path is reset to the workbench 系统参数 directory, and the params are refreshed so
			// later tests read that file again.
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
			shell.dispose();
			GlobalParams.setDefSysParamFile(
					new File(new File(SystemPathInfo.getWorkBenchPath(), "系统参数"), GlobalParams.CONFIG_FILE));
			GlobalParams.getParams().refresh();
		}
	}
}
