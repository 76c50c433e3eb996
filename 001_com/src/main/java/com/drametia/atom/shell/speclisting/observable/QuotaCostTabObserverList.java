/*
 * Tracks composites tied to the quota cost tab and offers two notifications. The first refreshes
 * cost-tab data on every observer. The second refreshes content-tab data only on the first
 * registered ListingGridComposite. Both do nothing before the first registration.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.inf.IQuotaCostTabObserverComposite;

import java.util.ArrayList;
import java.util.List;

public class QuotaCostTabObserverList {
    private List<IQuotaCostTabObserverComposite> quotaCostTabObservers;

    public QuotaCostTabObserverList(){
    }

    public void registObserver(IQuotaCostTabObserverComposite quotaCostTabComposite){
        if (this.quotaCostTabObservers == null){
            this.quotaCostTabObservers = new ArrayList<>();
        }
        this.quotaCostTabObservers.add(quotaCostTabComposite);
    }

    public void updateObservers(){
        if (this.quotaCostTabObservers == null){
            return;
        }
        for (IQuotaCostTabObserverComposite quotaCostTabComposite : this.quotaCostTabObservers){
            quotaCostTabComposite.refreshCostTabRelativeData();
        }
    }

    public void updateContentTabObserver(){
        if (this.quotaCostTabObservers == null){
            return;
        }
        for (IQuotaCostTabObserverComposite quotaCostTabComposite : this.quotaCostTabObservers){
            // Only the first ListingGridComposite found is refreshed, because the break ends the
            // loop; any later grid composite registered here is skipped, and other observer types
            // are ignored.
            if (quotaCostTabComposite instanceof ListingGridComposite){
                ListingGridComposite composite = (ListingGridComposite)quotaCostTabComposite;
                composite.refreshContentTabData();
                break;
            }
        }

    }
}
