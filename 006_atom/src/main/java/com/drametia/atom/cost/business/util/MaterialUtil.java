/*
 * Static helpers that maintain the materials of a cost project: replacing one material with
 * another across everything that cites it, keeping apply ranges in step, merging duplicates, and
 * answering questions about who cites a material. Citations come from a material's observer list,
 * which can hold Content rows owned by a Quota, Content rows owned by another Material (a BCP), or
 * Quota objects directly. Apply ranges are sets of dot-separated ID paths, where null means
 * unrestricted, and most path tests add a trailing dot first so that "1.2" never matches "1.20".
 * The static rule flags are shared by every caller: iniRule sets them before a merge run such as
 * combineMaterials, sameMate and the two filter methods read them, and reSetRule restores the
 * defaults afterwards.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method is static. The only state is the rule flags below, so two merge runs with different
 * rules must not overlap, or one run's settings leak into the other.
 */
public class MaterialUtil
{
    /**
     * Read by sameMate, defaults to true, and holds whatever iniRule last stored until reSetRule
     * runs. When false, names are not compared.
     */
    private static Boolean ismatName = true; // 是否名称相同
    
    /**
     * When false, sameMate does not compare the trimmed specs.
     */
    private static Boolean ismatSpec = true; // 是否规格相同
    
    /**
     * When false, sameMate does not compare calculation units.
     */
    private static Boolean ismatUnit = true; // 是否单位相同
    
    /**
     * When false, sameMate does not compare market prices.
     */
    private static Boolean ismatPrice = true; // 是否单价相同
    
    /**
     * When false, sameMate stops before the pairwise check of child Content rows, so two BCPs with
     * different contents can still match.
     */
    private static Boolean ismatContent = true; // 是否组成相同
    
    /**
     * Only isFilterMainMate reads this flag.
     */
    private static Boolean isfilterMain = false; // 是否过滤主材规则
    
    /**
     * Only isFilterJGMaterial reads this flag.
     */
    private static Boolean isfilterJG = false; // 是否过滤甲供材规则
    
    /** 替换材料 */
    public static void changeMate(Material oldMate, Material newMate)
    {
        // An empty idPath removes the path restriction. Every quota that cites oldMate is
        // switched, and through the three-argument overload, BCP contents are processed too.
        changeMate(oldMate, newMate, "");
    }
    
    /**
     * Walks a snapshot of oldMate's observers. A Content row owned by an in-scope Quota is either
     * repointed to newMate or merged into a row that already uses newMate. A Content row owned by
     * a Material is handed to the BCP logic, but only when changeBCP is true. A Quota that
     * observes oldMate directly is detached from oldMate and attached to newMate. Every in-scope
     * quota also has its adjustment formulas rewritten by updateRelaAdjust.
     */
    public static void changeMate(Material oldMate, Material newMate, String idPath, boolean changeBCP)
    {
        // The loop bound is the size taken before the copy, and every read goes to the copy.
        // Deletes, changeMaterial and detach shrink the live list while the loop runs.
        int size = oldMate.getObserverList().size();
        List<IMessage> obList = new ArrayList<IMessage>(size);
        obList.addAll(oldMate.getObserverList()); // 用复制出来的做循环，防止替换时父节点改变
        for (int i = 0; i < size; i++)
        {
            IMessage ob = obList.get(i); // 替换后将从oldMate的ObserverList中移除
            if (ob instanceof Content)
            {
                Content obCont = (Content)ob;
                if (obCont.getOwner() instanceof Quota)
                {
                    Quota owner = (Quota)obCont.getOwner();
                    if (getCondition(idPath, owner))
                    {
                        // Looks for a row in the same quota that already carries newMate's code
                        // and subCode. A match means repointing would leave the quota with two
                        // rows for one material.
                        Content sameContent = getQuotaSameContent(owner, newMate);
                        if (sameContent != null)
                        {
                            String oqty = obCont.getCalcQtyExp();
                            String oldqty = sameContent.getCalcQtyExp();
                            // Example: row A has quantity expression "2" for the old material and
                            // row B has "3" for the new one. Row A is deleted and row B becomes
                            // "2+3". When the matching row is obCont itself, the row is left as it
                            // is.
                            if (sameContent != obCont) // 此时出现了同一材料有两条行的情况
                            {
                                owner.delete(obCont);
                                String val = oqty + "+" + oldqty;
                                sameContent.setQtyExpr(val, true);
                            }
                        }
                        else
                        {
                            // No row for newMate exists yet, so this row simply switches material
                            // and keeps its own quantity expression.
                            obCont.changeMaterial(newMate);
                        }
                        // 需要更新定额调整
                        updateRelaAdjust(owner, oldMate, newMate);
                    }
                }
                else if (obCont.getOwner() instanceof Material)
                {
                    // createNewReGJMate passes false here, so BCP rows that cite oldMate keep the
                    // old material.
                    if (changeBCP)
                    {
                        changeBCPMate(oldMate, newMate, obCont, idPath);
                    }
                }
            }
            else if (ob instanceof Quota)
            {
                // A quota can observe a material directly without a Content row. In that case only
                // the observer link moves, after the adjustment formulas are updated.
                Quota quota = (Quota)ob;
                if (getCondition(idPath, quota))
                {
                    // 需要更新定额调整
                    updateRelaAdjust(quota, oldMate, newMate);
                    
                    oldMate.detach(quota);
                    newMate.attach(quota);
                }
            }
        }
    }
    
    /**
     * 查找定额下与新材料编码、子编码相同的组成项
     * 
     * @param owner
     * @param newMate
     * @return
     */
    private static Content getQuotaSameContent(CostItem owner, Material newMate)
    {
        // A null quota, a null material, or a quota with no children all give null, which the
        // callers treat as "no duplicate row".
        if (owner == null || newMate == null)
        {
            return null;
        }
        else
        {
            if (!owner.hasChildren())
            {
                return null;
            }
            List<BaseItem> children = owner.getChildren();
            // The code and subCode are joined with no separator. For example, code "C01" with
            // subCode "2" is compared as "C012" against each Content row's joined pair.
            String code = newMate.getCode() + newMate.getSubCode();
            // Non-Content children are skipped. The first matching row in child order wins.
            for (BaseItem child : children)
            {
                if (child instanceof Content)
                {
                    Content content = (Content)child;
                    if (code.equals(content.getCode() + content.getSubCode()))
                    {
                        return content;
                    }
                }
            }
            return null;
        }
    }
    
    public static void changeMate(Material oldMate, Material newMate, String idPath)
    {
        changeMate(oldMate, newMate, idPath, true);
    }
    
    /**
     * A null or empty idPath accepts every quota. Otherwise the path gets a trailing dot, so for
     * idPath "1.2", quota path "1.2.5" matches while "1.20.3" does not. A quota path that is
     * exactly "1.2" also fails unless it already ends with a dot.
     */
    private static boolean getCondition(String idPath, Quota quota)
    {
        if (StringUtil.isStringEmptyOrNull(idPath))
        {
            return true;
        }
        else
        {
            String path = genIDPath(idPath);
            return quota.getIDPath().startsWith(path);
        }
    }
    
