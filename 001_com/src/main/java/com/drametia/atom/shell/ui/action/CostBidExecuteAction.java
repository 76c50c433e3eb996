/*
 * Switches a project into or out of bid mode, on top of the control-price execute action it
 * extends. Before handing over to the superclass run, it warns when hardware info is incomplete.
 * For non-free users entering bid mode, it also asks whether the bid file should be locked to the
 * current login. The answer is kept in lockAccess so that settingAccess can apply it.
 * changeToolStatus marks the project as bidding and flips the related actions' enablement and
 * tooltip.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectoperate.RYJXXHelper;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;

public class CostBidExecuteAction extends CostControlExecuteAction
{
	public static final String ID = "com.drametia.atom.shell.CostBidExecuteAction";
	/**
	 * Answer to the lock question from the latest run; true only when a non-free user entering bid
	 * mode chose Yes.
	 */
	private boolean lockAccess = false;
	
	@Override
	protected void changeToolStatus( IAction action, boolean checked, Project project )
	{
		if (project != null)
		{
			project.setInBiding(checked);
		}
		
		// Bid mode enables the two control-editing actions and disables the plain control execute
		// action, so the two modes cannot be entered together through these actions.
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", checked);	
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", checked);	
		ActionInternalUtil.setActionEnable("com.drametia.atom.shell.CostControlExecuteAction", !checked);	
		
		// The tooltip names what the next click does: leave bid mode when checked, enter it
		// otherwise.
		if (checked)
			action.setToolTipText("退出投标");
		else
			action.setToolTipText("进入投标");		
	}
	
	@Override
	public void run(IAction action)
	{
		// The checked state has already flipped for this click, so true means the user is entering
		// bid mode.
		boolean checked = action.isChecked();
		
		//判断项目信息-[软硬件信息]是否存在空信息
		String hardwareIncomplete = RYJXXHelper.hasHardwareInfoEmpty();
		// The warning is only given when entering bid mode; declining unchecks the action and
		// returns before super.run, so the mode stays unchanged.
		if (checked && !StringUtil.isStringEmptyOrNull(hardwareIncomplete))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("当前机器软硬件信息存在空的情况，用于投标可能引起废标：\n");
			sb.append(hardwareIncomplete);
			sb.append("\n确定进入投标模式？");
			boolean option = DialogAssistant.openConfirm(sb.toString());
			if (!option) {
				action.setChecked(false);
				return;
			}
		}
			
		// Reset on every run that gets past the warning, so an earlier Yes does not carry over
		// into leaving bid mode or into a free-user run.
		this.lockAccess = false;
		//investigate and show account message
		if (checked && !FunctionSwitcherFactory.getFuncSwitch().isFreeUser(false))
		{
			IPrivilegeService uiSvr = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
			String userName = uiSvr.getUserName();
			int type = uiSvr.getAuthType();
			String loginType = "ONLINE".equals(uiSvr.getLoginStyle())?"账号":"锁号";
			// Auth types 1 and 2 are shown as real-name verified, together with the verified name;
			// any other type is shown as unverified.
			String attestation = (type == 1 || type == 2) ?
									"已实名:"+uiSvr.getAuthName():"未实名";
			
			StringBuilder sb = new StringBuilder();
			sb.append("即将进入投标模式。\n");
			sb.append("是否将当前投标文件锁定，仅限以下").append(loginType).append("才可以打开？\n");
			sb.append("【").append(loginType).append(":").append(userName).append(" ").append(attestation).append("】");
			lockAccess = MessageDialog.openQuestion(ShellUtils.getActiveShell(),  "进入投标模式", sb.toString());
		}
		
		super.run(action);
	}

	@Override
	protected void settingAccess(Project project, boolean isBid)
	{	
		// Non-short-circuit AND of two booleans: the account is locked only when entering bid mode
		// and the user chose to lock, and leaving bid mode always passes false.
		CostControlNBidUtil.lockAccount(project, isBid & this.lockAccess);
	}
}
