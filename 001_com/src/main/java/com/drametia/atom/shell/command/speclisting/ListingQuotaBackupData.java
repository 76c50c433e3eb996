/*
 * Snapshots one listing or quota so it can be put back later: its owner, its index under that
 * owner, the live object, a clone, and the fall-effect links between main and reference quotas.
 * All capture happens in the constructor, so the snapshot shows the item as it was when the object
 * was built. The getters then pass the stored values to the undo and redo helpers that rebuild the
 * tree. For a listing, the quota links of every child are captured as well.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListingQuotaBackupData {
    /**
     * 父节点
     */
    private BaseItem parent;
    /**
     * 在父节点的位置
     */
    private int pos;
    /**
     * 备份的对象
     */
    private BaseItem target;
    /**
     * 对象的备份
     */
    private BaseItem backupItem;

    /**
     * 主定额相关的ref关系
     */
    private Map<Quota,List<Quota>> mainQuotasMaps;
    /**
     * 参考定额相关的主定额关系
     */
    private Map<Quota,List<Quota>> refQuotaMaps;

    /**
     * 定额联动选项备份
     */
    private Map<Quota,String> optionMaps = new HashMap<>();
    /**
     * 引用定额超额控制备份
     */
    private Map<Quota,Boolean> refQuotaAutoSumMaps;


    /**
     * The item must have an owner, because the owner is used at once to find the item's index. pos
     * is that index at construction time, so restoring at pos assumes the siblings are still in
     * the same order.
     */
    public ListingQuotaBackupData(BaseItem item){
        parent = (BaseItem)item.getOwner();
        pos = parent.indexOf(item);
        target = item;
        try{
            if(target instanceof Quota){
                Quota quota = (Quota)target;
                backupRefQuota(quota);
                // Links are recorded before cloning. If clone throws, backupItem stays null while
                // the link maps are already filled.
                backupItem = quota.clone();
            }else if(target instanceof Listing){
                Listing listing = (Listing)target;
                backupItem = listing.clone();
                if(listing.hasChildren()){
                    for(IBaseItem baseItem : listing.getChildren()){
                        // Every child is cast to Quota, so a listing's children are expected to be
                        // quotas.
                        this.backupRefQuota((Quota)baseItem);
                    }
                }
            }
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
    }

    private void backupRefQuota(Quota quota){
        //参考定额：备份其主定额及主定额的联动选项
        if(quota.isFallEffectRefQuota()){
            // This map and refQuotaMaps are created lazily, so their getters return null when no
            // quota of that kind was seen. optionMaps, by contrast, starts empty.
            if(mainQuotasMaps == null)
                mainQuotasMaps = new HashMap<>();
            // The list is copied into a new ArrayList, so later changes to the quota's own list do
            // not alter the snapshot.
            List<Quota> mainQuotas =new ArrayList<>(quota.getMainQuotas());
            mainQuotasMaps.put(quota,mainQuotas);
            for(Quota mainQuota : mainQuotas ){
                optionMaps.put(mainQuota,mainQuota.getFallEffectOptions());
            }

        }
        //主定额：备份其参考定额及参考定额的超额控制
        if(quota.isFallEffectMainQuota()){
            if(refQuotaMaps == null)
                refQuotaMaps = new HashMap<>();
            // The map is replaced only when it is null or empty, which keeps entries gathered from
            // earlier children of the same listing.
            if(refQuotaAutoSumMaps == null || refQuotaAutoSumMaps.isEmpty()){
                refQuotaAutoSumMaps = new HashMap<>();
            }
            // A main quota with no reference quotas gets no entry in refQuotaMaps, rather than an
            // empty list.
            if(!CollectionUtil.isEmpty(quota.getRefQuotas())){
                List<Quota> refQuotas =new ArrayList<>(quota.getRefQuotas());
                refQuotaMaps.put(quota,refQuotas);
            }
            for(Quota refQuota : quota.getRefQuotas() ){
                refQuotaAutoSumMaps.put(refQuota,refQuota.isAutoSum());
            }
        }
    }

    public BaseItem getParent() {
        return parent;
    }


    public int getPos() {
        return pos;
    }

    public BaseItem getTarget() {
        return target;
    }

    public BaseItem getBackupItem() {
        return backupItem;
    }

    public Map<Quota,List<Quota>>  getMainQuotasMaps() {
        return mainQuotasMaps;
    }

    public Map<Quota,Boolean> getRefQuotaAutoSumMaps() {
        return refQuotaAutoSumMaps;
    }

    public Map<Quota,List<Quota>>  getRefQuotaMaps() {
        return refQuotaMaps;
    }

    public Map<Quota, String> getOptionMaps() {
        return optionMaps;
    }

    public void setOptionMaps(Map<Quota, String> optionMaps) {
        this.optionMaps = optionMaps;
    }
}
