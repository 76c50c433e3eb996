/*
 * Broadcasts a lock flag to registered project-feature composites so each can refresh its status;
 * observers are registered first and notified in registration order.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.shell.util.inf.IProjectFeatureComposite;

import java.util.ArrayList;
import java.util.List;

public class ProjectFeatureCompositeObserverList {
    private List<IProjectFeatureComposite> projectFeatureObservers;

    public ProjectFeatureCompositeObserverList() {}

    public void registObserver(IProjectFeatureComposite quotaCostTabComposite) {
        // The list is created lazily, so until the first registration updateObservers returns
        // without notifying anyone, and a composite added twice is notified twice.
        if (this.projectFeatureObservers == null) this.projectFeatureObservers = new ArrayList<>();
        this.projectFeatureObservers.add(quotaCostTabComposite);
    }

    public void updateObservers(boolean isLock) {
        if (this.projectFeatureObservers == null) return;
        for (IProjectFeatureComposite quotaCostTabComposite : this.projectFeatureObservers)
            quotaCostTabComposite.refreshCompositeStatus(isLock);
    }
}
