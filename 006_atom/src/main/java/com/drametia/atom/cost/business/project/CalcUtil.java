/*
 * Static helpers over a project's cost tree. They find neighbouring Listing siblings, number
 * listings, and count listings and quotas for GrpListing, StepCost and Caption items. They also
 * roll totals and result value sets up through nested Caption items and derive caption price and
 * audit totals. calcCaption drives the roll-up: it picks child items by level, refreshes counts,
 * then recalculates and sums each child. Numbering starts from any item, climbs to its Project
 * root and walks GrpListing then StepCost children in order.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CalcUtil {

    /**
     * Returns the listing directly after the given one among its logic owner's children, or null
     * when it is the last child or the following sibling is not a Listing. A Caption owner is
     * searched through getDirectChildren; any other owner through its own indexOf and getItem.
     */
    public static Listing getNextListing(Listing listing) {

        BaseItem logicOwner = listing.getLogicOwner();
        if (logicOwner instanceof Caption) {
            List<BaseItem> directChildren = ((Caption) logicOwner).getDirectChildren();
            int indexOf = directChildren.indexOf(listing);
            // Stopping at the last position keeps the get(indexOf + 1) below inside the list's
            // range.
            if (indexOf == directChildren.size() - 1) {
                return null;
            }

            BaseItem nextItem = directChildren.get(indexOf + 1);
            if (nextItem instanceof Listing) {
                return (Listing) nextItem;
            }
            return null;
        } else {
            int indexOf = logicOwner.indexOf(listing);
            if (indexOf == logicOwner.subSize() - 1) {
                return null;
            }

            BaseItem nextItem = logicOwner.getItem(indexOf + 1);
            if (nextItem instanceof Listing) {
                return (Listing) nextItem;
            }
            return null;
        }
    }
    /**
     * Mirror of getNextListing that looks one position back, returning null for the first child or
     * a non-Listing predecessor.
     */
    public static Listing getPreListing(Listing listing) {
        BaseItem logicOwner = listing.getLogicOwner();
        if (logicOwner instanceof Caption) {
            List<BaseItem> directChildren = ((Caption) logicOwner).getDirectChildren();
            int indexOf = directChildren.indexOf(listing);
            if (indexOf == 0) {
                return null;
            }

            BaseItem nextItem = directChildren.get(indexOf - 1);
            if (nextItem instanceof Listing) {
                return (Listing) nextItem;
            }
            return null;
        } else {
            int indexOf = logicOwner.indexOf(listing);
            if (indexOf == 0) {
                return null;
            }

            BaseItem nextItem = logicOwner.getItem(indexOf - 1);
            if (nextItem instanceof Listing) {
                return (Listing) nextItem;
            }
            return null;
        }
    }

    /**
     * Numbers listings among the owner's direct children from 1. Any non-Listing child restarts
     * the count, so each run of consecutive listings is numbered on its own. Unless
     * LISTING_GEN_EMPTY_GSNO is true, an empty listing gets 0 and uses no number. Example with the
     * flag false: L, empty L, L, X, L gives 1, 0, 2, then X resets and the last L gets 1.
     */
    public static void genListingSno(CostItem owner) {
        if (!owner.hasChildren()) {
            return;
        }

        int sno = 1;
        boolean emptyGenGSNo = GlobalParams.getParams().getBoolParam("LISTING_GEN_EMPTY_GSNO");
        for (BaseItem item : owner.getChildren()) {
            if (item instanceof Listing) {
                Listing listing = (Listing) item;
                if (!emptyGenGSNo && listing.isEmptyListign()) {
                    listing.setSno(0);
                } else {
                    listing.setSno(sno++);
                }
            } else {
                sno = 1;
            }
        }
    }



    /**
     * Restarts sno numbering separately under every GrpListing and then every StepCost of the
     * Project root. Nothing happens for a null item or when the root is not a Project.
     */
    public static void regenListingSno(CostItem cItem) {
        if (cItem == null) {
            return;
        }
        IBaseItem root = cItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
        if (!CollectionUtil.isEmpty(grps)) {
            for (GrpListing grpListing : grps) {
                genListingSno(grpListing);
            }
        }
        List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
        if (!CollectionUtil.isEmpty(stepCosts)) {
            for (StepCost stepCost : stepCosts) {
                genListingSno(stepCost);
            }
        }
    }

    /**
     * Unlike regenListingSno, gSno runs on across owners. All GrpListing listings share one
     * sequence and all StepCost listings share another, each starting at 1.
     */
    public static void regenListingGSno(CostItem cItem) {
        if (cItem == null) {
            return;
        }
        IBaseItem root = cItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<GrpListing> grps = project.getChildrenByClass(GrpListing.class);
        if (!CollectionUtil.isEmpty(grps)) {
            regenListingGSno(grps);
        }
        List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
        if (!CollectionUtil.isEmpty(stepCosts)) {
            regenListingGSno(stepCosts);
        }
    }

    /**
     * The counter lives outside the owner loop, and non-Listing children are skipped without
     * resetting it. Example: two owners holding 2 and 3 non-empty listings get 1, 2 and then 3, 4,
     * 5.
     */
    private static <E extends CostItem> void regenListingGSno(List<E> items) {
        int lsno = 1;
        for (E item : items) {
            if (!item.hasChildren()) {
                continue;
            }
            for (BaseItem bItem : item.getChildren()) {
                if (!(bItem instanceof Listing)) {
                    continue;
                }
                Listing listing = (Listing) bItem;

                // With the flag true, empty listings are numbered like any other; with it false
                // they get 0 and the counter does not advance.
                boolean emptyGenGSNo = GlobalParams.getParams().getBoolParam("LISTING_GEN_EMPTY_GSNO");
                if (emptyGenGSNo) {
                    listing.setgSno(lsno++);
                } else {
                    if (listing.isEmptyListign()) {
                        listing.setgSno(0);
                    } else {
                        listing.setgSno(lsno++);
                    }
                }
            }
        }
    }

    /**
     * Collects children whose getLevel equals the given level and that are also CostItems. A
     * Caption is read through getRelatedChildren instead of getChildren. Returns null, not an
     * empty list, when there are no children at all, and an empty list when none match.
     */
    public static List<CostItem> getItems(CostItem costItem, int level) {
        List<BaseItem> children = costItem.getChildren();
        if (costItem instanceof Caption) {
            children = ((Caption) costItem).getRelatedChildren();
        }
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        List<CostItem> result = new ArrayList<>();
        for (BaseItem baseItem : children) {
            if (!(baseItem instanceof IBaseItemLevelProvider)) {
                continue;
            }
            IBaseItemLevelProvider levelProvider = (IBaseItemLevelProvider) baseItem;
            if (levelProvider.getLevel() == level) {
                if (!(levelProvider instanceof CostItem)) {
                    continue;
                }
                result.add((CostItem) levelProvider);
            } else {
                continue;
            }
        }
        return result;
    }

    /**
     * Unit-cost items sum their level-0 children and take counts from those children's captions.
     * Other items sum level-1 children and count listings held directly. Counts are refreshed
     * before the empty check, so they are reset even when there is nothing to sum. The result is
     * rounded to dec; 0 is returned when no child qualifies.
     */
    public static double calcCaption(CostItem item, int dec) {
        List<CostItem> children = null;
        if (CostItemUtil.isUnitCost(item)) {
            children = getItems(item, 0);
            calcUnitListingNQuotaCnt(item, children);
        } else {
            children = getItems(item, 1);
            calcSpecListingNQuotaCnt(item);
        }
        if (CollectionUtil.isEmpty(children)) {
            return 0;
        }
        // This loop must finish before the sum: calcCostItem rewrites each Caption's total, which
        // getTotal reads next.
        for (CostItem costItem : children) {
            calcCostItem(costItem, dec);
        }
        double all = 0;
        for (CostItem costItem : children) {
            all += costItem.getTotal();
        }

        return FuncMath.roundFloatTo(all, dec);

    }

    /**
     * Listing count is the number of Listing children found by getChildrenByClass; quota count is
     * the sum of their subSize values. Example: listings with 3 and 0 entries give 2 listings and
     * 3 quotas. Only GrpListing or StepCost items store the counts; for other types they are
     * computed and dropped.
     */
    public static void calcSpecListingNQuotaCnt(CostItem item) {
        int allListingCnt = 0;
        int allQuotaCnt = 0;
        
        if (item == null) {
            return ;
        }
        List<Listing> listings = item.getChildrenByClass(Listing.class);
        
        if (!CollectionUtil.isEmpty(listings)) {
            allListingCnt = listings.size();
            for (Listing listing : listings) {
                allQuotaCnt += listing.subSize();
            }
        }
        
        if (item instanceof GrpListing) {
            GrpListing grpListing = (GrpListing) item;
            grpListing.setListingCount(allListingCnt);
            grpListing.setQuotaCount(allQuotaCnt);
        } else if (item instanceof StepCost) {
            StepCost stepCost = (StepCost) item;
            stepCost.setListingCount(allListingCnt);
            stepCost.setQuotaCount(allQuotaCnt);
        }
    }

    /**
     * Each Caption child gets counts from its getRelatedListing, and 0 for both when it has none.
     * Non-Caption children add nothing. The summed totals go to the item when it is a GrpListing
     * or StepCost. Example: captions with related listings of 2 and 1 entries and with none give
     * 2/3 and 0/0, and the item gets 2/3.
     */
    public static void calcUnitListingNQuotaCnt(CostItem item, List<CostItem> children) {
        int allListingCnt = 0;
        int allQuotaCnt = 0;
        if (!CollectionUtil.isEmpty(children)) {
            for (CostItem costItem : children) {
                if (costItem instanceof Caption) {
                    Caption caption = (Caption) costItem;
                    List<Listing> relatedListing = caption.getRelatedListing();
                    if (CollectionUtil.isEmpty(relatedListing)) {
                        caption.setListingCount(0);
                        caption.setQuotaCount(0);
                        
                    } else {
                        int subLSize = relatedListing.size();
                        allListingCnt+=subLSize;
                        caption.setListingCount(subLSize);
                        int quotaCnt = 0;
                        for (Listing listing : relatedListing) {
                            quotaCnt += listing.subSize();
                        }
                        allQuotaCnt += quotaCnt;
                        caption.setQuotaCount(quotaCnt);
                    }
                }
            }
        }
        if (item instanceof GrpListing) {
            GrpListing grpListing = (GrpListing) item;
            grpListing.setListingCount(allListingCnt);
            grpListing.setQuotaCount(allQuotaCnt);
        } else if (item instanceof StepCost) {
            StepCost stepCost = (StepCost) item;
            stepCost.setListingCount(allListingCnt);
            stepCost.setQuotaCount(allQuotaCnt);
        }
    }

    /**
     * A non-Caption item keeps its stored total. A Caption is recalculated depth-first, so nested
     * caption totals and value sets are fresh before being added, and its total is rounded to dec
     * at every level.
     */
    private static double calcCostItem(CostItem costItem, int dec) {
        if (!(costItem instanceof Caption)) {
            return costItem.getTotal();
        }
        double all = 0;
        Caption caption = (Caption) costItem;
        // addTo accumulates into this set, so without clearing a repeated calculation would add
        // the children's values again.
        caption.getResultValueSet().clear();

        List<BaseItem> directChildren = caption.getDirectChildren();
        if (CollectionUtil.isEmpty(directChildren)) {
            // A caption with no direct children ends with total 0 and an empty value set.
            costItem.setTotal(0);
            return 0;
        }
        for (BaseItem baseItem : directChildren) {
            if (baseItem instanceof Caption) {
                Caption curCaption = (Caption) baseItem;
                all += calcCostItem(curCaption, dec);
                curCaption.getResultValueSet().addTo(caption.getResultValueSet());
            } else {
                // Every non-Caption direct child must be a CostItem, or this cast throws
                // ClassCastException.
                CostItem curItem = (CostItem) baseItem;
                all += curItem.getTotal();
                curItem.getResultValueSet().addTo(caption.getResultValueSet());
            }
        }
        all = FuncMath.roundFloatTo(all, dec);
        costItem.setTotal(all);
        return all;
    }
    /**
     * Price is total divided by quantity. It is first reset to 0, so a zero quantity leaves price
     * 0 and avoids the division. Precision comes from "Total" for the owner, or
     * "StepCostListing.Total" under a StepCost. Example: total 1000, qty 3, two decimals gives
     * 333.33. The root must be a Project or the cast throws.
     */
    public static void calcCaptionPrice(CostItem cItem) {
        if (!(cItem instanceof Caption)) {
            return;
        }
        Caption caption = (Caption) cItem;
        double price = 0;
        caption.setPrice(price);
        double qty = caption.getQty();
        if (NumberUtil.doubleIsZero(qty)) {
            return;
        }
        Project prj = (Project) caption.getRoot();
        IProjectParam projectParam = prj.getProjectParam();
        IBaseItem owner = caption.getOwner();
        int totalDec = projectParam.getPrecision(owner, "Total");
        if (owner instanceof StepCost) {
            totalDec = projectParam.getPrecision("StepCostListing.Total");
        }
        caption.setPrice(FuncMath.roundFloatTo(caption.getTotal() / qty, totalDec));
    }

    /**
     * Runs only when the caption's audit is a BaseAudit; otherwise returns 0 and stores nothing.
     * Sums the stored audit totals of direct CostItem children with a BaseAudit, rounds to
     * totalDec, and stores and returns the result. Children are not recalculated here, so their
     * audit totals must already be current.
     */
    public static double calcCaptionAudit(int totalDec, Caption caption) {
        IAudit audit = caption.getAudit();
        double auditTotal = 0;
        if (!(audit instanceof BaseAudit)) {
            return 0;
        }
        List<BaseItem> calcChildren = caption.getDirectChildren();
        if (!CollectionUtil.isEmpty(calcChildren)) {

            for (BaseItem child : calcChildren) {
                if (!(child instanceof CostItem)) {
                    continue;
                }
                IAudit childAudit = ((CostItem) child).getAudit();
                if (childAudit instanceof BaseAudit) {
                    auditTotal += ((BaseAudit) childAudit).getAuditTotal();
                }
            }
            auditTotal = FuncMath.roundFloatTo(auditTotal, totalDec);
        } else {
            auditTotal = 0;
        }
        ((BaseAudit) audit).setAuditTotal(auditTotal);
        return auditTotal;
    }
    
    /**
     * Reads "JJFHJ" first and falls back to "JXFHJ" only when it is absent, returning 0 when
     * neither exists. The null checks keep the Double from being unboxed while null.
     */
    public static double getJXFHJ(ValueSet vs) {
        Double jxf = vs.getValue("JJFHJ");
        if (jxf == null) {
            jxf = vs.getValue("JXFHJ");
        } 
        if (jxf == null) {
            return 0;
        }
        return jxf;
    }
    
    /**
     * Returns 0 for a missing entry instead of unboxing null.
     */
    public static double getRGFHJ(ValueSet vs) {
        Double value = vs.getValue("RGFHJ");
        if (value == null) {
            return 0;
        }
        return value;
    }
    
    /**
     * Returns 0 for a missing entry instead of unboxing null.
     */
    public static double getCLFHJ(ValueSet vs) {
        Double value = vs.getValue("CLFHJ");
        if (value == null) {
            return 0;
        }
        return value;
    }
    
    /**
     * Takes the "bcpSumByContent" project parameter, default false, as the flag for the overload
     * below. Returns 0 when the material's root is not a Project.
     */
    public static double getJGMateQty(Material mate, long ownerID) {
        IBaseItem root = mate.getRoot();
        if (!(root instanceof Project)) {
            return 0.0;
        }
        Project project = (Project) root;
        
        ProjectParam prjParam = (ProjectParam) project.getProjectParam();
        
        boolean bcpJG = prjParam.getBoolParam("bcpSumByContent", false);
        
        return getJGMateQty(mate, prjParam, bcpJG, ownerID);
    }
    
    /**
     * With includeBCPJG, a material whose RCJType is "CB" counts 0 and others use getAllQty;
     * without it, getQty is used. A zero quantity returns before any waste handling. When
     * needHandlerJGWaste holds, the quantity is divided by one plus the waste rate as a
     * percentage, rounded to Material.DISPLAY_DEC. Example: 105 at rate 5 gives 100.
     */
    public static double getJGMateQty(Material mate, ProjectParam prjParam, boolean includeBCPJG, long ownerID) {
        double qty = 0;
        if (includeBCPJG) {
          qty = "CB".equals(mate.getRCJType()) ? 0 : mate.getAllQty(ownerID);
        } else {
            qty = includeBCPJG ? mate.getAllQty(ownerID) : mate.getQty(ownerID);
        }
        if (NumberUtil.doubleIsZero(qty)) {
            return 0.0;
        }
        if (prjParam.needHandlerJGWaste(mate)) {
            qty = FuncMath.roundFloatTo(qty / (1.0 + mate.getJgWasteRate() / 100.0),
                    Material.DISPLAY_DEC);
        }
        return qty;
    }


}
