/*
 * Opens the single-project index analysis dialog for the whole project and a list of sub-projects.
 * A selected Project contributes all of its SubProject children, and a selected SubProject
 * contributes itself.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.CTabItem.projecttree.SubProjectIndexAnalysisDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         导出经济指标
 */
public class ExportJJZBAction extends ProjectTreeAction {

    public ExportJJZBAction(ProjectTreeComposite prjTreeProvider) {
        super(prjTreeProvider);
        setText("导出单项工程指标分析");
    }

    @Override
    public void run() {
        CostItem costItem = this.prjTreeProvider.getFirstSelectItem();
        if (costItem == null) {
            return;
        }
        List<SubProject> subPrjs = new ArrayList<SubProject>();
        // A project with no SubProject children stops with a notice instead of opening an empty
        // dialog.
        if (costItem instanceof Project) {
            List<BaseItem> baseItems = costItem.getChildItemByClass(new Class[] { SubProject.class });
            if (CollectionUtil.isEmpty(baseItems)) {
                DialogAssistant.openInfomation("当前工程无单项工程，无法导出指标数据。");
                return;
            }
            for (BaseItem baseItem : baseItems) {
                subPrjs.add((SubProject) baseItem);
            }
        }

        // Any selection other than Project or SubProject leaves the list empty, and the dialog
        // still opens with it.
        if (costItem instanceof SubProject) {
            subPrjs.add((SubProject) costItem);
        }
        // The dialog always gets the tree's project, whatever item is selected.
        SubProjectIndexAnalysisDialog dialog = new SubProjectIndexAnalysisDialog(ShellUtils.getActiveShell(), this.prjTreeProvider.getProject(),
                subPrjs);
        dialog.open();
    }
}
