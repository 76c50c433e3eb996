/*
 * Asks each registered quota-convert composite to refresh its data, then refreshes the quota
 * detail dialog through a static call. The backing list is created on the first registration.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.shell.speclisting.QuotaDetailDialog;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;

import java.util.ArrayList;
import java.util.List;

public class QuotaConvertObserverList {
    private List<IQuotaConvertRelativeComposite> quotaConvertObservers;

    public QuotaConvertObserverList(){
    }

    public void registObserver(IQuotaConvertRelativeComposite quotaConvertRelativeComposite){
        if (this.quotaConvertObservers == null){
            this.quotaConvertObservers = new ArrayList<>();
        }
        this.quotaConvertObservers.add(quotaConvertRelativeComposite);
    }

    public void updateObservers(){
        // With no observers registered this returns early, so the dialog refresh below is skipped
        // as well as the loop.
        if (this.quotaConvertObservers == null){
            return;
        }
        for (IQuotaConvertRelativeComposite quotaConvRelativeComposite : this.quotaConvertObservers){
            quotaConvRelativeComposite.refreshData();
        }

        QuotaDetailDialog.refreshData();
    }
}
