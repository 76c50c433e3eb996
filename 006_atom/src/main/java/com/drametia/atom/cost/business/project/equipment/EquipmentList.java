/*
 * Keeps two ordered lists of equipment entries, system entries bound to materials and user-added
 * entries, and answers per-cost-item queries over them. syncFrom reconciles the material-bound
 * list with a material list: it drops entries whose material is gone or no longer qualifies and
 * has no audit, refreshes the inclusion flags, then appends a bound entry for each qualifying
 * material not yet present. The summary methods zero four fee codes in a ValueSet and then add,
 * for the target's id, either computed totals or audit totals of the qualifying entries. Listing
 * methods filter by a nonzero quantity for the target's id, by the inclusion flag or by
 * EquipmentFilterHelper. The insert, move and remove methods reorder the lists, and user entries
 * record the cost items they occur in.
 */
package com.drametia.atom.cost.business.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 设备汇总
 */
public class EquipmentList {
    /**
     * Marked transient, so Java serialization skips it; it is set only through setProject.
     */
    private transient Project project;
    /**
     * Quantities whose absolute value is at or below this count as zero, so 5E-8 is treated as
     * absent while 2E-7 counts.
     */
    private static final double ZERO_LIMIT = 1E-7;
    // 系统中的(按材料汇总而来)
    private List<MateEquipment> mateEquipments;
    // 用户自增
    private List<UserEquipment> userEquipments = new ArrayList<>();;
    // 汇总前需清零的费用代码
    private static final String[] SUMMARY_CLEAN_CODES =
            new String[] {"SBF", "JGSBF", "YGSBF", "FJGSBF"};

    public EquipmentList() {
        mateEquipments = new ArrayList<>();
    }

    /**
     * Runs in two phases, and the order matters: the first pass fills alreads, and the second uses
     * it so that a material already held is not bound a second time.
     */
    public void syncFrom(MaterialList materialList) {
        Set<Material> alreads = new HashSet<>();
        for (Iterator<MateEquipment> it = mateEquipments.iterator(); it.hasNext();) {
            MateEquipment mateEquip = it.next();
            EquipmentAudit audit = mateEquip.getEquipmentAudit();
            Material mate = mateEquip.getMaterial();
            if (mate == null || (!isValidEquip(mate) && audit == null)) {
                // 材料已不存在/不属于设备，且没有审核信息
                it.remove();
            } else {
                // setNeedsAddToTotal writes the flag back to the material and notifies observers,
                // but only when the value actually changes.
                if (mate.isEquipAddTotal() != null)
                    mateEquip.setNeedsAddToTotal(mate.isEquipAddTotal());// 回指
                // setEquipNeedsAddToTotal changes only the entry's own flag and leaves the
                // material's stored flag alone, so retained non-qualifying entries drop out of
                // computed totals.
                if (!isValidEquip(mate))
                    mateEquip.setEquipNeedsAddToTotal(false);
                // Remembered so that addNewEquipments skips this material.
                alreads.add(mate);// 已存在
            }
        }
        addNewEquipments(materialList, alreads);
    }

    /**
     * A null or childless list adds nothing. Only direct children that are Material instances are
     * considered.
     */
    private void addNewEquipments(MaterialList materialList, Set<Material> alreads) {
        if (materialList == null || !materialList.hasChildren())
            return;
        List<BaseItem> children = materialList.getChildren();
        for (BaseItem child : children) {
            if (!(child instanceof Material))
                continue;
            Material mate = (Material) child;
            addNewEquipment(mate, alreads);
        }
    }

    /**
     * bind either seeds the material's stored flag from the new entry or copies the material's
     * flag into it.
     */
    private void addNewEquipment(Material mate, Set<Material> alreads) {
        if (!isValidEquip(mate) || alreads.contains(mate))
            return;
        // 新建
        MateEquipment mateEquip = new MateEquipment();
        mateEquip.bind(mate);
        mateEquipments.add(mateEquip);
    }

