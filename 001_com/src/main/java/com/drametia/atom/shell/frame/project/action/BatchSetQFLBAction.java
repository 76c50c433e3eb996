/*
 * Changes the fee category of the quotas under a unit project, spec listing, unit-cost spec node
 * or caption. It checks the selection, gathers the quotas, and looks up the fee-category option of
 * the project's cost quota under the conditions collected from the selected node. The option's
 * names feed a dialog that applies the change, and the views refresh only when the dialog returns
 * OK.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.quota.qflb.BatchSetQFLBDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;

/**
 * 调整选中节点下定额的取费类别
 * 
 *
 */
public class BatchSetQFLBAction extends ProjectTreeAction {
	
	/**
	 * The same object passed to the superclass is kept here with its concrete type, so the action
	 * can reach getViewCtrl and getShell.
	 */
	private ProjectTreeComposite projectTreeComposite;

    public BatchSetQFLBAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActionGrp) {
        super(prjTreeProvider, prjActionGrp);
        this.projectTreeComposite = prjTreeProvider;
        setText("调整定额取费类别");
    }
    
    @Override
    public void run() {
        CostItem sel = this.projectTreeComposite.getFirstSelectItem();
        // Any other kind of node is rejected with an info message before any quotas are gathered.
        if(!(sel instanceof UnitProject) && !(sel instanceof SpecListing) && !projectTreeComposite.getViewCtrl().isUnitCostSpecNode(sel) && !(sel instanceof Caption)) {
            this.projectTreeComposite.openInformation("需要选择单位工程或者分部工程层次，才能进行批量调整取费类别。");
            return;
        }
        List<? extends BaseItem> bList = null;
        // A Caption uses its related quota children; the other accepted nodes search for Quota
        // items beneath them.
        if (sel instanceof Caption) {
            bList = ((Caption) sel).getRelatedQuotaChildren();
        } else {
            bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
        }
        if (CollectionUtil.isEmpty(bList)) {
            this.projectTreeComposite.openInformation("当前节点下没有定额，无法调整取费类别。");
            return;
        }
        // The root must be a Project, because its cost quota provides the fee-category options.
        IBaseItem root = sel.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<Quota> qList = new ArrayList<>();
        for (BaseItem bItem : bList) {
            qList.add((Quota) bItem);
        }
        // The conditions are accumulated from the selected node into an empty set, so the options
        // offered depend on where in the tree the action runs.
        CondSet cond = new CondSet(null, null);
        sel.getAllCondSet(cond);
        Option condOption = project.getCostQuota().getCondOption("取费类别", cond);
        List<String> qflbList = new ArrayList<>();
        // A missing or empty option, or one that yields no names, ends the action silently.
        if (condOption == null || condOption.subSize() <= 0) {
            return;
        }
        
        condOption.getNameList(qflbList);
        if (qflbList.isEmpty()) {
            return;
        }
        // The last argument is passed as false to the dialog.
        BatchSetQFLBDialog dialog = new BatchSetQFLBDialog(this.projectTreeComposite.getShell(), project, qflbList, qList, false);
        // Views refresh only on OK, so a cancelled dialog triggers no reload.
        if (dialog.open() == Window.OK) {
            // 刷新界面
            this.prjActionGrp.runAction("SELECTCOSTITEM");
            this.prjTreeProvider.getProjectDetailView().refreshAllTabItems();
        }
    }

}
