/*
 * Converts cost items between budget and audit values, and classifies how each item's audit
 * differs from its budget. Budget-to-audit conversion first walks down from captions through
 * listings to quotas, attaching or refreshing audit objects. It then climbs the owner chain
 * (GrpListing or StepCost, SpecListing, UnitProject, SubProject, Project), creating any missing
 * audit objects and covering cost tabs, before recalculating the root Project. Audit-to-budget
 * conversion writes audit quantities back as quantity expressions. The audit-type methods compare
 * current and audit values to pick an AuditType, which maps to a display colour; syncAuditData
 * stores current codes as the originals those comparisons use.
 */
package com.drametia.atom.cost.extend.audit;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.graphics.Color;

public class AuditOperator {

    /**
     * 将建议造价转换为审核造价
     * 主要流程：
     * 1、递归转换定额树及子项
     * 2、通知审核计算，并重新计算工程
     * */
    public static void convertBudget2Audit(List<BaseItem> baseItems){
        // A null or empty list returns before anything runs, including the recalculation that
        // reads get(0); the root of the first item must be a Project.
        if(CollectionUtil.isEmpty(baseItems)){
            return;
        }

        for(BaseItem baseItem : baseItems){
            // The subtree is converted before this item is notified again, so the notification
            // sees every audit attached beneath it.
            convertBudget2Audit(baseItem);

            //通知审核计算
            if(baseItem instanceof CostItem){
                CostItem ci = (CostItem)baseItem;
                ci.calcAuditNotify(ci, IMessage.MsgType.UPMSG_TYPE);
            }
        }

        ((Project)baseItems.get(0).getRoot()).calc();
    }

    /**
     * Dispatches on runtime type, checking Caption, then Listing, then Quota; any other item type
     * is silently ignored.
     */
    public static void convertBudget2Audit(BaseItem baseItem){
        if(baseItem instanceof Caption){
            convertBudget2Audit((Caption)baseItem);
        }else if(baseItem instanceof Listing){
            convertBudget2Audit((Listing)baseItem);
        }else if(baseItem instanceof Quota){
            convertBudget2Audit((Quota)baseItem);
        }
    }

    /**
     * Attaches or refreshes the caption's BaseAudit, then recurses into direct children that are
     * Listings or Captions, skipping other child types. The upward cascade from the caption's
     * owner runs only after all children are done.
     */
    private static void convertBudget2Audit(Caption caption) {
        if(caption==null){
            return;
        }

        // Any audit already on a caption must be a BaseAudit, or this cast throws
        // ClassCastException.
        BaseAudit audit = (BaseAudit)caption.getAudit();
        if(audit==null){
            audit = new BaseAudit();
        }

        // assignAuditData runs on both new and existing audit objects, so converting again
        // refreshes the audit data from current budget values instead of keeping the old copy.
        audit.assignAuditData(caption);
        caption.setAudit(audit);
        // The notification comes after setAudit, so whatever handles it already sees the attached
        // audit.
        caption.calcAuditNotify(caption, IMessage.MsgType.UPMSG_TYPE);

        List<BaseItem> directChildren = caption.getDirectChildren();
        if (CollectionUtil.isEmpty(directChildren)) {
            return;
        }

        for(BaseItem baseItem : directChildren){
            if(baseItem instanceof Listing){
                Listing listing = (Listing) baseItem;
                convertBudget2Audit(listing);
            }else if(baseItem instanceof Caption){
                Caption tempCation = (Caption) baseItem;
                convertBudget2Audit(tempCation);
            }
        }
        //及联上级GrpListing
        setAudit2GrpListingOrStepCost((BaseItem)caption.getOwner());
    }

    /**
     * Same pattern as for captions, using ListingAudit, but recurses into all children rather than
     * only direct ones.
     */
    private static void convertBudget2Audit(Listing listing){
        if(listing==null){
            return;
        }

        ListingAudit listingAudit = (ListingAudit)listing.getAudit();
        if(listingAudit==null){
            listingAudit = new ListingAudit();
        }

        listingAudit.assignAuditData(listing);
        listing.setAudit(listingAudit);
        listing.calcAuditNotify(listing, IMessage.MsgType.UPMSG_TYPE);

        //遍历子项:定额
        List<BaseItem> baseItems = listing.getChildren();
        if(baseItems!=null) {
            for (BaseItem baseItem : baseItems) {
                // Every child of a listing must be a Quota; any other child type throws
                // ClassCastException here.
                Quota quota = (Quota) baseItem;
                convertBudget2Audit(quota);
            }
        }

        //及联上级GrpListing
        setAudit2GrpListingOrStepCost((BaseItem)listing.getOwner());
    }

