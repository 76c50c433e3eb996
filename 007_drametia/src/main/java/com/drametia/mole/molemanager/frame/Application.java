/*
 * Starts and stops the workbench application. start sets the application name, creates the display
 * and runs the workbench with an ApplicationWorkbenchAdvisor built from the launch context. stop
 * closes a running workbench from the UI thread.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.constants.application.ApplicationInfo;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * 程序入口：创建显示，以ApplicationWorkbenchAdvisor运行工作台。
 */
public class Application implements IApplication {

    /** {@inheritDoc} */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        // 程序名称取自程序目录中的版本文件(SoftwareInfo.xml)
        ApplicationInfo.ApplicationName = ApplicationInfo.fetchAppVersoin().getProductName();
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor(context));
            // A restart request from the workbench becomes EXIT_RESTART and every other return
            // code exits normally; the display is disposed either way.
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();
        // syncExec runs the close on the UI thread, and the disposed check skips it if the display
        // is gone by the time the runnable runs.
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }
}
