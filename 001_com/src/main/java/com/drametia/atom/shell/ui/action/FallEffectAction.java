/*
 * Runs the fall-effect (降效) command on the quotas selected in the focused grouped listing tab of
 * the active project detail view. The selected quotas are grouped by spec code, and group sorts
 * are looked up for those groups. Both maps then go to FallEffectDialog, which also gets the tab
 * as a refresh target when the tab supports it.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.falleffective.FallEffectDialog;
import com.drametia.atom.shell.falleffective.FallEffectUtils;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class FallEffectAction implements IWorkbenchWindowActionDelegate {
    public FallEffectAction() {
	}

	public void run(IAction action) {
		// Nothing happens when there is no active project detail view or when its focused tab is
		// not a grouped listing tab, and no message is shown in either case.
		ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
		if (projectTreeView == null) {
			return;
		}

		CTabItem focusTabItem = projectTreeView.getFocusTabItem();
		if (!(focusTabItem instanceof GrpListingCTabItem)) {
			return;
		}
		GrpListingCTabItem grpListingCTabItem = (GrpListingCTabItem) focusTabItem;
		GrpListingComposite grpListingComposite = grpListingCTabItem.getGrpListingComposite();
		List<Quota> lstBaseItems = grpListingComposite.getListingGridComposite().getSelectQuotas();
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// A null or empty selection stops here with a prompt asking the user to pick quotas.
		if (lstBaseItems == null || lstBaseItems.isEmpty()) {
			DialogAssistant.openInfomation("请选择需要执行降效的定额！");
			return;
		}
		Map<String, List<Quota>> specQuotas = QuotaAssistantUtil.separateQuotaBySpecCode(lstBaseItems);
		Map<String, List<JXConGroupSort>> specGroupSorts =  FallEffectUtils.queryGroupSorts(
				specQuotas);
		
		// The dialog needs entries in both maps, so if either is empty the user is told the
		// selection cannot take the fall effect.
		if (specQuotas.isEmpty() || specGroupSorts.isEmpty()) {
			DialogAssistant.openInfomation("所选定额不能执行降效！");
			return;
		}
		FallEffectDialog fallEffectDialog  = new FallEffectDialog(shell,
				specQuotas, specGroupSorts);
		// Only a tab that implements IViewNeedRefresh is wired in as the dialog's refresh target.
		if(grpListingCTabItem instanceof IViewNeedRefresh) {
			fallEffectDialog.setViewNeedRefresh((IViewNeedRefresh)grpListingCTabItem);
		}
		fallEffectDialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}
}
