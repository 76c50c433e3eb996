/*
 * Pastes a clipboard material list into a project material list. gotoStep drives a step machine
 * (MATE_INIT, MATE_FIX_SIMILAR, MATE_FIX_CONFLICT, MATE_ALL_DONE) that tags each clipboard
 * material with an integer decision code. Between steps, callers can read the similar groups and
 * conflict groups and change their selections or options. mergeMateList then walks the clipboard
 * and acts on each tag: it maps the material to an existing project material, adds a clone, adds a
 * recoded clone, or overwrites project prices, and records each outcome in mateProcMap. The
 * expected call order is initMaterialList, then gotoStep as needed, then mergeMateList, then
 * cleanUp.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds one paste session at a time. A new initMaterialList call replaces the lists and clears the
 * clipboard tags, but it leaves newCodeMap in place; only cleanUp empties that map.
 */
public class PasteMaterialHandler {

    /**
     * Source list whose children are cast to Material throughout, so every child is expected to be
     * a Material.
     */
    private MaterialList clipMateList;
    /**
     * Target list. Its owner is cast to Project in several methods, so the owner must be a
     * Project.
     */
    private MaterialList prjMateList;

    /**
     * Equipment lists that came along with the clipboard. sameEquimentAudit only checks whether
     * the first inner list is empty, while searchFromClipModelEquipmentList scans every inner
     * list.
     */
    private List<List<Equipment>> clipEquimentList;

    /**
     * Public step values are spaced by ten so the private tags for each phase (11–12 and 21–25)
     * sort between them; clearMateTag relies on that ordering.
     */
    public static final int MATE_INIT = 0;
    public static final int MATE_FIX_SIMILAR = 10;
    public static final int MATE_FIX_CONFLICT = 20;
    public static final int MATE_ALL_DONE = 30;

    /**
     * Per-material tags set during the similar phase; a clipboard material carrying one of these
     * is skipped by checkConflictMates.
     */
    private static final int MATE_SAME = 11;
    private static final int MATE_SIMILAR_MERGE = 12;
    /**
     * Per-material tags set during the conflict phase; addClipMateToProject switches on them and
     * on the two tags above. Any other tag makes the material be ignored on merge.
     */
    private static final int MATE_NO_CONFLICT = 21;
    private static final int MATE_CONFLICT_RECODE = 22;
    private static final int MATE_CONFLICT_CLIP = 23;
    private static final int MATE_CONFLICT_PRJ = 24;
    private static final int MATE_CONFLICT_USER = 25;

    /**
     * Advances and retreats only through next, previous and reset; the check methods set it
     * themselves before doing any work.
     */
    private int currentStep = MATE_INIT;
    /**
     * One group per project material, headed by that project material, whose children wrap the
     * clipboard materials judged similar to it.
     */
    private List<MaterialCombineItem> similarMates;

    public List<MaterialCombineItem> getSimilarMates() {
        return similarMates;
    }

    /**
     * Key is the project-side material that received a clipboard material (existing or newly
     * added); the value pairs the clipboard material with true when a new material was added to
     * the project list, false when an existing one was reused or updated.
     */
    private Map<Material, Tuple<Material, Boolean>> mateProcMap = new HashMap<>();

    public Map<Material, Tuple<Material, Boolean>> getMateProcMap() {
        return mateProcMap;
    }



    /**
     * Each group wraps a blank Material and holds exactly two children: index 0 wraps the project
     * material and index 1 the clipboard material with the same code.
     */
    private List<MaterialCombineItem> conflictMates;

    public List<MaterialCombineItem> getConfictMates() {
        return conflictMates;
    }

    /**
     * The two group lists are created once and only cleared afterwards, so references returned by
     * the getters stay the same objects across runs.
     */
    public PasteMaterialHandler() {
        similarMates = new ArrayList<>();
        conflictMates = new ArrayList<>();
    }

    /**
     * Must be called before gotoStep or mergeMateList, since those dereference the lists without
     * null checks. reset wipes every clipboard tag, so stale tags from an earlier run cannot steer
     * this one.
     */
    public void initMaterialList(MaterialList clipMateList, MaterialList prjMateList,
                                 List<List<Equipment>> clipEquimentList) {
        this.clipMateList = clipMateList;
        this.prjMateList = prjMateList;
        this.clipEquimentList = clipEquimentList;
        reset();
    }

    /**
     * handleDuplicateBCCodes has to run before the lists are nulled, because it reads prjMateList;
     * reset first returns every clipboard tag to MATE_INIT.
     */
    public void cleanUp() {
        reset();
        handleDuplicateBCCodes();
        clipMateList = null;
        prjMateList = null;
        newCodeMap.clear();
    }

    /**
     * 为项目材料表中重复的B类材料编码重新分配编码
     */
    private void handleDuplicateBCCodes() {
        // Applies only when the list is owned by a Project, because fresh codes are requested from
        // and registered against that project.
        if (prjMateList == null || !prjMateList.hasChildren()) return;
        IBaseItem root = prjMateList.getOwner();
        if (!(root instanceof Project)) return;
        final Project project = (Project) root;
        final List<Material> bcmates = findBCMates();
        if (bcmates.isEmpty()) return;
        // Walks the matching materials in list order, so the first holder of a code keeps it and
        // every later duplicate is renumbered. Example: codes B001, B002, B001 leave the first two
        // alone, and the third gets a fresh code from MateCodeUtil, which is also added to
        // usedCodes.
        Set<String> usedCodes = new HashSet<>();
        for (Material material : bcmates) {
            final String mateCode = material.getMateCode();
            if (usedCodes.contains(mateCode)) {
                final String newMateCode = MateCodeUtil.getExtraMateCode(project);
                MateCodeUtil.registerExtraNumber(project,newMateCode);
                material.setMateCode(newMateCode);
                usedCodes.add(newMateCode);
            } else {
                usedCodes.add(mateCode);
            }
        }
    }

