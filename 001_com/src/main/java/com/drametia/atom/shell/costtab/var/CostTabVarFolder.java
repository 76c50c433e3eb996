/*
 * Models a folder node with a name, a code and an ordered list of CostTabVarItem children. Items
 * are appended with addItem and read back by position.
 */
package com.drametia.atom.shell.costtab.var;

import java.util.ArrayList;
import java.util.List;

// ============================================================================
//
// 成本指标,目录节点
//
// ============================================================================
public class CostTabVarFolder {

    private String varFolderName;

    private List<CostTabVarItem> items = new ArrayList<CostTabVarItem>();

    private String varFolderCode;

    public String getVarFolderName() {
        return varFolderName;
    }

    public List<CostTabVarItem> getItems() {
        return items;
    }

    public void setItems(List<CostTabVarItem> items) {
        this.items = items;
    }

    public void setVarFolderName(String varFolderName) {
        this.varFolderName = varFolderName;
    }

    public String getVarFolderCode() {
        return varFolderCode;
    }

    public void setVarFolderCode(String varFolderCode) {
        this.varFolderCode = varFolderCode;
    }

    /**
     * Adds to whichever list setItems last installed, which is the caller's list object itself.
     */
    public void addItem(CostTabVarItem item) {
        this.getItems().add(item);
    }

    /**
     * Delegates to List.get, so an index outside zero to size minus one throws
     * IndexOutOfBoundsException.
     */
    public CostTabVarItem getItem(int index) {
        return getItems().get(index);
    }

}
