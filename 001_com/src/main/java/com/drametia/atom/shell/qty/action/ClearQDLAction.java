/*
 * A JFace action that gathers a set of quotas and wraps one QuotaQDL2ListingQtyCommond per quota
 * into a single undoable macro. It then recalculates the project and refreshes the tree. The
 * quotas come from ownerItem when it is set, otherwise from selItems, so ownerItem wins whenever
 * both are present. Each constructor fills one source, and the setters can supply the others
 * before run is invoked.
 */
package com.drametia.atom.shell.qty.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.qty.command.QuotaQDL2ListingQtyCommond;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class ClearQDLAction extends Action {
	private CostItem ownerItem;//所属的节点
	private List<Quota> selItems;//选中的定额
	/**
	 * Set only by the first constructor; when it stays null, run skips the tree refresh.
	 */
	private ProjectTreeComposite projectTreeComposite;

	
	public ClearQDLAction(ProjectTreeComposite projectTreeComposite) {
		this.projectTreeComposite = projectTreeComposite;
		setText("计算式QDL转换为清单量(&Q)"); //$NON-NLS-1$
	}
	
	public ClearQDLAction(CostItem ownCostItem) {
		this.ownerItem = ownCostItem;
		setText("计算式QDL转换为清单量(&Q)"); //$NON-NLS-1$
	}
	public ClearQDLAction(List<Quota> selItems) {
		this.selItems = selItems;
		setText("计算式QDL转换为清单量(&Q)"); //$NON-NLS-1$
	}
	public void setOwnerItem(CostItem ownerItem) {
		this.ownerItem = ownerItem;
	}

	public void setSelItems(List<Quota> selItems) {
		this.selItems = selItems;
	}

	@Override
	public void run() {
		List<Quota> quotas=new ArrayList<>();
		// A Caption supplies its related quotas, while any other item supplies its direct Quota
		// children.
		if(ownerItem!=null) {
			if( ownerItem instanceof Caption) {
				quotas=((Caption)ownerItem).getRelatedQuotaChildren();
			}else {
					quotas=ownerItem.getChildrenByClass(Quota.class);
			}
		}else if( !CollectionUtil.isEmpty(selItems) ) {
			 quotas=selItems;
		}
		// With nothing to convert, no macro is recorded and no recalculation runs.
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		// After the macro, only the first quota's root is cast to Project and recalculated, so the
		// batch is expected to share one project root.
		clearQDL(quotas);
		//重新计算并刷新树节点
		((Project)quotas.get(0).getRoot()).calc();
		if(projectTreeComposite!=null) {
			projectTreeComposite.refreshCurTabItem();
		}
	}
	private void clearQDL(List<Quota> quotas) {
		QuotaQDL2ListingQtyCommond command;
		List<UndoableCommand> commands=new ArrayList<>();
		for(Quota quota:quotas) {
			command=new QuotaQDL2ListingQtyCommond();
			command.initialize(quota, "qty.expr", null); //$NON-NLS-1$
			commands.add(command);
		}
		// The commands are only collected in the loop and none runs before this call. They execute
		// together as one macro, so a single undo reverts every quota.
		executeAsMacro("调整定额计算式QDL转换为清单量",commands.toArray(new UndoableCommand[0])); //$NON-NLS-1$
	}
	
	/**
	 * Hands the batch to the CommandHistoryManager singleton under one description and returns its
	 * Result unchanged.
	 */
	public Result executeAsMacro(String description, UndoableCommand... commands){
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}
}
