/*
 * Checks that a successful login with the remember box ticked stores the company and user names in
 * GlobalParams and an empty password. The parameter file is pointed at a temporary folder first,
 * then set back to the workbench system-parameter file and refreshed in finally. Dialog widgets
 * are found by position: the first child of the shell's first child holds the Text fields and the
 * check box.
 */
package com.drametia.atom.shell.yjba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drametia.atom.shell.yjba.service.MockYJBAServiceImple;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;

/**
 * 业绩备案登录：勾选“记住用户信息”登录后，系统参数里记下企业名称和用户名，不记密码。
 */
public class YJBALoginDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rememberedLoginKeepsNamesButNoPassword() {
		// Redirected before the dialog is made, so the login's saved settings land in the
		// temporary folder and not the workbench.
		GlobalParams.setDefSysParamFile(new File(tmp.getRoot(), GlobalParams.CONFIG_FILE));
		Shell shell = new Shell(Display.getDefault());
		try {
			YJBALoginDialog dialog = new YJBALoginDialog(shell, new MockYJBAServiceImple());
			dialog.create();
			Composite area = (Composite) dialog.getShell().getChildren()[0];
			area = (Composite) area.getChildren()[0];
			// Assumes exactly three Text fields in that composite; a fourth would overflow the
			// array.
			Text[] texts = new Text[3];
			int n = 0;
			for (Control control : area.getChildren()) {
				if (control instanceof Text) {
					texts[n++] = (Text) control;
				} else if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
					((Button) control).setSelection(true);
				}
			}
			// The fields are filled in widget order: company name, user name, then password.
			texts[0].setText("某建设公司");
			texts[1].setText("zhang");
			texts[2].setText("pw-123");
			dialog.doLogin();
			assertTrue(dialog.isSuccessLogin());
			GlobalParams params = GlobalParams.getParams();
			assertEquals("某建设公司", params.getProperty("YJBA_COMPANY_NAME"));
			assertEquals("zhang", params.getProperty("YJBA_USER_NAME"));
			// The password key must be present with an empty value, not just left out.
			assertEquals("", params.getProperty("YJBA_USER_PWD"));
		} finally {
			shell.dispose();
			// Both the path reset and the refresh run even if an assertion fails, so later tests
			// read the real parameter file.
			GlobalParams.setDefSysParamFile(
					new File(new File(SystemPathInfo.getWorkBenchPath(), "系统参数"), GlobalParams.CONFIG_FILE));
			GlobalParams.getParams().refresh();
		}
	}
}
