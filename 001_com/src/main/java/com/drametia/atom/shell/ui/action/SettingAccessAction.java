/*
 * Opens the project permission dialog for the project in the active detail view after a chain of
 * checks. It stops silently for free users, a missing view or a missing project. It stops with a
 * message when the user has no serial number, or when the project already has a permission setter
 * whose id differs from it.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.dialog.SettingAccessDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 权限设置窗口
 */
public class SettingAccessAction implements IWorkbenchWindowActionDelegate {

    @Override
    public void run(IAction action) {
        // Free users get no message; the action just ends.
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
        }
        ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
        if (projectTreeView == null) {
            return;
        }
        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Shell shell = win.getShell();

        Project project = projectTreeView.getProject();
        if (project == null) {
            return;
        }

        IPrivilegeService service =
            (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
        // The serial number from the privilege service is what gets compared with the project's
        // setter id below.
        String sno = service.getSerialNumber();
        if (StringUtil.isStringEmptyOrNull(sno)) {
            DialogAssistant.openInfomation("您的授权序列号为空，无法设置工程权限");
            return;
        }
        SettingPerson person = project.getPerson();
        // A project with no setter lets any user with a serial number open the dialog; otherwise
        // the serial number must equal the setter's id.
        if (person != null && !StringUtil.sameStr(sno, person.getId())) {
            DialogAssistant.openInfomation("您不是权限设置人，无法设置该工程权限");
            return;
        }
        SettingAccessDialog dialog = new SettingAccessDialog(shell, project);
        dialog.open();
    }

    @Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void dispose() {}
	
	@Override
	public void init(IWorkbenchWindow window) {}

}