    /**
     * When reached through its listing, the owner listing already has an audit, so the upward call
     * below does nothing. It matters only when a quota is converted directly from the list, whose
     * owner listing may have no audit yet.
     */
    private static void convertBudget2Audit(Quota quota){
        if(quota==null){
            return;
        }

        // An existing audit on a quota must be a QuotaAudit, or this cast throws.
        QuotaAudit quotaAudit = (QuotaAudit)quota.getAudit();
        if(quotaAudit==null){
            quotaAudit = new QuotaAudit();
        }

        quotaAudit.assignAuditData(quota);
        quota.setAudit(quotaAudit);
        quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);

        //及联上级清单
        setAudit2Listing((Listing)quota.getOwner());
    }

/***
     * 及联清单设置审核数据
     * */
    private static void setAudit2Listing(Listing listing){
        //1、及联清单设置审核数据
        if(listing==null) {
            return;
        }

        // Unlike the conversion methods, this only creates a missing audit and never refreshes an
        // existing one. Because of that, the upward cascade also stops at a listing that already
        // has one.
        if(listing.getAudit()==null) {
            ListingAudit audit = new ListingAudit();
            audit.assignAuditData(listing);
            listing.setAudit(audit);
            listing.calcAuditNotify(listing, IMessage.MsgType.UPMSG_TYPE);

            //及联上级GrpListing
            setAudit2GrpListingOrStepCost((BaseItem) listing.getOwner());
        }
    }

    /***
     * 及联齐成清单或勾稽表清单设置审核数据
     */
    private static void setAudit2GrpListingOrStepCost(BaseItem owner){
        // Owners of any other type end the upward cascade here.
        if(owner instanceof GrpListing){
            setAudit2GrpListing((GrpListing)owner);
        }
        else if(owner instanceof StepCost){
            setAudit2StepCost((StepCost)owner);
        }
    }

    /**
     * Once a GrpListing has an audit, its ancestors are not visited again, so the climb stops at
     * the first ancestor that already has one.
     */
    private static void setAudit2GrpListing(GrpListing grpListing){
        if(grpListing == null){
            return;
        }
        BaseAudit audit = (BaseAudit)grpListing.getAudit();
        if(audit==null) {
            grpListing.setAudit(new BaseAudit());
            grpListing.calcAuditNotify(grpListing, IMessage.MsgType.UPMSG_TYPE);
            //及联上级SpecListing
            setAudit2SpecListing((SpecListing) grpListing.getOwner());
        }
    }

    /**
     * Unlike setAudit2GrpListing, this always processes the step cost's own cost tab, even when
     * the StepCost already has an audit.
     */
    private static void setAudit2StepCost(StepCost stepCost){
        if(stepCost == null){
            return;
        }
        BaseAudit audit = (BaseAudit)stepCost.getAudit();
        if(audit == null){
            // A plain BaseAudit is attached without assignAuditData, so it starts without copied
            // budget data.
            stepCost.setAudit(new BaseAudit());
            stepCost.calcAuditNotify(stepCost, IMessage.MsgType.UPMSG_TYPE);
            //及联上级SpecListing
            setAudit2SpecListing((SpecListing) stepCost.getOwner());
        }

        //及联勾稽表
        FlatCostTab flatCostTab = (FlatCostTab)stepCost.getCostTab();
        // A null cost tab is skipped inside setAudit2FlatCostTab.
        setAudit2FlatCostTab(flatCostTab);
    }

    /***
     *及联单位工程
     */
    private static void setAudit2SpecListing(SpecListing specListing) {
        //1、及联单位工程设置审核数据
        if(specListing!=null) {
            // A FeeHolderAudit with copied budget data is created only when missing, and the climb
            // continues only in that case. The spec listing's cost tabs are still processed on
            // every call.
            FeeHolderAudit feeAudit = (FeeHolderAudit) specListing.getAudit();
            //返回空数据，设置单位工程审核数据
            if (feeAudit == null) {
                feeAudit = new FeeHolderAudit();
                feeAudit.assignAuditData(specListing);
                specListing.setAudit(feeAudit);
                specListing.calcAuditNotify(specListing, IMessage.MsgType.UPMSG_TYPE);

                //及联上级UnitProject
                setAudit2UnitProject((UnitProject) specListing.getOwner());
            }
            //2.1、及联单位工程勾稽表
            setAudit2CostTabs(specListing.getCostTabList());
        }
    }

    /**
     * Same rule as for spec listings, one level up: the audit is created only if missing, and the
     * cost tabs are always processed.
     */
    private static void setAudit2UnitProject(UnitProject unitProject){
        //2、及联单项工程设置审核数据
        if(unitProject!=null){
            FeeHolderAudit feeAudit = (FeeHolderAudit)unitProject.getAudit();
            //返回空数据，设置单位工程审核数据
            if(feeAudit ==null){
                feeAudit = new FeeHolderAudit();
                feeAudit.assignAuditData(unitProject);
                unitProject.setAudit(feeAudit);
                unitProject.calcAuditNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);

                //及联上级SubProject
                setAudit2SubProject((SubProject)unitProject.getOwner());
            }
            //2.1、及联单工程勾稽表
            setAudit2CostTabs(unitProject.getCostTabList());
        }
    }

    /**
     * A SubProject gets a bare BaseAudit with no assignAuditData, and the climb to the Project
     * happens only when that audit was missing.
     */
    private static void setAudit2SubProject(SubProject subProject){
        //上级工程
        if(subProject!=null){
            BaseAudit audit = (BaseAudit)subProject.getAudit();
            if(audit == null){
                subProject.setAudit(new BaseAudit());
                subProject.calcAuditNotify(subProject, IMessage.MsgType.UPMSG_TYPE);
                //及联上级Project
                setAudit2Project((Project)subProject.getOwner());
            }
        }
    }

    /**
     * Top of the cascade; nothing above the Project is visited.
     */
    private static void setAudit2Project(Project project){
        if(project!=null){
            BaseAudit audit = (BaseAudit)project.getAudit();
            if(audit == null){
                project.setAudit(new BaseAudit());
                project.calcAuditNotify(project, IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }

    /**
     * A null list is skipped. Each element must be a FlatCostTab, and null elements are handled by
     * the callee.
     */
    private static void setAudit2CostTabs(List<CostTab> costTabs){
        if(costTabs!=null){
            for(CostTab costTab : costTabs){
                setAudit2FlatCostTab((FlatCostTab)costTab);
            }
        }
    }

    /***
     * 遍历勾稽表所有FlatCalcCostItem 并设置审核数据
     */
    private static void setAudit2FlatCostTab(FlatCostTab flatCostTab){
        //2.1、及联勾稽表
        if(flatCostTab==null){
            return;
        }

        // The tab's own audit is created only if missing, but its children are visited every time,
        // so items added later still get audits.
        BaseAudit audit = (BaseAudit)flatCostTab.getAudit();
        if(audit == null){
            flatCostTab.setAudit(new BaseAudit());
            flatCostTab.calcAuditNotify(flatCostTab, IMessage.MsgType.UPMSG_TYPE);
        }

        List<BaseItem> baseItems = flatCostTab.getChildren();
        if(baseItems!=null){
            for(BaseItem baseItem : baseItems) {
                // Every child of a flat cost tab must be a FlatCalcCostItem.
                FlatCalcCostItem flatCalcItem = (FlatCalcCostItem)baseItem;
                setAudit2FlatCalcCostItem(flatCalcItem);
            }
        }
    }

    private static void setAudit2FlatCalcCostItem(FlatCalcCostItem flatCalcItem){
        if(flatCalcItem!=null){
            NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit)flatCalcItem.getAudit();
            if(audit == null) {
                // An empty NormalCalcCostItemAudit is attached; existing audits on calc items are
                // left unchanged.
                flatCalcItem.setAudit(new NormalCalcCostItemAudit());
                flatCalcItem.calcAuditNotify(flatCalcItem, IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }

    /***
     * 将审核造价转换为建议造价，将审核工程量设置为建议工程量
     */
    public static void convertAudit2Budget(List<BaseItem> baseItems){
        // Only Listings and Quotas are converted; captions and other items in the list are ignored
        // without error.
        if(baseItems==null){
            return;
        }

        for(BaseItem baseItem : baseItems){
            if(baseItem instanceof Listing){
                Listing listing = (Listing)baseItem;
                convertAudit2Budget(listing);
            }
            else if(baseItem instanceof Quota){
                convertAudit2Budget((Quota)baseItem);
            }
        }

        // An empty list passes through the loop harmlessly, but recalculation is skipped because
        // get(0) would fail.
        if(!baseItems.isEmpty()){
            ((Project)baseItems.get(0).getRoot()).calc();
        }
    }

    /**
     * The listing must be non-null. Items without a ListingAudit keep their quantity. For example,
     * an audit quantity of 12.5 becomes the expression "12.5". String.valueOf uses exponent form
     * for values of 10^7 or more, so 1.0E7 is written as "1.0E7".
     */
    private static void convertAudit2Budget(Listing listing){
        ListingAudit listingAudit = (ListingAudit)listing.getAudit();
        if(listingAudit!=null){
            double qty = listingAudit.getAuditQty();
            listing.setQtyExpr(String.valueOf(qty));
            listing.calcAuditNotify(listing, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    /**
     * Same rule as the listing version: the audit quantity replaces the quota's quantity
     * expression, and quotas without a QuotaAudit are left unchanged.
     */
    private static void convertAudit2Budget(Quota quota){
        QuotaAudit quotaAudit = (QuotaAudit)quota.getAudit();
        if(quotaAudit!=null){
            double qty = quotaAudit.getAuditQty();
            quota.setQtyExpr(String.valueOf(qty));
            quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public enum AuditType{
        ADD,//新增
        DELETE,//删除
        REPLACE,//替换
        MODIFY,//修改
        NONE;//无变化
    }

    /**
     * NONE, and anything else not listed, yields black. A null auditType throws
     * NullPointerException at the switch.
     */
    public static Color getColorByAuditType(AuditType auditType){
        switch(auditType){
            case ADD:return ColorUtils.COLOR_BLUE;
            case DELETE:return ColorUtils.COLOR_RED;
            case REPLACE:return ColorUtils.COLOR_DARK_CYAN;
            case MODIFY:return ColorUtils.COLOR_PINK;
            default:
                return ResourceManager.getColor(0, 0 ,0);
        }
    }

    /**
     * Dispatches to a type-specific check; any other CostItem type, or null, yields NONE.
     */
    public static AuditType getItemAuditType(CostItem item){
        if(item instanceof Quota){
            return getQuotaAuditType((Quota)item);
        }
        else if(item instanceof Listing){
            return getListingAuditType((Listing)item);
        }
        else if(item instanceof FlatCalcCostItem){
            return getCalcCostItemAuditType((FlatCalcCostItem)item);
        }

        return AuditType.NONE;
    }

    /**
     * Order of checks: a missing QuotaAudit or empty origCode gives ADD, and a code that differs
     * from origCode gives REPLACE. Equal quantities give NONE if price and total also match, else
     * MODIFY. Otherwise a zero audit quantity gives ADD and a zero current quantity gives DELETE;
     * anything else is MODIFY.
     */
    public static AuditType getQuotaAuditType(Quota quota) {
        IAudit audit = quota.getAudit();
        if (!(audit instanceof QuotaAudit)) {
            return AuditType.ADD;
        }

        QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
        String origCode = quotaAudit.getOrigCode();
        if (StringUtil.isStringEmptyOrNull(origCode)) {
            return AuditType.ADD;
        }

        if (!StringUtil.sameStr(quota.getCode(), origCode)) {
            return AuditType.REPLACE;
        }

        double qty = quota.getQty();
        double auditQty = quotaAudit.getAuditQty();
        // The zero checks run only when quantities differ, so both being zero falls into this
        // branch. For example, qty 0 with auditQty 5 gives DELETE, qty 5 with auditQty 0 gives
        // ADD, and qty 3 with auditQty 4 gives MODIFY.
        if (NumberUtil.sameDouble(qty, auditQty)) {
            boolean isSameTotal = NumberUtil.sameDouble(quota.getTotal(),quotaAudit.getAuditTotal());
            boolean isSamePrice = NumberUtil.sameDouble(quota.getPrice(), quotaAudit.getAuditPrice());
            if (isSamePrice && isSameTotal) {
                return AuditType.NONE;
            } else {
                return AuditType.MODIFY;
            }
        } else if (NumberUtil.doubleIsZero(auditQty)) {
            return AuditType.ADD;
        } else if (NumberUtil.doubleIsZero(qty)) {
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;
    }

    /**
     * Same decision chain as getQuotaAuditType, using ListingAudit. origCode is set by
     * syncAuditData, so right after a sync no listing reports REPLACE until its code changes.
     */
    public static AuditType getListingAuditType(Listing listing) {
        IAudit audit = listing.getAudit();
        if (!(audit instanceof ListingAudit)) {
            return AuditType.ADD;
        }

        ListingAudit listingAudit = (ListingAudit) listing.getAudit();
        String origCode = listingAudit.getOrigCode();
        if (StringUtil.isStringEmptyOrNull(origCode)) {
            return AuditType.ADD;
        }

        if (!StringUtil.sameStr(listing.getCode(), origCode)) {
            return AuditType.REPLACE;
        }

        double qty = listing.getQty();
        double auditQty = listingAudit.getAuditQty();
        if (NumberUtil.sameDouble(qty, auditQty)) {
            boolean isSameTotal = NumberUtil.sameDouble(listing.getTotal(),listingAudit.getAuditTotal());
            boolean isSamePrice = NumberUtil.sameDouble(listing.getPrice(), listingAudit.getAuditPrice());
            if (isSamePrice && isSameTotal) {
                return AuditType.NONE;
            } else {
                return AuditType.MODIFY;
            }
        } else if (NumberUtil.doubleIsZero(auditQty)) {
            return AuditType.ADD;
        } else if (NumberUtil.doubleIsZero(qty)) {
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;
    }

    /**
     * The audit held in the owning quota's tab audit, looked up by this item's code, takes
     * precedence over the item's own audit.
     */
    public static AuditType getCalcCostItemAuditType(FlatCalcCostItem item){
         //通过定额审核副本获取审核副本,定额级审核:审核副本
        IAudit audit = item.getAudit();
        Quota quota = item.getOwnerByClass(Quota.class);
        if(quota!=null){
            IAudit tempAudit = quota.getAudit();
            if(tempAudit instanceof QuotaAudit){
                // If the owning quota has a QuotaAudit, this lookup replaces the item's audit even
                // when it finds nothing, which then yields ADD.
                audit = ((QuotaAudit)tempAudit).getTabAudit().getAudit(item.getCode());
            }
        }

        if(!(audit instanceof NormalCalcCostItemAudit)){
            return AuditType.ADD;//无审核
        }

        NormalCalcCostItemAudit normalAudit = (NormalCalcCostItemAudit)audit;
        // A zero total difference gives NONE before rates are compared.
        double diffTotal = normalAudit.getTotalDiff(item);
        if(NumberUtil.doubleIsZero(diffTotal)){
            return AuditType.NONE;//无变化
        }

        // If the rates match, the result depends on the base expression: same expression gives
        // NONE, different gives MODIFY. Otherwise a zero audit rate gives ADD and a zero current
        // rate gives DELETE. For example, rate 0.05 against audit rate 0.03 gives MODIFY.
        double auditRate = normalAudit.getAuditRate();
        double rate = item.getRate();
        if(NumberUtil.sameDouble(auditRate, rate)){
            if(StringUtil.sameStr(normalAudit.getAuditBaseExpr(), item.getBaseExpression())){
                return AuditType.NONE;//无变化
            }
            return AuditType.MODIFY;//算式修改
        }
        else if (NumberUtil.doubleIsZero(auditRate)){
            return AuditType.ADD;
        }
        else if (NumberUtil.doubleIsZero(rate)){
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;//费率修改
    }

    /***
     * 同步审核目标数据
     * */
    public static void syncAuditData(Project project){
        // Stores each listing's and quota's current spec and code in its existing audit as the
        // origin values that the audit-type checks compare against.
        if(project==null){
            return;
        }

        // Outside auditing, syncing happens only if the project has an audit and, when that audit
        // is a BaseAudit, its audit total is non-zero. An audit of any other type lets the sync
        // proceed.
        if(!project.isInAuditing()){
            //非审核状态且无审核数据，不需要同步
            IAudit audit = project.getAudit();
            if(audit==null){
                return;
            }

            if(audit instanceof BaseAudit){
                BaseAudit base = (BaseAudit)audit;
                if(NumberUtil.doubleIsZero(base.getAuditTotal())){
                    return;
                }
            }
        }

        //同步清单数据
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        // No listings means nothing to sync.
        if(CollectionUtil.isEmpty(listings)){
            return;
        }

        for(Listing listing : listings){
            IAudit audit = listing.getAudit();
            if(audit instanceof ListingAudit){
                ListingAudit listingAudit = (ListingAudit)audit;
                // Items without a ListingAudit are not given one here; only existing audits are
                // updated. Listings also record the sub code, which quotas do not.
                listingAudit.setOrigSpec(listing.getListingDef());
                listingAudit.setOrigCode(listing.getCode());
                listingAudit.setOrigSubCode(listing.getSubCode());
            }
            //同步定额数据
            List<Quota> quotas = listing.getChildrenByClass(Quota.class);
            // A listing without quotas skips only its own quota step, using continue so later
            // listings are still synced.
            if (CollectionUtil.isEmpty(quotas)) {
                continue;
            }
            for(Quota quota : quotas){
                IAudit iAudit = quota.getAudit();
                if(iAudit instanceof QuotaAudit){
                    QuotaAudit quotaAudit = (QuotaAudit)iAudit;
                    quotaAudit.setOrigSpec(quota.getQuotaDef());
                    quotaAudit.setOrigCode(quota.getCode());
                }
            }
        }
    }

    /**
     * Uses the same id for both the current and the audit quantity. Null material gives NONE and a
     * missing audit gives ADD. When quantities match, the result is NONE only if the provider name
     * and market price also match.
     */
    public static AuditType getMateAuditType(Material material, long id){
        if(material==null){
            return AuditType.NONE;
        }

        MaterialAudit audit = material.getMaterialAudit();
        if(audit==null){
            return AuditType.ADD;
        }

        double qty = material.getQty(id);
        double auditQty = audit.getAuditAllQty(id);
        if (NumberUtil.sameDouble(qty, auditQty)) {
            boolean isMateProvName = StringUtil.sameStr(material.getMateProvName(), audit.getMateProvName());
            boolean isSamePrice = NumberUtil.sameDouble(material.getMarketPrice(), audit.getAuditPrice());
            if (isSamePrice && isMateProvName) {
                return AuditType.NONE;
            } else {
                return AuditType.MODIFY;
            }
        } else if (NumberUtil.doubleIsZero(auditQty)) {
            return AuditType.ADD;
        } else if (NumberUtil.doubleIsZero(qty)) {
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;
    }

    /**
     * Same rules as getMateAuditType. When quantities match, the equipment must have a non-null
     * provider, since its name is read.
     */
    public static AuditType getEquipAuditType(Equipment equipment, long id){
        if(equipment==null){
            return AuditType.NONE;
        }

        EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
        if(equipmentAudit==null){
            return AuditType.ADD;
        }

        double qty = equipment.getQty(id);
        double auditQty = equipmentAudit.getAuditAllQty(id);
        if (NumberUtil.sameDouble(qty, auditQty)) {
            boolean isMateProvName = StringUtil.sameStr(equipment.getProvider().getName(), equipmentAudit.getMateProvName());
            boolean isSamePrice = NumberUtil.sameDouble(equipment.getPrice(), equipmentAudit.getAuditPrice());
            if (isSamePrice && isMateProvName) {
                return AuditType.NONE;
            } else {
                return AuditType.MODIFY;
            }
        } else if (NumberUtil.doubleIsZero(auditQty)) {
            return AuditType.ADD;
        } else if (NumberUtil.doubleIsZero(qty)) {
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;
    }

    /**
     * A missing SLKCListingAudit or null origId gives ADD, and a zero total difference gives NONE
     * early. Otherwise the quantity, price and total chain used for listings applies.
     */
    public static AuditType getSLKCListingAuditType(SLKCListing slkcListing) {
        IAudit audit = slkcListing.getAudit();
        if (!(audit instanceof SLKCListingAudit)) {
            return AuditType.ADD;
        }

        SLKCListingAudit slkcListingAudit = (SLKCListingAudit) audit;
        if(slkcListingAudit.getOrigId()==null){
            return AuditType.ADD;
        }

        double diffTotal = slkcListingAudit.getTotalDiff(slkcListing);
        if(NumberUtil.doubleIsZero(diffTotal)){
            return AuditType.NONE;//无变化
        }

        double qty = slkcListing.getQty();
        double auditQty = slkcListingAudit.getAuditQty();
        if (NumberUtil.sameDouble(qty, auditQty)) {
            boolean isSameTotal = NumberUtil.sameDouble(slkcListing.getTotal(),slkcListingAudit.getAuditTotal());
            boolean isSamePrice = NumberUtil.sameDouble(slkcListing.getPrice(), slkcListingAudit.getAuditPrice());
            if (isSamePrice && isSameTotal) {
                return AuditType.NONE;
            } else {
                return AuditType.MODIFY;
            }
        } else if (NumberUtil.doubleIsZero(auditQty)) {
            return AuditType.ADD;
        } else if (NumberUtil.doubleIsZero(qty)) {
            return AuditType.DELETE;
        }

        return AuditType.MODIFY;
    }
}
