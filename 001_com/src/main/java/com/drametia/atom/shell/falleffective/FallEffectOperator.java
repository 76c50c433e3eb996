/*
 * Rebuilds the fall-effect settings of quotas from the option string stored on each quota. The
 * string is split into "condition:option" keys, and each key is looked up in a static map from
 * spec code to OperationMap, which is filled lazily from FallEffectService. AdjustEffect
 * operations become coefficients in the quota's FallEffectList. Every other operation is treated
 * as a QuotaEffect that finds or creates a linked quota, first creating a caption or listing if
 * one is needed. While linking, the project's listing DB setting is switched and then restored in
 * a finally block. findRefQuotas runs the same lookup with creation turned off.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage.MsgType;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.OperationMap;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXConGroup;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.JXOption;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffect;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffectUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FallEffectOperator {
    public final static String SORT_ALL_SPEC = "所有专业中已设置降效条件的定额";
    public final static String SORT_CUR_SPEC = "当前专业中已设置降效条件的定额";
    public final static String SORT_CUR_SPEC_SELECT = "当前界面中选中的定额";

    public final static String QUOTA_ALL_SPEC = "所有专业中的定额";
    public final static String QUOTA_CUR_SPEC = "当前专业中的定额";
    public final static String QUOTA_CUR_SPEC_SELECT = "当前界面中选中的定额";

    public final static String FALLEFFECT_SPLIT_TOKEN = ";";
    public final static int MAX_PROGRESS = 45;

    /**
     * Keyed by spec code; each OperationMap holds keys of the form "conditionName:optionName".
     * Public entry points fill it through initialzie when they find it empty. If the service
     * returns no data, the map stays empty and the next call tries again.
     */
    private final static Map<String, OperationMap> OPERATOR_MAP = new HashMap<String, OperationMap>();

    /**
     * Pairs are applied in order. A pair with a null quota or no operations is skipped, so that
     * quota keeps the cleared state deleteFallEffect left it in.
     */
    private static void executeQuotaFallEffect(Tuples<Quota, List<IOperate>> fallEffects) {
        if (fallEffects == null || fallEffects.isEmpty()) {
            return;
        }

        for (Tuple<Quota, List<IOperate>> tuple : fallEffects) {
            Quota quota = tuple.left();
            List<IOperate> operates = tuple.right();
            if (quota == null || CollectionUtil.isEmpty(operates)) {
                continue;
            }
            setAndRunFallEffect(quota, operates);
        }
    }

    /**
     * Operations are split into AdjustEffect coefficients and quota-linking operations. Links are
     * removed first so that links from an earlier run do not survive next to the new ones.
     */
    private static void setAndRunFallEffect(Quota quota, List<IOperate> operates) {
        FallEffectList fallEffectList = getFallEffectList(operates);
        List<IOperate> lstOperates = getOperates(operates);
        quota.unlinkAllRefQuotas();
        // An empty coefficient list is stored as null rather than as an empty FallEffectList.
        if (!fallEffectList.isEmpty()) {
            quota.setFallEffectList(fallEffectList);
        } else {
            quota.setFallEffectList(null);
        }

        // Recalculation runs before linking. A BusinessException is only printed, so linking still
        // happens even when the adjustment fails.
        try {
            quota.doAdjust();
            quota.calcNotify(quota, MsgType.UPMSG_TYPE);
        } catch (BusinessException e) {
            e.printStackTrace();
        }

        // The quota's own quota definition serves as the spec code when matching or querying the
        // linked quota.
        setQuotaEffect(quota.getQuotaDef(), quota, lstOperates);
    }

    /**
     * Coefficients are appended in operation order, and null entries and non-AdjustEffect entries
     * are skipped. Empty or null input gives an empty list, never null.
     */
    private static FallEffectList getFallEffectList(List<IOperate> lstOperates) {
        FallEffectList fallEffectList = new FallEffectList();
        if (lstOperates == null || lstOperates.isEmpty()) {
            return fallEffectList;
        }
        for (IOperate operate : lstOperates) {
            if (operate == null || !(operate instanceof AdjustEffect)) {
                continue;
            }
            AdjustEffect adjustEffect = (AdjustEffect) operate;
            String coeffcient = adjustEffect.getCoeffcient();
            fallEffectList.addFallEffect(coeffcient);
        }
        return fallEffectList;
    }

    /**
     * Keeps the complement of getFallEffectList: every non-null operation that is not an
     * AdjustEffect, in its original order.
     */
    private static List<IOperate> getOperates(List<IOperate> operates) {
        List<IOperate> lstOperates = new ArrayList<IOperate>();
        if (operates == null || operates.isEmpty()) {
            return lstOperates;
        }

        for (IOperate operate : operates) {
            if (operate != null && !(operate instanceof AdjustEffect)) {
                lstOperates.add(operate);
            }
        }
        return lstOperates;
    }

    /**
     * Sets the listing DB for the project and returns the previous one so the caller can restore
     * it. For example, if the project had X and this is called with Y, the project now has Y and X
     * is returned.
     */
    private static ListingDBDef switchListingDB(ListingDBDef listingDB, String prjUUID) {
        ListingDBDef old = ListingDBDef.getListingDB(prjUUID);
        ListingDBDef.setListingDB(prjUUID, listingDB);
        return old;
    }

    /**
     * With no linking operations the quota is unlinked and recalculated. Otherwise each operation
     * is cast to QuotaEffect. The project's listing DB is switched to the non-SL DB derived from
     * the quota while linked quotas are looked up or created.
     */
    private static void setQuotaEffect(String specCode, Quota quota, List<IOperate> lstOperates) {
        if (CollectionUtil.isEmpty(lstOperates)) {
            quota.linkRefQuota(null);
            quota.calcNotify(quota, MsgType.UPMSG_TYPE);
            return;
        }
        ListingDBDef listingDB = ListingDBCodeUtil.getUnSLDBDef(quota);

        IBaseItem root = quota.getRoot();
        String prjUUID = null;
        ListingDBDef oldListingDB = null;
        if (root instanceof Project) {
            prjUUID = ((Project) root).getPrjUUID();
            oldListingDB = switchListingDB(listingDB, prjUUID);
        }
        try {
            for (IOperate operate : lstOperates) {
                // The owner check runs once per operation. When the quota is not owned by a
                // Listing, every operation is skipped.
                if (!(quota.getOwner() instanceof Listing)) {
                    continue;
                }
                Listing listing = (Listing) quota.getOwner();
                CostItem costItem = (CostItem) listing.getOwner();
                QuotaEffect quotaEffect = (QuotaEffect) operate;
                String specEngLoc = QuotaEffectUtil.getSpecEngLoc(quotaEffect, listingDB);
                // A spec location of "cs", in any case, redirects the target to the spec listing's
                // child named CS. Any other non-null value redirects it to FX.
                if (specEngLoc != null) {
                    SpecListing specListing = (SpecListing) quota.getOwnerItemByClass(SpecListing.class);
                    if (specEngLoc.equalsIgnoreCase("cs")) {
                        costItem = (CostItem) specListing.getObjectByName("CS");
                    } else {
                        costItem = (CostItem) specListing.getObjectByName("FX");
                    }
                }

                String lno = QuotaEffectUtil.getLno(quotaEffect, listingDB);
                // When the operation names a listing code, the target listing is found or created
                // under the chosen cost item. Otherwise the quota's own listing is used.
                if (lno != null) {
                    listing = getFallEffectListing(costItem, quota, operate, quotaEffect, true, listingDB);
                }

                if (quotaEffect.getQno() != null) {
                    // Creation is allowed here, so a missing linked quota is inserted from the
                    // quota service's data.
                    Quota linkQuota = getQuotaByCode(listing, specCode, quotaEffect.getQno(), true);
                    if (linkQuota != null) {
                        quota.linkRefQuota(linkQuota);
                        if (linkQuota != null) {
                            // The linked quota takes its quantity expression from the operation
                            // and is switched to automatic summing.
                            linkQuota.setFallQtyExp(quotaEffect.getQtyExp());
                            linkQuota.setAutoSum(true);
                        }
                        quota.calcNotify(quota, MsgType.UPMSG_TYPE);
                    }
                }
            }
        } finally {
            // The switch is undone only when both the project id and a previous DB are known. When
            // the project had no previous setting, the new one is left in place.
            if (prjUUID != null && oldListingDB != null) {
                switchListingDB(oldListingDB, prjUUID);
            }
        }
    }

    /**
     * Resolution order is as follows. If the main quota sits in an SL listing, that listing is
     * returned unchanged. For a unit cost with a spec code, a spec caption is found first and then
     * a listing under it. Otherwise a listing is searched by code in the cost item. With canNew
     * false, each step only looks up and may return null.
     */
    private static Listing getFallEffectListing(CostItem costItem, Quota mainQuota, IOperate operate,
            QuotaEffect quotaEffect, boolean canNew, ListingDBDef listingDB) {
        if (isSListing((Listing) mainQuota.getOwner())) {
            return (Listing) mainQuota.getOwner();
        }
        String specEng = QuotaEffectUtil.getSpecEng(quotaEffect, listingDB);
        String lno = QuotaEffectUtil.getLno(quotaEffect, listingDB);
        if (CostItemUtil.isUnitCost(costItem) && !StringUtil.isStringEmptyOrNull(specEng)) {
            Caption caption = getSpecCaption(costItem, operate, specEng, canNew);
            if (caption == null) {
                return null;
            }
            return getListingUnderCaptionByCode(costItem, caption, lno, canNew);
        }
        return getListingByCode(costItem, mainQuota, lno, canNew, listingDB);
    }

    /**
     * 简单列表中的关联定额，不会新增
     *
     * @param listing
     * @return
     */
    private static boolean isSListing(Listing listing) {
        // Compares the listing's definition with the SLLISTING20 definition string by using
        // sameStr.
        String listingDef = listing.getListingDef();

        return StringUtil.sameStr(listingDef, ListingDBDef.SLLISTING20.getListingDBDef());
    }

    /**
     * An empty caption gets a new listing, or null without creation. For quota pricing, the first
     * child is returned if it is not a caption. If it is a caption, the first direct child of the
     * deepest first-child caption is returned. In both cases the code is ignored. Only when that
     * caption chain ends empty does the search fall through to the code match.
     */
    private static Listing getListingUnderCaptionByCode(CostItem costItem, Caption caption, String listingCode,
            boolean canNew) {
        List<BaseItem> children = caption.getRelatedChildren();
        if (CollectionUtil.isEmpty(children)) {
            return canNew ? addListingUnderCaption(costItem, listingCode, caption) : null;
        }

        if (CostItemUtil.isQuotaPricingType(costItem)) {
            if (!(children.get(0) instanceof Caption)) {
                return (Listing) children.get(0);
            } else {
                Caption addCap = getAddListingCaption((Caption) children.get(0));
                List<BaseItem> directChildren = addCap.getDirectChildren();
                if (!CollectionUtil.isEmpty(directChildren)) {
                    return (Listing) directChildren.get(0);
                }
            }

        }

        for (BaseItem child : children) {
            if (child instanceof Listing) {
                Listing listing = (Listing) child;
                String code = listing.getCode();
                // The code comparison ignores case, so a stored "a1" matches a requested "A1".
                if (code != null && code.equalsIgnoreCase(listingCode)) {
                    return listing;
                }
            }
        }
        return canNew ? addListingUnderCaption(costItem, listingCode, caption) : null;
    }

    /**
     * Listing data is queried using the cost item's listing DB. It is inserted under the innermost
     * first-child caption, one level below that caption.
     */
    private static Listing addListingUnderCaption(CostItem costItem, String listingCode, Caption caption) {
        ListingDataModel listingDataModel = queryListing(costItem, listingCode);
        caption = getAddListingCaption(caption);
        ListingUnderCaptionGridItemCreator creator = new ListingUnderCaptionGridItemCreator(costItem, caption,
                caption.getLevel() + 1);
        return (Listing) ListingInsertAndReplaceUtil.addDataViaDialog(creator, listingDataModel);
    }

    /**
     * 获取实际需要添加清单的章节
     *
     * @param caption
     * @return
     */
    private static Caption getAddListingCaption(Caption caption) {
        // Follows the first direct child while that child is a Caption. For example, with A whose
        // first child is caption B, whose first child is a listing, B is returned.
        List<BaseItem> capChildren = caption.getDirectChildren();
        if (!CollectionUtil.isEmpty(capChildren) && capChildren.get(0) instanceof Caption) {
            return getAddListingCaption((Caption) capChildren.get(0));
        }
        return caption;
    }

    private static ListingDataModel queryListing(CostItem ci, String listingCode) {
        // A new service instance is obtained from ServiceFactory on each call.
        IListingService listingService = ServiceFactory.createService(IListingService.class);
        return listingService.queryListingDetail(getListingDBType(ci).getListingDBDef(),
                listingCode);
    }

    /**
     * @param costItem
     * @param specEng
     * @param canNew   是否可以创建
     * @return
     */
    private static Caption getSpecCaption(CostItem costItem, IOperate operate, String specEng, boolean canNew) {
        // Only the direct children of the cost item are searched. Both codes pass through
        // getStringWetherNull, upper-casing and trimming, so " cs " matches "CS". The first match
        // wins.
        if (costItem.hasChildren()) {
            String targetCode = StringUtil.getStringWetherNull(specEng).toUpperCase().trim();
            List<BaseItem> children = costItem.getChildren();
            for (BaseItem item : children) {
                if (item instanceof Caption) {
                    Caption caption = (Caption) item;
                    String code = StringUtil.getStringWetherNull(caption.getCode()).toUpperCase().trim();
                    if (targetCode.equals(code)) {
                        return caption;
                    }
                }
            }
        }
        return canNew ? addCaption(costItem, operate, specEng) : null;
    }

    /**
     * 新增专业章节
     *
     * @param costItem
     * @param specEng
     * @return
     */
    private static Caption addCaption(CostItem costItem, IOperate operate, String specEng) {
        // The new caption is a collapsed top-level caption, at level 0, whose name is looked up
        // from its code.
        Caption caption = new Caption();
        caption.expand(false);
        caption.setCode(specEng);
        String name = ListingInsertAndReplaceUtil.getChapterNameByCode(specEng);
        caption.setName(name);
        caption.setLevel(0);
        ListingInsertAndReplaceUtil.addDataViaDialog(costItem, caption);
        return caption;
    }

    /**
     * Only StepCost and GrpListing children are searched. A match needs a case-insensitive code
     * match and a listing definition exactly equal to the given DB's. When no match is found, the
     * new listing is appended after the last child. Other cost item types skip the search and
     * insert at position 0 when creation is allowed.
     */
    private static Listing getListingByCode(CostItem costItem, Quota mainQuota, String listingCode, boolean canNew,
            ListingDBDef listingDB) {
        int insertPosition = 0;
        Listing targetListing = null;
        if (costItem instanceof StepCost || costItem instanceof GrpListing) {
            List<BaseItem> children = costItem.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                return canNew ? createNewListing(costItem, mainQuota, listingCode, insertPosition) : null;
            }

            for (BaseItem baseItem : children) {
                if (!(baseItem instanceof Listing)) {
                    continue;
                }
                Listing listing = (Listing) baseItem;
                if (listing.getCode() != null && listing.getCode().equalsIgnoreCase(listingCode)
                        && listingDB.getListingDBDef().equals(listing.getListingDef())) {
                    targetListing = listing;
                    break;
                }
            }
            insertPosition = children.size();
        }

        if (targetListing == null) {
            return canNew ? createNewListing(costItem, mainQuota, listingCode, insertPosition) : null;
        }
        return targetListing;
    }

    private static Listing createNewListing(CostItem costItem, Quota mainQuota, String listingCode, int insertPosition) {
        IListingService listingService = ServiceFactory.createService(IListingService.class);
        ListingDataModel listingDataModel = listingService.queryListingDetail(getListingDBType(costItem)
                .getListingDBDef(), listingCode);
        // The default level comes from the cost item. When the main quota sits in a listing, that
        // listing's level is used instead, so the new listing is placed at the same depth.
        int level = ListingInsertAndReplaceUtil.getAddListingLevel(costItem);
        if (mainQuota != null && mainQuota.getOwner() instanceof Listing) {
            level = ((Listing) mainQuota.getOwner()).getLevel();
        }
        return ListingInsertAndReplaceUtil.insertListing(costItem, listingDataModel, insertPosition, level);
    }

    private static ListingDBDef getListingDBType(CostItem ci) {
        return ProjectHelperManager.getListingDBDef(ci);
    }

    /**
     * A quota matches only if its definition equals specCode, its code equals quotaCode exactly,
     * and it carries the QUOTA_GEN_BY_FALLEFFECT tag. A quota entered by hand with the same code
     * is therefore never reused.
     */
    private static Quota getQuotaByCode(Listing listing, String specCode, String quotaCode, boolean canNew) {
        int insertPosition = 0;
        Quota targetQuota = null;

        if (listing != null) {
            List<BaseItem> quotas = listing.getChildren();
            if (!CollectionUtil.isEmpty(quotas)) {
                for (BaseItem baseItem : quotas) {
                    Quota quota = (Quota) baseItem;
                    if (specCode.equals(quota.getQuotaDef()) && quotaCode.equals(quota.getCode())
                            && TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_FALLEFFECT)) {
                        targetQuota = quota;
                        break;
                    }
                }
                // For a non-empty listing the insert index is the last index. With 3 children the
                // new quota goes in at index 2. With no children it goes in at 0.
                insertPosition = quotas.size() - 1;
            }
        }

        if (targetQuota == null && canNew) {
            IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
            QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(specCode, quotaCode);
            targetQuota = ListingInsertAndReplaceUtil.insertQuota(listing, quotaDataModel, insertPosition);
        }

        return targetQuota;
    }

    /**
     * Linked quotas must be collected first, because removeFallEffect unlinks them and would leave
     * getRefQuotas nothing to find.
     */
    private static void deleteFallEffect(List<Quota> lstQuotas) {
        List<Quota> lstRefQuotas = getRefQuotas(lstQuotas);
        removeFallEffect(lstQuotas);
        removeRefQuotas(lstRefQuotas);
    }

    /**
     * Builds a union of all linked quotas in first-seen order. Duplicates are removed with
     * List.contains, so a quota shared by two main quotas appears once.
     */
    private static List<Quota> getRefQuotas(List<Quota> lstQuotas) {
        List<Quota> lstReturnRefQuotas = new ArrayList<Quota>();
        if (lstQuotas == null || lstQuotas.isEmpty()) {
            return lstReturnRefQuotas;
        }
        for (Quota quota : lstQuotas) {
            List<Quota> lstRefQuotas = quota.getRefQuotas();
            if (lstRefQuotas == null || lstRefQuotas.isEmpty()) {
                continue;
            }
            for (Quota refQuota : lstRefQuotas) {
                if (!lstReturnRefQuotas.contains(refQuota)) {
                    lstReturnRefQuotas.add(refQuota);
                }
            }
        }
        return lstReturnRefQuotas;
    }

    private static void removeFallEffect(List<Quota> lstQuotas) {
        // The try wraps the whole loop, so a BusinessException from doAdjust skips the remaining
        // quotas as well as this one's chapter and option reset.
        try {
            if (lstQuotas == null || lstQuotas.isEmpty()) {
                return;
            }
            for (Quota quota : lstQuotas) {
                quota.unlinkAllRefQuotas();
                quota.setFallEffectList(null);
                quota.doAdjust();
                quota.calcNotify(quota, MsgType.UPMSG_TYPE);
                // 删除降效费用分章与部位
                quota.setFallEffectChapter(null);
                quota.setFallEffectOptions(null);
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes a linked quota only if no main quota still refers to it, it has an owner, and it has
     * no audit with a non-zero value.
     */
    private static void removeRefQuotas(List<Quota> lstRefQuotas) {
        if (CollectionUtil.isEmpty(lstRefQuotas)) {
            return;
        }
        for (Quota quota : lstRefQuotas) {
            List<Quota> lstMainQuotas = quota.getMainQuotas();
            if (!CollectionUtil.isEmpty(lstMainQuotas)) {
                continue;
            }
            BaseItem baseItem = (BaseItem) quota.getOwner();
            if (baseItem == null) {
                continue;
            }
            if (hasValidAudit(quota)) {
                continue;
            }

            baseItem.delete(quota);

        }
    }

    /**
     * An audit counts only when it is a QuotaAudit with a non-zero audited price or quantity. A
     * zero price together with a zero quantity counts as no audit.
     */
    private static boolean hasValidAudit(Quota quota) {
        if (!quota.hasAudit()) {
            return false;
        }
        IAudit audit = quota.getAudit();
        if (!(audit instanceof QuotaAudit)) {
            return false;
        }

        QuotaAudit ba = (QuotaAudit) audit;
        if (!isNotZero(ba.getAuditPrice()) && !isNotZero(ba.getAuditQty())) {
            return false;
        }
        return true;
    }

    /**
     * 重新导入降效条件
     *
     * @param quotas
     */
    public static void redoFallEffect(List<Quota> quotas) {

        // Options are read into operations before deleteFallEffect clears them. The memento saves
        // the chapter and option fields so they can be restored after removeFallEffect nulls them.
        // The effects are then applied again.
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        Tuples<Object, MementoUtil.DynamicMemento> memento = MementoUtil.memento(quotas, Arrays.asList("fallEffectChapter",
                "fallEffectOptions"));

        Tuples<Quota, List<IOperate>> fallEffects = genRedoFallEffects(quotas);
        deleteFallEffect(quotas);
        executeQuotaFallEffect(fallEffects);
        MementoUtil.restore(memento);
    }

    /**
     * @param mainQuota
     * @param operate
     * @return
     */
    private static Quota findRefQuota(Quota mainQuota, IOperate operate) {
        // A read-only mirror of the lookup in setQuotaEffect, with creation turned off. It does
        // not switch the project's listing DB, and it derives the DB from the cost item rather
        // than from the quota.
        if (!(operate instanceof QuotaEffect)) {
            return null;
        }
        QuotaEffect quotaEffect = (QuotaEffect) operate;
        Listing listing = (Listing) mainQuota.getOwner();
        CostItem costItem = (CostItem) listing.getOwner();
        ListingDBDef listingDB = ListingDBCodeUtil.getUnSLDBDef(costItem);
        String specEngLoc = QuotaEffectUtil.getSpecEngLoc(quotaEffect, listingDB);
        if (specEngLoc != null) {
            costItem = getSpecCostItem(mainQuota, specEngLoc);
        }

        String lno = QuotaEffectUtil.getLno(quotaEffect, listingDB);
        if (lno != null) {
            Listing fallEffectListing = getFallEffectListing(costItem, mainQuota, operate, quotaEffect, false, listingDB);
            if (fallEffectListing == null) {
                return null;
            }
            listing = fallEffectListing;
        }

        String qno = quotaEffect.getQno();
        if (qno == null) {
            return null;
        }
        return getQuotaByCode(listing, mainQuota.getQuotaDef(), qno, false);
    }

    /**
     * @param mainQuota
     * @return
     */
    public static List<Quota> findRefQuotas(Quota mainQuota) {
        // Returns null for a null quota or an empty option string. Otherwise it returns a list
        // that may be empty when no linked quota is found.
        if (mainQuota == null) {
            return null;
        }
        String fallEffectOptions = mainQuota.getFallEffectOptions();
        if (StringUtil.isStringEmptyOrNull(fallEffectOptions)) {
            return null;
        }

        if (OPERATOR_MAP.isEmpty()) {
            initialzie();
        }

        List<IOperate> operates = getOperates(mainQuota.getQuotaDef(), fallEffectOptions);
        List<Quota> refQuotas = new ArrayList<Quota>();
        for (IOperate operate : operates) {
            Quota linkQuota = findRefQuota(mainQuota, operate);
            if (linkQuota != null) {
                refQuotas.add(linkQuota);
            }
        }
        return refQuotas;
    }

    /**
     * Makes the same choice as setQuotaEffect: "cs", in any case, selects CS and every other value
     * selects FX.
     */
    private static CostItem getSpecCostItem(Quota quota, String specEngLoc) {
        SpecListing specListing = (SpecListing) quota.getOwnerItemByClass(SpecListing.class);
        if ("cs".equalsIgnoreCase(specEngLoc)) {
            return (CostItem) specListing.getObjectByName("CS");
        } else {
            return (CostItem) specListing.getObjectByName("FX");
        }
    }

    /**
     * Quotas with empty options get no pair. executeQuotaFallEffect then leaves them untouched,
     * although deleteFallEffect has already cleared them.
     */
    private static Tuples<Quota, List<IOperate>> genRedoFallEffects(List<Quota> quotas) {
        Tuples<Quota, List<IOperate>> tuples = Tuples.create();
        if (CollectionUtil.isEmpty(quotas)) {
            return tuples;
        }

        if (OPERATOR_MAP.isEmpty()) {
            initialzie();
        }

        for (Quota quota : quotas) {
            String fallEffectOptions = quota.getFallEffectOptions();
            if (StringUtil.isStringEmptyOrNull(fallEffectOptions)) {
                continue;
            }
            tuples.addTuple(quota, getOperates(quota.getQuotaDef(), fallEffectOptions));
        }
        return tuples;
    }

    /**
     * The map is built only when the service reports at least one condition. The condition list
     * itself is not used afterwards.
     */
    private static void initialzie() {
        List<JXCondition> allConditions = FallEffectService.getAllConditions();
        if (CollectionUtil.isEmpty(allConditions)) {
            return;
        }
        initOperationMaps();
    }

    private static void initOperationMaps() {
        List<JXConGroupSort> allGroupSorts = FallEffectService.getAllGroupSorts();
        if (CollectionUtil.isEmpty(allGroupSorts)) {
            return;
        }
        for (JXConGroupSort jxConGroupSort : allGroupSorts) {
            String specCode = jxConGroupSort.getSpec();
            List<JXCondition> conditions = getConditionsBySort(jxConGroupSort);
            if (CollectionUtil.isEmpty(conditions)) {
                continue;
            }

            initOperationMap(specCode, conditions);
        }
    }

    /**
     * Each option with a non-empty operation list is added under the key
     * "conditionName:optionName". For example, condition "A" with option "B" gives "A:B". The
     * OperationMap for a spec is created when its first operation list is added.
     */
    private static void initOperationMap(String specCode, List<JXCondition> conditions) {
        for (JXCondition jxCondition : conditions) {
            List<OptionOperate> optionOperates = jxCondition.getOptionOperates();
            if (CollectionUtil.isEmpty(optionOperates)) {
                continue;
            }
            for (OptionOperate op : optionOperates) {
                List<IOperate> operates = op.getOperates();
                JXOption option = op.getOption();
                if (CollectionUtil.isEmpty(operates)) {
                    continue;
                }

                OperationMap operationMap = OPERATOR_MAP.get(specCode);
                if (operationMap == null) {
                    operationMap = new OperationMap();
                    OPERATOR_MAP.put(specCode, operationMap);
                }
                // String.valueOf turns a null condition name into the text "null" instead of
                // failing.
                String key = new StringBuilder(String.valueOf(jxCondition.getConName())).append(":")
                        .append(option.getOptionName()).toString();
                operationMap.addOperate(key, operates);

            }
        }
    }

    /**
     * Returns null when the spec has no OperationMap. Otherwise the condition is passed to that
     * map unchanged.
     */
    public static Set<String> getRefQuotaNo(String spec, String condition) {

        if (OPERATOR_MAP.isEmpty()) {
            initialzie();
        }
        OperationMap map = OPERATOR_MAP.get(spec);
        if (map == null) {
            return null;
        }

        return map.getRefQuotasBy(condition);
    }

    /**
     * @param jxConGroupSort
     * @return
     */
    private static List<JXCondition> getConditionsBySort(JXConGroupSort jxConGroupSort) {
        // A missing group yields null, and the caller then skips that sort.
        JXConGroup conGroup = jxConGroupSort.getConGroup();
        if (conGroup == null) {
            return null;
        }

        return conGroup.getConditions();
    }

    /**
     * @param specCode
     * @param option
     */
    private static List<IOperate> getOperates(String specCode, String option) {
        List<IOperate> operates = new ArrayList<IOperate>();
        // String.split drops trailing empty pieces. Each piece is trimmed before lookup. For
        // example, "A:B; C:D" yields the operations of A:B followed by those of C:D. Unknown keys
        // are skipped, and a repeated key adds its operations twice.
        String[] conditions = option.split(FALLEFFECT_SPLIT_TOKEN);
        for (String condition : conditions) {
            OperationMap operationMap = OPERATOR_MAP.get(specCode);
            if (operationMap == null) {
                continue;
            }
            List<IOperate> opers = operationMap.get(condition.trim());
            if (CollectionUtil.isEmpty(opers)) {
                continue;
            }

            operates.addAll(opers);
        }

        return operates;
    }

    private static boolean isNotZero(double value) {
        // Values within 1e-7 of zero count as zero, so 0.00000005 is treated as zero.
        if (Math.abs(value) > 0.0000001) {
            return true;
        }
        return false;
    }
}
