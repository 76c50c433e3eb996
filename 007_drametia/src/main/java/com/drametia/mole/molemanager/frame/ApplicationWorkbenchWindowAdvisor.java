/*
 * Configures the main workbench window. It supplies the action bar advisor and turns on the cool
 * bar and status line, with the application name as the title. After the window opens, it
 * maximizes the shell and tells the launch context the application is running.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.constants.application.ApplicationInfo;

import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * 工作台窗口的配置：菜单、工具栏、状态栏，窗口打开后最大化并通知启动完成。
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    /**
     * May be null, in which case postWindowOpen skips applicationRunning.
     */
    private IApplicationContext context;

    public ApplicationWorkbenchWindowAdvisor(IApplicationContext context, IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    /** {@inheritDoc} */
    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        // ApplicationInfo.ApplicationName is set in Application.start before the workbench runs,
        // so it already holds the product name here.
        configurer.setTitle(ApplicationInfo.ApplicationName);
        // 透视图由程序切换，不显示透视图栏
        configurer.setShowPerspectiveBar(false);
    }

    /** 窗口打开后最大化，并关闭启动画面 */
    @Override
    public void postWindowOpen() {
        getWindowConfigurer().getWindow().getShell().setMaximized(true);
        if (context != null) {
            context.applicationRunning();
        }
    }
}
