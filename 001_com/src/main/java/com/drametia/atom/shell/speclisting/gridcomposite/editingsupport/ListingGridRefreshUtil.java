/*
 * Decides which rows of the listing tree to refresh after an edit. refreshGrid gathers the quotas
 * returned by getRefQuotas, either for the edited quota or for the quota children of an edited
 * listing or caption. For the item and for each gathered quota it then walks up the owner chain,
 * using one of two walks chosen by the pricing type. The collected rows are refreshed one by one,
 * and the whole tree is refreshed only when nothing was collected.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 清单模块的表格刷新工具类
 *
 */
public class ListingGridRefreshUtil {

    public static void refreshGrid(BaseItem refreshItem, GridTreeViewer gridTreeViewer, boolean isQuotaPricingType){
        //如果是清单，需要找出该清单下的所有的定额，
        //当某个定额引用了另外一个定额,此时只刷新当前项和其父代
        //而由于该定额的变动对其他定额或者清单的影响，应该找出引用了改变定额引用的其他定额，
        Set<Quota> refQuotas = new HashSet<Quota>();
        if(refreshItem instanceof Listing){
            Listing listing = (Listing)refreshItem;
            if(listing.hasChildren()){
                for(BaseItem item : listing.getChildren()){
                    if(item instanceof Quota){
                        Quota quota = (Quota)item;
                        List<Quota> refQuota = quota.getRefQuotas();
                        if (!CollectionUtil.isEmpty(refQuota)) {
                            refQuotas.addAll(refQuota);
                        }
                    }
                }
            }
        }else if(refreshItem instanceof Quota){
            Quota quota = (Quota)refreshItem;
            if(!CollectionUtil.isEmpty(quota.getRefQuotas())){
                refQuotas.addAll(quota.getRefQuotas());
            }
        }else if(refreshItem instanceof Caption){
            //如果是专业，找出所有定额，如果存在引用其他定额，加入到refQuotas集合
            Caption cap = (Caption)refreshItem;
            List<Quota> quotas = cap.getRelatedQuotaChildren();
            if(!CollectionUtil.isEmpty(quotas)){
                for(Quota q: quotas){
                    List<Quota> refQuota = q.getRefQuotas();
                    if(!CollectionUtil.isEmpty(refQuota)){
                        refQuotas.addAll(refQuota);
                    }
                }
            }
        }

        // Items that are not a listing, quota or caption contribute no referenced quotas. The set
        // drops shared ancestors: two quotas under one listing add that listing once.
        Set<BaseItem> refreshItems = new HashSet<BaseItem>();

        // The edited item is cast to CostItem, so callers must pass a CostItem.
        if(isQuotaPricingType){
            //计价方式为定额记录父数据
            refreshItems.addAll(getRefreshItemsDEJJPrj((CostItem)refreshItem, gridTreeViewer));
            for(Quota q: refQuotas){
                refreshItems.addAll(getRefreshItemsDEJJPrj(q,  gridTreeViewer));
            }
        }else{
            //计价方式为清单记录父数据
            refreshItems.addAll(getRefreshItemsQDJJPrj((CostItem)refreshItem, gridTreeViewer));
            for(Quota q: refQuotas){
                refreshItems.addAll(getRefreshItemsQDJJPrj(q,  gridTreeViewer));
            }
        }

        // The set can be empty only in the non-quota-priced walk, when a quota's first owner is
        // null or the grid input and no referenced quota adds rows. In that case the whole tree is
        // refreshed.
        if(!refreshItems.isEmpty()){
            for(BaseItem baseItem : refreshItems){
                gridTreeViewer.refresh(baseItem);
            }
        }else{
            gridTreeViewer.refresh();
        }
    }

    /**
     * 定额计价的刷新项目
     *
     * @param modifyItem
     * @return
     */
    @SuppressWarnings("rawtypes")
    private static Set<BaseItem> getRefreshItemsDEJJPrj(CostItem modifyItem, GridTreeViewer gridTreeViewer) {
        // The grid input is the tree root, and the walk stops before it, so the root itself is
        // never refreshed on its own.
        Object gridInput = gridTreeViewer.getInput();

        BaseItem refreshItem = modifyItem;
        Set<BaseItem> refreshItems = new HashSet<BaseItem>();
        refreshItems.add(refreshItem);

        // A caption refreshes only itself. Otherwise owners come from getLogicOwner when the item
        // provides it, a quota without it falls back to its own caption, and any other item ends
        // the walk. Example: an item whose logic owners are A and then the grid input yields
        // {item, A}.
        if (!(refreshItem instanceof Caption)) {
            while (refreshItem != null) {
                BaseItem logicOwner = null;
                if (refreshItem instanceof IBaseItemLevelProvider) {
                    logicOwner = ((IBaseItemLevelProvider) refreshItem).getLogicOwner();
                }else {
                    if(refreshItem instanceof Quota){
                        logicOwner=((Quota)refreshItem).getOwnCaption();
                    }
                }
                if (logicOwner == null || logicOwner == gridInput) {
                    break;
                }

                refreshItem = logicOwner;

                refreshItems.add(logicOwner);
            }
        }

        return refreshItems;
    }

    /**
     * 清单计价需要刷新的项目
     *
     * @param modifyItem
     * @return
     */
    @SuppressWarnings("rawtypes")
    private static Set<BaseItem> getRefreshItemsQDJJPrj(CostItem modifyItem, GridTreeViewer gridTreeViewer) {
        Object gridInput = gridTreeViewer.getInput();

        BaseItem refreshItem = modifyItem;
        Set<BaseItem> refreshItems = new HashSet<BaseItem>();
        // Unlike the quota-priced walk, an edited quota is not refreshed itself, only its owners.
        // Here owners fall back to getOwner when no logic owner is provided.
        if(!(modifyItem instanceof Quota)){
            refreshItems.add(refreshItem);
        }

        if (!(refreshItem instanceof Caption)) {
            while (refreshItem != null) {
                BaseItem logicOwner = null;
                if (refreshItem instanceof IBaseItemLevelProvider) {
                    logicOwner = ((IBaseItemLevelProvider) refreshItem).getLogicOwner();
                } else {
                    logicOwner = (BaseItem) refreshItem.getOwner();
                }
                if (logicOwner == null || logicOwner == gridInput) {
                    break;
                }

                refreshItem = logicOwner;

                refreshItems.add(logicOwner);
            }
        }

        return refreshItems;
    }
}