    /**
     * A replacement without a path edits the BCP row in place for every user of the BCP. A
     * path-scoped replacement may instead split off a new BCP that only the quotas inside the path
     * use.
     */
    private static void changeBCPMate(Material oldMate, Material newMate, Content obCont, String idPath)
    {
        if (StringUtil.isStringEmptyOrNull(idPath)) // 跨节点替换，则把所有引用BCP的调用旧材料定额的地方都替换
        {
            changeAllBCPMate(oldMate, newMate, obCont);
        }
        else
        {
            // 范围内的替换只要把idPath引用的BCP进行处理即可
            changeBCPMateByPath(oldMate, newMate, obCont, idPath);
        }
        
    }
    
    /**
     * 只替换idPath范围内引用的BCP
     * 
     * @param oldMate
     * @param newMate
     * @param obCont
     * @param idPath
     */
    private static void changeBCPMateByPath(Material oldMate, Material newMate, Content obCont, String idPath)
    {
        // The cast holds because changeMate only calls this branch when the row's owner is a
        // Material.
        Material ownerMate = (Material)obCont.getOwner(); // 对于用1瓦调整2瓦，要求1瓦是引用其下面材料的主材名称
        // 此时的ownerMate是1瓦调整2瓦的元件材料BCP
        if (!isCitiedSelfObject(ownerMate, idPath)) // 没有范围内容的调用，就说明不需要处理范围内的相关BCP
        {
            return;
        }
        // 对于范围内容的处理，需要利用一个原则，那就是在添加范围时会把原有的范围替换成有包含关系的区间
        // 并且添加一个总区间进去；那么对于这样的BCP进行替换时就可以判断，如果要替换的范围对应的BCP所有范围都是其本身，或是其子节点，
        // 则直接对其进行范围更新即可；其他节点调用的处理需要new出一个新的BCP
        Material newBCPMate = getNewBCPMate(idPath, ownerMate);
        // A null result means the BCP serves only this path and can be edited in place. Otherwise
        // three steps run in order. First the clone gets a copy of every row, with the old
        // material swapped for the new one. Then the old BCP gives up its ranges under idPath.
        // Finally the recursive changeMate moves the in-scope quotas from the old BCP to the
        // clone.
        if (newBCPMate == null) // 直接对ownerMate进行处理了
        {
            changeAllBCPMate(oldMate, newMate, obCont);
        }
        else
        {
            // 把旧BCP项复制到新BCP里面
            cloneBCPChildren(newBCPMate, ownerMate, oldMate, newMate);
            // 清除旧BCP对该范围的应用
            clearOldMateMonPath(ownerMate, idPath);
            // 需要把范围内的旧BCP替换成新BCP
            changeMate(ownerMate, newBCPMate, idPath);
        }
    }
    
    /**
     * 清除材料在idPath及其子节点上的适用范围
     * 
     * @param mate
     * @param idPath
     */
    private static void clearOldMateMonPath(Material mate, String idPath)
    {
        // A null set means the material is unrestricted, so there is no range to remove.
        Set<String> applyRange = mate.getApplyRange();
        if (applyRange == null) // 不受限
        {
            return;
        }
        // 清除主要是idPath范围内
        String path = idPath + ".";
        for (Iterator<String> iterator = applyRange.iterator(); iterator.hasNext();)
        {
            String range = iterator.next();
            if (range.startsWith(path) || StringUtil.sameStrIgnoreCase(range, idPath))
            {
                iterator.remove();
            }
        }
    }
    
