/*
 * Finds quotas that carry adjustments and opens the undo-adjustment dialog on them, starting
 * either from a ready-made selection list or from a scan of the quotas under one node. Both paths
 * share oepnDialog, and both stop with an information message when there is nothing to undo.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.BatchUndoAdjustDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * 批量换算撤销
 */
public class BatchUndoAdjustAction
{
	/**
	 * 右键批量
	 * 
	 * @param shell
	 * @param adjustQuotas
	 */
	public void undoAdjust(Shell shell, List<Quota> adjustQuotas)
	{
		// An empty or null selection gets a prompt. Its wording also mentions listings unless the
		// active project uses quota pricing; a null project keeps the quota-only wording.
		if (adjustQuotas == null || adjustQuotas.isEmpty())
		{
			Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
			String info = "请选择进行过换算的定额";
			if (project != null && !project.isQuotaPricingType())
			{
				info = "请选择进行过换算的定额或其所在的清单";
			}
			DialogAssistant.openInfomation(info);
			return;
		}
		
		// The selection is passed on unchanged; unlike the node path, it is not filtered by
		// hasAdjusts.
		oepnDialog(shell, adjustQuotas);
	}
	
	/**
	 * 打开弹框
	 * 
	 * @param shell
	 * @param adjustQuotas
	 */
	private void oepnDialog(Shell shell, List<Quota> adjustQuotas)
	{
		BatchUndoAdjustDialog dialog = new BatchUndoAdjustDialog(shell, adjustQuotas);
		dialog.open();
	}
	
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	public void undoAdjust(Shell shell, CostItem costItem)
	{
		if (costItem == null)
		{
			return;
		}
		List<Quota> adjustQuotas = new ArrayList<Quota>();
		List<? extends BaseItem> children =null;
		
		// A caption yields its related quotas, and other nodes are asked for Quota-typed children;
		// the cast below relies on both sources yielding only Quota items.
		if (costItem instanceof Caption) {
			children = ((Caption) costItem).getRelatedQuotaChildren();
		}else {
			Class<?>[] types =new Class<?>[] { Quota.class };
			children = costItem.getChildItemByClass(types, types);
		}
		if (children != null)
		{
			for (BaseItem item : children)
			{
				Quota quota = (Quota) item;
				// Only quotas with recorded adjustments are kept, so a node whose quotas were
				// never adjusted ends at the message below.
				if (quota.hasAdjusts())
				{
					adjustQuotas.add(quota);
				}
			}
		}
		
		if (adjustQuotas.isEmpty())
		{
			DialogAssistant.openInfomation("当前节点下没有经过换算的定额，不能进行撤销。");
			return;
		}
		
		oepnDialog(shell, adjustQuotas);
	}
	
}
