/*
 * Gathers report items into the inherited item list, keeping at most one item per name, and
 * returns the ones marked as checked. Each added item is a clone with its own checked flag and
 * this container as its parent, so the caller's object is never stored.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportItemContainer extends ReportData {

    public void addReportItem(ReportItem reportItem, boolean checked) {
        if (reportItem == null) {
            return;
        }
        iniItemsList();
        try {
            ReportItem tmpItem = reportItem.clone();
            tmpItem.setChecked(checked);
            // Names are matched exactly, so the first item added under a name wins and later ones
            // are dropped, together with their checked flag.
            if (findReportItem(tmpItem) < 0) {
                tmpItem.setParent(this);
                this.itemList.add(tmpItem);
            }
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the stack trace is printed and that item is skipped without any
            // error reaching the caller.
            e.printStackTrace();
        }
    }

    public void addReportItem(List<ReportItem> itemList) {
        if (CollectionUtil.isEmpty(itemList) == true) {
            return;
        }
        iniItemsList();
        for (ReportItem item : itemList) {
            // The list form marks every item as checked.
            addReportItem(item, true);
        }
    }

    private int findReportItem(ReportItem reportItem) {
        if (reportItem == null) {
            return -1;
        }
        for (int i = 0; i < this.itemList.size(); i++) {
            ReportData curItem = this.itemList.get(i);
            if (curItem.getName().equals(reportItem.getName()) == true) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 功能说明：获取勾选的报表节点
     */
    public List<ReportItem> getCheckItems() {
        List<ReportItem> retItemList = new ArrayList<ReportItem>();
        for (ReportData info : this.itemList) {
            if (info.checked) {
                // The cast relies on the entries added by this class, which are always ReportItem
                // clones.
                retItemList.add((ReportItem) info);
            }
        }
        return retItemList;
    }

}
