/*
 * Removes concrete adjustment fees from quotas on top of the generic delete dialog. The quota list
 * is narrowed in place to quotas that carry concrete fee references. On confirmation the delete
 * command runs, the view is refreshed, and the dialog closes with OK.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.DeleteConcreteFeeCommand;
import com.drametia.atom.shell.falleffective.DelFallEffectDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**  
* 功能: 删除混凝土调整费对话框<br>
*/
public class DelConcreteFeeDialog extends DelFallEffectDialog {

	public DelConcreteFeeDialog(Shell parentShell, CostItem curSelectItem) {
		super(parentShell, curSelectItem);
	}
	
	@Override
	protected void filterNoFallEffect(List<Quota> quotas) {
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		
		// Iterator.remove drops quotas that have no referenced concrete fee quotas, without
		// breaking the loop.
		for(Iterator<Quota> iterator = quotas.iterator(); iterator.hasNext();) {
			Quota quota = iterator.next();
			if(CollectionUtil.isEmpty(quota.getHNTRefQuotas())) {
				iterator.remove();
			}
		}
	}
	
    @Override
    protected void okPressed() {
    	List<Quota> quotas = getSelectQuotas();
    	if(CollectionUtil.isEmpty(quotas)) {
    		DialogAssistant.openInfomation("无定额可执行删除混凝土调整费。");
    		return;
    	}
    	// If the user declines, the dialog stays open with its selection. Only a confirmed delete
    	// sets OK and closes.
    	if(DialogAssistant.openConfirm("确定要删除所选定额的混凝土调整费？")) {
    		execute(new DeleteConcreteFeeCommand(quotas));
    		refreshView();
    		setReturnCode(Dialog.OK);
    		close();
    	}
    }
    
    @Override
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("删除混凝土调整费");
    }

}
