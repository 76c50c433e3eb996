/*
 * Finds groups of equivalent materials in a material list and merges each group into one main
 * material. buildCombineItemList scans the list and groups materials using MaterialUtil.sameMate.
 * It orders each group and stores one MaterialCombineItem tree per group in combineList, with a
 * main item already selected. Callers may change that selection through the items.
 * combineCheckMate or combineCheckMateWithTarget then redirect each combined material to its main
 * one, delete materials no longer observed, and recalculate the project. cleanMateList and
 * syncEquimentList are follow-up steps. Methods that read project need an instance built from a
 * Project; the MaterialList constructor leaves it null.
 */
package com.drametia.atom.cost.extend.material;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.BCPContentComparator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MaterialCombineUtil {
    private Project project;
    private MaterialList mateList;
    private List<MaterialCombineItem> combineList;
    private List<String> msgList;

    /**
     * Orders a group for display and for choosing its head. A material with zero market price or
     * zero total quantity goes after the other one. Otherwise the lower rank stored in right comes
     * first.
     */
    private final class TupleSorter implements Comparator<Tuple<Material, Integer>> {
        @Override
        public int compare(Tuple<Material, Integer> t1, Tuple<Material, Integer> t2) {
            if (NumberUtil.doubleIsZero(t1.left().getMarketPrice()) || NumberUtil.doubleIsZero(t1.left().getSumQty(0L))) {
                return 1;
            } else if (NumberUtil.doubleIsZero(t2.left().getMarketPrice())
                       || NumberUtil.doubleIsZero(t2.left().getSumQty(0L))) {
                return -1;
            }

            // Example: ranks -1, 0 and Integer.MAX_VALUE sort in that order, provided all have a
            // price and quantity.
            return t1.right().compareTo(t2.right());
        }
    }

    public MaterialCombineUtil(Project project) {
        this.project = project;
        if (this.project != null) {
            mateList = project.getMaterialList();
        }
        combineList = new ArrayList<>();
    }
    /**
     * Passed as the last argument to MaterialUtil.sameMate while grouping, so it must be set
     * before buildCombineItemList; defaults to false.
     */
    private Boolean isContainSameOwner = false;

    public Boolean getContainSameOwner() {
        return isContainSameOwner;
    }

    public void setContainSameOwner(Boolean isContainSameOwner) {
        this.isContainSameOwner = isContainSameOwner;
    }

    public MaterialCombineUtil(MaterialList materialList) {
        this.mateList = materialList;
        combineList = new ArrayList<>();
    }

    /**
     * 返回材料名称和规格组合字符串
     * @param mate 指定材料
     * @return
     */
    private String mateNameWithMSpec(Material mate) {
        // Each part is trimmed, and a null part goes through getStringWhetherNull before
        // concatenation.
        return StringUtil.getStringWhetherNull(mate.getName()).trim()
               + StringUtil.getStringWhetherNull(mate.getMspec()).trim();
    }

    /**
     * Returns false when either material is null or the second is a reverse material. Otherwise it
     * compares sub-item count, name plus spec and type and unit (ignoring case), market price, and
     * the provider by reference. Equipment additionally needs equal transport fee rate and
     * equip-add-total flag.
     */
    private boolean sameMate(Material mate1, Material mate2) {
        if (mate1 == null || mate2 == null || ReverseCLFUtil.isReverseMate(mate2)) {
            return false;
        }
        // name,mspec,price,unit,provname=
        boolean result = mate1.subSize() == mate2.subSize()
                         && StringUtil.sameStrIgnoreCase(mateNameWithMSpec(mate1), mateNameWithMSpec(mate2))
                         && NumberUtil.sameDouble(mate1.getMarketPrice(), mate2.getMarketPrice())
                         && StringUtil.sameStrIgnoreCase(mate1.getRCJType(), mate2.getRCJType())
                         && StringUtil.sameStrIgnoreCase(mate1.getCalcUnit(), mate2.getCalcUnit())
                         && mate1.getMateProv() == mate2.getMateProv();
        if (!result) {
            return result;
        }
        // 运杂费
        if ("SB".equals(mate1.getRCJType())) {
            result = sameTransFeeRate(mate1, mate2) && sameEquipAddTotal(mate1, mate2);
        }

        // 复核项，适用返料和规则
        if (project.isInAuditing()) {
            result = MaterialUtil.sameMateAudit(mate1.getMaterialAudit(), mate2.getMaterialAudit());
        }

        // Children are compared position by position, so child order, which sortBCPContents sets,
        // decides the result. Each pair must be Content with equal total quantity and matching
        // materials, checked recursively.
        for (int i = 0; i < mate1.subSize(); i++) {
            BaseItem b1 = mate1.getItem(i);
            BaseItem b2 = mate2.getItem(i);
            if (b1 instanceof Content && b2 instanceof Content) {
                Content c1 = (Content) b1;
                Content c2 = (Content) b2;
                result = NumberUtil.sameDouble(c1.getCalcAllQty(), c2.getCalcAllQty())
                         && sameMate(c1.getMaterial(), c2.getMaterial());
            } else {
                result = false;// 定额材料不可合并
            }
            if (!result) {
                break;
            }
        }
        return result;
    }

    private boolean sameEquipAddTotal(Material left, Material right) {
        return ClassUtil.same(left.isEquipAddTotal(), right.isEquipAddTotal());
    }

    private boolean sameTransFeeRate(Material left, Material right) {
        return NumberUtil.sameDouble(left.getTransFeeRate(), right.getTransFeeRate());
    }

    public List<MaterialCombineItem> buildCombineItemList() {
        // The same list object is cleared and refilled, so lists returned earlier change too.
        combineList.clear();
        // 得到所有材料的相等项
        int totalCount = mateList.subSize();
        if (totalCount == 0) {
            return combineList;
        }
        List<String> monList = new ArrayList<>();
        // The index in this list becomes a group member's sort rank: "POLICY" is 0, then the jxtb
        // codes, then the mon codes.
        monList.add("POLICY");
        if (!CollectionUtil.isEmpty(project.getJxtbList())) {
            monList.addAll(project.getJxtbList());
        }
        if (!CollectionUtil.isEmpty(project.getMonList())) {
            monList.addAll(project.getMonList());
        }

        // 按照monCode在monList中的顺序排序
        TupleSorter tupleSorter = new TupleSorter();
        // Sorts each material's children in place, in the project's own list, before any
        // comparison.
        sortBCPContents(mateList.getChildren());
        // 从第一个材料开始，逐个对比所有相等项
        int count = 0;
        // Working copy: materials are removed from it as they are grouped or skipped, while
        // mateList stays intact.
        List<BaseItem> remainMates = new ArrayList<>(totalCount);
        remainMates.addAll(mateList.getChildren());
        Tuples<Material, Integer> sameMates = Tuples.create();

        // 跳过无需添加到组合中的材料
        while (count < totalCount && remainMates.size() != 0) {
            // //////////////////获取一组相同材料//////////////////////////////////////
            Material mate = (Material) remainMates.get(0);
            // Reverse, GJ, filtered JG, filtered main, or reverse-GJ-only materials never join a
            // group and count as processed.
            if (ReverseCLFUtil.isReverseMate(mate) || MaterialUtil.isGJMaterial(mate)
                || MaterialUtil.isFilterJGMaterial(mate) || MaterialUtil.isFilterMainMate(mate)
                || MaterialUtil.onlyReGJContent(mate)) {
                remainMates.remove(mate);
                count++;
                continue;
            }
            // The first remaining material starts a group. Right holds its index in remainMates,
            // here 0.
            sameMates.addTuple(mate, 0);
            final Material firstMate = sameMates.get(0).left();
            for (int i = 1; i < remainMates.size(); i++) {
                Material secMate = (Material) remainMates.get(i);
                if (ReverseCLFUtil.isReverseMate(secMate) || MaterialUtil.isGJMaterial(secMate)
                    || MaterialUtil.isFilterJGMaterial(secMate) || MaterialUtil.isFilterMainMate(secMate)
                    || MaterialUtil.onlyReGJContent(secMate)) {
                    // Candidates excluded by the same filters stay in remainMates and are dropped
                    // later when they reach the front.
                    continue;
                }

                if (MaterialUtil.sameMate(project, firstMate, project, secMate, project.isInAuditing(),
                        isContainSameOwner)) {
                    // Indices are collected in ascending scan order.
                    sameMates.addTuple(secMate, i);
                }
            }
            // ////////////删除remainMates已经找到的相同材料////////////////////
            for (int i = sameMates.size() - 1; i >= 0; i--) {
                // intValue selects remove(int) rather than remove(Object).
                remainMates.remove(sameMates.get(i).right().intValue());
            }

            // /////////////组织一组合材料//////////////////////
            if (sameMates.size() > 1) {
                buildCombineItem(sameMates, monList, tupleSorter);
            }
            count += sameMates.size();
            sameMates.clear();
        }
        return combineList;
    }

    /**
     * @param sameMates 待进行组合的材料列表
     * @param monList 带有排序性质的代码列表
     * @param tupleSorter 排序器，用以对以上材料列表进行排序
     */
    private void buildCombineItem(Tuples<Material, Integer> sameMates, List<String> monList,
                                  TupleSorter tupleSorter) {
        // 生成组合项
        for (Tuple<Material, Integer> mateTuple : sameMates) {
            Material material = mateTuple.left();
            // Right is reused from remainMates index to sort rank. A monCode missing from monList
            // gets indexOf -1, which becomes Integer.MAX_VALUE.
            mateTuple.setRight(monList.indexOf(material.getMonCode()));
            if (mateTuple.right() == null || mateTuple.right() < 0) {
                mateTuple.setRight(Integer.MAX_VALUE);
            }
            // 带zbMate标记的材料排在前面
            if (material.isMateContainFlag("zbMate")) {
                // A zbMate flag gives rank -2. A system or custom source then overrides any rank
                // to -1, so a zbMate that is also a system material ends at -1.
                mateTuple.setRight(-2);
            }

            MateSource mateSrc = material.getMateSrc();
            // 系统价和自定义
            if (mateSrc == MateSource.SYSMate || mateSrc == MateSource.CustomMate) {
                mateTuple.setRight(-1);
            }
        }
        // After sorting, the head of the group is the best-ranked material that has a price and a
        // quantity.
        Collections.sort(sameMates.getTuples(), tupleSorter);
        MaterialCombineItem firstCItem = genOneCombineGroup(sameMates);
        combineList.add(firstCItem);
    }

    /**
     * The first sorted material becomes the head. The first material in order that is a main
     * material becomes selected, and the rest are marked combined. Example: for sorted [A,
     * B(main), C], A and C are combined and B is selected.
     */
    private MaterialCombineItem genOneCombineGroup(Tuples<Material, Integer> sameMates) {
        Material firstMmate = sameMates.get(0).left();
        MaterialCombineItem firstCItem = new MaterialCombineItem(firstMmate);
        // 标示是否已经找到主项
        boolean hasFoundMainMat = false;
        if (firstMmate.isMainMate()) {
            firstCItem.setSelected(true);
            hasFoundMainMat = true;
        } else {
            firstCItem.setCombined(true);
        }
        for (int i = 1; i < sameMates.size(); i++) {
            Material mateItem = sameMates.get(i).left();
            MaterialCombineItem cItem = new MaterialCombineItem(mateItem);
            if (hasFoundMainMat) {
                cItem.setCombined(true);
            } else {
                if (mateItem.isMainMate()) {
                    cItem.setSelected(true);
                    hasFoundMainMat = true;
                } else {
                    cItem.setCombined(true);
                }
            }
            firstCItem.add(cItem);
        }

        // With no main material in the group, the head becomes the selected main item.
        if (!hasFoundMainMat) {
            firstCItem.setSelected(true);
            firstCItem.setCombined(false);
        }
        return firstCItem;
    }

    /**
     * [作用]：定额材料和返料信息下子节点的排序
     * @param items
     */
    @SuppressWarnings("unchecked")
    private void sortBCPContents(List<BaseItem> items) {
        // Only Material items that have children are sorted, each by BCPContentComparator.
        BCPContentComparator comp = new BCPContentComparator();
        for (BaseItem sub : items) {
            if (sub instanceof Material && sub.hasChildren()) {
                Collections.sort(sub.getChildren(), comp);
            }
        }
    }

    public List<MaterialCombineItem> getCombineList() {
        return combineList;
    }

    /*
     * [作用]：合并材料
     */
    public void combineCheckMate() {
        // Every member other than the main material is merged, whatever its combined flag. Groups
        // with no selected item are skipped. The project is recalculated once after all groups.
        if (combineList.isEmpty()) {
            return;
        }
        for (MaterialCombineItem mItem : combineList) {
            Material baseMate = null;
            // 先找到需要作为主项的材料
            if (mItem.isSelected()) {
                baseMate = mItem.getMate();
            } else {
                for (BaseItem bItem : mItem.getChildren()) {
                    if (bItem instanceof MaterialCombineItem && bItem.isSelected()) {
                        baseMate = ((MaterialCombineItem) bItem).getMate();
                        break;
                    }
                }
            }

            if (baseMate == null) {
                continue;
            }
            // 合并材料
            List<BaseItem> members = new ArrayList<>(mItem.getChildren());
            members.add(0, mItem);
            for (BaseItem bItem : members) {
                if (bItem instanceof MaterialCombineItem) {
                    Material other = ((MaterialCombineItem) bItem).getMate();
                    if (other == baseMate) {
                        continue;
                    }
                    // The apply range and audit usage are merged before changeMate moves the
                    // references away from other.
                    MaterialUtil.addApplyRange(baseMate, other);
                    // 审核状态下合并复核用量
                    MaterialAudit baseMateAudit = baseMate.getMaterialAudit();
                    if (project.isInAuditing() && baseMateAudit != null) {
                        baseMateAudit.mergeUsage(other.getMaterialAudit());
                    }
                    MaterialUtil.changeMate(other, baseMate);
                    List<IMessage> observers = other.getObserverList();
                    if (CollectionUtil.isEmpty(observers)) {
                        // A material is deleted only when no observer still refers to it after the
                        // change.
                        mateList.delete(other);
                    }
                }
            }
        }
        project.calc();
    }

    /**
     * 合并勾选的材料，不能合并时的提示信息记录到msgList中
     */
    public void combineCheckMateWithTarget() {
        // Unlike combineCheckMate, only members marked combined and not selected are merged.
        // Members that fail the owner check are left as they are, and their message is collected.
        if (combineList.isEmpty()) {
            return;
        }
        // Recreated on every run that has groups, so messages from earlier runs are dropped.
        msgList = new ArrayList<>();

        for (MaterialCombineItem mItem : combineList) {
            Material baseMate = null;

            if (mItem.isSelected()) {
                baseMate = mItem.getMate();
            } else {
                // 选择子材料为主项
                for (BaseItem bItem : mItem.getChildren()) {
                    if (bItem instanceof MaterialCombineItem && ((MaterialCombineItem) bItem).isSelected()) {
                        baseMate = ((MaterialCombineItem) bItem).getMate();
                        break;
                    }
                }
            }

            if (baseMate == null) {
                continue;
            }

            // 自身是否参与合并，如果参与，则以选择的主项为主
            String msg = combineMate(baseMate, mItem);
            if (!StringUtil.isEmpty(msg)) {
                msgList.add(msg);
            }
            // /合并材料
            for (BaseItem bItem : mItem.getChildren()) {
                msg = combineMate(baseMate, bItem);
                if (!StringUtil.isEmpty(msg)) {
                    msgList.add(msg);
                }
            }
        }
        project.calc();
    }

    /**
     * Returns the owner-check message when other cannot be merged into baseMate. Returns null when
     * the merge was done or when the item is not a combined, unselected MaterialCombineItem.
     */
    private String combineMate(Material baseMate, BaseItem bItem) {
        if (bItem instanceof MaterialCombineItem && ((MaterialCombineItem) bItem).isCombined()
            && !((MaterialCombineItem) bItem).isSelected()) {
            Material other = ((MaterialCombineItem) bItem).getMate();
            // 主项不处理
            if (other == baseMate) {
                return null;
            }

            // 检查能否合并，不能合并时返回提示信息
            String errorMsg = MaterialUtil.sameOwnerWithMsg(baseMate, other);
            if (!StringUtil.isEmpty(errorMsg)) {
                return errorMsg;
            }

            MaterialUtil.addApplyRange(baseMate, other);

            // 审核状态下合并复核用量
            MaterialAudit baseMateAudit = baseMate.getMaterialAudit();
            if (project.isInAuditing() && baseMateAudit != null) {
                baseMateAudit.mergeUsage(other.getMaterialAudit());
            }

            MaterialUtil.changeMate(other, baseMate);
            List<IMessage> observers = other.getObserverList();
            if (CollectionUtil.isEmpty(observers)) {
                mateList.delete(other);
            }
        }
        return null;
    }

    /*
     * [作用]：整理材料
     */
    public void cleanMateList() {
        // Compacts the list first, then recounts material quantities.
        mateList.compactMaterialList();
        mateList.reStatisticMateQty();
    }

    /*
     * [作用]：同步设备材料
     */
    public void syncEquimentList() {
        // Copies the merged material state into the project's equipment list; needs a
        // Project-built instance.
        EquipmentList equipmentList = project.getEquipmentList();
        equipmentList.syncFrom(mateList);
    }

    /**
     * 外部删除所有组合材料项目的应用范围
     */
    public void removeMateRange() {
        MaterialUtil.removeApplyRange(mateList);
    }

    /**
     * 初始化材料组合的过滤规则
     * @param fliterMap 材料的过滤情况
     */
    public void iniRule(Map<String, Boolean> fliterMap) {
        // The filter rules are handed to MaterialUtil's static method rather than stored in this
        // object; they are used by the skip filters in buildCombineItemList.
        MaterialUtil.iniRule(fliterMap);
    }

    /**
     * 将材料组合的过滤规则重置为默认情况
     */
    public void reSetRule() {
        MaterialUtil.reSetRule();
    }

    public List<String> getMsgList() {
        // Null until combineCheckMateWithTarget runs with a non-empty combineList.
        return msgList;
    }
}
