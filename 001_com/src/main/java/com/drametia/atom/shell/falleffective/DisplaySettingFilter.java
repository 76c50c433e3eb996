/*
 * Hides from a JFace viewer any QuotaWrapper whose isSettedCondition() returns false, and lets
 * every element of another type through unchanged.
 */
package com.drametia.atom.shell.falleffective;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DisplaySettingFilter extends ViewerFilter {

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof QuotaWrapper) {
            QuotaWrapper quotaWrapper = (QuotaWrapper) element;
            return quotaWrapper.isSettedCondition();
        }
        return true;
    }

}
