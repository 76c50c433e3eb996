/*
 * Deletes a list of quotas, listings or captions from their owners as an undoable command and
 * keeps material apply ranges in step. The constructor records a ListingQuotaBackupData per item,
 * builds the description and resolves the project. execute deletes the items from last to first.
 * Before each deletion it snapshots the apply ranges of the materials under the item's Content
 * children, and after it removes the unit project from those materials' ranges. undo rebuilds each
 * item from its backup, recalculates the project, takes fresh backups and writes the saved ranges
 * back.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class CostItemDeleteCommand<E extends BaseItem> extends UndoableCommand {

    private List<E> items;

    private List<ListingQuotaBackupData> backupQuotas;
    
    /**
     * Used only to find the project; null with the one-list constructors.
     */
    private CostItem costItem;

    private StringBuilder description = new StringBuilder("删除");

    /**
     * Apply ranges keyed by material key as first seen; kept across executes.
     */
    private Map<String, List<String>> RangeMap = new HashMap<String, List<String>>();

    /**
     * Keys of deleted items' materials; grows across deletions and is never cleared.
     */
    private Set<String> mateSet = new HashSet<String>();

    /**
     * Separator for material keys; split also uses it as a regex, where "_" has no special
     * meaning.
     */
    private static String REGEX_TAG = "_";

    private Project project;

    /**
     * When false, execute skips the final project calc; undo calculates regardless.
     */
    private boolean needCalc = true;


    /**
     * backup runs first; costItem only decides which project is used.
     */
    public CostItemDeleteCommand(List<E> items, CostItem costItem) {
        this.items = items;
        this.costItem = costItem;
        backup();
        buildDescription(items);
        initProject();
    }
    
    private void initProject() {
    	// Without an owner item the active project from the views is used.
    	if (costItem == null) {
    		project = ProjectViewUtils.getActiveProject();
    		return;
    	}
    	project = (Project) costItem.getRoot();
    }

    public CostItemDeleteCommand(List<E> items) {
        this.items = items;
        backup();
        buildDescription(items);
        initProject();
    }

    public CostItemDeleteCommand(List<E> items, boolean needCalc) {
        this(items);
        this.needCalc = needCalc;
    }

    private void buildDescription(List<E> items) {
        // A single item of any other type leaves only the base prefix; an empty list falls to the
        // else branch and adds nothing.
        if (items.size() == 1) {
            BaseItem baseItem = items.get(0);
            if (baseItem instanceof Quota) {
                description.append("定额");
                description.append(new StringBuilder("[").append(((Quota) baseItem).getName()).append("]").toString());
            } else if (baseItem instanceof Listing) {
                description.append("清单");
                description.append(new StringBuilder("[").append(((Listing) baseItem).getName()).append("]").toString());
            } else if (baseItem instanceof Caption) {
                description.append("标题");
                description.append(new StringBuilder("[").append(((Caption) baseItem).getName()).append("]").toString());
            }
        } else {
            // Each type label appears at most once, in the order first met: [Listing, Quota,
            // Listing] adds the listing label, then the quota label.
            description.append(containsListingQuota(items));
        }
    }

    private String containsListingQuota(List<E> items) {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        String desc = "";
        for (BaseItem item : items) {
            if (item instanceof Listing) {
                if (!desc.contains("清单")) {
                    desc += "清单";
                }
            } else if (item instanceof Quota) {
                if (!desc.contains("定额")) {
                    desc += "定额";
                }
            } else if (item instanceof Caption) {
                if (!desc.contains("标题")) {
                    desc += "标题";
                }
            }

        }
        return desc;
    }

    private void deleteListingQuota(List<ListingQuotaBackupData> backupQuotas) {
        // Backups are walked last to first; when entries of one parent are in ascending position,
        // deleting later ones first leaves earlier recorded positions valid.
        for (int i = backupQuotas.size() - 1; i >= 0; i--) {
            BaseItem childItem = backupQuotas.get(i).getTarget();
            // A target whose owner is not a BaseItem is no longer in the tree, so the item now at
            // the recorded position in the recorded parent is used instead.
            if (!(childItem.getOwner() instanceof BaseItem)) {
                int pos = backupQuotas.get(i).getPos();
                childItem = backupQuotas.get(i).getParent().getItem(pos);
            }
            if (childItem instanceof Quota) {
                BaseItemDeleteHelper.beforeDeleteQuota(project, childItem);
            } else if (childItem instanceof Listing) {
                BaseItemDeleteHelper.beforeDeleteListing(project, (Listing) childItem);
            }
            BaseItem owner = (BaseItem) childItem.getOwner();
            // Ranges are saved before the delete and before removeMateRange changes them.
            backUpMaterial(childItem);
            owner.delete(childItem);
            // Runs over every key collected so far, not just this item's materials, against the
            // unit project above the owner.
            removeMateRange((CostItem) owner);
            ((CostItem) owner).calcNotify(owner, IMessage.MsgType.UPMSG_TYPE);
            if (getProgressTool() != null) {
                getProgressTool().updateProgress(1);

            }
        }
        if (needCalc) {
            project.calc();
        }

    }

    private void removeMateRange(CostItem costItem) {
        if (mateSet.isEmpty()) {
            return;
        }
        if (costItem == null) {
            return;
        }
        UnitProject unitProject = costItem.getOwnerByClass(UnitProject.class);
        if (unitProject == null) {
            return;
        }
        MaterialList mateList = project.getMaterialList();
        for (String key : mateSet) {
            String[] split = key.split(REGEX_TAG);
            Material mate = null;
            // A key "A1_02" splits into code "A1" and sub-code "02"; a key without the separator
            // is searched with a null sub-code.
            if (split.length == 2) {
                mate = mateList.searchMaterial(split[0], split[1]);
            } else {
                mate = mateList.searchMaterial(split[0], null);
            }
            if (mate == null) {
                continue;
            }
            MaterialUtil.removeApplyRange(mate, unitProject);
        }

    }

    private void backUpMaterial(BaseItem childItem) {
        List<Content> contents = childItem.getChildrenByClass(Content.class);
        if (CollectionUtils.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {

            Material mate = content.getMaterial();
            if (mate == null) {
                continue;
            }

            addMateMap(mate);
        }
    }

    private void addMateMap(Material mate) {
        if (mate == null) {
            return;
        }
        // Materials under a composite material get their ranges saved too, but only the
        // composite's key enters mateSet, so only its range is later removed.
        if (mate.hasChildren()) {
            List<Content> contents = mate.getChildrenByClass(Content.class);
            for (Content content : contents) {
                Material subMate = content.getMaterial();
                backMateRange(subMate);
            }
        }
        backMateRange(mate);
        mateSet.add(getKey(mate));

    }

    private void backMateRange(Material mate) {
        if (mate == null) {
            return;
        }
        Set<String> applyRange = mate.getApplyRange();
        if (applyRange == null || applyRange.isEmpty()) {
            return;
        }
        List<String> ranges = new ArrayList<String>();
        for (Iterator<String> iterator = applyRange.iterator(); iterator.hasNext();) {
            String range = iterator.next();
            ranges.add(range);
        }
        // Only the first snapshot per key is kept, so a redo cannot overwrite the ranges as they
        // were before the first deletion.
        if (!RangeMap.containsKey(getKey(mate))) {
            RangeMap.put(getKey(mate), ranges);
        }
    }

    private String getKey(Material mate) {
        // Code alone when the sub-code is null, otherwise code, separator and sub-code.
        return mate.getSubCode() == null ? mate.getCode() : new StringBuilder(String.valueOf(mate.getCode())).append(REGEX_TAG)
                .append(mate.getSubCode()).toString();
    }

    private void backup() {
        // Reuses the list so undo can refresh it in place.
        if (backupQuotas == null) {
            backupQuotas = new ArrayList<ListingQuotaBackupData>();
        } else {
            backupQuotas.clear();
        }
        for (BaseItem item : items) {
            ListingQuotaBackupData memento = new ListingQuotaBackupData(item);
            backupQuotas.add(memento);
        }
    }

    @Override
    public Result execute() {
        deleteListingQuota(backupQuotas);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description.toString();
    }

    @Override
    public Result undo() {
        // After a successful rebuild, backup records the restored items again so a following
        // execute works on the current tree.
        if (recoverDeleteListingQuota(backupQuotas)) {
            backup();
            recoverMateRange();
            return Result.ok();
        }
        return Result.fail("撤销失败");
    }

    private void recoverMateRange() {
        if (RangeMap.isEmpty()) {
            return;
        }
        MaterialList mateList = project.getMaterialList();
        Set<Map.Entry<String, List<String>>> entrySet = RangeMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            String key = entry.getKey();
            String[] split = key.split(REGEX_TAG);
            Material mate = null;
            if (split.length == 2) {
                mate = mateList.searchMaterial(split[0], split[1]);
            } else {
                mate = mateList.searchMaterial(split[0], null);
            }
            if (mate == null) {
                continue;
            }
            recoverMateRange(mate, entry.getValue());

        }
    }

    private void recoverMateRange(Material mate, List<String> value) {
        // Empty saved lists are skipped; backMateRange never stores one.
        if (CollectionUtil.isEmpty(value)) {
            return;
        }
        Set<String> applyRange = mate.getApplyRange();
        // The material's current range is replaced by the saved one, not merged with it.
        if (applyRange != null) {
            applyRange.clear();
        }
        for (String range : value) {
            mate.addApplyRange(range);
        }
    }

    private boolean recoverDeleteListingQuota(List<ListingQuotaBackupData> backupItems) {
        // An empty backup list makes undo fail.
        if (CollectionUtils.isEmpty(backupItems)) {
            return false;
        }
        // Items are rebuilt in list order, the reverse of the deletion order.
        for (ListingQuotaBackupData listingQuotaMemento : backupItems) {
            BaseItem target = listingQuotaMemento.getTarget();
            BaseItemDeleteUtil.rebuildListingQuotaRef(listingQuotaMemento);
            ((CostItem) target).calcNotify(target, IMessage.MsgType.UPMSG_TYPE);
            if (getProgressTool() != null) {
                getProgressTool().updateProgress(1);
            }
        }
        // Runs even when needCalc is false.
        project.calc();
        return true;
    }

    /**
     * Replaces the built description entirely.
     */
    public void setDescription(String description) {
        this.description = new StringBuilder(description);
    }
}
