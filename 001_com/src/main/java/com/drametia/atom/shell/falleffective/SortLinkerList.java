/*
 * Collects the SortLinkers for one spec code, which the constructor requires to be non-null, and
 * tracks which linker is current. addSortLinkers appends a new linker for each group sort without
 * checking for duplicates. removeQuotaWrappers clears the wrappers of every linker but keeps the
 * linkers themselves.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;

import java.util.ArrayList;
import java.util.List;

public class SortLinkerList {

    private String specCode;//说明书代码
    /**
     * Set only through the setter; nothing here checks that it is in lstSortLinkers.
     */
    private SortLinker currentSortLinker;//当前的sortLinker
    private List<SortLinker> lstSortLinkers = new ArrayList();//分类列表

    public SortLinkerList(String specCode) {
        super();
        if (specCode == null) {
            throw new IllegalArgumentException("参数不能为null");
        }
        this.specCode = specCode;
    }

    public String getSpecCode() {
        return specCode;
    }

    public SortLinker getCurrentSortLinker() {
        return currentSortLinker;
    }

    public void setCurrentSortLinker(SortLinker currentSortLinker) {
        this.currentSortLinker = currentSortLinker;
    }

    public List<SortLinker> getSortLinkers() {
        return lstSortLinkers;
    }

    public void addSortLinkers(List<JXConGroupSort> lstGroupSort) {
        if ((lstGroupSort == null) || lstGroupSort.isEmpty()) {
            return;
        }

        // A null element makes the SortLinker constructor throw midway, and linkers already
        // appended stay in the list.
        for (JXConGroupSort groupSort : lstGroupSort) {
            SortLinker sortLinker = new SortLinker(groupSort);
            lstSortLinkers.add(sortLinker);
        }
    }

    /**
     * 清除所有的QuotaWrapper
     */
    public void removeQuotaWrappers() {
        if (lstSortLinkers.isEmpty()) {
            return;
        }

        for (SortLinker sortLinker : lstSortLinkers) {
            sortLinker.removeQuotaWrappers();
        }
    }
}
