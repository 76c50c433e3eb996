/*
 * Extends the listing and quota snapshot by also keeping a full snapshot of each child of a
 * listing. Each child snapshot is built recursively with this same class and keyed by the child
 * quota.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tuple.Tuples;

public class ListingReplaceBackupData extends ListingQuotaBackupData {

    /**
     * 如果备份的是清单，还需要备份清单相关的备份数据
     */
    private Tuples<Quota, ListingQuotaBackupData> quotasBackup;

    public ListingReplaceBackupData(BaseItem item){
        super(item);
        this.backupQuotas(item);
    }

    private void backupQuotas(BaseItem item){
        if(!(item instanceof Listing))
            return;
        // quotasBackup stays null for a quota or for a listing without children. Children are cast
        // to Quota.
        if(!item.hasChildren())
            return;
        quotasBackup = Tuples.create();
        for(BaseItem child : ((Listing)item).getChildren()){
            quotasBackup.add((Quota)child,new ListingReplaceBackupData(child));
        }
    }

    public Tuples<Quota, ListingQuotaBackupData> getQuotasBackup() {
        return quotasBackup;
    }
}
