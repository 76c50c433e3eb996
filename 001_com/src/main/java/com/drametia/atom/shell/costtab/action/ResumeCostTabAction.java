/*
 * Restores the current cost table from the template of the same name in the composite's template
 * combo. The plain name is tried first, then the name with the user-template prefix.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Combo;

/**
 * 恢复费用表action
 *
 */
public class ResumeCostTabAction extends Action {
	
	private FlatCostTabMainComposite costTabMainComposite;//费用表管理容器
	
	public ResumeCostTabAction(FlatCostTabMainComposite costTabMainComposite) {
		super("恢复费用表", ShareIcons.getImageDesc("还原.png"));
		this.costTabMainComposite = costTabMainComposite;
	}

	@Override
	public void run() {
		restoreCostTab();
	}

	/**
	 * 按同名模板恢复当前的费用表
	 */
	private void restoreCostTab() {
		//获取当前费用表对象
		CostTab costTab = costTabMainComposite.getCostTab();
		String costTabName = costTab.getName();
				
		Combo cmbTemplate = costTabMainComposite.getCmbTemplate();
		// indexOf returns -1 when absent; for a table named "A", the combo is searched for "A",
		// then for the prefixed form of "A".
		int ctIndex = cmbTemplate.indexOf(costTabName);
		
		if(ctIndex < 0) {
			costTabName = "{用户模板}" + costTabName;
			ctIndex = cmbTemplate.indexOf(costTabName);
		}
		if(ctIndex < 0) {
			DialogAssistant.openInfomation(String.format("找不到【%s】模板，无法恢复", costTab.getName()));
			return;
		}
		// Passes the matched combo entry, which may carry the prefix, while the not-found message
		// shows the bare name.
		costTabMainComposite.applyNewCostTab(costTabName);
	}

}
