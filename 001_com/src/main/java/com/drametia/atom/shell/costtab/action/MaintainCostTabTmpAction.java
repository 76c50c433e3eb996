/*
 * Opens the dialog for managing user cost-table templates. It passes the composite's custom table
 * type and the composite itself, both read at each run.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.dialog.CustomizeCostTabMgrDialog;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 管理模板action
 *
 */
public class MaintainCostTabTmpAction extends Action {
	
	private FlatCostTabMainComposite costTabMainComposite;//费用表管理容器
	
	public MaintainCostTabTmpAction(FlatCostTabMainComposite costTabMainComposite) {
		// The icon is loaded from this plugin's own icons folder, not from the shared icon set.
		super("管理模板", ImageDescriptor.createFromImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/configure.png")));
		this.costTabMainComposite = costTabMainComposite;
		setToolTipText("管理用户模板");
	}

	@Override
	public void run() {

		CustomizeCostTabMgrDialog dialog = new CustomizeCostTabMgrDialog(ShellUtils.getActiveShell(),
				costTabMainComposite.getCustomTabType(), costTabMainComposite);
		dialog.open();
	}
	
	
}
