/*
 * Opens the project's precision settings and, when the user confirms, refreshes the views that
 * depend on them. A global boolean parameter picks between the tabbed PrecisionDialog and the
 * ParamConfigWirzadDialog, both opened on the active project. After OK, equipment tabs are
 * switched to a fresh provider if the dialog reports that this is needed, and then the focused tab
 * is refreshed.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.EquipmentCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.precision.ParamConfigWirzadDialog;
import com.drametia.atom.shell.project.precision.PrecisionDialog;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class PrecisionSetterAction implements IWorkbenchWindowActionDelegate {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		// true selects the tabbed dialog and false the wizard dialog, which is a PrecisionDialog
		// subtype since it is assigned to the same variable.
		boolean isTabFolder =GlobalParams.getParams().getBoolParam("MAIN_PARAM_SETTING_STYLE", true);
		Project project=ProjectViewUtils.getActiveProject();
		PrecisionDialog precisionDialog=null;
		if(isTabFolder) {
			precisionDialog=new PrecisionDialog(Display.getCurrent().getActiveShell(), project);
		}else {
			precisionDialog= new ParamConfigWirzadDialog(Display.getCurrent().getActiveShell(), project);
		}
		
		// Any return code other than OK leaves everything as is; only OK triggers the refreshes,
		// equipment tabs first and the focused tab after.
		if(precisionDialog.open()==Window.OK) {
			refreshEquipmentComposite(precisionDialog);
			//精度位数变更影响计算精度，刷新当前页签
			ProjectViewUtils.refreshFocusTabItem();
		}
		
	}
	/**
	 * 如果设备清单列表单位精度与之前不一致，则刷新list提供者数据。
	 * @param precisionDialog
	 */
	private void refreshEquipmentComposite(PrecisionDialog precisionDialog) {
		// The dialog decides whether the equipment lists need refreshing; when it says no, the
		// tabs are left alone.
		boolean needRefreshEquip= precisionDialog.isNeedRefreshEquip();
		if(needRefreshEquip) {
			ProjectDetailView detailView=ProjectViewUtils.getActiveProjectDetailView();
			if(detailView == null) {
				return;
			}
			CTabItem[] tabItems = detailView.getTabItems();
			if(CollectionUtil.isEmpty(tabItems)) {
				return;
			}
			// Every equipment tab in the detail view is switched, not just the focused one; a
			// missing view or an empty tab array ends the method early.
			for(CTabItem cTabItem: tabItems) {
				if(cTabItem instanceof EquipmentCTabItem) {
					EquipmentCTabItem item=(EquipmentCTabItem)cTabItem;
					item.switchProviderToolItem();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
