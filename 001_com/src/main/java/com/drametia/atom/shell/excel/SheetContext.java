/*
 * Holds the working state for importing one spreadsheet into a unit project's cost tree.
 * initIndexes first records which columns hold the common fields. Row dealers then call
 * addCaption, addSection, addListing and addQuota; these place new items under a lazily resolved
 * listing owner and record them in lists here and in CommonContext. Insert positions come from
 * getIndex, which finds the next caption of the same or a higher level after a given caption.
 * setRoot or setUnitProject must run before the first item is added, and importPosition must be
 * set unless setListingOwner supplied the owner.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class SheetContext extends CommonContext {
    /**
     * 没有专业或措施分项的情况下导入工程量清单时，默认分部工程名称
     */
    private static final String DEFAULT_SPECLISTING_NAME = "新建分部工程";
    /**
     * Column indexes of the common fields; each is 0 until initIndexes fills it from the cell
     * descriptors.
     */
    private int numberIndex;
    private int codeIndex;
    private int nameIndex;
    private int unitIndex;
    private int qtyIndex;
    private int featureIndex;
    private int unitPriceIndex;
    private int totalPriceIndex;
    /**
     * Parent that receives imported captions and listings; resolved and cached on first use by
     * getListingOwner.
     */
    private CostItem listingOwner;
    /**
     * Every listing recorded in import order, including those added by addListingInQuotaPricing;
     * in listing pricing, addQuota attaches quotas to the last entry.
     */
    private List<Listing> listings = new ArrayList<>();
    /**
     * Most recently recorded listing or quota, updated by addListing, addListingInQuotaPricing, a
     * successful addQuota and the placeholder listing made in dealQuotaPriceCaption.
     */
    private CostItem lastItem;

    public int getMaxColIndex() {
        return maxColIndex;
    }

    private int maxColIndex = 0;

    /**
     * 初始化常用栏目的列号，并计算最大列号
     */
    public void initIndexes(List<CellDescriptor> cellDescriptors) {
        this.numberIndex = HSSFUtil.getPropertyIndex(ImportField.NUMBER, cellDescriptors);
        this.codeIndex = HSSFUtil.getPropertyIndex(ImportField.CODE, cellDescriptors);
        this.nameIndex = HSSFUtil.getPropertyIndex(ImportField.NAME, cellDescriptors);
        this.unitIndex = HSSFUtil.getPropertyIndex(ImportField.UNIT, cellDescriptors);
        this.qtyIndex = HSSFUtil.getPropertyIndex(ImportField.QTY, cellDescriptors);
        this.featureIndex = HSSFUtil.getPropertyIndex(ImportField.FEATURE, cellDescriptors);
        this.unitPriceIndex = HSSFUtil.getPropertyIndex(ImportField.CTRL_PRICE, cellDescriptors);
        this.totalPriceIndex = HSSFUtil.getPropertyIndex(ImportField.CTRL_TOTAL, cellDescriptors);
        // Reset so that calling initIndexes again does not keep a larger column from an earlier
        // descriptor list; an empty list leaves 0.
        maxColIndex = 0;
        for (CellDescriptor cellDescriptor : cellDescriptors) {
            // Keeps the largest column index seen, e.g. descriptors at columns 0, 3 and 7 give 7.
            maxColIndex = cellDescriptor.getColumnIndex() > maxColIndex ? cellDescriptor.getColumnIndex() : maxColIndex;
        }
    }

    /**
     * 目前正在操作的标题，在处理小节结束后应当置空，或者用于接收实际操作中产生的标题。
     * 可为空
     */
    private Caption currentCaption;

    /**
     * 取得当前操作的标题
     */
    public Caption getCurrentCaption() {
        return currentCaption;
    }

    /**
     * 设置当前操作的标题
     */
    public void setCurrentCaption(Caption currentCaption) {
        this.currentCaption = currentCaption;
    }

    public int getCodeIndex() {
        return codeIndex;
    }


    public int getNameIndex() {
        return nameIndex;
    }

    public int getUnitIndex() {
        return unitIndex;
    }


    public int getQtyIndex() {
        return qtyIndex;
    }

    public CostItem getLastItem() {
        return lastItem;
    }

    public void setLastItem(CostItem lastItem) {
        this.lastItem = lastItem;
    }

    public List<Listing> getListings() {
        return listings;
    }

    /**
     * 使用root所属的UnitProject初始化SheetContext对象
     */
    public void setRoot(CostItem root) {
        // getSpecListing dereferences unitProject, so this or setUnitProject must run before
        // getListingOwner is first called.
        unitProject = (UnitProject) root.getOwnerItemByClass(UnitProject.class);
    }

    public void setListingOwner(CostItem listingOwner) {
        this.listingOwner = listingOwner;
    }

    /**
     * 在导入的开始，应该被提前设置好
     */
    private Class<? extends CostItem> importPosition;

    /**
     * Always appends the caption at the end of the owner; addSection is the variant that inserts
     * before a following caption.
     */
    public void addCaption(Caption caption) {
        captions.add(caption);
        CostItem owner = getListingOwner();
        owner.add(caption);
        dealQuotaPriceCaption(owner, caption);
    }

    /**
     * 获取当前导入的位置
     */
    private int getPos(CostItem owner) {
        //判断当前导入是否在一个标题中，如果不是在最后加入
        if (curCostItem instanceof Caption) {
            // Both branches give the same result, so the position depends only on curCostItem
            // being a Caption; otherwise -1 means append.
            if (currentCaption == null) {
                return getIndex((Caption) curCostItem, owner);
            } else {
                return getIndex((Caption) curCostItem, owner);
            }
        }
        return -1;
    }

    /**
     * @param levelProvider 一种对象的层次结构提供者
     * @return 下一个同级或上级标题的位置，没有则返回-1
     */
    private int getIndex(IBaseItemLevelProvider levelProvider, CostItem owner) {
        // Position of the caption within owner; -1 if it is not a direct child.
        int pos = owner.indexOf((CostItem) levelProvider);

        // A caption that is absent or already last has nothing after it, so the caller appends at
        // the end.
        if (pos > -1 && pos < owner.subSize() - 1) {
            //寻找下一个同等级或上级的标题
            IBaseItemLevelProvider curItem;
            for (int i = pos + 1; i < owner.subSize(); i++) {
                BaseItem item = owner.getItem(i);
                if (item instanceof IBaseItemLevelProvider) {
                    curItem = (IBaseItemLevelProvider) item;
                    // A smaller level number marks a parent. E.g. a caption at level 2 followed by
                    // a level 3 caption and then a level 2 caption returns the index of the level
                    // 2 one, so new items land inside the current section.
                    if (curItem.getLevel() < levelProvider.getLevel()) {
                        //上级
                        return i;
                    }
                    //同级
                    else if (curItem.getLevel() == levelProvider.getLevel()) {
                        return i;
                    }
                }
            }
            //没有同级或上级，则在最后加入
            return -1;
        } else {
            //不存在或为最后一项
            return -1;
        }
    }

    /**
     * Places the new caption before the next caption of the same or higher level after
     * curCostItem, or at the end when there is none.
     */
    public void addSection(Caption caption) {
        captions.add(caption);
        CostItem owner = getListingOwner();
        int pos = getPos(owner);
        if (pos < 0) {
            owner.add(caption);
        } else {
            owner.insert(pos, caption);
        }
        dealQuotaPriceCaption(owner, caption);
    }


    /**
     * 按照小节名称寻找小节
     */
    public Caption searchCaption(String captionName) {
        // Returns the first matching caption among the owner's Caption children, or null when
        // there are none or none match.
        List<BaseItem> items = getListingOwner()
                .getChildItemByClass(new Class[]{Caption.class}, new Class[]{Caption.class});
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        Caption tempCaption = null;
        for (BaseItem item : items) {
            Caption cp = (Caption) item;
            // captionName is the receiver of equals, so a null name throws NullPointerException.
            if (captionName.equals(cp.getName())) {
                tempCaption = cp;
                break;
            }
        }
        return tempCaption;
    }

    /**
     * 定额计价时，标题下没有计算清单则生成一个定额计价清单，并设置好其Code和name属性
     */
    private void dealQuotaPriceCaption(CostItem owner, Caption caption) {
        // Placeholder listings are only made when the owner uses quota pricing.
        if (!CostItemUtil.isQuotaPricingType(owner)) {
            return;
        }
        Listing timerListing = null;
        List<BaseItem> listings = caption.getCalcChildrenByClass(Listing.class);
        //为空时生成，否则不处理
        if (CollectionUtil.isEmpty(listings)) {
            // Created only when the caption has no calculation Listing children, so quotas that
            // addQuota later adds under this caption have a listing to attach to.
            timerListing = new Listing();
            timerListing.setCode("CTQ");
            timerListing.setName("定额计价清单");
            // One level deeper than its caption, e.g. caption level 1 gives listing level 2.
            timerListing.setLevel(caption.getLevel() + 1);
        } else {
            return;
        }
        // Recorded like an imported listing, so it also counts in getListingSize.
        this.lastItem = timerListing;
        this.listings.add(timerListing);
        this.listingsAdded.add(timerListing);
        // The caption has already been added to owner, so this finds the next same or higher
        // caption after it; the placeholder goes just before that caption, or at the end when
        // curCostItem is not a Caption.
        int index = this.getListingIndex(caption, owner);
        if (index < 0) {
            owner.add(timerListing);
        } else {
            owner.insert(index, timerListing);
        }
    }

    private int getListingIndex(Caption caption, CostItem owner) {
        //判断当前导入是否在一个标题中，如果不是在最后加入
        if (curCostItem instanceof Caption) {
            return getIndex(caption, owner);
        }
        return -1;
    }

    /**
     * Records the listing as the latest item and in both listing lists before placing it in the
     * tree.
     */
    public void addListing(Listing listing) {
        this.lastItem = listing;
        listings.add(listing);
        listingsAdded.add(listing);
        //规则：如果是在同一个Caption下面，加到最后，否则，寻找当前Caption子项最后的位置插入
        int insertIndex = getInsertPos();
        // -1 means no following caption was found, so the listing is appended.
        if (insertIndex == -1) {
            getListingOwner().add(listing);
        } else {
            getListingOwner().insert(insertIndex, listing);
        }

    }

    private int getInsertPos() {

        //判断当前导入是否在一个标题中，如果不是在最后加入
        if (curCostItem instanceof Caption) {
            // Inside a caption being imported, the listing goes before that caption's next peer or
            // parent caption.
            if (currentCaption == null) {
                Caption caption = (Caption) curCostItem;
                return this.getIndex(caption, getListingOwner());
            } else {
                return this.getIndex((Caption) curCostItem, getListingOwner());
            }
        } else {// 不是Caption 的情况下，在当前小节的下一小节之前，如果没有，在最后加入
            if (currentCaption == null) {
                return -1;
            } else {
                // Outside a caption, the listing goes before the caption that follows
                // currentCaption.
                Caption next = currentCaption.getNextCaption();
                if (null == next) {
                    return -1;
                } else {
                    IBaseItem preEntry = next.getOwner();
                    // The index is taken within the next caption's own owner and then used on the
                    // listing owner.
                    return ((BaseItem) preEntry).indexOf(next);
                }
            }
        }
    }

    /**
     * Records the listing without placing it in the tree and without adding it to listingsAdded.
     */
    public void addListingInQuotaPricing(Listing listing) {
        this.lastItem = listing;
        listings.add(listing);
    }

    public void addQuota(Quota quota) {
        CostItem owner = getListingOwner();
        // Unit project with quota pricing: the quota goes to the first calculation listing of
        // currentCaption and is dropped when there is no caption or no such listing.
        if (CostItemUtil.isQuotaPricingType(owner) && CostItemUtil.isUnitCost(owner)) {//单位工程定额计价
            //如果没有Caption就不进行处理
            if (currentCaption == null) {
                return;
            }
            //取得Caption内的计算清单，没有就不添加，否则添加到第一个计算清单
            List<BaseItem> calcListings = currentCaption.getCalcChildrenByClass(Listing.class);
            if (CollectionUtil.isEmpty(calcListings)) {
                return;
            }
            calcListings.get(0).add(quota);
        } else {//其他情况，添加到上一个清单
            // With no listing imported yet, the quota is dropped and neither lastItem nor quotas
            // change.
            if (listings.isEmpty()) {
                return;
            }
            listings.get(listings.size() - 1).add(quota);
        }
        // Reached only when the quota was attached somewhere.
        this.lastItem = quota;
        quotas.add(quota);
    }


    public int getListingSize() {
        return listings.size();
    }

    public int getQuotaSize() {
        return quotas.size();
    }

    public int getFeatureIndex() {
        return featureIndex;
    }

    public int getNumberIndex() {
        return numberIndex;
    }

    public int getUnitPriceIndex() {
        return unitPriceIndex;
    }

    public int getTotalPriceIndex() {
        return totalPriceIndex;
    }

    public void setUnitProject(UnitProject unitProject) {
        this.unitProject = unitProject;
    }

    public CostItem getListingOwner() {
        // Resolved once: the first child of importPosition type under the spec listing. Later
        // changes to curCostItem do not change the owner unless setListingOwner is called.
        if (listingOwner == null) {
            CostItem specListing = this.getSpecListing();
            List<BaseItem> items = specListing.getChildItemByClass(
                    new Class[]{this.importPosition}, new Class[]{this.importPosition});
            // Requires at least one child of importPosition type under the spec listing.
            listingOwner = (CostItem) items.get(0);
        }
        return listingOwner;
    }


    private CostItem getSpecListing() {
        // An empty unit project gets a new spec listing with the default name, so an import always
        // has a parent.
        if (!unitProject.hasChildren()) {
            return new DocumentDirector().addSpecListing(unitProject, DEFAULT_SPECLISTING_NAME, -1);
        }

        CostItem unitProjcet = (CostItem) unitProject.getItem(0);
        // Unit projects always use their first child; otherwise curCostItem decides which spec
        // listing is used.
        if (CostItemUtil.isUnitCost(unitProject)) {// 单位工程的情况下返回第一个子项
            return unitProjcet;
        } else {
            //如果当前指向一个专业分项，返回其所属的专业清单
            if (this.curCostItem instanceof GrpListing) {
                return (CostItem) this.curCostItem.getOwnerByClass(SpecListing.class);
            } else if (this.curCostItem instanceof SpecListing) {
                return this.curCostItem;
            } else {// 否则返回unitProject的第一个子项
                return unitProjcet;
            }
        }
    }

    /**
     * Adds a level 1 caption coded L01 to the spec; the name is set only for GrpListing and
     * StepCost.
     */
    private void buildSpecListingCaption(BaseItem spec) {
        Caption caption = new Caption();
        caption.setLevel(1);
        caption.setCode("L01");
        if (spec instanceof GrpListing) {
            caption.setName("专业分部L01");
        } else if (spec instanceof StepCost) {
            caption.setName("措施分部L01");
        }
        spec.add(caption);
    }

    public Class<? extends CostItem> getImportPostion() {
        return this.importPosition;
    }

    public void setImportPosition(Class<? extends CostItem> importPosition) {
        this.importPosition = importPosition;
    }

    public void addSpecListing(SpecListing grdLst) {
        specListings.add(grdLst);
        // Cleared so that later listings are not placed relative to a caption from the previous
        // spec listing.
        this.currentCaption = null;
    }

    /**
     * 记录正在导入的costItem，比如GrpListing\SpecListing等等
     */
    private CostItem curCostItem;

    public CostItem getCurCostItem() {
        return curCostItem;
    }

    public void setCurCostItem(CostItem curCostItem) {
        this.curCostItem = curCostItem;
    }

    /**
     * 主要用于在导入清单文件时，工程量清单数据下面如有其他工程信息，设置停止工程量导入的行号
     */
    private int stopDataRowNum = -1;

    /**
     * -1 until setStopDataRowNum is called.
     */
    public int getStopDataRowNum() {
        return stopDataRowNum;
    }

    public void setStopDataRowNum(int stopDataRowNum) {
        this.stopDataRowNum = stopDataRowNum;
    }

    private String nextTitleName;

    public String getNextTitleName() {
        return nextTitleName;
    }

    public void setNextTitleName(String nextTitleName) {
        this.nextTitleName = nextTitleName;
    }
}