    /**
     * Selects only materials whose mate code is an uppercase B followed by at least three digits;
     * a null code becomes a string first so the regex can run.
     */
    private List<Material> findBCMates() {
        final List<Material> bcmates = new ArrayList<>();
        for (BaseItem child : prjMateList.getChildren()) {
            if(!(child instanceof Material)) continue;
            Material material = (Material)child;
            final String mateCode = StringUtil.getStringWetherNull(material.getMateCode());
            // Stricter than isBCMate, which accepts any code starting with B in either case. "b12"
            // counts there but not here, while "B0012" passes both.
            if(!mateCode.matches("B\\d{3,}"))continue;
            bcmates.add(material);
        }
        return bcmates;
    }

    /**
     * Returns to MATE_INIT every item whose tag is at or above the given threshold. With 10 it
     * clears both similar and conflict tags; with 20 it keeps 11 and 12 and clears 21–25; with 0
     * it clears everything.
     */
    private void clearMateTag(MaterialList mateList, int tag) {
        if (mateList == null || !mateList.hasChildren()) return;
        for (BaseItem bItem : mateList.getChildren()) {
            if (bItem.getTag() >= tag) {
                bItem.setTag(MATE_INIT);
            }
        }
    }

    /**
     * Returns the machine to its start: no groups and no clipboard tags.
     */
    private void reset() {
        currentStep = MATE_INIT;
        similarMates.clear();
        conflictMates.clear();
        clearMateTag(clipMateList, MATE_INIT);
    }

    /*
     * 获取剪贴板里的材料内部编码
     */
    private String getMateInnerCode(Material mate) {
        // Concatenates code and sub code (sub code dropped when null) and uppercases the result.
        // Example: code "b100", sub code "a" gives "B100A". These strings key the similar-code set
        // and the matecodemap.
        return (mate.getSubCode() == null ? mate.getCode() : mate.getCode()
                + mate.getSubCode()).toUpperCase();
    }

    /*
     * 检查项目材料表是否为空
     */
    private boolean checkPrjMates() {
        // With an empty project every clipboard material is tagged MATE_NO_CONFLICT, so each one
        // is later added as a clone. Both empty branches return true, which tells
        // checkConflictMates to stop early.
        if (!prjMateList.hasChildren()) {
            if (clipMateList.hasChildren()) {
                for (BaseItem bItem : clipMateList.getChildren()) {
                    ((Material) bItem).setTag(MATE_NO_CONFLICT);
                }
                return true;
            } else {
                return true;
            }
        }
        return false;
    }

    /*
     * 检测项目材料表和剪贴板里的材料是否有相同和相似材料
     */
    private boolean checkSameAndSimilarMates() {
        // The step is set before the empty check, so one next() always advances to
        // MATE_FIX_SIMILAR even when nothing can be compared.
        similarMates.clear();
        currentStep = MATE_FIX_SIMILAR;
        if (!prjMateList.hasChildren() || !clipMateList.hasChildren()) return false;
        // Clears both similar and conflict tags, so re-entering this step (from previous())
        // recomputes everything.
        clearMateTag(clipMateList, currentStep);
        // Inner codes of clipboard materials already placed in a group, so each clipboard material
        // joins at most one group: the first project material in list order that it is similar to.
        Set<String> similarMateCodes = new HashSet<>();
        for (BaseItem biDes : prjMateList.getChildren()) {
            Material prjMate = (Material) biDes;
            // GJ materials on the project side are also left out, so they never head a similar
            // group.
            if (ReverseCLFUtil.isReverseMate(prjMate)||MaterialUtil.isGJMaterial(prjMate)) {
                continue;  //逆向建模材料不参与相似材料判断
            }

            MaterialCombineItem combineGroup = new MaterialCombineItem(prjMate);
            for (BaseItem biSrc : clipMateList.getChildren()) {
                Material clipMate = (Material) biSrc;
                String clipMateCode = getMateInnerCode(clipMate);
                // A material already tagged (for example MATE_SAME from an earlier project row) is
                // not reconsidered.
                if (clipMate.getTag() != MATE_INIT || similarMateCodes.contains(clipMateCode))
                    continue;
                if (ReverseCLFUtil.isReverseMate(clipMate)||MaterialUtil.isGJMaterial(prjMate)) {  // 剪贴板内的逆向建模材料不做相似材料替换
                    continue;
                }

                // A same-code match in the project takes priority over similarity: the material is
                // tagged MATE_SAME and is not offered as a similar-merge candidate. GJ clipboard
                // materials are excluded from this shortcut.
                if (sameMateInProject(clipMate)&&!MaterialUtil.isGJMaterial(clipMate)) {
                    clipMate.setTag(MATE_SAME);
                    continue;
                }
                if (isSimilarMaterial(clipMate, prjMate)) {
                    similarMateCodes.add(clipMateCode);
                    MaterialCombineItem similarItem = new MaterialCombineItem(clipMate);
                    combineGroup.add(similarItem);
                }
            }
            if (combineGroup.hasChildren()) {
                // Passes the context's merge-same-material option to deepSelect; the resulting
                // selection is what dealSimilarMates reads through isSelected.
                combineGroup.deepSelect(CopyNPasteHandler.context.isMergeSameMate());
                similarMates.add(combineGroup);
            }
        }
        return !similarMates.isEmpty(); // 为假，表面不存在需要的同类材料，直接进行下一步。
    }

