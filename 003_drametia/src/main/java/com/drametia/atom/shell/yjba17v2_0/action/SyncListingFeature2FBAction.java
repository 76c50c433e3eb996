/*
 * Copies listing features up to the section level of a project. A unit-cost project is walked per
 * group listing, and YJBASynFeatureUtil.synFeature is called on each item that CalcUtil.getItems
 * returns for level argument 0. Any other project passes each specialty listing to the same sync
 * call directly.
 */
package com.drametia.atom.shell.yjba17v2_0.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.yjba17v2_0.YJBAProjectDataviewer;
import com.drametia.atom.shell.yjba17v2_0.YJBASynFeatureUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 同步清单特征到分部
 *
 */
public class SyncListingFeature2FBAction extends YJBAProjectAction{

    /**
     * @param yjbaDataviewer
     * @param text
     */
    public SyncListingFeature2FBAction(YJBAProjectDataviewer yjbaDataviewer,
                                             String text) {
        super(yjbaDataviewer,text);
    }

    @SuppressWarnings("unchecked")
    public void run(Project project) {
        if(project.isUnitCost()) {
            //按层遍历
            List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
            // A unit-cost project with no group listings has nothing to sync.
            if (CollectionUtil.isEmpty(grps)) return;

            for (GrpListing grpListing : grps) {
                List<CostItem> levItems = CalcUtil.getItems(grpListing, 0);
                // A group without items is skipped so the remaining groups are still synced.
                if (CollectionUtil.isEmpty(levItems)) continue;

                for (CostItem cItem : levItems) {
                    YJBASynFeatureUtil.synFeature(cItem);
                }
            }
        }else{
            // Non-unit-cost projects are synced at the specialty listing itself rather than at
            // items inside it.
            List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
            if(CollectionUtil.isEmpty(specs)) return;

            for(SpecListing specListing :specs){
                YJBASynFeatureUtil.synFeature(specListing);
            }
        }
    }
}
