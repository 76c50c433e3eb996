/*
 * Keeps every SortLinkerList together with the one marked as current. addSortLinkerList builds a
 * list for a spec code, appends it and returns it without making it current. It does not check
 * whether that spec code already has a list, and a null code throws before anything is added.
 */
package com.drametia.atom.shell.falleffective;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理SortLinkerList
 */
public class SortLinkerListManager {

    private SortLinkerList currentSortLinkerList;//当前的说明书对应的SortLinkerList
    private List<SortLinkerList> lstSortLinkerLists = new ArrayList<SortLinkerList>();//所有说明书对应的SortLinkerList

    public SortLinkerListManager() {

    }

    public SortLinkerList getCurrentSortLinkerList() {
        return currentSortLinkerList;
    }

    public void setCurrentSortLinkerList(SortLinkerList currentSortLinkerList) {
        this.currentSortLinkerList = currentSortLinkerList;
    }

    public List<SortLinkerList> getSortLinkerLists() {
        return lstSortLinkerLists;
    }

    public SortLinkerList addSortLinkerList(String specCode) {
        SortLinkerList sortLinkerList = new SortLinkerList(specCode);
        lstSortLinkerLists.add(sortLinkerList);
        return sortLinkerList;
    }
}