    /**
     * 材料是否被idPath范围内的定额直接或间接引用
     * 
     * @param ownerMate
     * @param idPath
     * @return
     */
    private static boolean isCitiedSelfObject(Material ownerMate, String idPath)
    {
        // Returns true at the first observer found inside the path. For a row inside another BCP,
        // it recurses into that BCP, so a chain of nested BCPs is followed up to the quotas. No
        // observers means false.
        List<IMessage> observers = ownerMate.getObserverList();
        if (CollectionUtil.isEmpty(observers))
        {
            return false;
        }
        else
        {
            String path = genIDPath(idPath);
            for (IMessage iMessage : observers)
            {
                if (iMessage instanceof Content)
                {
                    Content content = (Content)iMessage;
                    IBaseItem owner = content.getOwner();
                    if (owner instanceof Quota)
                    {
                        if (((Quota)owner).getIDPath().startsWith(path))
                        {
                            return true;
                        }
                    }
                    else if (owner instanceof Material)
                    {
                        if (isCitiedSelfObject((Material)owner, idPath))
                        {
                            return true;
                        }
                    }
                }
                else if (iMessage instanceof Quota)
                {
                    if (((Quota)iMessage).getIDPath().startsWith(path))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * 把旧BCP的组成项复制到新BCP中，组成中的旧材料换成新材料
     * 
     * @param newBCPMate
     * @param oldBCPMate
     * @param mate
     * @param newMate
     */
    private static void cloneBCPChildren(Material newBCPMate, Material oldBCPMate, Material mate, Material newMate)
    {
        // A BCP without rows leaves the clone empty and skips the price recalculation.
        if (!oldBCPMate.hasChildren())
        {
            return;
        }
        for (BaseItem bItem : oldBCPMate.getChildren())
        {
            // The cast assumes every child of a BCP is a Content row.
            Content orgCont = (Content)bItem;
            Material orgMate = orgCont.getMaterial();
            Content newCont = new Content();
            newBCPMate.add(newCont); // 设置新消耗量时会自动计算总值
            // Rows whose material has the same code and subCode as the replaced material
            // (case-insensitive) get newMate. Every other row keeps its original material, and
            // each copy reuses the original quantity expression.
            if (newMate != null && StringUtil.sameStrIgnoreCase(orgMate.getCode(), mate.getCode())
                && StringUtil.sameStrIgnoreCase(orgMate.getSubCode(), mate.getSubCode()))
            {
                newCont.setMaterial(newMate);
            }
            else
            {
                newCont.setMaterial(orgMate);
            }
            newCont.setQtyExpr(orgCont.getCalcQtyExp());
        }
        // The market price is recomputed once, after all copied rows are in place.
        newBCPMate.calcMarketPrice();
    }
    
    /**
     * 取得用于idPath范围的新BCP，返回null表示直接处理原BCP
     * 
     * @param idPath
     * @param ownerMate
     * @return
     */
    private static Material getNewBCPMate(String idPath, Material ownerMate)
    {
        // Only materials held directly by a MaterialList are cloned. Any other owner gives null,
        // so the caller falls back to editing the BCP in place.
        Set<String> applyRange = ownerMate.getApplyRange();
        IBaseItem owner = ownerMate.getOwner();
        if (owner instanceof MaterialList)
        {
            Material newBCPMate = null;
            MaterialList mateList = (MaterialList)owner;
            // An unrestricted BCP is always split. The clone is limited to idPath and the original
            // stays unrestricted for everyone else.
            if (applyRange == null) // 全局引用，全部替换
            {
                newBCPMate = mateList.cloneMaterialNoChildren(ownerMate);
                newBCPMate.setMateSrc(ownerMate.getMateSrc());
                newBCPMate.addApplyRange(idPath); // 新BCP全局引用变为只引用idPath
            }
            else
            {
                newBCPMate = getNewBCPMate(mateList, applyRange, ownerMate, idPath);
            }
            return newBCPMate;
        }
        return null;
    }
    
    /**
     * 原BCP有适用范围时取得新BCP，返回null表示直接处理原BCP
     * 
     * @param mateList
     * @param applyRange
     * @param ownerMate
     * @param idPath
     * @return
     */
    private static Material getNewBCPMate(MaterialList mateList, Set<String> applyRange, Material ownerMate,
        String idPath)
    {
        // The original is reused when its ranges lie only at or under idPath (or the set is empty)
        // and no quota outside idPath cites it. In that case idPath is added to its range in case
        // it was missing.
        if (isCitiedSelfObject(applyRange, idPath) && !isCitiedOtherObject(ownerMate, idPath))
        {
            ownerMate.addApplyRange(idPath); // 之前可能没有加上，这里补上
            return null;
        }
        // 此时需要new一个BCP出来
        Material newBCPMate = mateList.cloneMaterialNoChildren(ownerMate);
        newBCPMate.setMateSrc(ownerMate.getMateSrc());
        // 替换新BCP的应用 = 本身 + ownerMate的应用项
        // 需要添加的是原有范围且idPath在其之上的
        addApplyRange(ownerMate, newBCPMate, idPath);
        newBCPMate.addApplyRange(idPath);
        return newBCPMate;
    }
    
    /**
     * Copies every range of orgMate that equals rangePath or lies under it. Both sides get a
     * trailing dot before the prefix test. Example: orgRange {"1", "1.2", "1.2.3", "1.4"} with
     * rangePath "1.2" adds "1.2" and "1.2.3" to newMate. An empty orgRange or an empty rangePath
     * does nothing.
     */
    public static void addApplyRange(Material orgMate, Material newMate, String rangePath)
    {
        Set<String> orgRange = orgMate.getApplyRange();
        if (CollectionUtil.isEmpty(orgRange) || StringUtil.isStringEmptyOrNull(rangePath))
        {
            return;
        }
        String idPath = genIDPath(rangePath);
        for (String range : orgRange)
        {
            String str = genIDPath(range);
            if (str.startsWith(idPath))
            {
                newMate.addApplyRange(range);
            }
        }
    }
    
    /**
     * 材料是否被idPath范围外的定额直接或间接引用
     * 
     * @param ownerMate
     * @param idPath
     * @return
     */
    private static boolean isCitiedOtherObject(Material ownerMate, String idPath)
    {
        // Mirror of the path check in isCitiedSelfObject: returns true at the first quota found
        // outside the path, including quotas reached through enclosing BCPs. No observers means
        // false.
        List<IMessage> observerList = ownerMate.getObserverList();
        if (CollectionUtil.isEmpty(observerList))
        {
            return false;
        }
        String path = genIDPath(idPath);
        for (IMessage iMessage : observerList)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota)
                {
                    Quota quota = (Quota)owner;
                    if (!quota.getIDPath().startsWith(path))
                    {
                        return true;
                    }
                }
                else if (owner instanceof Material)
                {
                    if (isCitiedOtherObject((Material)owner, idPath))
                    {
                        return true;
                    }
                }
            }
            else if (iMessage instanceof Quota)
            {
                Quota quota = (Quota)iMessage;
                if (!quota.getIDPath().startsWith(path))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 适用范围是否只落在idPath及其子节点上
     * 
     * @param applyRange
     * @param idPath
     * @return
     */
    private static boolean isCitiedSelfObject(Set<String> applyRange, String idPath)
    {
        // An empty set counts as covered by the current node. One entry counts only when it equals
        // idPath or lies under it, for example {"1.2.3"} with idPath "1.2". Any set with two or
        // more entries returns false.
        if (applyRange.isEmpty()) // 全局适用都被当前节点覆盖
        {
            return true;
        }
        else if (applyRange.size() == 1)
        {
            Iterator<String> iterator = applyRange.iterator();
            String range = null;
            if (iterator.hasNext())
            {
                range = iterator.next();
            }
            if (applyRange.contains(idPath) || range.startsWith(idPath + "."))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 直接替换BCP组成中的材料，并更新引用该BCP的定额的调整
     * 
     * @param oldMate
     * @param newMate
     * @param obCont
     */
    private static void changeAllBCPMate(Material oldMate, Material newMate, Content obCont)
    {
        // The BCP row is repointed at once. Then every quota that holds a Content row citing the
        // BCP has its adjustment formulas updated. Quotas that observe the BCP directly, without a
        // row, are not collected here.
        obCont.changeMaterial(newMate);
        Material ownerMate = (Material)obCont.getOwner();
        List<IMessage> ownerMateObList = ownerMate.getObserverList();
        if (!ownerMateObList.isEmpty())
        {
            List<Quota> qList = new ArrayList<Quota>();
            for (IMessage ownerMateOb : ownerMateObList)
            {
                if (ownerMateOb instanceof Content)
                {
                    if (((Content)ownerMateOb).getOwner() instanceof Quota)
                    {
                        Quota owner = (Quota)((Content)ownerMateOb).getOwner();
                        qList.add(owner);
                    }
                }
            }
            if (!qList.isEmpty())
            {
                for (Quota q : qList)
                {
                    updateRelaAdjust(q, oldMate, newMate);
                }
            }
        }
    }
    
    /**
     * 替换时如果定额调整公式引用了替换的材料，此时需要把当前新旧材料的code + '_' + subcode进行替换
     * 
     * @param quota 设置了调用定额的定额调整
     * @param oldMate
     * @param newMate
     */
    public static void updateRelaAdjust(Quota quota, Material oldMate, Material newMate)
    {
        // Without a memento the method returns at once, and the quota's adjustment list is left
        // untouched as well.
        QuotaMemento quotaMemoto = quota.getQuotaMemoto();
        if (quotaMemoto == null)
        {
            return;
        }
        // The quota's root is cast to Project to reach the project's material list, which the link
        // and unlink steps need.
        Project project = (Project)quota.getRoot();
        MaterialList mateList = project.getMaterialList();
        List<ContentMemento> contMemList = quotaMemoto.getContentMementoList();
        if (contMemList != null && !contMemList.isEmpty())
        {
            for (ContentMemento contMem : contMemList)
            {
                String code = contMem.getCode();
                String subCode = contMem.getSubCode();
                // A memento without a subCode matches on code alone. One with a subCode needs both
                // values to be equal. Either way, both code and subCode are overwritten with
                // newMate's values.
                if (StringUtil.isStringEmptyOrNull(subCode))
                {
                    if (code.equals(oldMate.getCode()))
                    {
                        contMem.setCode(newMate.getCode());
                        contMem.setSubCode(newMate.getSubCode());
                    }
                }
                else
                {
                    if (code.equals(oldMate.getCode()) && subCode.equals(oldMate.getSubCode()))
                    {
                        contMem.setCode(newMate.getCode());
                        contMem.setSubCode(newMate.getSubCode());
                    }
                }
            }
        }
        if (quota.getQuotaAdjustList().size() > 0)
        {
            // Formulas name materials as code_subCode. For example, old "A1"/"2" and new "B3"/"1"
            // turn "A1_2*1.1" into "B3_1*1.1".
            String oldCode = oldMate.getCode() + "_" + oldMate.getSubCode();
            String newCode = newMate.getCode() + "_" + newMate.getSubCode();
            quota.setAdjustDisp(null);
            for (QuotaAdjust qa : quota.getQuotaAdjustList().getAdjList())
            {
                // 释放关联材料
                QuotaAdjustDealer.unlinkMateRef(quota, mateList, qa);
                // The material links are released against the old expression before it is
                // rewritten, and linkMateRef rebuilds them from the new one, so no link is left
                // pointing at the replaced material.
                qa.setAdjExpr(qa.getAdjExpr().replaceAll(oldCode, newCode));
                // 如果指定的材料存在关联
                Tuples<String, IAdjustQuotaHandler> tuples = qa.getAdjExprTuples();
                if (tuples != null && !tuples.isEmpty())
                {
                    for (Tuple<String, IAdjustQuotaHandler> tuple : tuples)
                    {
                        // Add-handlers carry their own content mementos, which need the same code
                        // and subCode swap as the quota's memento list.
                        if (tuple.right() instanceof AdjustQuotaAddHandler)
                        {
                            AdjustQuotaAddHandler handler = (AdjustQuotaAddHandler)tuple.right();
                            List<ContentMemento> mementos = handler.getMementos();
                            if (!CollectionUtil.isEmpty(mementos))
                            {
                                for (ContentMemento mem : mementos)
                                {
                                    if (oldMate.getCode().equals(mem.getCode())
                                        && oldMate.getSubCode().equals(mem.getSubCode()))
                                    {
                                        mem.setCode(newMate.getCode());
                                        mem.setSubCode(newMate.getSubCode());
                                    }
                                }
                            }
                        }
                    }
                }
                QuotaAdjustDealer.linkMateRef(quota, mateList, qa);
            }
        }
    }
    
    /** 将一些重复的材料合并在一起 */
    public static void combineMaterials(List<Material> materials, Project project)
    {
        // Materials are grouped when their codes are equal and sameMate accepts them. Two rows of
        // the same quota are never merged, because sameMate is called with isContainSameOwner
        // false. The caller's list is consumed: each pass removes its head and every match, so the
        // list is empty when the loop ends.
        if (CollectionUtil.isEmpty(materials))
        {
            return;
        }
        // Sorting fixes which material heads each group, and combineMaterial keeps that head as
        // the base.
        Collections.sort(materials, new MaterialList.CodeComparator());
        Map<String, List<Material>> map = new HashMap<String, List<Material>>();
        int totalCount = materials.size();
        int count = 0;
        List<Material> sameMates = new ArrayList<Material>();
        // The auditing state is read once and applies to every comparison in this run.
        boolean inAuditing = project.isInAuditing();
        while (count < totalCount)
        {
            // Example: [A(code X), B(code X, matching), C(code Y)]. The first pass groups {A, B}
            // and count becomes 2. The second pass takes C alone and count becomes 3, which ends
            // the loop.
            Material firstMate = materials.get(0);
            sameMates.add(firstMate);
            materials.remove(0);
            for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();)
            {
                Material secMate = iterator.next();
                // A second reference to the head object is skipped rather than grouped with
                // itself. It stays in the list and is taken up by a later pass.
                if (firstMate == secMate)
                {
                    continue;
                }
                if (!StringUtil.sameStr(firstMate.getCode(), secMate.getCode()))
                {
                    continue;
                }
                if (sameMate(project, firstMate, project, secMate, inAuditing, false))
                {
                    sameMates.add(secMate);
                    iterator.remove();
                }
            }
            if (sameMates.size() > 1)
            {
                List<Material> list = new ArrayList<Material>();
                list.addAll(sameMates);
                // Only groups of two or more are stored, keyed by the head's display code.
                map.put(firstMate.getDispCode(), list);
            }
            count += sameMates.size();
            sameMates.clear();
        }
        combineMaterial(map);
    }
    
    /**
     * 把每组相同材料合并到该组的第一个材料上
     * 
     * @param map
     */
    private static void combineMaterial(Map<String, List<Material>> map)
    {
        // Inside each group the first material is the base. Each other material first adds its
        // apply ranges to the base and is then replaced by the base everywhere, including inside
        // BCPs, because changeMate runs with an empty path.
        Set<Map.Entry<String, List<Material>>> entrySet = map.entrySet();
        for (Map.Entry<String, List<Material>> entry : entrySet)
        {
            List<Material> value = entry.getValue();
            if (CollectionUtil.isEmpty(value))
            {
                continue;
            }
            if (value.size() <= 1)
            {
                continue;
            }
            // 合并
            Material baseMate = value.get(0);
            // 所有材料的都需要适用的定额
            boolean first = true;
            for (Material material : value)
            {
                if (first)
                {
                    first = false;
                    continue;
                }
                // 合并适用范围
                addApplyRange(baseMate, material);
                changeMate(material, baseMate);
            }
        }
    }
    
    /**
     * 两个材料是否一致
     * 
     * @param prj1
     * @param mate1
     * @param prj2
     * @param mate2
     * @param inAuditing
     * @param isContainSameOwner 是否包含相同父定额的
     * @return
     */
    public static boolean sameMate(Project prj1, Material mate1, Project prj2, Material mate2, boolean inAuditing,
        boolean isContainSameOwner)
    {
        // The reversed-material check on mate2 comes before the identity check, so a reversed
        // material never matches even itself.
        if (mate1 == null || mate2 == null)
        {
            return false;
        }
        else if (ReverseCLFUtil.isReverseMate(mate2))
        {
            return false;
        }
        else if (mate1 == mate2)
        {
            return true;
        }
        else
        {
            // Row count, RCJ type and provider are always compared. Name, spec, price and unit are
            // compared only when their flags are set. Name and spec are trimmed and compared
            // case-insensitively, with nulls passed through getStringWhetherNull.
            boolean result =
                mate1.subSize() == mate2.subSize()
                    && (!ismatName || StringUtil.sameStrIgnoreCase(
                        StringUtil.getStringWhetherNull(mate1.getName()).trim(),
                        StringUtil.getStringWhetherNull(mate2.getName()).trim()))
                    && (!ismatSpec || StringUtil.sameStrIgnoreCase(
                        StringUtil.getStringWhetherNull(mate1.getMspec()).trim(),
                        StringUtil.getStringWhetherNull(mate2.getMspec()).trim()))
                    && (!ismatPrice || NumberUtil.sameDouble(mate1.getMarketPrice(), mate2.getMarketPrice()))
                    && StringUtil.sameStrIgnoreCase(mate1.getRCJType(), mate2.getRCJType())
                    && (!ismatUnit || StringUtil.sameStrIgnoreCase(mate1.getCalcUnit(), mate2.getCalcUnit()))
                    && mate1.getMateProv() == mate2.getMateProv();
            if (!result)
            {
                return result;
            }
            // For type "SB", the transfer fee rates and equipment add-to-total flags must also
            // agree. When both projects list an equipment entry for the material, those entries'
            // needs-add-to-total flags must agree as well.
            if ("SB".equals(mate1.getRCJType())) // 对于设备还需要检测运费费率、是否计入合价
            {
                result = sameTransFeeRate(mate1, mate2) && sameEquipAddTotal(mate1, mate2);
                
                MateEquipment equipment1 = searchEquipment(prj1, mate1);
                MateEquipment equipment2 = searchEquipment(prj2, mate2);
                if (equipment1 != null && equipment2 != null)
                {
                    result = result && equipment1.isNeedsAddToTotal() == equipment2.isNeedsAddToTotal();
                }
            }
            if (!result)
            {
                return result;
            }
            // At this point result is true, so during auditing the material audits and the
            // equipment audits alone decide the outcome.
            if (inAuditing)
            {
                result =
                    sameMateAudit(mate1.getMaterialAudit(), mate2.getMaterialAudit())
                        && sameEquimentAudit(prj1, mate1, prj2, mate2);
            }
            
            // 最后需要比较其下组成项的数量、材料、数量是否相同
            if (result && ismatContent)
            {
                // Rows are compared by position, so equal contents in a different order do not
                // match. Each pair needs equal calculated total quantities and materials that
                // match recursively under the same rules.
                for (int i = 0; i < mate1.subSize(); i++)
                {
                    BaseItem b1 = mate1.getItem(i);
                    BaseItem b2 = mate2.getItem(i);
                    if (b1 instanceof Content && b2 instanceof Content)
                    {
                        Content c1 = (Content)b1;
                        Content c2 = (Content)b2;
                        result =
                            NumberUtil.sameDouble(c1.getCalcAllQty(), c2.getCalcAllQty())
                                && sameMate(prj1, c1.getMaterial(), prj2, c2.getMaterial(), inAuditing,
                                    isContainSameOwner);
                    }
                    else
                    {
                        result = false;
                    }
                    if (!result)
                    {
                        break;
                    }
                }
            }
            
            // 如果存在同父的定额包含了两个同样，则返回为false
            if (result && !isContainSameOwner)
            {
                // 判断是否为同父，如果同父则返回false，不用合并材料
                if (sameOwner(mate1, mate2))
                {
                    // Two materials cited by the same quota are kept apart, so a merge never
                    // collapses two rows of one quota into a single material.
                    return false;
                }
            }
            
            return result;
        }
    }
    
    /**
     * 判断材料是否同父
     * 
     * @param mate1
     * @param mate2
     * @return
     */
    public static boolean sameOwner(Material mate1, Material mate2)
    {
        // Only quotas reached through Content rows count. Quotas observing a material directly are
        // ignored on both sides.
        List<IMessage> srcObservers = mate1.getObserverList();
        List<IMessage> otherObservers = mate2.getObserverList();
        Set<Quota> allOwner = new HashSet<Quota>();
        for (IMessage iMessage : srcObservers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota)
                {
                    allOwner.add((Quota)owner);
                }
            }
        }
        
        for (IMessage iMessage : otherObservers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota && allOwner.contains((Quota)owner))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 提供同父的错误信息供使用
     * 
     * @param mate1
     * @param mate2
     * @return
     */
    public static String sameOwnerWithMsg(Material mate1, Material mate2)
    {
        // Same test as sameOwner, but it returns a message. For the first quota shared by both
        // materials, the message is mate1's display code, the listing code and the quota code,
        // joined by "-&-". It returns null when no quota is shared.
        List<IMessage> srcObservers = mate1.getObserverList();
        List<IMessage> otherObservers = mate2.getObserverList();
        String errorMsg = null;
        Set<Quota> allOwner = new HashSet<Quota>();
        for (IMessage iMessage : srcObservers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota)
                {
                    allOwner.add((Quota)owner);
                }
            }
        }
        
        for (IMessage iMessage : otherObservers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota && allOwner.contains((Quota)owner))
                {
                    String listingCode = "";
                    // The listing code stays empty when the quota's parent is not a Listing.
                    if (owner.getOwner() != null && owner.getOwner() instanceof Listing)
                    {
                        Listing listing = (Listing)owner.getOwner();
                        listingCode = listing.getDispCode();
                    }
                    errorMsg = mate1.getDispCode() + "-&-" + listingCode + "-&-" + ((Quota)owner).getCode();
                    return errorMsg;
                }
            }
        }
        return errorMsg;
    }
    
