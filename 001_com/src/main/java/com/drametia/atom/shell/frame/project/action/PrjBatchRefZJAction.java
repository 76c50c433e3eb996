/*
 * Collects the coded Listings under the selected tree nodes, opens BatchZJDialog on them, then
 * refreshes the current tab. A Project in the selection overrides the rest: only the Listings
 * under the first such Project are taken. The dialog's externalFirst flag is true exactly in that
 * case.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.speclisting.zj.BatchZJDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrjBatchRefZJAction extends ProjectTreeAction {

    public PrjBatchRefZJAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setImageDescriptor(ShareIcons.getImageDesc(getClass(), "icons/数据引用.png"));
        setToolTipText("批量引用组价");
    }

    @Override
    public void run() {
        List<CostItem> selectCostItmes = prjTreeProvider.getSelectCostItmes();
        // An empty selection is reported instead of opening the dialog.
        if (CollectionUtil.isEmpty(selectCostItmes)) {
            DialogAssistant.openInfomation("请选择需要引用组价的工程节点。");
            return;
        }

        // findFirst keeps only the first Project when several are selected.
        CostItem cProject = selectCostItmes.stream().filter(c -> c instanceof Project).findFirst().orElse(null);
        boolean externalFirst = cProject != null;

        List<Listing> listings = new ArrayList<>();
        if (cProject != null) {
            listings.addAll(cProject.getChildrenByClass(Listing.class));
        } else {
            // Without a Project, Caption nodes add their related listings and other nodes add the
            // Listings beneath them. The contains checks keep each listing once even when selected
            // nodes overlap.
            selectCostItmes.forEach(c -> {
                if (c instanceof Caption) {
                    ((Caption) c).getRelatedListing().forEach(s -> {
                        if (!listings.contains(s)) {
                            listings.add(s);
                        }
                    });
                } else {
                    // 选择的工程节点
                    c.getChildrenByClass(Listing.class).forEach(s -> {
                        if (!listings.contains(s)) {
                            listings.add(s);
                        }
                    });
                }
            });
        }

        // Listings with a null or empty code are dropped. If none remain, the user is told to pick
        // listings.
        List<Listing> procListings = listings.stream().filter(l -> !StringUtil.isStringEmptyOrNull(l.getCode())).collect(Collectors.toList());

        if (CollectionUtil.isEmpty(procListings)) {
            DialogAssistant.openInfomation("请选择需要引用组价的清单。");
            return;
        }
        new BatchZJDialog(ShellUtils.getActiveShell(), procListings, externalFirst).open();
        // The tab is refreshed after open returns.
        prjTreeProvider.refreshCurTabItem();
    }
}
