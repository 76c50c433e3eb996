/*
 * Base action for the flat cost tab grid: it holds the main composite it acts on, which is
 * supplied through setCostTabComposite, and its run does nothing unless a subclass overrides it.
 */
package com.drametia.atom.shell.costtab.gridaction;

import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.basic.ui.action.HAction;

public class FlatCostTabAction extends HAction {
	
	protected FlatCostTabMainComposite costTabComposite;

	public FlatCostTabAction(){
		super("");
	}
	
	public void run() {
	}

	public FlatCostTabMainComposite getCostTabComposite() {
		return costTabComposite;
	}

	public void setCostTabComposite(FlatCostTabMainComposite costTabComposite) {
		this.costTabComposite = costTabComposite;
	}

}
