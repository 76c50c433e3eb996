/*
 * Project action that sets one indicator template name on a batch of selected cost items.
 * run(Project, List) requires all items to share one runtime class. It then splits the names of
 * the system engineering features for that level into template options and writes the chosen value
 * into each item's zbTempName through the data viewer. The no-argument run does nothing.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.shell.yjba17v2_0.BatchSetZBTempDialog;
import com.drametia.atom.shell.yjba17v2_0.YJBAProjectDataviewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;

/**
 * 批量设置指标模板
 */
public class BatchSetZBTempAction extends YJBAProjectAction {

    public BatchSetZBTempAction(YJBAProjectDataviewer yjbaDataViewer, String text) {
        super(yjbaDataViewer, text);
    }

    public void run() {

    }

    /**
     * Requires a non-empty list because of get(0); the caller checks this first. Classes are
     * compared exactly, so a subclass and its parent class count as different.
     */
    private boolean isSameTypeItem(List<CostItem> selDatas) {
        Class<? extends CostItem> firstCls = selDatas.get(0).getClass();
        for (CostItem costItem : selDatas) {
            if (costItem.getClass() != firstCls)
                return false;
        }
        return true;
    }

    public void run(Project project, List<CostItem> selDatas) {
        if(CollectionUtil.isEmpty(selDatas)) return;

        if(!isSameTypeItem(selDatas)){
            DialogAssistant.openInfomation("请选择相同层次的节点");
            return;
        }

        CostItem cItem = selDatas.get(0);
        // Project nodes have no template to set, so the action stops silently.
        if(cItem instanceof Project) return;

        List<GCTZ> fbTZs = YJBAHelper.getSysGCTZs(YJBAHelper.getLevName(cItem));
        if(CollectionUtil.isEmpty(fbTZs)) return;

        //从系统工程特征中获取已有的模板名称
        List<String> opts = CollectionUtil.getFieldList(fbTZs,"name",String.class);
        if(CollectionUtil.isEmpty(opts)) return;

        List<String> allTZTemps = new ArrayList<>();
        for(String tzTemp : opts){
            // A feature name may hold several comma-separated templates: "a,b" adds two options.
            // Duplicates across features are kept.
            String[] splitNames = tzTemp.split("\\,");
            allTZTemps.addAll(CollectionUtil.asList(splitNames));
        }

        // The first item's current full template name is passed to the dialog as its starting
        // value, together with the "." argument.
        String tempName = YJBAHelper.getFullTemplateName(cItem);

        BatchSetZBTempDialog optDialog = new BatchSetZBTempDialog(ShellUtils.getActiveShell(), allTZTemps,tempName,".");
        if(optDialog.open() != Dialog.OK) return;
        String selValue = optDialog.getValue();

        for(CostItem costItem : selDatas){
            // Each item is written through the data viewer, not directly on the item, with the
            // same selected value.
            projectDataViewer.setFieldValue(costItem,"zbTempName",selValue);
        }

    }
}
