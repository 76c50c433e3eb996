/*
 * Hides materials from the locking grid: by default any material of type R, SB or Z and any main
 * material, while non-Material elements always pass. setFilterTypes replaces both rules at once.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.cost.business.listing.Material;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class LockingMateFilter extends ViewerFilter {

    /** 材料类型过滤 */
    private Set<String> filterTypes;

    /** 是否过滤主材 */
    private boolean filterMain;

    public LockingMateFilter() {
        super();
        filterMain = true;
        filterTypes = new HashSet<>();
        filterTypes.add("R");
        filterTypes.add("SB");
        filterTypes.add("Z");
    }

    /**
     * The type test runs first and a null type set skips it. A main material is hidden only when
     * filterMain is true.
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if(element instanceof Material) {
            Material mate = (Material) element;
            if(filterTypes != null && filterTypes.contains(mate.getRCJType())) {
                return false;
            } else if(filterMain && mate.isMainMate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置过滤类型
     * 
     * @param filterTypes
     * @param filterMain
     *            是否过滤主材
     */
    public void setFilterTypes(Set<String> filterTypes, boolean filterMain) {
        // The set is kept by reference, so later changes to the caller's set change what is
        // hidden.
        this.filterTypes = filterTypes;
        this.filterMain = filterMain;
    }

}
