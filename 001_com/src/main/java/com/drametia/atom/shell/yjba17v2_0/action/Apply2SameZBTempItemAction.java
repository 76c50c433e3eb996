/*
 * Finds other cost items in the selected item's project that use the same template name, and opens
 * a dialog listing them. run gathers matches with collectMatchItems. For a Caption it searches the
 * items of every GrpListing in the project; for anything else it searches all project children of
 * exactly the same runtime class. sameZBTmpItems compares names from YJBAHelper.getTempName, and
 * getItemAndOwner adds each match together with its chain of CostItem owners. If nothing matches,
 * an info message replaces the dialog.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.yjba17v2_0.YJBAProjectDataviewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

public class Apply2SameZBTempItemAction extends YJBAProjectAction {
	public Apply2SameZBTempItemAction(YJBAProjectDataviewer yjbaDataViewer, String text) {
		super(yjbaDataViewer, text);
	}

	@Override
	public void run() {
	}

	public void run(Project project, CostItem selData) {
		Set<CostItem> matchItems = new HashSet<CostItem>();
		collectMatchItems(selData, matchItems);
		
		// This is an exact class comparison, so only a plain UnitProject gets the first label;
		// every other class gets the second.
		String type = selData.getClass() == UnitProject.class ? "单位工程" : "分部工程";
		if (CollectionUtil.isEmpty(matchItems)) {
			DialogAssistant.openInfomation("没有相同模板的" + type);
			return;
		}
		
		Apply2SameZBTempItemDialog dialog = new Apply2SameZBTempItemDialog(Display.getDefault().getActiveShell(), selData, matchItems);
		dialog.open();
	}
	
	private void collectMatchItems(CostItem selData,Set<CostItem> matchItems) {
		IBaseItem root = selData.getRoot();
		if(!(root instanceof Project)) {
			return;
		}
		
		Project project = (Project) root;
		
		// Captions are compared against the items of every GrpListing in the project rather than
		// against children of their own class.
		if (selData instanceof Caption) {
			List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
			if(CollectionUtil.isEmpty(grps)) {
				return ;
			}
			
			for (GrpListing grpListing : grps) {
				sameZBTmpItems(selData, CalcUtil.getItems(grpListing, 0), matchItems);			
			}
			return;
		}
		
		// The runtime class is used, so only items of the very same type as the selection are
		// candidates.
		List<? extends CostItem> allTypeItems = project.getChildrenByClass(selData.getClass());
		if (CollectionUtil.isEmpty(allTypeItems)) {
			return ;
		}
		
		sameZBTmpItems(selData, allTypeItems, matchItems);
	}
	
	public void sameZBTmpItems(CostItem selData, List<? extends CostItem> allTypeItems, Set<CostItem> matchItems) {
		if (CollectionUtil.isEmpty(allTypeItems)) {
			return ;
		}
		
		String srcZBTmpName = YJBAHelper.getTempName(selData); //当前模板名称
		String curZBTmpName = null;
		for (CostItem cItem : allTypeItems) {
			// Identity check: the selected item is never offered as a target for itself.
			if (cItem == selData) {
				continue;
			}
			
			curZBTmpName = YJBAHelper.getTempName(cItem); //其他模板名称
			if(StringUtil.sameStr(srcZBTmpName, curZBTmpName)) {
				getItemAndOwner(cItem, matchItems, selData);
			}
		}
	}
	
	private void getItemAndOwner(CostItem cItem, Set<CostItem> matchItems, CostItem selData) {
		if(cItem == selData) {
			return;
		}
		
		matchItems.add(cItem);
		
		IBaseItem owner = cItem.getOwner();
		// Owners are added as well because the dialog filter hides any element outside this set,
		// and a hidden parent would hide the match beneath it.
		while (owner != null && owner instanceof CostItem) {
			// If an owner is already present, its ancestors were added by an earlier match, so the
			// walk stops there and does not repeat the shared chain.
			if(matchItems.contains(owner)) {
				return;
			}
			else {
				matchItems.add((CostItem) owner);
				owner = owner.getOwner();
			}
		}	
	}
}