    /** 系统级设备添加 */
    public void addSysEquipment(MateEquipment dealtEquip) {
        // A null argument is ignored; otherwise the entry is appended as is, without the
        // qualification and presence checks that addNewEquipment applies.
        if (dealtEquip != null)
            mateEquipments.add(dealtEquip);
    }

    /**
     * A material qualifies only when it has an owner and its RCJ type is "SB".
     */
    private boolean isValidEquip(Material mate) {
        return mate != null && mate.getOwner() != null && "SB".equals(mate.getRCJType());
    }

    /**
     * Builds a fresh ValueSet and leaves the target's own result set untouched, unlike
     * addToSummary(CostItem). A null target yields an empty set.
     */
    public ValueSet getTotalValueSet(CostItem target) {
        ValueSet valueSet = new ValueSet();
        if (target == null)
            return valueSet;
        addToSummary(target, valueSet);
        return valueSet;
    }

    /**
     * Audit counterpart of getTotalValueSet, also writing into a fresh set.
     */
    public ValueSet getAuditTotalValueSet(CostItem target) {
        ValueSet valueSet = new ValueSet();
        if (target == null)
            return valueSet;
        addToAuditSummary(target, valueSet);
        return valueSet;
    }

    private void addToAuditSummary(CostItem target, ValueSet valueSet) {
        for (String code : SUMMARY_CLEAN_CODES)
            valueSet.setValue(code, 0D);
        addToAuditSummary(target.getId(), valueSet, mateEquipments);
        addToAuditSummary(target.getId(), valueSet, userEquipments);
    }

    /**
     * A read-only view; the list changes only through this class's methods.
     */
    public List<MateEquipment> getMateEquipments() {
        return Collections.unmodifiableList(mateEquipments);
    }

    /**
     * Returns the backing list itself, so callers' changes alter it directly.
     */
    public List<UserEquipment> getUserEquipments() {
        return userEquipments;
    }

    /**
     * add(idx, ...) shifts baseEquip one place right, so newEquip lands before it. Fails when any
     * argument is null, when the target's root is not a Project, or when baseEquip is not in the
     * list.
     */
    public boolean insertSingleUserEquipment(CostItem target, UserEquipment newEquip,
            UserEquipment baseEquip) {
        if (target == null || newEquip == null || baseEquip == null) {
            return false;
        }
        IBaseItem root = target.getRoot();
        boolean instance = root instanceof Project;
        if (!instance) {
            return false;
        }
        int idx = userEquipments.indexOf(baseEquip);
        if (idx < 0) {
            return false;
        }
        newEquip.setOwner(this);
        userEquipments.add(idx, newEquip);
        newEquip.markOccurLoc(target);
        return true;
    }

    /**
     * Inserts after baseEquip, keeping the given order. With the base at index 2, three entries go
     * to indexes 3, 4 and 5 because baseIdx is incremented after each one. notifyAuditCalc runs
     * for every element, whether or not its insertion succeeded.
     */
    public int insertUserEquipments(CostItem target, List<UserEquipment> equips,
            UserEquipment baseEquip) {
        if (target == null || CollectionUtil.isEmpty(equips) || baseEquip == null) {
            return 0;
        }
        IBaseItem root = target.getRoot();
        boolean instance = root instanceof Project;
        if (!instance) {
            return 0;
        }
        int idx = userEquipments.indexOf(baseEquip);
        if (idx < 0) {
            return 0;
        }
        int succeedConts = 0;
        int baseIdx = idx + 1;// 插在基准设备之后
        for (UserEquipment equip : equips) {
            boolean singleSucced = insertSingleUserEquipment(target, equip, baseIdx++);
            if (singleSucced)
                succeedConts++;
            equip.notifyAuditCalc(IMessage.MsgType.UPMSG_TYPE);
        }
        return succeedConts;
    }


