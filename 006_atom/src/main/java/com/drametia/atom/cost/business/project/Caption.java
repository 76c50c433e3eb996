/*
 * Caption is a heading row inside an owner's flat list of children, and it treats the items that
 * follow it as its scope. A scope ends at the next heading whose level number is equal to or
 * smaller than its own, so a smaller number means a higher heading. Nearly every query walks the
 * owner's list forward or backward from this caption's index and applies that rule. The queries
 * differ in which item types they collect and which items end the scan. The caption keeps a
 * quantity expression and audit hooks, but its own calc does no arithmetic and it adds nothing to
 * summaries.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Caption extends com.drametia.atom.core.costlib.costitem.CostItem implements IBaseItemLevelProvider {
    /**
     * Marked transient, so Java serialization leaves this field out.
     */
    private transient String sno;
    /**
     * Level 1 is the default set by the constructor; every scope query compares other levels
     * against this value.
     */
    private int level;
    private String calcUnit;
    private Expression qty;
    private double price;
    private int listingCount;//关联项目数
    private int quotaCount;//关联定额数
	private String zbTempName;
	private GCTZ gctz;
	
	public String getsNo() {
		return sno;
	}

	public void setsNo(String sNo) {
		sno = sNo;
	}

	public GCTZ getGctz() {
		return gctz;
	}

	public void setGctz(GCTZ gctz) {
		this.gctz = gctz;
	}

	public String getZbTempName() {
		// A null name is replaced by "" and stored; the trimmed value is returned but not stored.
		if (this.zbTempName == null) {
			this.zbTempName = "";
		}
        return this.zbTempName.trim();
    }

    public void setZbTempName(String zbTempName) {
        this.zbTempName = zbTempName;
    }

    public int getListingCount() {
		return listingCount;
	}

	public void setListingCount(int listingCount) {
		this.listingCount = listingCount;
	}

	public int getQuotaCount() {
		return quotaCount;
	}

	public void setQuotaCount(int quotaCount) {
		this.quotaCount = quotaCount;
	}

    @Override
    public CostItem clone() throws CloneNotSupportedException {
		// super.clone() copies fields shallowly, so qty and gctz are cloned here; without this the
		// copy would share and change the original's expression and GCTZ.
		var caption =(Caption)super.clone();

		if (qty != null) {
			caption.qty=qty.clone();
		}
		if(gctz!=null){
			caption.gctz = (GCTZ)gctz.clone();
		}
		return caption;
	}

	public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * 取得指标的层级
     *
     * @return int
     */
    @Override
    public int getLevel() {
        return level;
    }

    public Caption() {
        // The overridden setTotal also marks the item as calculated, so a new caption starts out
        // calculated with total 0.
        setTotal(0.0);
        setCode("");
        level = 1;
        expand(false);
        qty = new Expression();
    }

    /**
     * 设置指标的层级
     *
     * @param level 指标的层级
     */

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 设置工程量值
     *
     * @param qty 工程量值
     */

    public void setQty(String qty) {
        // Creates the expression lazily, then sets the text and recalculates it (null parameter, 3
        // as the rounding argument) before sending an update message to listeners.
        if (this.qty == null)
            this.qty = new Expression();
        this.qty.setExpr(qty);
        this.qty.roundCalc(null, 3);
        calcNotify(this, IMessage.MsgType.UPMSG_TYPE);

    }

    /**
     * 取得工程量
     *
     * @return double
     */

    public double getQty() {
        // Lazy creation means getQty and getQtyExpr never see a null expression, even after
        // deserialization or a null assignment.
        if (qty == null)
            qty = new Expression();
        return qty.getValue();
    }

    public String getQtyExpr() {
        if (qty == null)
            qty = new Expression();
        return qty.getExpr();
    }

    /**
     * Intentionally empty: a caption adds nothing to the summary value set.
     */
    @Override
    public void addToSummary(IValueSet sum, IProjectParam projParam) {
    }

    /**
     * 取得计算时使用的汇总子项目。
     * 取本标题之后、同级或上级标题之前的项目和定额
     *
     * @return List
     */
    public List<BaseItem> getCalcChildren() {
        // Returns null when there is no owner, while most sibling queries return an empty list.
        // Deeper captions are skipped without ending the scan, so their Listing and Quota items
        // are still collected. For example, with L1 caption, listing A, L2 caption, quota B, L1
        // caption, the first caption gets [A, B].
        List<BaseItem> result = new ArrayList<BaseItem>();
        BaseItem owner = (BaseItem) getOwner();

        if (owner == null) {
            return null;
        }
        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem curItem = owner.getItem(index);
            if (curItem instanceof Caption) {
                Caption curCaption = (Caption) curItem;
                if (curCaption.getLevel() <= level)
                    return result;
            } else if ((curItem instanceof Listing) || (curItem instanceof Quota)) {
                result.add(curItem);
            }
        }
        return result;
    }


    /**
     * 取得计算时使用的汇总子项目。
     * 取本标题之后、同级或上级标题之前的指定类型元素及不带层级的元素
     *
     * @return List
     */
    public List<BaseItem> getCalcChildrenByClass(Class<?> type) {
        List<BaseItem> result = new ArrayList<BaseItem>();
        BaseItem owner = (BaseItem) getOwner();

        if (owner == null) {
            return null;
        }

        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem curItem = owner.getItem(index);
            // Items without a level are always collected. Non-caption level providers are
            // collected only when they match the given type, and they never end the scan.
            if (!(curItem instanceof IBaseItemLevelProvider)) {
                result.add(curItem);
            } else if (curItem instanceof Caption) {
                Caption curCaption = (Caption) curItem;
                if (curCaption.getLevel() <= level)
                    return result;
            } else if (type.isInstance(curItem)) {
                result.add(curItem);
            }
        }
        return result;
    }

    /**
     * 获取同层前一层级标题
     *
     * @return
     */
    public Caption getPreviousCaption() {

        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return null;
        }

        int thisCaptionIndex = owner.indexOf(this);
        List<BaseItem> children = owner.getChildren();

        //逆向遍历获取第一个同层其他标题
        for (int index = thisCaptionIndex - 1; index >= 0; index--) {
            BaseItem baseItem = children.get(index);
            if (baseItem instanceof Caption) {
                Caption caption = (Caption) baseItem;
                if (caption.getLevel() < this.getLevel()) {
                    return null;
                }
                if (caption.getLevel() == this.getLevel()) {
                    return caption;
                }
            }
        }

        return null;
    }

    /**
     * 获取同层后一层级标题
     *
     * @return
     */
    public Caption getNextCaption() {

        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return null;
        }

        List<BaseItem> children = owner.getChildren();
        if (CollectionUtil.isEmpty((List<?>) children)) {
            return null;
        }

        // Uses the list's own indexOf rather than the owner's; deeper captions are skipped, and a
        // higher one ends the search with null.
        int startPos = children.indexOf(this);

        //正向遍历获取下一个同层其他标题
        for (int i = startPos + 1; i < children.size(); i++) {
            BaseItem child = children.get(i);
            if (child instanceof Caption) {
                Caption caption = (Caption) child;
                if (caption.getLevel() < this.getLevel()) {
                    return null;
                }
                if (caption.getLevel() == this.getLevel()) {
                    return caption;
                }
            }
        }

        return null;
    }

    /**
     * 获取该标题对应范围下带有标题层级属性的元素：如标题和分部分项
     *
     * @return
     */
    @Override
    public List<BaseItem> getRelatedChildren() {
        List<BaseItem> result = new ArrayList<BaseItem>();

        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return result;
        }

        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem item = owner.getItem(index);
            // Only CostItem level providers count, such as captions and listings. Any of them, not
            // only a caption, with a level less than or equal to this one ends the scope.
            if (item instanceof IBaseItemLevelProvider) {
                if (item instanceof CostItem) {//标题和分部分项具有CostItem的属性，而明细不具备
                    IBaseItemLevelProvider levelProvider = (IBaseItemLevelProvider) item;
                    if (levelProvider.getLevel() <= level)
                        return result;
                    result.add((CostItem) item);
                }
            }
        }
        return result;
    }

    /**
     * 获取关联项目和定额
     *
     * @return
     */
    public List<BaseItem> getRelatedListingNQuota() {
        // Returns null when there are no related listings; otherwise each listing is followed
        // directly by its Quota children, in list order.
        List<Listing> listings = getRelatedListing();
        if (CollectionUtil.isEmpty(listings)) {
            return null;
        }

        List<BaseItem> result = new ArrayList<BaseItem>();
        for (var baseItem : listings) {
            result.add(baseItem);
            if (baseItem.hasChildren()) {
                result.addAll(baseItem.getChildrenByClass(Quota.class));
            }
        }
        return result;
    }

    public List<Quota> getRelatedQuotaChildren() {
        // Returns null when there are no related listings; otherwise the result holds the Quota
        // children of every related listing in order.
        List<Listing> listings = getRelatedListing();
        if (CollectionUtil.isEmpty(listings)) {
            return null;
        }

        List<Quota> quotas = new ArrayList<Quota>();
        for (BaseItem item : listings) {
            if (item instanceof Listing) {
                Listing listing = (Listing) item;
                if (listing.hasChildren()) {
                    quotas.addAll(TypeCastUtil.filterAndCastToType(listing.getChildren(), Quota.class));
                }
            }
        }

        return quotas;
    }

    /*根据参数取项目名称是否包含编号*/
    public String getFullTagNameInIndent() {
        // When the flag is on and the tag is non-empty, the tag is prefixed directly, e.g. tag
        // "A1" and name "Earth" give "A1Earth". Otherwise only the name is used, and a null name
        // gives "".
        boolean listingTagName = GlobalParams.getParams().getBoolParam("EXPORT_INCLUDETAG_NAME", false);
        StringBuilder sb = new StringBuilder();
        if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID()) && listingTagName) {
            sb.append(this.getTagID());
            sb.append(this.getName());
        } else if (this.getName() != null && !StringUtil.isStringEmptyOrNull(this.getTagID()) && !listingTagName) {
            sb.append(this.getName());
        } else if (this.getName() != null && StringUtil.isStringEmptyOrNull(this.getTagID())) {
            sb.append(this.getName());
        }
        return sb.toString();
    }

    /**
     * 是否存在关联项
     *
     * @return
     */
    @Override
    public boolean hasRelatedChildren() {
        // Each call rescans the owner's list through getRelatedChildren, as do
        // getRelatedChildrenSize and countRelatedChildren.
        return !CollectionUtil.isEmpty((List<?>) getRelatedChildren());
    }

    public int getRelatedChildrenSize() {
        List<BaseItem> children = getRelatedChildren();
        return CollectionUtil.isEmpty((List<?>) children) ? 0 : (children.size());
    }

    /**
     * 获取直接子级标题
     *
     * @return
     */
    public List<Caption> getChildrenCaption() {
        List<Caption> result = new ArrayList<Caption>();

        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return result;
        }
        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        // Only captions end this scan, so a listing of any level does not stop it. For a level-2
        // caption followed by captions of levels 3, 4, 3, 2, it returns the two level-3 captions.
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem item = owner.getItem(index);
            if (item instanceof Caption) {
                Caption curCaption = (Caption) item;
                int curCaptionLevel = curCaption.getLevel();
                if (curCaptionLevel <= level) {
                    return result;
                }
                if (curCaptionLevel == level + 1) {
                    result.add(curCaption);
                }
            }
        }

        return result;
    }

    @Override
    public void setTotal(double total) {
        super.setTotal(total);
        // Setting a total counts as a finished calculation for a caption.
        setCalced(true);
    }

    @Override
    public int calc(IProjectParam projParam) {
        // A caption computes nothing itself; it only marks itself calculated and returns 0.
        setCalced(true);
        return 0;
    }

    public List<BaseItem> getDirectChildren() {
        List<BaseItem> result = new ArrayList<BaseItem>();
        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return result;
        }
        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem item = owner.getItem(index);
            if (item instanceof IBaseItemLevelProvider) {
                IBaseItemLevelProvider lvProvider = (IBaseItemLevelProvider) item;
                // Any level provider at this level or higher ends the scope, and only those
                // exactly one level deeper are collected.
                if (lvProvider.getLevel() <= this.getLevel()) {
                    return result;
                }
                if (lvProvider.getLevel() == level + 1) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override//更新审核计算信息
    public void calcAuditNotify(Object sender, IMessage.MsgType msgType) {
        // The audit item is built on demand so the base notification always has an audit object to
        // update.
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }
        super.calcAuditNotify(sender, msgType);
    }

    /*获取标题备注信息*/
    public String getCaptionRemark() {
        // For example, level 2 yields "2级标题".
        return new StringBuilder().append(level).append("级标题").toString();
    }

    public int countRelatedChildren() {
        List<BaseItem> relatedChildren = this.getRelatedChildren();
        return CollectionUtil.isEmpty(relatedChildren) ? 0 : relatedChildren.size();
    }

    /*该标题是否为本级别第一个标题*/
    public boolean isFirstCaption() {
        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return false;
        }
        // True only when the caption is at index 0 of its owner's list, whatever its level.
        if (owner.indexOf(this) == 0) {
            return true;
        }
        return false;
    }

    /*该标题是否为本级别最后一个标题*/
    public boolean isLastCaption() {
        // Also true when a higher-level caption comes before any same-level one, or when there is
        // no owner.
        if (this.getNextCaption() == null) {
            return true;
        }
        return false;
    }

    public boolean isFBFX() {
        return this.getOwner() instanceof GrpListing;
    }

    public boolean isCSFX() {
        return this.getOwner() instanceof StepCost;
    }

    /*获取下级关联项目 限下级直属子项*/
    public List<Listing> getSubListing() {
        List<Listing> result = new ArrayList<Listing>();
        BaseItem owner = (BaseItem) getOwner();
        if (owner == null) {
            return result;
        }
        List<BaseItem> children = owner.getChildren();
        int thisCaptionIndex = owner.indexOf(this);
        for (int index = thisCaptionIndex + 1; index < children.size(); index++) {
            BaseItem item = owner.getItem(index);
            // The scope ends at a caption or a listing whose level is less than or equal to this
            // one; only listings exactly one level deeper are returned.
            if (item instanceof Caption && ((Caption) item).getLevel() <= level) {
                return result;
            }
            if (item instanceof Listing) {
                Listing listing = (Listing) item;
                if (listing.getLevel() <= level) {
                    return result;
                }
                if (listing.getLevel() == level + 1) {
                    result.add((Listing) item);
                }
            }
        }
        return result;
    }

    /*获取关联项目，包括下级标题及其子孙标题关联项目*/
    public List<Listing> getRelatedListing() {
        List<Listing> list = new ArrayList<Listing>();
        List<BaseItem> children = getRelatedChildren();
        // Returns an empty list, never null, when the scope holds nothing.
        if (CollectionUtil.isEmpty(children)) {
            return list;
        }

        for (BaseItem baseItem : children) {
            if (baseItem instanceof Listing) {
                list.add((Listing) baseItem);
            }
        }

        return list;
    }

    /*获取关联项目数*/
    public int getRelatedListingCount() {
        List<Listing> listings = getRelatedListing();
        if (CollectionUtil.isEmpty(listings)) {
            return 0;
        } else {
            return listings.size();
        }
    }

    /*获取关联项目下的子项数量*/
    public int getRelatedQuotaCount() {
        List<Listing> listings = getRelatedListing();
        if (CollectionUtil.isEmpty(listings)) {
            return 0;
        }

        int count = 0;
        for (Listing listing : listings) {
            // Sums subSize of every related listing.
            count += listing.subSize();
        }

        return count;
    }

    public String getCalcUnit() {
        return calcUnit;
    }

    public void setCalcUnit(String calcUnit) {
        this.calcUnit = calcUnit;
    }

    @Override
    public BaseItem getLogicOwner() {
        BaseItem owner = (BaseItem) getOwner();
        // Outside GrpListing and StepCost owners, the physical owner is also the logical owner.
        if (!(owner instanceof GrpListing || owner instanceof StepCost)) {
            return (BaseItem) getOwner();
        }

        int pos = owner.indexOf(this);
        // Walks backward and picks the nearest caption exactly one level higher. For example, a
        // level-3 caption gets the closest preceding level-2 caption; if none is found, the owner
        // is used.
        for (int i = pos - 1; i >= 0; i--) {
            var item = owner.getItem(i);
            if (item instanceof Caption) {
                Caption caption = (Caption) item;
                if (caption.getLevel() == this.getLevel() - 1) {
                    return caption;
                }
            }
        }
        return (BaseItem) getOwner();
    }

    @Override
    public void beforeDelete(BaseItem sender) {
        // The logical parent caption is found before the base delete handling runs, and its audit
        // figures are refreshed.
        BaseItem logicOwner = this.getLogicOwner();
        if (logicOwner instanceof Caption) {
            var caption = (Caption) logicOwner;
            caption.calcAuditNotify(caption, IMessage.MsgType.UPMSG_TYPE);
        }

        super.beforeDelete(sender);
    }
}
