/*
 * Opens a fee-summary dialog chosen by the type of the first selected tree item. A StepCost,
 * GrpListing or Caption opens ListingQuotaFeeTotalDialog on its listings, or shows a message when
 * it has none. Every other selection, null included since it fails all instanceof tests, opens
 * SumFeeDialog on the item. The class extends Action directly and reads the selection through its
 * provider.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.dialog.SumFeeDialog;
import com.drametia.atom.shell.speclisting.ListingQuotaFeeTotalDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class SumFeeTotalAction extends Action {
	
	private IProjectTreeCompositeProvider projectTreeComposite;

	public SumFeeTotalAction(IProjectTreeCompositeProvider prjTreeProvider) 
	{
		super("费用汇总");
		this.projectTreeComposite = prjTreeProvider;
	}
	
	public void run() 
	{
		CostItem sel = this.projectTreeComposite.getFirstSelectItem();
		if(sel instanceof StepCost || sel instanceof GrpListing || sel instanceof Caption)
		{
			// Child listings are gathered first. For a Caption they are then replaced by its
			// related listings, so a Caption never uses the child search result.
			List<Listing> listings = sel.getChildrenByClass(Listing.class);
			if(sel instanceof Caption)
			{
				listings = ((Caption)sel).getRelatedListing();
			}
			if(CollectionUtil.isEmpty(listings))
			{
				DialogAssistant.openInfomation("该节点下没有需要汇总的的清单或定额");
				return;
			}
			// The return keeps these three node types from also reaching SumFeeDialog.
			new ListingQuotaFeeTotalDialog(ShellUtils.getActiveShell(),listings,new ArrayList<>()).open();
			return;
		}
		new SumFeeDialog(ShellUtils.getActiveShell(), sel).open();
	}
}