    /**
     * startIdx must lie between 0 and the list size, otherwise ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public boolean insertSingleUserEquipment(CostItem target, UserEquipment newEquip,
            int startIdx) {
        if (target == null || newEquip == null) {
            return false;
        }
        IBaseItem root = target.getRoot();
        boolean instance = root instanceof Project;
        if (!instance) {
            return false;
        }
        newEquip.setOwner(this);
        userEquipments.add(startIdx, newEquip);
        newEquip.markOccurLoc(target);
        return true;
    }

    /**
     * Appends to the end after the same null and root checks used by the insert methods.
     */
    public void addUserEquipment(CostItem target, UserEquipment equip) {
        if (target == null || equip == null) {
            return;
        }
        IBaseItem root = target.getRoot();
        boolean instance = root instanceof Project;
        if (!instance) {
            return;
        }
        equip.setOwner(this);
        userEquipments.add(equip);
        equip.markOccurLoc(target);
    }

    /**
     * Only the occurrence for this target is dropped. The entry leaves the list only if inUse()
     * then returns false.
     */
    public void removeUserEquipment(CostItem target, UserEquipment equip) {
        if (target == null || equip == null) {
            return;
        }
        IBaseItem root = target.getRoot();
        boolean instance = root instanceof Project;
        if (!instance) {
            return;
        }
        equip.removeOccurLoc(target);
        if (!equip.inUse()) {
            userEquipments.remove(equip);// 彻底删除
        }
    }

    /**
     * Returns flagged entries with a nonzero quantity for the target, material-bound entries
     * first.
     */
    public List<Equipment> getAllEquipments(CostItem target) {
        if (target == null)
            return Collections.emptyList();
        List<Equipment> allEquips = new ArrayList<>();
        collectCalcEquipments(target, mateEquipments, allEquips, false);
        collectCalcEquipments(target, userEquipments, allEquips, false);

        return allEquips;
    }

    /**
     * The target's root is cast to Project without a check. In 16 or 17 quota mode only flagged
     * material-bound entries are listed; otherwise the audit listing is used.
     */
    public List<Equipment> getAllEquipmentsByCostQuota(CostItem target) {
        if (target == null)
            return Collections.emptyList();
        Project project = (Project) target.getRoot();
        if (project.is16Or17CostQuota()) {
            // 16,17定额只取参与计算的材料设备
            List<Equipment> allEquips = new ArrayList<>();
            collectCalcEquipments(target, mateEquipments, allEquips, false);
            return allEquips;
        }
        return getAllAuditEquipments(target);// 其他定额采用审核模式
    }

