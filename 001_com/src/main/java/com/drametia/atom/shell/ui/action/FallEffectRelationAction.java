/*
 * Lets the user edit the relation settings of the one focused quota in a grouped listing tab
 * through FallEffectRelationDialog. After the dialog is confirmed, a quota that the dialog reports
 * as not a main quota has its auto-summary flag set by a QuotaSetAutoSumCommand. The listing grid
 * is then refreshed and its observers are notified.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.QuotaSetAutoSumCommand;
import com.drametia.atom.shell.falleffective.FallEffectRelationDialog;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class FallEffectRelationAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if(view == null) {
			return;
		}
		CTabItem focusTabItem = view.getFocusTabItem();
		if(!(focusTabItem instanceof GrpListingCTabItem)) {
			return;
		}
		
		GrpListingCTabItem grpListingCTabItem = (GrpListingCTabItem)focusTabItem;
		GrpListingComposite grpListingComposite = grpListingCTabItem.getGrpListingComposite();
		
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		// Only the quota with focus is used, not a multi-selection, and with no focused quota the
		// user is asked to pick one.
		Quota focusQuota = grpListingComposite.getListingGridComposite().getFocusQuota();
		if(focusQuota != null) {
			List<Quota> lstRefQuota = focusQuota.getRefQuotas();
			List<Quota> lstMainQuota = focusQuota.getMainQuotas();
			// A quota whose referenced-quota list and main-quota list are both non-null is left
			// alone without a message, so the dialog only opens when exactly one of the two lists
			// is non-null.
			if(lstRefQuota != null && lstMainQuota != null) {
				return;
			}
			if(lstRefQuota == null && lstMainQuota == null) {
				DialogAssistant.openInfomation("定额：" + focusQuota.getCode() + " 没有引用任何定额，也没有被任何定额引用!");
				return;
			}
			
			FallEffectRelationDialog relationDialog = new FallEffectRelationDialog(shell, focusQuota);
			// Cancelling the dialog, or confirming it for a main quota, changes nothing here.
			if(relationDialog.open() == Window.OK) {
				if(!relationDialog.isMainQuota()) {
					// The command runs through the dialog's execute before the grid refresh, so
					// the refreshed rows and the notified observers see the new auto-summary
					// state.
					relationDialog.execute(new QuotaSetAutoSumCommand(focusQuota, relationDialog.isAutoSummary()));
					
					ListingGridComposite listingGridComposite = grpListingComposite.getListingGridComposite();
					GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
					GridUtil.refreshGrid(gridTreeViewer);
					listingGridComposite.updateObservers();
				}
			}			
		}else {
			DialogAssistant.openInfomation("请选择一条定额!");
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
