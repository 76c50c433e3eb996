/*
 * Pushes a Quota to composites registered as quota-dependent, either to all of them or only to
 * those that are ContentTableComposite instances. The backing list is created on the first
 * registration, and both updates return early before that.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;

import java.util.ArrayList;
import java.util.List;

public class QuotaRelativeObserverList {
    private List<IQuotaRelativeComposite> quotaRelativeObservers;

    public QuotaRelativeObserverList(){
    }

    public void registObserver(IQuotaRelativeComposite quotaRelativeComposite){
        if (this.quotaRelativeObservers == null){
            this.quotaRelativeObservers = new ArrayList<>();
        }
        this.quotaRelativeObservers.add(quotaRelativeComposite);
    }

    public void updateObservers(Quota quota){
        if (this.quotaRelativeObservers == null){
            return;
        }
        for(IQuotaRelativeComposite quotaRelativeComposite : this.quotaRelativeObservers){
            quotaRelativeComposite.setQuota(quota);
        }
    }

    public void updateContentTabObserver(Quota quota){
        if (this.quotaRelativeObservers == null){
            return;
        }

        for(IQuotaRelativeComposite quotaRelativeComposite : this.quotaRelativeObservers){
            // There is no break here, so every registered ContentTableComposite gets the quota,
            // while the other observers keep their current quota.
            if (quotaRelativeComposite instanceof ContentTableComposite){
                quotaRelativeComposite.setQuota(quota);
            }
        }
    }

}
