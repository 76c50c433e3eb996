/*
 * Tells every registered composite to reload its cond-set related data, passing no payload;
 * registration order decides notification order.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.shell.util.inf.IQuotaCondSetObserverComposite;

import java.util.ArrayList;
import java.util.List;

public class QuotaCondSetObserverList {
    private List<IQuotaCondSetObserverComposite> quotaCondSetObservers;

    public QuotaCondSetObserverList(){
    }

    public void registObserver(IQuotaCondSetObserverComposite quotaCondSetComposite){
        // Because the list is created lazily, updateObservers does nothing until something
        // registers, and the list never shrinks because this class has no removal method.
        if (this.quotaCondSetObservers == null){
            this.quotaCondSetObservers = new ArrayList<>();
        }
        this.quotaCondSetObservers.add(quotaCondSetComposite);
    }

    public void updateObservers(){
        if (this.quotaCondSetObservers == null){
            return;
        }
        for (IQuotaCondSetObserverComposite quotaCondSetComposite : this.quotaCondSetObservers){
            quotaCondSetComposite.refreshCondSetRelativeData();
        }
    }
}