    /**
     * True only when the project holds a material with the same code and sub code that is either
     * fully similar or price-matched through the project's policy executor.
     */
    private boolean sameMateInProject(Material clipMate) {
        Material sameCodeMate = prjMateList.searchMaterial(clipMate.getCode(),
                clipMate.getSubCode());
        if (sameCodeMate == null)
            return false;
        if (!isSimilarMaterial(clipMate, sameCodeMate)&&!isPriceFromPolicy(clipMate,sameCodeMate))
            return false;

        return true;
    }

    /**
     * 对比本工程材料是否与剪贴板材料从系统价中应用
     */
    private boolean isPriceFromPolicy(Material clipMate, Material sameCodeMate) {
        // Applies only when the project material's RCJ type is "R" and both materials come from
        // MateSource.SYSMate. In that case, any non-empty source string from the executor for that
        // code counts as a match.
        Project project = ((Project) prjMateList.getOwner());
        if(StringUtil.sameStr(sameCodeMate.getRCJType(),"R")){
            if(clipMate.getMateSrc()!= MateSource.SYSMate||sameCodeMate.getMateSrc()!=MateSource.SYSMate){
                return false;
            }
            final PolicyExecutor executor = project.getExecutor();
            final String source = executor.getMaterialSource(sameCodeMate.getCode());
            if(!StringUtil.isStringEmptyOrNull(source)){
                return true;
            }
        }
        return false;
    }

    /*
     * 处理相似材料：为剪贴板中的相似材料增加tag
     */
    private void dealSimilarMates() {
        // Only groups the caller left selected, and within them only selected children, receive
        // MATE_SIMILAR_MERGE. Deselected clipboard materials stay untagged and are handled later
        // by checkConflictMates.
        if (similarMates.isEmpty())
            return;
        for (MaterialCombineItem combineGroup : similarMates) {
            if (combineGroup.isSelected() && combineGroup.hasChildren()) {
                for (BaseItem bItem : combineGroup.getChildren()) {
                    MaterialCombineItem similarItem = (MaterialCombineItem) bItem;
                    if (similarItem.isSelected()) {
                        similarItem.getMate().setTag(MATE_SIMILAR_MERGE);
                    }
                }
            }
        }
    }

