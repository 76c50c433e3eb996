/*
 * Maintains a tree of items in which each node keeps a parent link and an ordered child list, plus
 * expand and select flags, an integer tag used as a bit set, a remark and a JSON map of extension
 * groups. Every insert path (add, insert) runs the child's beforeInsert hook, sets its owner and
 * then runs afterInsert, and every removal runs beforeDelete, which walks the removed subtree,
 * before the owner is cleared. When no children remain, the child list is dropped back to null.
 * Searches collect descendants by type, either across the whole subtree or stopping at chosen end
 * types, and ancestor lookups climb the owner chain. Extension values live in named groups such as
 * "SL" and "ENTERPRISE_KEY", and the ZD flag held there is copied from a parent to certain child
 * types when they are inserted.
 */
package com.drametia.atom.core.costlib.baseitem;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObjectUtil;

/**
 * @Description: 基础条目
 */
public class BaseItem implements IBaseItem, Cloneable {

    /**
     * Parent node. setOwner only accepts a BaseItem here, so the chain can be followed without
     * casts.
     */
    private BaseItem owner;

    /**
     * Child list, created lazily on the first insert and set back to null once the last child is
     * removed.
     */
    protected List<BaseItem> items;

    protected boolean expanded;

    protected boolean selected;

    /**
     * Bit set of flags; addTag and removeTag change single bits, while setTag replaces the whole
     * value.
     */
    protected int tag;

    protected String tagID;

    private String remark;

    /**
     * Maps a group key such as "SL" or "ENTERPRISE_KEY" to a nested JSON object holding that
     * group's values.
     */
    protected JSONObject extendProps;

    /**
     * 设置属性
     * @param src
     */
    @Override
    public void assign(IBaseItem src) {
        // Only the flags, tag, remark, tagID and extension props are copied; owner and children
        // stay as they are, and a source of any other IBaseItem type changes nothing.
        if (src instanceof BaseItem) {
            BaseItem _src = (BaseItem) src;
            this.expanded = _src.expanded;
            this.selected = _src.selected;
            this.tag = _src.tag;
            this.remark = _src.remark;
            this.tagID = _src.tagID;
            // If the source has no extension props, this item keeps its own instead of having them
            // cleared.
            if (_src.extendProps != null) {
                this.extendProps = JSONObjectUtil.deepClone(_src.extendProps);
            }
        }
    }

    /**
     * 根项
     * @return
     */
    @Override
    public IBaseItem getRoot() {
        BaseItem result = this;
        // Climbs parent links until an item with no owner is reached; an item without a parent is
        // its own root.
        while (result.owner != null) {
            result = result.owner;
        }
        return result;
    }

    /**
     * 设置当前项的父项
     * @param owner
     */
    @Override
    public void setOwner(IBaseItem owner) {
        if (owner != null) {
            if (owner instanceof BaseItem) {
                this.owner = (BaseItem) owner;
            } else {
                // Any non-null owner that is not a BaseItem is rejected, so the owner field can
                // stay typed as BaseItem.
                throw new RuntimeException("owner不是BaseItem.");
            }
        } else {
            this.owner = null;
        }
    }

    /**
     * 获取当前项的父项
     * @return
     */
    @Override
    public IBaseItem getOwner() {
        return this.owner;
    }

    /**
     * 判断当前项是否已展开
     * @return
     */
    @Override
    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * 当前项展开
     * @param all 是否是全部
     */
    @Override
    public void expand(boolean all) {
        this.expanded = true;
        // With all set, every descendant is expanded depth first; without it, only this item's
        // flag changes.
        if (all && this.items != null) {
            for (BaseItem item : this.items) {
                item.expand(all);
            }
        }
    }

    @Override
    public void collapse(boolean all) {
        this.expanded = false;
        // Works like expand: all recurses through the whole subtree, otherwise only this item is
        // collapsed.
        if (all && this.items != null) {
            for (BaseItem item : this.items) {
                item.collapse(all);
            }
        }
    }

    @Override
    public boolean hasChildren() {
        // A null list and an empty list both count as having no children.
        return this.items != null && this.items.size() > 0;
    }

