/*
 * Inserts one flat cost item into a quota's flat cost tab as an undoable command. Undo and redo
 * work by swapping in full snapshots of the tab rather than by reversing the insert. The owner of
 * the tab is cast to Quota, so the tab must belong to a quota.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;

public class AddQuotaFlatCostItemCommand extends CommonCostTabCommand {
    private FlatCalcCostItem insertItem;
    private FlatCalcCostItem parent;
    private FlatCostTab backupCostTab;
    private FlatCostTab redoBackupCostTab; // redo 需要备份的 costTab
    private int insertIndex;
    private Quota quota;

    public AddQuotaFlatCostItemCommand(FlatCostTab costTab,FlatCalcCostItem insertItem,
                                       FlatCalcCostItem parent, int insertIndex) {
        super(costTab);
        this.parent = parent;
        this.insertItem = insertItem;
        this.insertIndex = insertIndex;
        this.quota = (Quota)costTab.getOwner();

        backupCostTab = new FlatCostTab();
        // Snapshot taken before any insert, so undo returns the tab to its state at construction
        // time.
        backupCostTab.assign(costTab);
    }

    /**
     * 将 insertItem 插入到 insertIndex 对应的位置
     */
    private void addCalcCostItem(FlatCalcCostItem parent, FlatCalcCostItem item) {
        // insertIndex is a row index and is converted to an item index before the insert.
        int index = IndexMaintainUtil.convertRowIndexToIndex(insertIndex);
        costTab.insert(index, insertItem);
    }

    @Override
    public Result execute() {
        // On the first execute the insert happens and the resulting tab is saved. Each later
        // execute is a redo that copies that saved state back in, so the item is never inserted
        // twice.
        if (redoBackupCostTab == null) {
            addCalcCostItem(parent, insertItem);

            redoBackupCostTab = new FlatCostTab();
            redoBackupCostTab.assign(costTab);
        } else {
            costTab.clear();
            costTab.assign(redoBackupCostTab);
            quota.setCostTab(costTab);
        }

        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "新增费用表项";
    }

    @Override
    public Result undo() {
        // The live tab object is cleared and refilled rather than replaced, so holders of the
        // reference see the restored contents; it is then set on the quota again.
        costTab.clear();
        costTab.assign(backupCostTab);
        quota.setCostTab(costTab);
        return  Result.ok();
    }
}
