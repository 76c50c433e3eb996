package com.drametia.mole.molemanager.frame;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * 程序入口：创建显示，以ApplicationWorkbenchAdvisor运行工作台。
 */
public class Application implements IApplication {

    /** {@inheritDoc} */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, createAdvisor(context));
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    /**
     * ApplicationWorkbenchAdvisor; while that class is not in the build yet, an advisor that opens
     * the same window on the file manager perspective.
     */
    private static WorkbenchAdvisor createAdvisor(IApplicationContext context) {
        try {
            return (WorkbenchAdvisor) Class.forName(Application.class.getPackageName() + ".ApplicationWorkbenchAdvisor")
                    .getConstructor(IApplicationContext.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            return new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return MoleManagerPersperctive.ID;
                }

                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
                    return new ApplicationWorkbenchWindowAdvisor(context, configurer);
                }
            };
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
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }
}
