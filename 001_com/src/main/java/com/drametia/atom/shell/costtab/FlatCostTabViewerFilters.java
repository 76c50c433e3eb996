/*
 * Keeps a static registry of viewer filter types, each registered at most once in registration
 * order; getAllFilters creates a fresh instance of each through its no-argument constructor on
 * every call.
 */
package com.drametia.atom.shell.costtab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;

public class FlatCostTabViewerFilters {

    private static List<Class<? extends ViewerFilter>> filters = new ArrayList<Class<? extends ViewerFilter>>();

    public static void registerFilter(Class<? extends ViewerFilter> filterType) {
        if (!filters.contains(filterType)) {
            filters.add(filterType);
        }
    }

    public static ViewerFilter[] getAllFilters() {
        ViewerFilter[] filterArray = new ViewerFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            // A type that cannot be instantiated leaves its array slot null rather than failing
            // the call.
            try {
                filterArray[i] = filters.get(i).newInstance();
            } catch (InstantiationException e) {

            } catch (IllegalAccessException e) {

            }
        }
        return filterArray;
    }
}