    /**
     * Walks quotas, then their contents, in child order and lists each "SB" material's bound entry
     * once, in order of first appearance. target must not be null.
     */
    public List<Equipment> getEquipsByQuotaOrders(CostItem target) {
        List<Equipment> allEquips = new ArrayList<>();
        List<Quota> quotas = target.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return allEquips;
        }
        Set<Material> alreadyAdds = new HashSet<>();
        for (Quota quota : quotas) {
            List<Content> contents = quota.getChildrenByClass(Content.class);
            if (CollectionUtil.isEmpty(contents)) {
                continue;
            }
            for (Content content : contents) {
                if (content.getMaterial() != null && "SB".equals(content.getMaterial().getRCJType())
                        && !alreadyAdds.contains(content.getMaterial())) {
                    Equipment equipment = this.findEquipmentByMate(content.getMaterial());
                    // alreadyAdds is updated only when an entry is added, so a zero-quantity
                    // material is simply checked again at a later content, with the same result.
                    if (equipment != null && Math.abs(equipment.getQty(target.getId())) > ZERO_LIMIT) {
                        allEquips.add(equipment);
                        alreadyAdds.add(content.getMaterial());
                    }
                }
            }
        }
        return allEquips;
    }

    /**
     * Linear scan matching by reference (==), not by equals.
     */
    private Equipment findEquipmentByMate(Material mate) {
        if (mateEquipments == null) {
            return null;
        }
        for (MateEquipment equipment : mateEquipments) {
            if (equipment.getMaterial() == mate) {
                return equipment;
            }
        }
        return null;
    }

    /**
     * Same order as the other listings: material-bound entries first, then user entries.
     */
    public List<Equipment> getAllAuditEquipments(CostItem target) {
        if (target == null)
            return Collections.emptyList();
        List<Equipment> allEquips = new ArrayList<>();
        collectAuditEquipments(target, mateEquipments, allEquips);
        collectAuditEquipments(target, userEquipments, allEquips);
        return allEquips;
    }

    /**
     * Returns shallow copies of the material-bound entries that have a nonzero quantity, whatever
     * their flag. A copy that fails to clone is skipped after its stack trace is printed. When
     * there are no entries, the source list is returned as is.
     */
    public List<Equipment> filterSysEquipments(CostItem target) {
        List<Equipment> equips = getAllEquipmentsWithUnCalc(target);
        if (CollectionUtil.isEmpty(equips)) {
            return equips;
        }
        List<Equipment> sysEquis = new ArrayList<>();
        for (Equipment equipment : equips) {
            if (equipment instanceof UserEquipment) {
                continue;
            }
            MateEquipment mateEqui = (MateEquipment) equipment;
            // 浅拷贝
            try {
                sysEquis.add(mateEqui.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return sysEquis;
    }

    /**
     * Ignores the inclusion flag; only the quantity threshold applies.
     */
    public List<Equipment> getAllEquipmentsWithUnCalc(CostItem target) {
        if (target == null)
            return Collections.emptyList();
        List<Equipment> allEquips = new ArrayList<>();
        collectCalcEquipments(target, mateEquipments, allEquips, true);
        collectCalcEquipments(target, userEquipments, allEquips, true);
        return allEquips;
    }

    /**
     * unCalc=true bypasses the flag, but the nonzero-quantity test always applies.
     */
    private void collectCalcEquipments(CostItem target, List<? extends Equipment> sourceEquips,
            List<Equipment> allEquips, boolean unCalc) {
        for (Equipment equipment : sourceEquips) {
            if (unCalc || equipment.isNeedsAddToTotal()) {
                if (Math.abs(equipment.getQty(target.getId())) > ZERO_LIMIT)
                    allEquips.add(equipment);
            }
        }

    }

    private void collectAuditEquipments(CostItem target, List<? extends Equipment> sourceEquips,
            List<Equipment> allEquips) {
        for (Equipment equipment : sourceEquips) {
            // An entry qualifies if it is flagged for the computed total or its audit must go to
            // the audit total. It is then listed if the filter helper shows it, or if it is a user
            // entry with a nonzero quantity.
            if (equipment.isNeedsAddToTotal() || !isAuditDonotNeedToAddTotal(equipment)) {
                // 参与计算 || 参与审核
                if (EquipmentFilterHelper.canShow(equipment, target) || isUserSB(equipment, target)) {
                    allEquips.add(equipment);
                }
            }
        }
    }

    /**
     * True only for user entries whose audit quantity or computed quantity for the target is
     * nonzero.
     */
    private boolean isUserSB(Equipment equipment, CostItem target) {
        if (equipment instanceof UserEquipment) {
            boolean qtyNonzero = false;
            if (equipment.getEquipmentAudit() != null)
                qtyNonzero = Math.abs(equipment.getEquipmentAudit().getAuditAllQty(target.getId())) > ZERO_LIMIT;
            if (qtyNonzero || Math.abs(equipment.getQty(target.getId())) > ZERO_LIMIT)
                return true;
        }
        return false;
    }

    /**
     * Without audit data the entry counts as not needing the audit total, so only its computed
     * flag can include it.
     */
    private boolean isAuditDonotNeedToAddTotal(Equipment equipment) {
        EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
        if (equipmentAudit == null)
            return true;// 单纯从计算来看
        return !equipmentAudit.isNeedAddToAuditTotal();// 审核条目
    }

    /**
     * Filters by quantity alone, ignoring every flag.
     */
    private void collectEquipments(CostItem target, List<? extends Equipment> sourceEquips,
            List<Equipment> allEquips) {
        for (Equipment equipment : sourceEquips) {
            if (Math.abs(equipment.getQty(target.getId())) > ZERO_LIMIT)
                allEquips.add(equipment);
        }
    }

    /**
     * Writes into the target's own result set and overwrites the four codes.
     */
    public void addToSummary(CostItem target) {
        if (target == null) {
            return;
        }
        ValueSet valueSet = target.getResultValueSet();
        addToSummary(target, valueSet);
    }

    /**
     * A null audit does nothing. target must not be null, because its id is read.
     */
    public void addToAuditSummary(CostItem target, BaseAudit audit) {
        if (audit == null) {
            return;
        }
        ValueSet valueSet = audit.getResultValueSet();
        addToAuditSummary(target, audit, valueSet);
    }

    private void addToAuditSummary(CostItem target, BaseAudit audit, ValueSet valueSet) {
        // Zeroing first keeps repeated runs from accumulating onto earlier sums.
        for (String code : SUMMARY_CLEAN_CODES)// 汇总前清零
            valueSet.setValue(code, 0D);
        addToAuditSummary(target.getId(), valueSet, mateEquipments);
        addToAuditSummary(target.getId(), valueSet, userEquipments);
    }

    /**
     * Entries without audit data, or not flagged for the audit total, are skipped. For example,
     * audit totals of 100 (provider PARTY_A) and 40 (another provider) give SBF 140, JGSBF 100,
     * YGSBF 40 and FJGSBF 40.
     */
    private void addToAuditSummary(long id, ValueSet valueSet, List<? extends Equipment> equips) {
        for (Equipment equip : equips) {
            EquipmentAudit audit = equip.getEquipmentAudit();
            if (audit == null || !audit.isNeedAddToAuditTotal()) {
                continue;
            }
            final double total = audit.getAuditTotalPrice(id);
            valueSet.add("SBF", total);
            if (isJGEquip(audit))
                valueSet.add("JGSBF", total);
            else {
                valueSet.add("YGSBF", total);
                valueSet.add("FJGSBF", total);
            }
        }
    }

    /**
     * Decided by the audit's provider, not by the entry's own isJGEquip.
     */
    private boolean isJGEquip(EquipmentAudit audit) {
        MateProvider auditProvider = audit.getAuditProvider();
        return MateProvider.PARTY_A.equals(auditProvider);
    }

    /**
     * Same zero-then-add order as the audit summary, so a rerun replaces the figures instead of
     * adding to them.
     */
    private void addToSummary(CostItem target, ValueSet valueSet) {
        for (String code : SUMMARY_CLEAN_CODES)// 汇总前清零
            valueSet.setValue(code, 0D);
        addToSummary(target.getId(), valueSet, mateEquipments);
        addToSummary(target.getId(), valueSet, userEquipments);

    }

    /**
     * Computed counterpart: it uses getAllTotal and the entry's own isJGEquip, and skips entries
     * not flagged for the total.
     */
    private void addToSummary(long id, ValueSet valueSet, List<? extends Equipment> equips) {
        for (Equipment equipment : equips) {
            if (!equipment.isNeedsAddToTotal()) {
                continue;
            }
            final double total = equipment.getAllTotal(id);
            valueSet.add("SBF", total);
            if (equipment.isJGEquip())
                valueSet.add("JGSBF", total);
            else {
                valueSet.add("YGSBF", total);
                valueSet.add("FJGSBF", total);
            }
        }

    }

    /** 清空自定义设备 */
    public void removeUserEquipments(CostItem target) {
        // Candidates are collected first so that userEquipments is not modified while being
        // iterated. Only user entries with a nonzero quantity for the target are removed;
        // zero-quantity ones stay.
        List<Equipment> equips = new ArrayList<>();
        collectEquipments(target, userEquipments, equips);
        if (equips.isEmpty())
            return;
        for (Equipment equipment : equips) {
            UserEquipment userEquipment = (UserEquipment) equipment;
            removeUserEquipment(target, userEquipment);
        }
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Moves past the previous entry visible for the target, jumping over hidden ones. With full
     * list [A,B,C] and visible [A,C], moving C up removes C, finds A at 0 and gives [C,A,B].
     */
    public boolean moveUpMateEquipment(CostItem target, MateEquipment equipment) {
        if (target == null || equipment == null) {
            return false;
        }
        List<MateEquipment> equipments = filterMateEquipments(target);
        if (CollectionUtil.isEmpty(equipments)) {
            return false;
        }
        int idx = equipments.indexOf(equipment);
        // An index below 1 covers both an entry that is not visible (-1) and one that is already
        // first (0).
        if (idx < 1) {
            return false;
        }
        MateEquipment previous = equipments.get(idx - 1);
        // The entry is removed before looking up the neighbour's index, so insertIdx reflects the
        // positions after removal.
        mateEquipments.remove(equipment);
        int insertIdx = mateEquipments.indexOf(previous);
        mateEquipments.add(insertIdx, equipment);
        return true;
    }

    /**
     * Same visible-neighbour logic as moveUpMateEquipment, using the target's occurrences to
     * decide visibility.
     */
    public boolean moveUpUserEquipment(CostItem target, UserEquipment equipment) {
        if (target == null || equipment == null) {
            return false;
        }
        List<UserEquipment> equipments = filterUserEquipments(target);
        if (equipments.isEmpty()) {
            return false;
        }
        int idx = equipments.indexOf(equipment);
        if (idx < 1) {
            return false;
        }
        UserEquipment previous = equipments.get(idx - 1);
        userEquipments.remove(equipment);
        int insertIdx = userEquipments.indexOf(previous);
        userEquipments.add(insertIdx, equipment);
        return true;
    }

    /**
     * With full list [A,B,C] and visible [A,C], moving A down removes A to give [B,C], finds C at
     * 1 and inserts at 2, giving [B,C,A].
     */
    public boolean moveDownUserEquipment(CostItem target, UserEquipment equipment) {
        if (target == null || equipment == null) {
            return false;
        }
        List<UserEquipment> equipments = filterUserEquipments(target);
        if (equipments.isEmpty()) {
            return false;
        }
        int idx = equipments.indexOf(equipment);
        // Rejects entries that are not visible and entries that are already last among the visible
        // ones.
        if (idx < 0 || idx >= (equipments.size() - 1)) {
            return false;
        }
        UserEquipment next = equipments.get(idx + 1);
        userEquipments.remove(equipment);
        int insertIdx = userEquipments.indexOf(next);
        userEquipments.add(insertIdx + 1, equipment);
        return true;
    }

    /**
     * Mirror of moveDownUserEquipment, using canMateEquipShow to decide visibility.
     */
    public boolean moveDownMateEquipment(CostItem target, MateEquipment equipment) {
        if (target == null || equipment == null) {
            return false;
        }
        List<MateEquipment> equipments = filterMateEquipments(target);
        if (CollectionUtil.isEmpty(equipments)) {
            return false;
        }
        int idx = equipments.indexOf(equipment);
        if (idx < 0 || idx >= (equipments.size() - 1)) {
            return false;
        }
        MateEquipment next = equipments.get(idx + 1);
        mateEquipments.remove(equipment);
        int insertIdx = mateEquipments.indexOf(next);
        mateEquipments.add(insertIdx + 1, equipment);
        return true;
    }

    /**
     * User entries that occur in the target, in list order.
     */
    public List<UserEquipment> filterUserEquipments(CostItem target) {
        List<UserEquipment> us = new ArrayList<>();
        for (UserEquipment equip : userEquipments) {
            if (equip.occurIn(target))
                us.add(equip);
        }
        return us;
    }

    /**
     * Uses canMateEquipShow, which is a different test from the canShow used in the audit listing.
     */
    private List<MateEquipment> filterMateEquipments(CostItem target) {
        List<MateEquipment> us = new ArrayList<>();
        for (MateEquipment equip : mateEquipments) {
            if (EquipmentFilterHelper.canMateEquipShow(equip, target))
                us.add(equip);
        }
        return us;
    }

    /**
     * Only material-bound entries, filtered by quantity alone and ignoring the inclusion flag.
     */
    public List<Equipment> findAllEquipments(CostItem item) {
        if (item == null) {
            return Collections.emptyList();
        }
        List<Equipment> allEquips = new ArrayList<>();
        for (Equipment equipment : mateEquipments) {
            if (Math.abs(equipment.getQty(item.getId())) > ZERO_LIMIT)
                allEquips.add(equipment);
        }
        return allEquips;
    }
}
