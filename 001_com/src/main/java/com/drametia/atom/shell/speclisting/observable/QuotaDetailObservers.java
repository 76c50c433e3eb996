/*
 * Holds quota-detail composites and lets callers push a Quota to all of them, ask all of them to
 * refresh, or drop them all. Each operation returns early while no observer has ever been
 * registered.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.util.inf.IQuotaDetailRelCmp;

import java.util.ArrayList;
import java.util.List;

public class QuotaDetailObservers {
    private List<IQuotaDetailRelCmp> relCmps;

    public QuotaDetailObservers(){
    }

    public void registObserver(IQuotaDetailRelCmp relCmp){
        if (this.relCmps == null){
            this.relCmps = new ArrayList<>();
        }

        this.relCmps.add(relCmp);
    }

    public void updateObservers(Quota quota){
        if (this.relCmps == null){
            return;
        }

        for(IQuotaDetailRelCmp relCmp : this.relCmps){
            relCmp.setQuota(quota);
        }
    }

    public void refreshData(){
        if (this.relCmps == null){
            return;
        }
        for (IQuotaDetailRelCmp relCmp : this.relCmps) {
            relCmp.refreshData();
        }
    }

    public void clear(){
        if (this.relCmps == null){
            return;
        }
        // The emptied list is kept, so later registrations reuse it; updates made between clear
        // and new registrations reach nobody.
        this.relCmps.clear();
    }
}