    public boolean hasRelatedChildren() {
        // Relies on getRelatedChildren, which returns the plain child list here but can be
        // overridden to report a different set.
        return !CollectionUtil.isEmpty(this.getRelatedChildren());
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int getTag() {
        return this.tag;
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

    public void addTag(int tag) {
        // OR sets the given bits, e.g. tag 5 (101) with addTag(2) becomes 7 (111).
        this.tag |= tag;
    }

    public void removeTag(int tag) {
        // AND with the complement clears the given bits, e.g. tag 7 with removeTag(4) becomes 3
        // (011).
        this.tag &= ~tag;
    }

    public void add(BaseItem subItem) {
        if (subItem != null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            // The hook runs before the child is in the list or has its owner, so an override sees
            // the item still detached.
            subItem.beforeInsert(this);
            this.items.add(subItem);
            subItem.setOwner(this);
            subItem.afterInsert(this);
            // Runs only after the child is attached, so the copied ZD flag comes from this parent.
            this.setChildZD(subItem);
        } else {
            // A null child is rejected with an exception here, whereas insert ignores it silently.
            throw new RuntimeException("传入的BaseItem为空.");
        }
    }

    public void insert(int atIndex, BaseItem subItem) {
        if (subItem != null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            // An index equal to size appends; a negative or too-large index also appends instead
            // of failing, e.g. insert(9, x) on three children puts x at index 3.
            if (atIndex >= 0 && atIndex <= this.items.size()) {
                subItem.beforeInsert(this);
                subItem.setOwner(this);
                this.items.add(atIndex, subItem);
                subItem.afterInsert(this);
            } else {
                subItem.beforeInsert(this);
                subItem.setOwner(this);
                this.items.add(subItem);
                subItem.afterInsert(this);
            }
            this.setChildZD(subItem);
        }
    }

    /**
     * 子项继承当前节点的ZD标记（仅限清单计算类型的顶层项）
     * @param subItem
     */
    private void setChildZD(BaseItem subItem) {
        // The ZD flag is only passed down for items of the listing calculation type checked by
        // CostItemUtil.
        if (!CostItemUtil.isSListingCalcType(subItem)) {
            return;
        }
        // Captions below level 0 keep their own ZD flag; only top-level captions take the
        // parent's.
        if (subItem instanceof Caption && ((Caption) subItem).getLevel() != 0) {
            return;
        }
        if (subItem instanceof UnitProject || subItem instanceof SpecListing || subItem instanceof GrpListing
                || subItem instanceof StepCost || subItem instanceof Caption) {
            // Copies the parent's "SL"/"isZD" value, which reads as false when the parent has
            // none.
            subItem.setZD(this.isZDItem());
        }
    }

    public void delete(int index) {
        // An index out of range or a childless item is ignored without an exception.
        if (this.items != null && index >= 0 && index < this.items.size()) {
            BaseItem delItem = this.getItem(index);
            // The removed item's subtree is notified before its owner link is cleared.
            delItem.beforeDelete(this);
            delItem.setOwner(null);
            this.items.remove(index);
            if (this.items.size() == 0) {
                this.items = null;
            }
        }
    }

    public int delete(BaseItem subItem) {
        // Returns the index the child had before removal, or -1 if it was not found or there are
        // no children.
        int result = -1;
        if (this.items != null) {
            result = this.indexOf(subItem);
            if (result >= 0) {
                subItem.beforeDelete(this);
                subItem.setOwner(null);
                this.items.remove(subItem);
            }
            // Also nulls an empty list even when nothing was removed, keeping the rule that the
            // list is null or non-empty.
            if (this.items.size() == 0) {
                this.items = null;
            }
        }
        return result;
    }

    public boolean move(int curIndex, int toIndex) {
        if (this.items != null) {
            if (curIndex >= 0 && curIndex < this.items.size() && toIndex >= 0 && toIndex < this.items.size()) {
                BaseItem item = this.items.remove(curIndex);
                // After the removal the list is one shorter, so a target at the old last position
                // is appended; e.g. [A,B,C] with move(0,2) gives [B,C] and then [B,C,A].
                if (toIndex < this.items.size()) {
                    this.items.add(toIndex, item);
                } else {
                    this.items.add(item);
                }
                return true;
            }
        }
        return false;
    }

    public void clear() {
        if (this.items != null) {
            // Walks from the end so that removing by index never shifts elements not yet visited.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                this.items.get(i).beforeDelete(this);
                this.items.get(i).setOwner(null);
                this.items.remove(i);
            }
            this.items = null;
        }
    }

    public int subSize() {
        return this.items == null ? 0 : this.items.size();
    }

    public int indexOf(BaseItem subItem) {
        return this.items == null ? -1 : this.items.indexOf(subItem);
    }

    public BaseItem getItem(int index) {
        BaseItem result = null;
        // Out-of-range indexes yield null rather than throwing.
        if (this.items != null && index >= 0 && index < this.items.size()) {
            result = this.items.get(index);
        }
        return result;
    }

    public List<BaseItem> getChildren() {
        // Returns the live list, not a copy, and null when there are no children.
        return this.items;
    }

    public List<BaseItem> getRelatedChildren() {
        return this.items;
    }

    /**
     * Empty hook for subclasses, called on the child before it is attached.
     */
    public void beforeInsert(BaseItem sender) {
    }

    /**
     * Empty hook for subclasses, called on the child once it is in the list and has its owner.
     */
    public void afterInsert(BaseItem sender) {
    }

    public void beforeDelete(BaseItem sender) {
        // A leaf has nothing further to notify.
        if (this.items == null) {
            return;
        }
        List<BaseItem> childrenTemp = this.getChildren();
        // Passes the notification down the whole subtree depth first, with each level as the
        // sender.
        for (BaseItem item : childrenTemp) {
            item.beforeDelete(this);
        }
    }

    /**
     * 获取对应klass下的所有childs包括层级间结构
     * @param klasses
     * @return
     */
    public List<BaseItem> getChildItemByClass(Class<?>... klasses) {
        if (klasses == null || klasses.length == 0) {
            // With no types given, the direct child list itself is returned instead of a subtree
            // search.
            return this.items;
        }
        return this.getChildItemByClass(this, klasses);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getChildrenByClass(Class<T> klass) {
        List<T> resultList = new ArrayList<>();
        if (klass == null) {
            return resultList;
        }
        Class<?>[] klasses = {klass};
        // The same type serves as both the type to collect and the end type, so the search does
        // not descend below a match; a match nested inside another match is not returned.
        List<BaseItem> listTemp = this.getChildItemByClass(klasses, klasses);
        if (CollectionUtil.isEmpty(listTemp)) {
            return resultList;
        }
        for (BaseItem item: listTemp) {
            if (klass.isInstance(item)) {
                resultList.add((T) item);
            }
        }
        return resultList;
    }

    public <E, T extends E> List<E> getChildrenByClassNCast(Class<T> klass) {
        List<E> resultList = new ArrayList<>();
        if (klass == null) {
            return resultList;
        }
        Class<?>[] klasses = {klass};
        List<BaseItem> listTemp = this.getChildItemByClass(klasses, klasses);
        if (CollectionUtil.isEmpty(listTemp)) {
            return resultList;
        }
        for (BaseItem item: listTemp) {
            if (klass.isInstance(item)) {
                // Unchecked cast to the caller's element type E, which the bound makes a supertype
                // of the class checked.
                resultList.add((E) item);
            }
        }
        return resultList;
    }

    /**
     * 获取对应klass下的所有childs包括层级间结构
     * @param klasses 要导出的类型
     * @param endKlasses 终止的类型
     * @return
     */
    public List<BaseItem> getChildItemByClass(Class<?>[] klasses, Class<?>[] endKlasses) {
        if (klasses == null || klasses.length == 0) {
            return this.items;
        }
        // With no end types, the search covers the whole subtree.
        if (endKlasses == null || endKlasses.length == 0) {
            return this.getChildItemByClass(this, klasses);
        } else {
            return this.getChildItemByClass(this, klasses, endKlasses);
        }
    }

    /**
     * 获取对应klass下的所有childs包括层级间结构
     *
     * @param klasses
     * @return
     */
    private List<BaseItem> getChildItemByClass(BaseItem fatherItem, Class<?>[] klasses) {
        // A leaf yields an empty list, so callers can always addAll the result.
        List<BaseItem> children = fatherItem.getChildren();
        if (children == null) {
            return new ArrayList<BaseItem>();
        }
        List<BaseItem> result = new ArrayList<>();
        for (BaseItem item : children) {
            // A match is collected and its children are still searched, so nested matches are all
            // returned in depth-first order.
            if (this.isNeedClass(item, klasses)) {
                result.add(item);
            }
            if (item.subSize() > 0) {
                result.addAll(item.getChildItemByClass(klasses));
            }
        }
        return result;
    }

    /**
     * 判断 item是否处于依期望的结束类型
     *
     * @param item
     * @param ends
     * @return
     */
    private boolean isEnd(BaseItem item, Class<?>[] ends) {
        // An item stops the descent when it matches an end type or has no children; e.g. with end
        // type X, a non-X item with two children is searched further, while an X item is not.
        if (this.isNeedClass(item, ends)) {
            return true;
        } else {
            if (item.subSize() >= 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 获取对应klass下的所有childs包括层级间结构
     * @param fatherItem
     * @param klasses 要导出的类型
     * @param endKlasses 终止的类型
     * @return
     */
    private List<BaseItem> getChildItemByClass(BaseItem fatherItem, Class<?>[] klasses, Class<?>[] endKlasses) {
        List<BaseItem> children = fatherItem.getChildren();
        if (children == null) {
            // Returns null here, unlike the two-type variant; recursion only reaches items with
            // children, because isEnd stops at leaves.
            return null;
        }
        List<BaseItem> result = new ArrayList<>();
        for (BaseItem item : children) {
            // The collect check runs before the end check, so an item of an end type can itself
            // still be collected.
            if (this.isNeedClass(item, klasses)) {
                result.add(item);
            }
            if (this.isEnd(item, endKlasses)) {
                continue;
            }
            // Below a child that is not terminal, the search recurses with the same end types.
            result.addAll(item.getChildItemByClass(klasses, endKlasses));
        }
        return result;
    }

    private boolean isNeedClass(BaseItem item, Class<?>[] klasses) {
        // Matches on instanceof semantics, so subclasses of a listed type also count.
        for (Class<?> klass : klasses) {
            if (klass.isInstance(item)) {
                return true;
            }
        }
        return false;
    }

    public BaseItem getOwnerItemByClass(Class<?> targetOwnerClass) {
        if (targetOwnerClass == null) {
            return null;
        }
        // The item itself is tested first, so an item of the requested type returns itself rather
        // than an ancestor.
        if (targetOwnerClass.isInstance(this)) {
            return this;
        }
        IBaseItem closeParent = this;
        // Climbs toward the root and returns the nearest ancestor of the type, or null if the root
        // is reached without a match.
        while (closeParent.getOwner() != null) {
            closeParent = closeParent.getOwner();
            if (targetOwnerClass.isInstance(closeParent)) {
                return (BaseItem) closeParent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOwnerByClass(Class<T> klass) {
        BaseItem result = this.getOwnerItemByClass(klass);
        return result == null ? null : (T) result;
    }

    @Override
    public BaseItem clone() throws CloneNotSupportedException {
        // Object.clone copies every field, including owner and the items reference, so both are
        // replaced below.
        BaseItem result = (BaseItem) super.clone();
        // Copies start unselected whatever the source's state.
        result.setSelected(false);
        if (this.extendProps != null) {
            result.extendProps = JSONObjectUtil.deepClone(this.extendProps);
        }
        // 断开父子关系
        result.setOwner(null);

        // Children are cloned recursively into a new list; each child's clone comes back with a
        // null owner and is not set to point at the new parent, and an empty list is copied as a
        // new empty list.
        if (this.items != null) {
            result.items = new ArrayList<>();
            if (!this.items.isEmpty()) {
                for (BaseItem item : this.items) {
                    result.items.add(item.clone());
                }
            }
        }
        return result;
    }

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 获取对应的类型的子项数量
     *
     * @param klass
     * @return
     */
    public int getChildItemCount(Class<?> klass) {
        List<BaseItem> children = this.getChildren();
        return this.getChildItemCount(children, klass);
    }

    /**
     * Counts the items of the type at the highest level; below a matching item nothing is counted,
     * while a non-matching item is searched in turn.
     */
    private int getChildItemCount(List<BaseItem> items, Class<?> klass) {
        if (CollectionUtil.isEmpty(items)) {
            return 0;
        }

        int result = 0;
        BaseItem item = null;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (klass.isInstance(item)) {
                result++;
            } else {
                // Recursion on a leaf's null child list returns 0 through the empty check.
                result += this.getChildItemCount(item.getChildren(), klass);
            }
        }
        return result;
    }

    public JSONObject getExtendProp(String propKey) {
        if (extendProps == null) {
            return null;
        }
        // Returns the group object itself, so changes to it affect this item directly.
        return extendProps.getJSONObject(propKey);
    }

    /**
     * 用于扩展操作
     *
     * @param extendProp
     */
    public void setExtendProp(JSONObject extendProp, String propKey) {
        if (extendProps == null) {
            // The container is created on the first write, so reads before any write return null.
            extendProps = new JSONObject();
        }
        extendProps.put(propKey, extendProp);
    }

    public JSONObject getExtendProps() {
        return extendProps;
    }

    public void setExtendProps(JSONObject extendProps) {
        this.extendProps = extendProps;
    }

    public boolean isZDItem() {
        JSONObject extendProp = this.getExtendProp("SL");
        if (extendProp == null) {
            return false;
        }
        if(extendProp.containsKey("isZD")) {
            // A group without the key reads as false, as does an item with no "SL" group.
            return extendProp.getBoolean("isZD");
        }
        return false;
    }

    public void setZD(boolean isZD) {
        JSONObject extendProp = this.getExtendProp("SL");
        if (extendProp == null) {
            // An existing group is changed in place; a new one is stored under "SL" by the
            // following call.
            extendProp = new JSONObject();
        }
        extendProp.put("isZD", isZD);
        this.setExtendProp(extendProp, "SL");
    }

    public String getXMNR() {
        // Reads from the "SL" group and returns an empty string when the group or key is missing.
        return this.getEnterpriseAttr("SL", "XMNR");
    }

    public void setXMNR(String xmnr) {
        this.setEnterpriseAttr("SL", "XMNR", xmnr);
    }

    public String getExtendPropValue(String key) {
        return this.getEnterpriseAttr("SL", key);
    }

    public void setExtendPropValue(String key, String value) {
        this.setEnterpriseAttr("SL", key, value);
    }

    public boolean isEnterpriseData() {
        JSONObject extendProp = this.getExtendProp("ENTERPRISE_KEY");
        if (extendProp == null) {
            return false;
        }
        if(extendProp.containsKey("IS_ENTERPRISE")) {
            return extendProp.getBoolean("IS_ENTERPRISE");
        }
        return false;
    }

    public void setEnterpriseData(boolean isEnterprise) {
        JSONObject extendProp = this.getExtendProp("ENTERPRISE_KEY");
        if (extendProp == null) {
            extendProp = new JSONObject();
        }
        extendProp.put("IS_ENTERPRISE", isEnterprise);
        this.setExtendProp(extendProp, "ENTERPRISE_KEY");
        // Turning the enterprise flag off also sets ENTERPRISE_TYPE to null in the same group.
        if (!isEnterprise) {
            setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_TYPE", null);
        }
    }

    public String getEnterpriseAttr(String parentKey, String key) {
        JSONObject extendProp = this.getExtendProp(parentKey);
        if (extendProp == null) {
            // A missing group or key both give an empty string rather than null.
            return "";
        }
        if(extendProp.containsKey(key)) {
            return extendProp.getString(key);
        }
        return "";
    }

    public void setEnterpriseAttr(String parentKey,String key, String value) {
        JSONObject extendProp = this.getExtendProp(parentKey);
        if (extendProp == null) {
            extendProp = new JSONObject();
        }
        // Adds the key or overwrites it in the group, creating the group first when it does not
        // exist.
        extendProp.put(key, value);
        this.setExtendProp(extendProp, parentKey);
    }
}
