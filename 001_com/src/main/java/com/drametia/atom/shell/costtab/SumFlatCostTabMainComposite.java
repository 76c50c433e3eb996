/*
 * A flat cost-tab page that adds a resume action and then an assign-all action after the
 * superclass toolbar actions; it has no other behavior of its own.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.shell.costtab.action.AssignAllCostTabAction;
import com.drametia.atom.shell.costtab.action.ResumeCostTabAction;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;

public class SumFlatCostTabMainComposite extends FlatCostTabMainComposite {
	
	public SumFlatCostTabMainComposite(Composite parent, Class<?> usingClass, int style) {
		super(parent, usingClass, style);
	}

	public SumFlatCostTabMainComposite(Composite parent, int style) {
		super(parent, style);
	}

	public SumFlatCostTabMainComposite(Composite parent, String schemeName) {
		super(parent, schemeName);
	}

	@Override
	protected void addToolBarAction(ToolBarManager tbMgr) {
		super.addToolBarAction(tbMgr);

		ResumeCostTabAction resumeAction = new ResumeCostTabAction(this);
		addAction2Manager(tbMgr, resumeAction);
		
		
		createAssignAction(tbMgr);
	}

	/**
	 * Kept separate so a subclass can override it to change or leave out the assign-all action,
	 * while the resume action is still added.
	 */
	protected void createAssignAction(ToolBarManager tbMgr) {
		AssignAllCostTabAction assignAction = new AssignAllCostTabAction(this);
		addAction2Manager(tbMgr, assignAction);
	}
	
	
}
