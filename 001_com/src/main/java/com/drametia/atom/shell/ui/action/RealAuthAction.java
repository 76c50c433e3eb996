/*
 * run opens the software info action only when an auth code exists. The static updateAction sets
 * the real-auth action's label and icon from the same check. Both read the code from an
 * IPrivilegeService obtained through ServiceFactory.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.jface.action.Action;

public class RealAuthAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		IPrivilegeService uiService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		String authCode = uiService.getAuthCode();
		// Without an auth code, run does nothing.
		if (!StringUtil.isStringEmptyOrNull(authCode)) {
			ActionInternalUtil.getAction("com.drametia.mole.commonui.softInfoaction").run();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	/**
	 * A null or empty code gives "未实名" with unreal.png, and any other code gives "实名信息" with
	 * real.png. The action is found by id, so it must already be registered.
	 */
	public static void updateAction() {
		Action actRealAuth = ActionInternalUtil.getAction("com.drametia.mole.commonui.realauthaction");
		IPrivilegeService uiService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		String authCode = uiService.getAuthCode();
		if (StringUtil.isStringEmptyOrNull(authCode)) {
			actRealAuth.setText("未实名");
			actRealAuth.setImageDescriptor(ShareIcons.getImageDesc("unreal.png"));
		} else {
			actRealAuth.setText("实名信息");
			actRealAuth.setImageDescriptor(ShareIcons.getImageDesc("real.png"));
		}

	}
}