    /**
     * 依据逻辑判断一个材料是否是另一个材料的相似材料，相似即该两种材料的规格、调差等信息一模一样
     */
    private boolean isSimilarMaterial(Material clipMate, Material prjMate) {
        // All five checks must pass: main properties, equipment properties, the four price fields,
        // material audit when the project is auditing, and equipment audit.
        boolean result = mateHasSameMainProp(prjMate,clipMate)
                && this.sameEquipmentProperty(clipMate, prjMate) && this.mateHasSamePrice(clipMate,prjMate)
                    && sameMateAudit(clipMate,prjMate) && sameEquimentAudit(clipMate,((Project)prjMate.getRoot()),prjMate);

        // For materials with Content children, every clipboard content must have a project content
        // with the same code and a quantity within 1e-6. The clipboard material behind that
        // content must also be similar to the project content's material, checked recursively. The
        // recursion ends at materials without children.
        if (result&&prjMate.hasChildren()) {
            Map<String,Content> bcpMap = new HashMap<String, Content>();
            for (BaseItem bItem : prjMate.getChildren()) {
                if(bItem instanceof Content){
                    Content cont = (Content)bItem;
                    bcpMap.put(cont.getCode(), cont);
                }
            }
            for (BaseItem bItem : clipMate.getChildren()) {
                if(bItem instanceof Content){
                    Content clipCont = (Content)bItem;
                    Content prjCont = bcpMap.get(clipCont.getCode());
                    if(prjCont!=null){
                        if(Math.abs(prjCont.getCalcAllQty()-clipCont.getCalcAllQty())>1e-06){
                            return false;
                        }
                        Material prjContMate = prjCont.getMaterial();
                        // The component is looked up in the clipboard list by code and sub code. A
                        // component missing from the clipboard list makes the whole comparison
                        // fail.
                        Material clipContMate = clipMateList.searchMaterial(clipCont.getCode(),clipCont.getSubCode()); 
                        if(clipContMate!=null){
                            if(!isSimilarMaterial(clipContMate, prjContMate)){
                                return false;
                            }
                        }else{
                            return false;
                        }
                    }else{
                        return false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Outside auditing mode audit data is ignored and the result is true. Inside it, both the
     * material audit and the equipment audit must match.
     */
    private boolean sameMateAudit(Material clipMate, Material prjMate) {
        Project project = (Project) prjMateList.getOwner();
        if (project.isInAuditing()) {
            return MaterialUtil.sameMateAudit(clipMate.getMaterialAudit(), prjMate.getMaterialAudit())
                    && sameEquimentAudit(clipMate, project, prjMate) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Only compares when either material's RCJ type is "SB", clipboard equipment exists, the
     * target project is auditing, and both equipments are found and are different objects. Every
     * other case counts as equal.
     */
    private boolean sameEquimentAudit(Material clipMate, Project targetPrj, final Material prjMate) {
        if (!"SB".equals(clipMate.getRCJType())&&!"SB".equals(prjMate.getRCJType())) return true;
        if (CollectionUtil.isEmpty(clipEquimentList) || CollectionUtil.isEmpty(clipEquimentList.get(0)))
            return true;
        if (targetPrj == null || !targetPrj.isInAuditing()) return true;
        MateEquipment equipment1 = searchFromClipModelEquipmentList(clipMate);
        MateEquipment equipment2 = searchEquipment(targetPrj,prjMate);
        if (equipment1 == null || equipment2 == null||equipment1==equipment2) return true;

        EquipmentAudit audit1 = equipment1.getEquipmentAudit();
        EquipmentAudit audit2 = equipment2.getEquipmentAudit();
        // A missing audit on exactly one side is a mismatch. When both audits exist they must
        // agree on audit price, provider name and add-to-total flag.
        if (audit1 == null) {
            if (audit2 == null) {
                return true;
            }else{
                return false;
            }
        } else {
            if (audit2 == null){
                return false;

            }
            if (NumberUtil.sameDouble(audit1.getAuditPrice(), audit2.getAuditPrice())
                    && StringUtil.sameStr(audit1.getMateProvName(), audit2.getMateProvName())
                    && audit1.isNeedAddToAuditTotal() == audit2.isNeedAddToAuditTotal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on code via equals (so the clipboard code must not be null) and on sub code via
     * Objects.equals, returning the first hit across all inner lists. The cast through Object lets
     * the instanceof compile regardless of how Equipment and MateEquipment are declared to relate.
     */
    private MateEquipment searchFromClipModelEquipmentList(final Material clipMate) {
        if(CollectionUtil.isEmpty(clipEquimentList))return null;
        for (List<Equipment> equipments : clipEquimentList) {
            if(CollectionUtil.isEmpty(equipments)) continue;
            for (Equipment equipment : equipments) {
                if(!((Object)equipment instanceof MateEquipment))continue;
                MateEquipment mateEquipment = (MateEquipment)(Object)equipment;
                Material eMate = mateEquipment.getMaterial();
                if (clipMate.getCode().equals(eMate.getCode()) && Objects.equals(clipMate.getSubCode(), eMate.getSubCode())) {
                    return mateEquipment;
                }
            }
        }
        return null;
    }

    /**
     * Matches by object identity, so only the very instance held in the project list is found.
     */
    private MateEquipment searchEquipment(Project prj, Material material) {
        EquipmentList equipmentList = prj.getEquipmentList();
        List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
        if(CollectionUtil.isEmpty(mateEquipments))return null;
        for (MateEquipment mateEquipment : mateEquipments) {
            Material eMate = mateEquipment.getMaterial();
            if(material == eMate){
                return mateEquipment;
            }
        }
        return null;
    }

    /**
     * Name, spec, calc unit and RCJ type are compared ignoring case. subSize and mate provider
     * must also be equal.
     */
    private boolean mateHasSameMainProp(Material clipMate, Material prjMate) {
        if (clipMate.subSize() == prjMate.subSize()
                && StringUtil.sameStrIgnoreCase(clipMate.getName(), prjMate.getName())
                && StringUtil.sameStrIgnoreCase(clipMate.getMspec(), prjMate.getMspec())
                && StringUtil.sameStrIgnoreCase(clipMate.getCalcUnit(), prjMate.getCalcUnit())
                && StringUtil.sameStrIgnoreCase(clipMate.getRCJType(), prjMate.getRCJType())
                && clipMate.getMateProv() == prjMate.getMateProv()) {
            return true;
        }
        return false;
    }

    /*
     * 判断两个设备材料的设备属性是否相同
     */
    private boolean sameEquipmentProperty(Material clipMate, Material prjMate) {
        // Non-"SB" clipboard materials pass without comparison. For "SB" materials, transport fee
        // rate and equipment-add-to-total must both match.
        if (!StringUtil.sameStr("SB", clipMate.getRCJType()))
            return true;
        boolean sameTransfeeRate = NumberUtil.sameDouble(clipMate.getTransFeeRate(),
                prjMate.getTransFeeRate());
        boolean sameEquipToTtal = ClassUtil.same(clipMate.isEquipAddTotal(), prjMate.isEquipAddTotal());
        if (sameTransfeeRate && sameEquipToTtal) {
            return true;
        }
        return false;
    }

    /*
     * 判断两个材料在市场价、zzsrate上是否有差异
     */
    private boolean mateHasSamePrice(Material clipMate, Material prjMate) {
        // All four of VAT rate, market price and the two other market price fields must be equal
        // for the prices to count as the same.
        if (NumberUtil.sameDouble(clipMate.getZzsRate(), prjMate.getZzsRate())
                && NumberUtil.sameDouble(clipMate.getMarketPrice(), prjMate.getMarketPrice())
                && NumberUtil.sameDouble(clipMate.getbTMarketPrice(), prjMate.getbTMarketPrice())
                && NumberUtil.sameDouble(clipMate.getaTMarketPrice(), prjMate.getaTMarketPrice())) {
            return true;
        }
        return false;
    }

    /**
     * 判断材料编码是否以B开头
     */
    private boolean isBCMate(final Material mate) {
        // A null code is never B-prefixed. The test is case-insensitive, so "b..." also qualifies.
        String code = mate.getMateCode();
        if (code != null && code.toUpperCase().startsWith("B")) {
            return true;
        }
        return false;
    }

    /**
     * The blank Material only serves as the group head. checkConflictMates later swaps in the
     * option-specific material through setMate.
     */
    private MaterialCombineItem genConflictOwnItem() {
        Material mate = new Material();
        return new MaterialCombineItem(mate);
    }

    /*
     * 判断不同工程内同编码材料是否存在冲突
     */
    private boolean checkConflictMates() {
        // As in the similar step, the step value is set before any early return, so next() always
        // advances to MATE_FIX_CONFLICT.
        conflictMates.clear();
        currentStep = MATE_FIX_CONFLICT;
        if (!clipMateList.hasChildren())
            return false;
        // Clears only conflict tags (21 and above), so MATE_SAME and MATE_SIMILAR_MERGE from the
        // previous step survive and those materials are skipped below.
        clearMateTag(clipMateList, MATE_FIX_CONFLICT);
        if (checkPrjMates()) {
            return false;
        }
        for (BaseItem bi : clipMateList.getChildren()) {
            Material clipMate = (Material) bi;
            if (clipMate.getTag() != MATE_INIT)
                continue;
            Material prjMate = prjMateList.searchMaterial(clipMate.getCode(), clipMate.getSubCode());
            // A code and sub code not present in the project means the material can be added
            // unchanged.
            if (prjMate == null) {
                clipMate.setTag(MATE_NO_CONFLICT);
                continue;
            }
            // A conflict group is offered only when the materials agree on main and equipment
            // properties (and audit), differ in price, and the clipboard material is not GJ. Any
            // other same-code clipboard material gets MATE_CONFLICT_RECODE, which includes one
            // differing in name or spec or one that is GJ.
            boolean flag = mateHasSameMainProp(clipMate, prjMate) && !mateHasSamePrice(clipMate, prjMate)
                    && sameEquipmentProperty(clipMate, prjMate) && !MaterialUtil.isGJMaterial(clipMate);
            if(flag && sameMateAudit(clipMate,prjMate)){
                MaterialCombineItem groupItem = genConflictOwnItem();
                MaterialCombineItem prjItem = new MaterialCombineItem(prjMate);
                groupItem.add(prjItem);
                MaterialCombineItem clipItem = new MaterialCombineItem(clipMate);
                groupItem.add(clipItem);
                conflictMates.add(groupItem);
                ClipBoardOptionContext.ConflictOption option = CopyNPasteHandler.context.getConflictOption();
                // The option ordinal is stored on the group so markConflictClipMate can read the
                // choice later. If a caller changes the group tag in between, the later value
                // wins.
                groupItem.setTag(option.ordinal());
                switch (option) {
                    case RECODE:
                        groupItem.setMate(genRecodeMate(clipMate));
                        break;
                    case DES:
                        groupItem.setMate(prjMate);
                        break;
                    case SRC:
                        groupItem.setMate(clipMate);
                        break;
                    case USER:
                        // The USER option starts from a clone of the project material;
                        // handleConflictUser later copies that clone's market price back into the
                        // project material.
                        groupItem.setMate(genUserMate(prjMate));
                        break;
                    default:
                        break;
                }

            }else{
                clipMate.setTag(MATE_CONFLICT_RECODE);
            }
        }
        return !conflictMates.isEmpty();
    }

    /**
     * 比较两个材料的合同信息是否一致
     */
    protected boolean compareConstract(Material clipMate, Material prjMate) {
        IProgressSettlementService service = ServiceFactory
                .createService(IProgressSettlementService.class);
        boolean hasClipContract = service.hasContract(clipMate);
        boolean hasPrjContract = service.hasContract(prjMate);
        if(hasClipContract&&hasPrjContract){
            if(service.getContractDoubleProp(clipMate, "PRICE")==service.getContractDoubleProp(prjMate, "PRICE")){
                return true;
            }
            return false;
        }else{
            if(hasClipContract||hasPrjContract){
                if(!hasClipContract&&hasPrjContract){
                    if(service.getContractDoubleProp(prjMate,"PRICE")!=0){
                        return false;
                    }
                }else if(hasClipContract&&service.getContractDoubleProp(clipMate,"PRICE")!=0&&!hasPrjContract){
                    return false;
                }
            }else{
                return true;
            }
        }
        return true;
    }

    /**
     * Returns null, after printing the stack trace, if cloning fails.
     */
    public Material genUserMate(final Material prjMate) {
        Material mate;
        try {
            mate = prjMate.clone();
            return mate;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * 重新编码
     */
    public Material genRecodeMate(final Material clipMate) {
        Material mate = null;
        try {
            mate = clipMate.clone();
            mate.setName(String.format("重编码剪贴板材料\n【%s】", clipMate.getName()));
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return mate;
    }

    private void dealConflictMates() {
        for (MaterialCombineItem group : conflictMates) {
            markConflictClipMate(group);
        }
    }

    private void markConflictClipMate(MaterialCombineItem group) {
        // Only well-formed two-child groups are marked. Index 1 holds the clipboard material.
        if (group.subSize() != 2)
            return;
        int tag = group.getTag();
        Material clipMate = ((MaterialCombineItem) group.getItem(1)).getMate();
        // Turns the group's option ordinal into the clipboard material's merge tag. RECODE, and
        // any ordinal not listed, falls to MATE_CONFLICT_RECODE.
        if (tag == ClipBoardOptionContext.ConflictOption.DES.ordinal()) {
            clipMate.setTag(MATE_CONFLICT_PRJ);
        } else if (tag == ClipBoardOptionContext.ConflictOption.SRC.ordinal()) {
            clipMate.setTag(MATE_CONFLICT_CLIP);
        } else if (tag == ClipBoardOptionContext.ConflictOption.USER.ordinal()) {
            clipMate.setTag(MATE_CONFLICT_USER);
        } else {
            clipMate.setTag(MATE_CONFLICT_RECODE);
        }
    }

    private void done() {
        currentStep = MATE_ALL_DONE;
    }

    /**
     * Steps one next() or previous() at a time until currentStep equals step or passes it.
     * Example: from 0, gotoStep(15) runs next() twice and stops at 20. The step must lie between
     * MATE_INIT and MATE_ALL_DONE; outside that range the loop keeps running.
     */
    public void gotoStep(int step) {
        if (currentStep < step) {
            while (currentStep < step) {
                next();
            }
        } else if (currentStep > step) {
            while (currentStep > step) {
                previous();
            }
        } else {
            return;
        }
    }

    /**
     * Each transition runs the handling for the step being left (apply selections) and then the
     * check for the step being entered, so callers see fresh groups at each stop.
     */
    private void next() {
        switch (currentStep) {
            case MATE_INIT:
                checkSameAndSimilarMates();// 当返回true，表示需要继续处理相同和相似材料问题
                break;

            case MATE_FIX_SIMILAR:
                dealSimilarMates();
                checkConflictMates();
                break;

            case MATE_FIX_CONFLICT:
                dealConflictMates();
                // 处理完冲突材料后继续进入完成步骤
            default:
                done();
                break;
        }
    }

    /**
     * Going back re-runs the check of the step being returned to, which clears and rebuilds that
     * step's groups and tags. From MATE_FIX_SIMILAR or MATE_INIT it resets everything.
     */
    private void previous() {
        switch (currentStep) {
            case MATE_FIX_CONFLICT:
                checkSameAndSimilarMates();
                break;

            case MATE_ALL_DONE:
                checkConflictMates();
                break;
            default:
                reset();
                break;
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * 将剪贴板的材料合并到项目材料表中
     *
     * @param matecodemap
     * 记录本次合并操作时,剪贴板中材料内部编码与替换后对应项目材料编码、子目编码的映射表
     *            key: 剪贴板材料内部编码；value: {项目材料的编码、子目编码}
     */
    public void mergeMateList(Map<String, String[]> matecodemap) {
        // Both maps are cleared first, so after the call they describe only this merge.
        matecodemap.clear();
        mateProcMap.clear();
        if(clipMateList==null||!clipMateList.hasChildren())return;
        // Runs any check and handling steps the caller has not reached yet, so every clipboard
        // material has its final tag before merging.
        gotoStep(MATE_ALL_DONE);

        List<Material> bcpMateList = new ArrayList<Material>();
        List<Material> gjMateList = new ArrayList<Material>();
        // B-prefixed codes of materials being added unchanged are registered with MateCodeUtil
        // before any recoding below asks it for a fresh code.
        regNoConflictBCMateCode(clipMateList.getChildren());
        // A material with content goes to the second pass and one with quotas to the third;
        // content is tested first, so a material with both is handled as a content material. The
        // passes are ordered because later materials relink their contents through matecodemap and
        // through searchMaterial on the project list, so their component materials must already be
        // mapped or added.
        for (BaseItem bItem : clipMateList.getChildren()) {
            Material clipMate = (Material) bItem;
            if(clipMate.hasContent()){
                bcpMateList.add(clipMate);
                continue;
            }
            if(clipMate.hasQuota()){
                gjMateList.add(clipMate);
                continue;
            }
            addClipMateToProject(clipMate, matecodemap);
        }
        for (Material bcpMate : bcpMateList) {
            addClipMateToProject(bcpMate, matecodemap);
        }

        for (Material material : gjMateList) {
            addClipMateToProject(material,matecodemap);
        }
    }

    private void regNoConflictBCMateCode(List<BaseItem> children) {
        for (BaseItem baseItem : children) {
            Material clipMate = (Material)baseItem;
            if(clipMate.getTag()!=MATE_NO_CONFLICT)continue;
            if(!isBCMate(clipMate))continue;
            Project prj = (Project) prjMateList.getOwner();
            MateCodeUtil.registerExtraNumber(prj,clipMate.getCode());
        }
    }

    /**
     * Same concatenation as getMateInnerCode but without uppercasing.
     */
    private String getContentCode(Content cont) {
        return cont.getSubCode()==null?cont.getCode():cont.getCode() + cont.getSubCode();
    }

    /**
     * @return 返回克隆的新材料，并更新其组成材料的编码
     */
    private Material genNewMate(final Material oldMate,final Map<String, String[]> matecodemap) {
        // Returns null if cloning fails. The clone's tag is reset to 0 so the project list does
        // not inherit merge tags.
        Material newMate = null;
        try {
            newMate = oldMate.clone();
            newMate.setTag(0);
            updateBCPContentCode(newMate, matecodemap);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if(newMate!=null){
            // 是否需要复制认定数据和报审信息
            if(!isInAuditing()){
                // Outside auditing the clone carries no audit data. In auditing mode it keeps its
                // audit but with the BCP, JX, direct and SPT usage lists cleared.
                newMate.setMaterialAudit(null);
            }else{
                MaterialAudit materialAudit = newMate.getMaterialAudit();
                if(materialAudit!=null){
                    materialAudit.clearAuditBCPUsage();
                    materialAudit.clearAuditJXUsage();
                    materialAudit.clearAuditDirectUsage();
                    materialAudit.clearAuditSPTUsage();

                }
            }

        }
        return newMate;
    }

    private boolean isInAuditing() {
        Project prj = (Project) prjMateList.getOwner();
        return prj.isInAuditing();
    }

    /**
     * GJ materials relink contents found under each ComponentQuota in their quota children. Other
     * materials relink their direct Content children and then recompute their market price from
     * them.
     */
    private void updateBCPContentCode(Material newMate,Map<String, String[]> matecodemap) {
        if(!newMate.hasChildren())return;
        if(MaterialUtil.isGJMaterial(newMate)){
            for (BaseItem bItem : newMate.getQuotaChildren()) {
                if(bItem instanceof ComponentQuota){
                    ComponentQuota quota = (ComponentQuota)bItem;
                    List<Content> contents = quota.getChildrenByClass(Content.class);
                    if(CollectionUtil.isEmpty(contents))continue;
                    for (Content content : contents) {
                        linkMaterial(matecodemap, content);
                    }
                }
            }
        }else{
            for (BaseItem bItem : newMate.getChildren()) {
                if(bItem instanceof Content){
                    linkMaterial(matecodemap, bItem);
                }
            }
            newMate.calcMarketPrice();
        }

    }

    /**
     * First redirects the content to its mapped project code and sub code if this merge recorded
     * one, then links it to whatever project material now has that code. When no project material
     * matches, the content is left unlinked.
     */
    private void linkMaterial(Map<String, String[]> matecodemap, BaseItem bItem) {
        Content cont = (Content)bItem;
        String contentCode = getContentCode(cont);
        String[] mapCode = matecodemap.get(contentCode);
        if(mapCode!=null){
            cont.setCode(mapCode[0]);
            cont.setSubCode(mapCode[1]);
        }
        Material mate = prjMateList.searchMaterial(cont.getCode(),cont.getSubCode());
        if(mate!=null){
            cont.linkMaterial(mate);
            // Marked uncalculated so the content's values are recomputed against the newly linked
            // material.
            cont.setCalced(false);
        }
    }

    /**
     * Finds by identity the similar group containing this clipboard material. Returns null if none
     * holds it.
     */
    private MaterialCombineItem getSimilarGroup(Material clipMate) {
        for (MaterialCombineItem similarGroup : similarMates) {
            if(!similarGroup.hasChildren())continue;
            for (BaseItem bItem : similarGroup.getChildren()) {
                MaterialCombineItem similar = (MaterialCombineItem)bItem;
                if(similar.getMate()==clipMate){
                    return similarGroup;
                }
            }
        }
        return null;
    }

    /**
     * Identity match on the clipboard side (index 1) of each two-child conflict group.
     */
    private MaterialCombineItem getConflictGroup(Material clipMate) {
        for (MaterialCombineItem conflictGroup : conflictMates) {
            if(conflictGroup.subSize()==2){
                MaterialCombineItem conflict = (MaterialCombineItem) conflictGroup.getItem(1);
                if(conflict.getMate()==clipMate)return conflictGroup;
            }
        }
        return null;
    }

    /**
     * Tags MATE_SAME and MATE_CONFLICT_PRJ keep the project material untouched and only record it,
     * found by code and sub code, in mateProcMap. Untagged materials and any other tag fall to
     * default and are skipped.
     */
    private void addClipMateToProject(Material clipMate,Map<String, String[]> matecodemap) {
        switch (clipMate.getTag()) {
            case MATE_SAME:
                int matchCodeIndex = prjMateList.getMatchCodeIndex(clipMate.getCode(),clipMate.getSubCode());
                if(matchCodeIndex>=0){
                    mateProcMap.put((Material)prjMateList.getItem(matchCodeIndex), new Tuple<Material,Boolean>(clipMate,false));
                }
                break;
            case MATE_SIMILAR_MERGE:
                handleSimilarMerge(clipMate,matecodemap);
                break;

            case MATE_NO_CONFLICT:
                handleMateNoConflict(clipMate, matecodemap);
                break;

            case MATE_CONFLICT_RECODE:
                handleMateReCode(clipMate,matecodemap);
                break;

            case MATE_CONFLICT_CLIP:
                handleConflictClip(clipMate,matecodemap);
                break;

            case MATE_CONFLICT_PRJ:
                int index = prjMateList.getMatchCodeIndex(clipMate.getCode(),clipMate.getSubCode());
                if(index>=0){
                    mateProcMap.put((Material)prjMateList.getItem(index), new Tuple<Material,Boolean>(clipMate,false));
                }
                break;
            case MATE_CONFLICT_USER:
                handleConflictUser(clipMate);
                break;
            default:

                break;
        }
    }

    /**
     * Adds a relinked clone, so the clipboard material object itself never enters the project
     * list.
     */
    private void handleMateNoConflict(final Material clipMate, final Map<String, String[]> matecodemap) {
        Material newMate = genNewMate(clipMate,matecodemap);
        prjMateList.addMate(newMate);
        mateProcMap.put(newMate,new Tuple<Material,Boolean>(clipMate,true));
    }

    /**
     * Copies only the market price from the group's user material. A project material of RCJ type
     * "CB" is switched to "CS" before that. Nothing is recorded when the group holds no user
     * material.
     */
    private void handleConflictUser(final Material clipMate) {
        MaterialCombineItem group = getConflictGroup(clipMate);
        Material userMate = group.getMate();
        Material prjMate = getMaterialFrom(group);
        if(userMate!=null){
            if("CB".equals(prjMate.getRCJType())){
                prjMate.setRCJType("CS");
            }
            prjMate.setMarketPrice(userMate.getMarketPrice());
            mateProcMap.put(prjMate,new Tuple<Material,Boolean>(clipMate,false));
        }
    }

    /**
     * The project material keeps its identity but takes the clipboard prices, VAT rate, brand,
     * equipment-add-to-total flag and transport fee rate.
     */
    private void handleConflictClip(final Material clipMate, final Map<String, String[]> matecodemap) {
        MaterialCombineItem group = getConflictGroup(clipMate);
        Material prjMate = getMaterialFrom(group);
        prjMate.setMarketPrice(clipMate.getMarketPrice());
        prjMate.setATMarketPrice_zzsRate(clipMate.getaTMarketPrice(), clipMate.getZzsRate());
        // 用剪贴板材料的组成替换项目材料的组成
        if(prjMate.hasChildren()){
            prjMate.clear();
            if(clipMate.hasChildren()){
                for (BaseItem bItem : clipMate.getChildren()) {
                    Content cont = (Content)bItem;
                    try {
                        prjMate.add(cont.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
                updateBCPContentCode(prjMate, matecodemap);
            }
        }

        //合并两个品牌属性
        Brand brand = null;
        if(clipMate.getBrand()!=null){
            brand = new Brand();
            brand.assign(clipMate.getBrand());
        }
        prjMate.setBrand(brand);
        mateProcMap.put(prjMate,new Tuple<Material,Boolean>(clipMate,false));

        //合并设备费、运距取费率
        prjMate.setEquipAddTotal(clipMate.isEquipAddTotal());
        prjMate.setTransFeeRate(clipMate.getTransFeeRate());
    }

    /**
     * Index 0 of a conflict group is the project-side material.
     */
    private Material getMaterialFrom(MaterialCombineItem group) {
        return ((MaterialCombineItem) group.getItem(0)).getMate();
    }

    /*
     * 处理和项目材料表的相似材料
     */
    private void handleSimilarMerge(Material clipMate,Map<String, String[]> matecodemap) {
        // Nothing is added. The clipboard inner code is mapped to the group's project material so
        // composite materials pasted later point their contents at it.
        MaterialCombineItem group = getSimilarGroup(clipMate);
        Material prjMate = group.getMate();
        String oldCode = getMateInnerCode(clipMate);
        matecodemap.put(oldCode, new String[]{prjMate.getCode(),prjMate.getSubCode()});
        mateProcMap.put(prjMate,new Tuple<Material,Boolean>(clipMate,false));
    }

    /*
     * 剪贴板材料重编码
     */
    private void handleMateReCode(Material clipMate, Map<String, String[]> matecodemap) {
        Material newMate = genNewMate(clipMate,matecodemap);
        // The old code is read from the clone before renumbering, so it equals the clipboard
        // material's inner code and becomes the matecodemap key.
        String oldCode = getMateInnerCode(newMate);
        // B-prefixed materials get a fresh code from MateCodeUtil (registered at once so it is not
        // handed out twice) plus a sub code. Other materials keep their code and only receive a
        // new sub code.
        if (isBCMate(newMate)) {
            Project prj = (Project) prjMateList.getOwner();
            String newBCCode = MateCodeUtil.getExtraMateCode(prj);
            MateCodeUtil.registerExtraNumber(prj,newBCCode);
            newMate.setCode(newBCCode);
            newMate.setMateCode(newBCCode);
            String prjSubCode = getNewSubCode(newBCCode);
            newMate.setSubCode(prjSubCode);
        } else {
            newMate.setSubCode(getNewSubCode(newMate.getCode()));
        }
        // 更新同步映射集合

        matecodemap.put(oldCode, new String[]{newMate.getCode(), newMate.getSubCode()});
        prjMateList.addMate(newMate); // 因为只有新的材料，才是添加到项目材料表里
        mateProcMap.put(newMate,new Tuple<Material,Boolean>(clipMate,true));
    }

    /**
     * Per mate code, the last sub code number handed out during this handler's life. cleanUp
     * empties it.
     */
    private Map<String, Integer> newCodeMap = new HashMap<String, Integer>();

    /**
     * 获取和项目材料表中不冲突的材料子目
     * @param mateCode
     * @return
     */
    private String getNewSubCode(String mateCode) {
        // On the first request for a code, it takes the larger of the clipboard's and the
        // project's genMaxSubCode results; both must parse as decimal integers. Later requests add
        // one each time and format it through prjMateList. Example: clipboard "3", project "5"
        // returns "5" and stores 5; the next call for that code returns the formatted 6. On a tie
        // the clipboard value is used.
        int exitCode = 0;
        if(newCodeMap.containsKey(mateCode)){
            exitCode = 1+newCodeMap.get(mateCode);
            newCodeMap.put(mateCode,exitCode);
            return prjMateList.formateSubCode(exitCode);
        }else{
            String genSubCode = clipMateList.genMaxSubCode(mateCode);
            String prjSubCode = prjMateList.genMaxSubCode(mateCode);
            int prjcode = Integer.valueOf(prjSubCode);
            int genCode = Integer.valueOf(genSubCode);
            if(prjcode>genCode){
                newCodeMap.put(mateCode,prjcode);
            }else{
                newCodeMap.put(mateCode,genCode);
                prjSubCode = genSubCode;
            }
            newCodeMap.put(mateCode,Integer.valueOf(prjSubCode));
            return prjSubCode;
        }
    }
}
