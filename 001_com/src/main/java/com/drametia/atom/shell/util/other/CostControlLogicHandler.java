/*
 * Static helpers that apply cost-control mode switches to a project. Each switch updates the
 * project model through CostControlNBidUtil and the UI lock state through
 * CostControlExecuteAction. Turning cost control on can also run one automatic control pass. That
 * pass runs on the first entry into bidding, or when no listing yet holds control values.
 */
package com.drametia.atom.shell.util.other;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class CostControlLogicHandler {

	/**
	 * 切换编制、招标和成本
	 * @param project 当前项目
	 * @param checked 是否成本控制
	 */
	public static void changeLogic(Project project, boolean checked) {
		// The mode change is applied even when control is being switched off; only the automatic
		// pass below depends on enabling.
		CostControlNBidUtil.changeLogic(project, checked);
		
		if (!checked) {
			return;
		}
		
		budgetTControl(project);
	}
	
	/**
	 * 执行预算自动成本控制
	 * @param project 当前项目
	 */
	private static void budgetTControl(Project project) {
		IProjectParam projectParam = project.getProjectParam();
		// Runs when the project is in bidding and FIRST_IN_BID is still true (it reads as true
		// when unset), or when needToControl finds no control values.
		if ((project.isInBiding() && projectParam.getBoolParam("FIRST_IN_BID", true))
				|| needToControl(project)) {
			CostControlExecuteAction.preToCtrl();
			CostControlExecuteAction.matePriToCtrl();
			
			// Clearing the flag means later toggles while bidding skip the automatic pass unless
			// needToControl still requests it.
			if (project.isInBiding()) {
				projectParam.setBoolParam("FIRST_IN_BID", false);
			}
		}
	}
	
	/**
	 * 在"成本控制"模式下，是否需要自动地根据"预算价 * 工程量"执行一次成本控制
	 * @return
	 */
	private static boolean needToControl(Project project) {
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		if (CollectionUtil.isEmpty(listings)) {
			return true;
		}
		
		// At most 11 listings are inspected: count reaches 11 at the eleventh listing, which is
		// checked before the break. A project whose first control value sits on the twelfth
		// listing still returns true.
		int count = 0;
		for (Listing listing : listings) {
			count++;
			// Values within 1e-7 of zero count as unset, so tiny rounding residues do not block
			// the automatic pass.
			if (Math.abs(listing.getCtrlTotal()) > 0.0000001 || Math.abs(listing.getCtrlPrice()) > 0.0000001) {
				return false;
			}
			if (count > 10) {
				break;
			}
		}
		return true;
	}

	/**
	 * 修改预控锁定状态
	 * @param project 当前项目
	 * @param cheked 是否未锁定（预控）状态
	 */
	public static void changeControlPrice(Project project, boolean cheked) {
		// The project flag and the UI lock state are changed together so both reflect the same
		// locked or editable state.
		project.setControlPriceEditable(cheked);
		CostControlExecuteAction.changeLockState(cheked);
	}

	/**
	 * 修改按招标文件措施费的控制状态
	 * @param project 当前项目
	 * @param cheked 是否启用
	 */
	public static void changeAQWMSGF(Project project, boolean cheked) {
		CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.AQWM, cheked);
		CostControlNBidUtil.changeAQWMSGF(project, cheked);
	}

	/**
	 * 修改按招标文件其它的控制状态
	 * @param project 当前项目
	 * @param cheked 是否启用
	 */
	public static void changeZLJNZGJ(Project project, boolean cheked) {
		CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.QT, cheked);
		CostControlNBidUtil.changeZLJNZGJ(project, cheked);
	}
}
