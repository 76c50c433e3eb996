/*
 * Holds the folder list and the indicator list, and finds a folder or an indicator by code with a
 * linear scan. Both lists come in through setters and start as null.
 */
package com.drametia.atom.shell.costtab.var;

import java.util.List;

// ============================================================================
//
// 成本指标, 类别
//
// ============================================================================
public class CostTabVarManager {
    private List<CostTabVarFolder> folders;

    private List<CostTabVar> costTabVars;

    public static final String COST_TAB_VAR_FILE = "var.xml";

    /**
     * Returns null when no folder list is set or no folder code matches; every folder scanned must
     * have a non-null code.
     */
    public CostTabVarFolder getCostTabVarFolder(String flatCostTabType) {
        if (folders != null) {
            for (CostTabVarFolder folder : folders) {
                if (folder.getVarFolderCode().equals(flatCostTabType)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * Needs setCostTabVars first, since the list is read without a null check. An entry matches on
     * either its indicator code or its tab code, and the first match wins. The tab code is read
     * only when the indicator code differs, so each entry passed over needs a non-null tab code.
     */
    public CostTabVar getCostTabVar(String costTabVarCode) {
        for (CostTabVar costTabVar : costTabVars) {
            if (costTabVar.getTabVarCode().equals(costTabVarCode) || costTabVar.getTabCode().equals(costTabVarCode)) {
                return costTabVar;
            }
        }
        return null;
    }

    public List<CostTabVarFolder> getFolders() {
        return folders;
    }

    public void setFolders(List<CostTabVarFolder> folders) {
        this.folders = folders;
    }

    public List<CostTabVar> getCostTabVars() {
        return costTabVars;
    }

    public void setCostTabVars(List<CostTabVar> costTabVars) {
        this.costTabVars = costTabVars;
    }

}
