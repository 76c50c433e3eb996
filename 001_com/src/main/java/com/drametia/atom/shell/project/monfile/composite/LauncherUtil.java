/*
 * Opens the privilege service's UI for a function point and then sends the given shell to the
 * bottom of the window stack, both queued to run later on the UI thread.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.service.inf.IOSSupportService;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class LauncherUtil {

    public static void showLauncherFunc(final Shell shell, final String funcPoint) {

        // asyncExec returns at once, so the caller continues before the UI opens.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                IPrivilegeService userLoginService =
                        (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
                userLoginService.showUI(funcPoint);

                IOSSupportService osSupportService =
                        ServiceFactory
                            .createService(IOSSupportService.class);
                osSupportService.windowOnBottom(shell);
            }
        });
    }

}
