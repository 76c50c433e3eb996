/*
 * Passes the quotas under one node to ListingGridCommonUtil.doBatchDisregardZC as a single
 * labelled batch, taking a caption's related quotas or another node's Quota children.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.speclisting.ListingGridCommonUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 操作 批量主材不计入其他材料费
 */
public class BatchSetZCExcludeQTFAction {

    public void doAdjust(CostItem costItem) {
        if (costItem == null) {
            return;
        }
        List<Quota> children = null;
        if (costItem instanceof Caption) {
            children = ((Caption) costItem).getRelatedQuotaChildren();
        } else {
            children =  costItem.getChildrenByClass(Quota.class);
        }
        // A null node, or a node with no quotas, ends silently without calling the utility.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        //设置主材不计入其他材料费
        ListingGridCommonUtil.doBatchDisregardZC(null, children, "批量设置主材不计入其他材料费");
    }

}
