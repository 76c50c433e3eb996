/*
 * Applies a policy file's condition-set adjustments to a project's cost items and can undo them.
 * buildAdjustHandler clones the file's adjusts and backs up the current value of every targeted
 * cond for each item. Each backup goes into backAdjusts, with its item at the same index in
 * backItems. The method also creates the rate dealer. excute then copies each adjust's values onto
 * the matching conds of every item of its type and reapplies that item's rates. undoAdjustAll runs
 * the same replacement with the backups and then empties all three lists.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 对条件集的处理
 * 
 */
public class CondSetPolicyHandler implements IPolicyTypeHandle {
    /**
     * Clones of the policy file's adjusts, filled by buildAdjustHandler and applied by excute;
     * undoAdjustAll empties the list.
     */
    private List<CondSetPolicyAdjust> adjusts;

    // 调整前项目中条件的备份，撤销时据此恢复
    private List<CondSetPolicyAdjust> backAdjusts;

    // Cost item of each backAdjusts entry, at the same index. Not saved with the project, which
    // holds these items itself; getBackItems matches them again after a reload.
    private transient List<CostItem> backItems;
    
    /**
     * Created in buildAdjustHandler from the project's cost quota. replaceCond uses it, so excute
     * and undoAdjustAll depend on a build having run.
     */
    private RateApplyDealer applyDealer;

    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        List<CondSetPolicyAdjust> condSetAdjusts = file.getCondSetAdjusts();
        // A file without condition-set adjusts leaves the adjusts, backups and applyDealer from
        // any earlier build untouched.
        if (CollectionUtil.isEmpty(condSetAdjusts)) {
            return;
        }
        adjusts = new ArrayList<CondSetPolicyAdjust>();
        for (CondSetPolicyAdjust adjust : condSetAdjusts) {
            try {
                // Cloning keeps the handler's list separate from the file's list. A clone that
                // fails is printed and left out.
                adjusts.add(adjust.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        
        // The backup runs here, before any excute, so it records values as they were before this
        // policy changed them.
        backupAdjusts(project);
        applyDealer = new RateApplyDealer(new DefaultProgressTool(), project.getCostQuota());
    }

    private void backupAdjusts(Project project) {
        if (CollectionUtil.isEmpty(adjusts)) {
            return;
        }
        if (backAdjusts == null) {
            backAdjusts = new ArrayList<CondSetPolicyAdjust>();
        }
        // Called so that backItems exists and lines up with backAdjusts before
        // getBackupAjustByItem is used below.
        getBackItems(project);

        // backAdjusts survives repeated builds until undoAdjustAll. A condition already backed up
        // for an item is skipped, so the earliest captured values are the ones restored.
        for (CondSetPolicyAdjust adjust : adjusts) {
            String type = adjust.getType();
            backupCondList(project, type, adjust);
        }
    }

    /**
     * The entries of a type follow the order of that type's items that have a condition set, so
     * entries read from a file are matched to those items in that order.
     */
    private List<CostItem> getBackItems(Project project) {
        // The list is rebuilt only when backItems is null. undoAdjustAll clears the list but keeps
        // it, so later calls return it as it is. A rebuild needs backAdjusts to be non-null.
        if (backItems == null) {
            backItems = new ArrayList<CostItem>();
            Map<String, LinkedList<CostItem>> typeItems = new HashMap<String, LinkedList<CostItem>>();
            for (CondSetPolicyAdjust backAjust : backAdjusts) {
                LinkedList<CostItem> costItems = typeItems.get(backAjust.getType());
                if (costItems == null) {
                    costItems = new LinkedList<CostItem>();
                    List<CostItem> found = searchCostItemsByType(project, backAjust.getType());
                    if (found != null) {
                        for (CostItem costItem : found) {
                            // Only items with a condition set are taken, which matches
                            // backupProjectConds, since it creates entries only for such items.
                            if (costItem.getCondSet() != null) {
                                costItems.add(costItem);
                            }
                        }
                    }
                    typeItems.put(backAjust.getType(), costItems);
                }
                // poll hands out the next unused item of that type, and yields null once the
                // entries outnumber the items. Example: entries typed UnitProject, UnitProject,
                // Project, with unit items U1 and U2 and project P, give backItems U1, U2, P.
                backItems.add(costItems.poll());
            }
        }
        return backItems;
    }

    private CondSetPolicyAdjust getBackupAjustByItem(CostItem costItem) {
        for (int i = 0; i < backItems.size(); i++) {
            // The match is by identity, so the very same object must be found again. The backup
            // sits at the same index as its item.
            if (backItems.get(i) == costItem) {
                return backAdjusts.get(i);
            }
        }
        return null;
    }

    private boolean containsCondName(List<Cond> condList, String name) {
        for (Cond cond : condList) {
            if (StringUtil.sameStr(name, cond.getName())) {
                return true;
            }
        }
        return false;
    }

    private void backupCondList(Project project, String condSetType, CondSetPolicyAdjust adjust) {
        List<CostItem> costItems = searchCostItemsByType(project, condSetType);
        if (CollectionUtil.isEmpty(costItems)) {
            return;
        }
        for (CostItem costItem : costItems) {
            backupProjectConds(costItem, adjust);
        }
    }

    private List<CostItem> searchCostItemsByType(Project project, String condSetType) {
        // Project maps to the project itself, and UnitProject and Quota map to the project's child
        // items of that class. Any other type yields null.
        if("Project".equals(condSetType)) {
            List<CostItem> costItems = new ArrayList<CostItem>();
            costItems.add(project);
            return costItems;
        } 
        if("UnitProject".equals(condSetType)) {
            return TypeCastUtil.filterAndCastToType(project.getChildItemByClass(new Class[]{UnitProject.class}), CostItem.class);
        }
        if("Quota".equals(condSetType)) {
            return TypeCastUtil.filterAndCastToType(project.getChildItemByClass(new Class[]{Quota.class}), CostItem.class);
        }
        return null;
    }

    private void backupProjectConds(CostItem costItem, CondSetPolicyAdjust adjust) {
        CondSet condSet = costItem.getCondSet();
        if (condSet == null) {
            return;
        }
        List<Cond> condList = adjust.getCondList();
        if (CollectionUtil.isEmpty(condList)) {
            return;
        }

        // A new entry goes onto both lists together so their indices stay aligned. The entry is
        // made even when none of its conds exist on the item.
        CondSetPolicyAdjust backAjust = getBackupAjustByItem(costItem);
        if (backAjust == null) {
            backAjust = new CondSetPolicyAdjust();
            backAjust.setType(adjust.getType());
            this.backAdjusts.add(backAjust);
            this.backItems.add(costItem);
        }
        for (Cond cond : condList) {
            Cond backCond = condSet.getCond(cond.getName());
            // A cond the item lacks is not backed up, and replaceCond skips it in the same way.
            if (backCond == null) {
                continue;
            }
            List<Cond> backCondList = backAjust.getCondList();
            if (backCondList == null) {
                backCondList = new ArrayList<Cond>();
                backAjust.setCondList(backCondList);
            }
            // Skipping a name already saved keeps the first captured value when several adjusts or
            // builds touch the same cond.
            if (containsCondName(backCondList, cond.getName())) {
                continue;
            }
            
            try {
                // A clone is stored because replaceCond later writes new values into the live
                // cond.
                backCondList.add(backCond.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {
        // do nothing
    }

    @Override
    public boolean needReBuild(PolicyFile file) {
        // Returns true whenever the file carries condition-set adjusts, so that buildAdjustHandler
        // has something to clone.
        return !CollectionUtil.isEmpty(file.getCondSetAdjusts());
    }

    @Override
    public void excute(Project project) {
        // Uses the adjusts from buildAdjustHandler. After undoAdjustAll that list is empty and
        // nothing is applied.
        doApply(project, adjusts);
    }

    /**
     * Applies each adjust to every cost item of its type.
     */
    private void doApply(Project project, List<CondSetPolicyAdjust> doAdjusts) {
        if (CollectionUtil.isEmpty(doAdjusts)) {
            return;
        }
        
        for (CondSetPolicyAdjust policyAdjust : doAdjusts) {
            String type = policyAdjust.getType();
            List<CostItem> costItems = searchCostItemsByType(project, type);
            if (CollectionUtil.isEmpty(costItems)) {
                continue;
            }
            for (CostItem costItem : costItems) {
                replaceCond(costItem, policyAdjust);
            }
        }
    }

    private void replaceCond(CostItem costItem, CondSetPolicyAdjust policyAdjust) {
        // Serves both applying and undoing: given a backup entry, it writes the saved values back.
        CondSet condSet = costItem.getCondSet();
        if (condSet == null) {
            return;
        }
        List<Cond> condList = policyAdjust.getCondList();
        if (CollectionUtil.isEmpty(condList)) {
            return;
        }
        for (Cond cond : condList) {
            Cond srcCond = condSet.getCond(cond.getName());
            if (srcCond == null) {
                continue;
            }
            // Both the default value and the current value are copied onto the item's cond found
            // by name.
            srcCond.setDefValue(cond.getDefValue());
            srcCond.setValue(cond.getValue());
        }
        // Rates are reapplied for the item once per call, even when no cond name matched.
        applyRate(costItem);
    }
    
    private void applyRate(CostItem costItem) {
        applyDealer.apply(costItem, true);
    }

    @Override
    public void undoAdjustAll(Project project) {
        if (backAdjusts != null) {
            List<CostItem> costItems = getBackItems(project);
            for (int i = 0; i < backAdjusts.size(); i++) {
                // A null slot is a backup entry that getBackItems could not pair with an item, so
                // it is skipped.
                if (costItems.get(i) != null) {
                    replaceCond(costItems.get(i), backAdjusts.get(i));
                }
            }
        }

        // The lists are emptied rather than set to null, so getBackItems will not rebuild
        // backItems later, and a new build starts fresh backups.
        if (adjusts != null) {
            adjusts.clear();
        }
        if (backAdjusts != null) {
            backAdjusts.clear();
        }
        if (backItems != null) {
            backItems.clear();
        }
    }
}
