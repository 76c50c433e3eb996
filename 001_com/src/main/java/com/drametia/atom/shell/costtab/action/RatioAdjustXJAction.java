/*
 * Opens AdjustControlDialog on the composite's shell for the composite's current cost item, to
 * adjust limit prices by a ratio.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.dialog.AdjustControlDialog;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;

/**
 * 比例调整限价
 *
 */
public class RatioAdjustXJAction extends Action {
	
	private FlatCostTabMainComposite costTabMainComposite;//费用表管理容器

	public RatioAdjustXJAction(FlatCostTabMainComposite costTabMainComposite) {
		super("比例调整限价", ShareIcons.getImageDesc("adjust_cotrol.png"));
		this.costTabMainComposite = costTabMainComposite;
	}

	@Override
	public void run() {
		// The current item is read at each click, so the dialog follows the composite's selection.
		AdjustControlDialog dialog = 
			new AdjustControlDialog(costTabMainComposite.getShell(), costTabMainComposite.getCostItem());
		dialog.open();
	}
}