    /**
     * 观察者中是否有组成项属于指定的父项
     * 
     * @param owner
     * @param otherObservers
     * @return
     */
    private static boolean hasOwner(IBaseItem owner, List<IMessage> otherObservers)
    {
        // Owners are compared by reference, and only Content observers are checked.
        for (IMessage iMessage : otherObservers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                if (content.getOwner() == owner)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 适用范围是否匹配
     * 
     * @param mate1
     * @param mate2
     * @return
     */
    public static boolean matchRange(Material mate1, Material mate2)
    {
        // 当一个为空，一个不为空时，则不匹配
        Set<String> srcRange = mate1.getApplyRange();
        // Only emptiness is compared, not contents. Two empty sets match. Exactly one empty set
        // means no match. Every other combination, such as null with null or {"1"} with {"2"},
        // matches.
        Set<String> targetRange = mate2.getApplyRange();
        if (srcRange != null && srcRange.isEmpty())
        {
            if (targetRange != null && targetRange.isEmpty())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (targetRange != null && targetRange.isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
        
    }
    
    /**
     * 判断材料的审核是否一致
     * 
     * @param audit1
     * @param audit2
     * @return
     */
    public static boolean sameMateAudit(MaterialAudit audit1, MaterialAudit audit2)
    {
        // A missing audit on either side does not block a match, and neither does a differing
        // price when one of the two prices is zero. For example, 0 against 12.5 matches, but 10
        // against 12.5 does not. Different audit providers never match.
        if (audit2 == null || audit1 == null)
        {
            return true;
        }
        else if (audit1.getAuditProvider() != audit2.getAuditProvider())
        {
            return false;
        }
        else if (!NumberUtil.sameDouble(audit1.getAuditPrice(), audit2.getAuditPrice()))
        {
            // 都不为0时无法合并
            if (NumberUtil.doubleIsZero(audit1.getAuditPrice()) || NumberUtil.doubleIsZero(audit2.getAuditPrice()))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * 判断两个材料对应的设备审核信息是否一致
     * 
     * @param prj1
     * @param mate1
     * @param prj2
     * @param mate2
     * @return boolean
     */
    public static boolean sameEquimentAudit(Project prj1, Material mate1, Project prj2, Material mate2)
    {
        // The equipment check applies only when at least one material has type "SB". A missing
        // project or equipment entry, or both materials resolving to the same entry, counts as a
        // match.
        if ((!"SB".equals(mate1.getRCJType())) && (!"SB".equals(mate2.getRCJType())))
        {
            return true;
        }
        else if (prj1 == null || prj2 == null)
        {
            return true;
        }
        else
        {
            MateEquipment equipment1 = searchEquipment(prj1, mate1);
            MateEquipment equipment2 = searchEquipment(prj2, mate2);
            
            if (equipment1 == null || equipment2 == null)
            {
                return true;
            }
            else if (equipment1 == equipment2)
            {
                return true;
            }
            else
            {
                // A missing audit matches only another missing audit. Two present audits must
                // agree on audit price, provider name and the add-to-audit-total flag.
                EquipmentAudit audit1 = equipment1.getEquipmentAudit();
                EquipmentAudit audit2 = equipment2.getEquipmentAudit();
                
                if (audit1 == null)
                {
                    if (audit2 == null)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else if (audit2 == null)
                {
                    return false;
                }
                else
                {
                    if (NumberUtil.sameDouble(audit1.getAuditPrice(), audit2.getAuditPrice())
                        && // 预估金额
                        StringUtil.sameStr(audit1.getMateProvName(), audit2.getMateProvName())
                        && // 提供商
                       (audit1.isNeedAddToAuditTotal() == audit2.isNeedAddToAuditTotal()))
                    { // 需要计入造价 <标识>
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
    }
    
    /**
     * 查询设备清单下材料
     * 
     * @param prj
     * @param material
     * @return MateEquipment
     */
    private static MateEquipment searchEquipment(Project prj, Material material)
    {
        // Finds the entry whose material is this exact object. Equal values in a different object
        // do not count. The project's equipment list must not be null.
        EquipmentList equipmentList = prj.getEquipmentList();
        List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
        if (CollectionUtil.isEmpty(mateEquipments))
        {
            return null;
        }
        else
        {
            for (MateEquipment mateEquipment : mateEquipments)
            {
                Material eMate = mateEquipment.getMaterial();
                if (material == eMate)
                {
                    return mateEquipment;
                }
            }
            return null;
        }
    }
    
    private static String mateNameWithMSpec(Material mate)
    {
        // The name and spec are each trimmed and then joined with no separator. Null values go
        // through getStringWhetherNull.
        return StringUtil.getStringWhetherNull(mate.getName()).trim()
            + StringUtil.getStringWhetherNull(mate.getMspec()).trim();
    }
    
    /**
     * 运费费率是否相同
     * 
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean sameTransFeeRate(Material left, Material right)
    {
        // The rates are compared with NumberUtil.sameDouble rather than ==.
        return NumberUtil.sameDouble(left.getTransFeeRate(), right.getTransFeeRate());
    }
    
    /**
     * 是否相同计入总价
     * 
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean sameEquipAddTotal(Material left, Material right)
    {
        // Compares the two materials' equipment add-to-total flags.
        return ClassUtil.same(left.isEquipAddTotal(), right.isEquipAddTotal());
    }
    
    /** 移除材料适用范围 */
    public static void removeApplyRange(MaterialList mateList)
    {
        // Iterates over a copy, because trimming a material can delete an unreferenced material
        // from this same list. Only system and custom materials are trimmed.
        List<BaseItem> children = mateList.getChildren();
        if (CollectionUtil.isEmpty(children))
        {
            return;
        }
        else
        {
            List<BaseItem> cloneChildren = new ArrayList<BaseItem>();
            cloneChildren.addAll(children);
            for (BaseItem baseItem : cloneChildren)
            {
                if (baseItem instanceof Material)
                {
                    Material mate = (Material)baseItem;
                    MateSource mateSrc = mate.getMateSrc();
                    if (mateSrc != MateSource.SYSMate && mateSrc != MateSource.CustomMate)
                    {
                        continue;
                    }
                    else
                    {
                        removeApplyRange(mate);
                    }
                }
            }
        }
    }
    
    /** 移除材料的适用范围 */
    public static void removeApplyRange(Material material)
    {
        // Collects the ranges of the unit projects whose quotas cite the material, and keeps only
        // the apply ranges equal to, above or below one of them. Example: collected {"1.2"} and
        // apply {"1", "1.2.3", "1.4"} keeps "1" and "1.2.3" and drops "1.4". An empty collection
        // leaves the ranges unchanged.
        if (material == null)
        {
            return;
        }
        
        Set<String> ranges = new HashSet<String>();
        getAllRange(material, ranges);
        if (CollectionUtil.isEmpty(ranges))
        {
            return;
        }
        Set<String> applyRanges = material.getApplyRange();
        for (Iterator<String> iterator = applyRanges.iterator(); iterator.hasNext();)
        {
            String applyRange = iterator.next();
            boolean contain = false;
            for (String range : ranges)
            {
                if (containAllRange(range, applyRange))
                {
                    contain = true;
                    break;
                }
            }
            if (!contain)
            {
                iterator.remove();
            }
        }
    }
    
    /**
     * applyRange是否等于range或在range之下
     * 
     * @param applyRange
     * @param range
     * @return
     */
    private static boolean containRange(String applyRange, String range)
    {
        // Example: applyRange "1.2.3" lies under range "1.2", and "1.2" equals it
        // (case-insensitive). "1.20" does neither.
        String tmpRange = range + ".";
        if (!(StringUtil.sameStrIgnoreCase(applyRange, range) || applyRange.startsWith(tmpRange)))
        {
            return false;
        }
        return true;
    }
    
    /**
     * 两个范围是否相同或存在上下级包含关系
     * 
     * @param applyRange
     * @param range
     * @return
     */
    private static boolean containAllRange(String applyRange, String range)
    {
        // Symmetric: "1" and "1.2.3" contain one another in one direction, so either argument
        // order gives the same answer. "1.2" and "1.3" do not.
        String tmpRange = range + ".";
        String tmpApplyRange = applyRange + ".";
        if (!(StringUtil.sameStrIgnoreCase(applyRange, range) || applyRange.startsWith(tmpRange) || range.startsWith(tmpApplyRange)))
        {
            return false;
        }
        return true;
    }
    
    /**
     * A material with a null or empty range contributes nothing, and its observers are not walked.
     * A restricted material that nobody cites is deleted from its MaterialList, unless it carries
     * the "zbMate" flag or has an audit.
     */
    private static void getAllRange(Material material, Set<String> ranges)
    {
        Set<String> applyRange = material.getApplyRange();
        if (applyRange == null || applyRange.isEmpty())
        {
            return;
        }
        else
        {
            List<IMessage> observerList = material.getObserverList();
            if (CollectionUtil.isEmpty(observerList))
            {
                MaterialAudit audit = material.getMaterialAudit();
                if (material.isMateContainFlag("zbMate") || audit != null)
                {
                    return;
                }
                else
                {
                    // 未被引用的材料直接从材料表中删除
                    IBaseItem owner = material.getOwner();
                    if (owner instanceof MaterialList)
                    {
                        MaterialList list = (MaterialList)owner;
                        list.delete(material);
                    }
                }
                return;
            }
            // The material's own range set is passed along, but only its observers decide which
            // ranges are added.
            getAllRange(material, applyRange, observerList, ranges);
        }
    }
    
    private static void getAllRange(Material material, Set<String> applyRange, List<IMessage> observerList,
        Set<String> ranges)
    {
        // Iterates over a copy of the observers rather than the live list.
        List<IMessage> newObservers = new ArrayList<IMessage>();
        newObservers.addAll(observerList);
        for (IMessage iMessage : newObservers)
        {
            Quota quota = null;
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Material)
                {
                    // A citing BCP adds the ranges of its own users. This recursion goes through
                    // the two-argument form, so the BCP's range checks and its deletion rule apply
                    // to the BCP as well.
                    getAllRange((Material)owner, ranges);
                    continue;
                }
                else if (owner instanceof Quota)
                {
                    quota = (Quota)owner;
                }
            }
            else if (iMessage instanceof Quota)
            {
                quota = (Quota)iMessage;
            }
            if (quota != null)
            {
                // Each citing quota adds the getMonIDPath value of its enclosing UnitProject. The
                // quota is assumed to have such an ancestor.
                UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
                ranges.add(unitProject.getMonIDPath());
            }
        }
    }
    
    /**
     * 根据批量设置指定的范围移除材料及其组成材料的适用范围
     * 
     * @param material
     * @param support
     */
    public static void removeMateRangeBySupport(Material material, IPriceFileSettingSupport support)
    {
        // Removes the ranges at or under the support's path from each child row's material and
        // then from the material itself, whether or not anything inside that path still cites
        // them.
        if (material == null)
        {
            return;
        }
        else
        {
            if (material.hasChildren())
            {
                List<Content> children = material.getChildrenByClass(Content.class);
                for (Content content : children)
                {
                    Material subMate = content.getMaterial();
                    removeRangeBySupport(subMate, support);
                }
            }
            removeRangeBySupport(material, support);
        }
    }
    
    /** 根据批量设置指定的范围移除材料的适用范围 */
    private static void removeRangeBySupport(Material material, IPriceFileSettingSupport support)
    {
        if (material == null)
        {
            return;
        }
        // The support object must also be a CostItem, because its ID path is read through that
        // cast.
        String idPath = ((CostItem)support).getIDPath();
        String range = support.getMonIDPath();
        removeApplyRange(material, idPath, range);
    }
    
    /** 跟据批量设置指定的范围将材料的范围进行移除 */
    public static void removeApplyRange(Material material, IPriceFileSettingSupport support)
    {
        // Unlike removeMateRangeBySupport, a range is kept while any quota inside the support's
        // path still cites the material.
        if (material == null)
        {
            return;
        }
        if (material.hasChildren())
        {
            List<Content> children = material.getChildrenByClass(Content.class);
            for (Content content : children)
            {
                Material subMate = content.getMaterial();
                removeMateRange(subMate, support);
            }
        }
        removeMateRange(material, support);
    }
    
    private static void removeMateRange(Material material, IPriceFileSettingSupport support)
    {
        if (material == null)
        {
            return;
        }
        String idPath = ((CostItem)support).getIDPath();
        String range = support.getMonIDPath();
        List<IMessage> observerList = material.getObserverList();
        // A material with no observers loses its ranges under the path without further checks.
        if (CollectionUtil.isEmpty(observerList))
        {
            removeApplyRange(material, idPath, range);
            return;
        }
        if (!citeRangeByIDPath(material, idPath))
        {
            removeApplyRange(material, idPath, range);
        }
    }
    
    /**
     * A null range means unrestricted and is left as it is. Only idPath decides removal. For
     * example, with idPath "1.2" the entries "1.2" and "1.2.7" are removed and "1.3" stays.
     */
    private static void removeApplyRange(Material material, String idPath, String range)
    {
        Set<String> applyRange = material.getApplyRange();
        if (applyRange == null)
        {
            return;
        }
        for (Iterator<String> iterator = applyRange.iterator(); iterator.hasNext();)
        {
            String appRange = iterator.next();
            if (containRange(appRange, idPath))
            {
                iterator.remove();
            }
        }
    }
    
    /** 材料是否被idPath范围内的定额直接或间接引用 */
    private static boolean citeRangeByIDPath(Material material, String idPath)
    {
        // Returns true when a quota whose path starts with idPath plus a dot cites the material,
        // either directly, through a Content row, or through any chain of enclosing BCPs.
        String path = genIDPath(idPath);
        List<IMessage> observers = material.getObserverList();
        for (IMessage iMessage : observers)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof Quota)
                {
                    Quota quota = (Quota)owner;
                    if (quota.getIDPath().startsWith(path))
                    {
                        return true;
                    }
                }
                else if (owner instanceof Material)
                {
                    if (citeRangeByIDPath((Material)owner, idPath))
                    {
                        return true;
                    }
                }
            }
            else if (iMessage instanceof Quota)
            {
                Quota quota = (Quota)iMessage;
                if (quota.getIDPath().startsWith(path))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Adds a trailing dot unless one is already there, so "1.2" becomes "1.2." and "1.2." is
     * unchanged. This keeps prefix tests on node boundaries.
     */
    private static String genIDPath(String idPath)
    {
        if (!StringUtil.isStringEmptyOrNull(idPath) && idPath.endsWith("."))
        {
            return idPath;
        }
        return idPath + ".";
    }
    
    /**
     * 当前基准材料，其他材料的适用范围全部都要加进去
     * 
     * @param baseMate
     * @param other
     */
    public static void addApplyRange(Material baseMate, Material other)
    {
        // Only system and custom materials contribute. An unrestricted other material adds
        // nothing, so the base keeps its own ranges.
        MateSource mateSrc = other.getMateSrc();
        if (mateSrc != MateSource.SYSMate && mateSrc != MateSource.CustomMate)
        {
            return;
        }
        Set<String> applyRange = other.getApplyRange();
        if (applyRange != null)
        {
            for (String range : applyRange)
            {
                baseMate.addApplyRange(range);
            }
        }
    }
    
    /** 是否为系统材料或自定义材料 */
    public static boolean isSysCustomMate(Material mate)
    {
        if (mate == null)
        {
            return false;
        }
        else
        {
            // Only the system and custom sources count, and null gives false.
            MateSource src = mate.getMateSrc();
            if (src != MateSource.CustomMate && src != MateSource.SYSMate)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
    
    public static Set<String> getMateUnuseProp()
    {
        // Builds a new mutable set on every call, so callers may change it freely.
        Set<String> unUseFields = new HashSet<String>();
        unUseFields.add("erpCode");
        unUseFields.add("marketPriceInfo");
        unUseFields.add("erpRemark");
        return unUseFields;
    }
    
    /**
     * 判断材料的人材机类型是否为G
     * 
     * @param material
     * @return
     */
    public static boolean isGJMaterial(Material material)
    {
        if (material == null)
        {
            return false;
        }
        String rcjType = material.getRCJType();
        // The comparison is case-insensitive, so "g" also counts.
        return StringUtil.sameStrIgnoreCase(rcjType, "G");
    }
    
    /**
     * 材料是否被元件定额的消耗量引用
     * 
     * @param material
     * @return
     */
    public static boolean hasReGJContent(Material material)
    {
        // Returns true at the first Content row owned by a ComponentQuota. Quotas that observe the
        // material directly are not counted.
        List<IMessage> observerList = material.getObserverList();
        if (CollectionUtil.isEmpty(observerList))
        {
            return false;
        }
        for (IMessage iMessage : observerList)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof ComponentQuota)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 是否只被元件定额借用消耗量
     * 
     * @param material
     * @return
     */
    public static boolean onlyReGJContent(Material material)
    {
        // Any observer that is not a Content row, or any row owned by something other than a
        // ComponentQuota, gives false. A material with no observers also gives false.
        List<IMessage> observerList = material.getObserverList();
        if (CollectionUtil.isEmpty(observerList))
        {
            return false;
        }
        for (IMessage iMessage : observerList)
        {
            if (iMessage instanceof Content)
            {
                Content content = (Content)iMessage;
                IBaseItem owner = content.getOwner();
                if (owner instanceof ComponentQuota)
                {
                    continue;
                }
                return false;
            }
            else
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 创建一个元件材料专用重料 做该操作候先判断是否只有元件引用到
     * 
     * @param m 原材料
     * @param newPrice 重料的价格
     */
    public static void createNewReGJMate(Material m, double newPrice)
    {
        // Only materials held by a MaterialList are cloned. The clone has no children, sits just
        // after the original, keeps its source and takes the new price. Quotas whose path starts
        // with "0." then move to the clone, while BCP rows keep the original.
        IBaseItem owner = m.getOwner();
        if (owner instanceof MaterialList)
        {
            MaterialList mateList = (MaterialList)owner;
            Material newMate = mateList.cloneMaterialNoChildren(m);
            // 新建的重料 在原材料后面
            newMate.setSortIndex(m.getSortIndex() + 1);
            mateList.reSetMateSortIndexAfterInsertAMate(m.getSortIndex(), newMate);
            newMate.setMateSrc(m.getMateSrc());
            newMate.setMarketPrice(newPrice);
            // 材料替换
            // 对于用1瓦调整2瓦，要求1瓦是引用其下面材料的主材名称。否则后续的替换过程会出问题。
            changeMate(m, newMate, "0", false);
            // A null or non-empty original range gives the clone the original's ranges under "0"
            // plus "0" itself. An empty original range gives the clone nothing. The original then
            // drops every range at or under "0".
            if (m.getApplyRange() == null || !m.getApplyRange().isEmpty())
            {
                addApplyRange(m, newMate, "0");
                newMate.addApplyRange("0");
            }
            removeApplyRange(m, "0", "0");
        }
    }
    
    /** 初始化规则 */
    public static void iniRule(Map<String, Boolean> map)
    {
        // A null or empty map leaves the current flags as they are, without resetting them. A
        // missing key falls back to the default. For example, {"matPrice": false} turns only price
        // comparison off and turns the other comparisons back on.
        if (CollectionUtil.isMapEmpty(map))
        {
            return;
        }
        ismatName = map.containsKey("matName") ? map.get("matName") : true;
        ismatSpec = map.containsKey("matSpec") ? map.get("matSpec") : true;
        ismatUnit = map.containsKey("matUnit") ? map.get("matUnit") : true;
        ismatPrice = map.containsKey("matPrice") ? map.get("matPrice") : true;
        ismatContent = map.containsKey("matContent") ? map.get("matContent") : true;
        isfilterMain = map.containsKey("filterMain") ? map.get("filterMain") : false;
        isfilterJG = map.containsKey("filterJG") ? map.get("filterJG") : false;
    }
    
    /** 重新初始化，避免重复使用规则 */
    public static void reSetRule()
    {
        // Restores the same defaults as the field initialisers, so the next run starts from known
        // rules.
        ismatName = true; // 是否名称相同
        ismatSpec = true; // 是否规格相同
        ismatUnit = true; // 是否单位相同
        ismatPrice = true; // 是否单价相同
        ismatContent = true; // 是否组成相同
        isfilterMain = false; // 是否过滤主材
        isfilterJG = false; // 是否过滤甲供材
    }
    
    /**
     * 是否过滤主材掉
     * 
     * @param secMate
     * @return
     */
    public static boolean isFilterMainMate(Material secMate)
    {
        // Main materials are filtered out only when filterMain was enabled by iniRule.
        if (isfilterMain && secMate.isMainMate())
        {
            return true;
        }
        return false;
    }
    
    /**
     * 是否过滤甲供材料
     * 
     * @param mate
     * @return
     */
    public static boolean isFilterJGMaterial(Material mate)
    {
        // Only PARTY_A-provided materials are filtered out, and only when filterJG is enabled.
        if (isfilterJG && MateProvider.PARTY_A == mate.getMateProv())
        {
            return true;
        }
        return false;
    }
    
    /**
     * 将元件定额中引用旧材料的消耗量转移到新材料上
     * 
     * @param oldMate
     * @param newMate
     */
    public static void changeGJMate(Material oldMate, Material newMate)
    {
        // Same walk over a snapshot of observers as changeMate, but only rows owned by a
        // ComponentQuota are touched, with no path filter and no update of adjustment formulas.
        int size = oldMate.getObserverList().size();
        List<IMessage> obList = new ArrayList<IMessage>(size);
        obList.addAll(oldMate.getObserverList()); // 用复制出来的做循环，防止替换时父节点改变
        for (int i = 0; i < size; i++)
        {
            IMessage ob = obList.get(i); // 替换后将从oldMate的ObserverList中移除
            if (ob instanceof Content)
            {
                Content obCont = (Content)ob;
                if (obCont.getOwner() instanceof ComponentQuota)
                {
                    ComponentQuota owner = (ComponentQuota)obCont.getOwner();
                    // When the component quota already has a row for newMate, this row is deleted
                    // and its quantity expression is added to that row's. For example, "2" and "3"
                    // become "2+3".
                    Content sameContent = getQuotaSameContent(owner, newMate);
                    if (sameContent != null)
                    {
                        String oqty = obCont.getCalcQtyExp();
                        String oldqty = sameContent.getCalcQtyExp();
                        owner.delete(obCont);
                        String val = oqty + "+" + oldqty;
                        sameContent.setQtyExpr(val, true);
                    }
                    else
                    {
                        obCont.changeMaterial(newMate);
                    }
                }
            }
        }
    }
    
    /** 判断材料是否存在合同 */
    public static boolean hasConstract(Material material)
    {
        // A new service instance is requested from ServiceFactory on each call, and the answer
        // comes entirely from its hasContract.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        return service.hasContract(material);
    }
}
