/*
 * Implements a tree node that holds a parent link, a child list, expanded and selected flags, a
 * bit-set tag, a remark and a JSON object of extension properties. Children attach through add or
 * insert, which run the beforeInsert and afterInsert hooks around setting the owner and then copy
 * this node's ZD flag to qualifying children. Removal runs beforeDelete down the removed subtree,
 * clears the owner and drops the child list once it empties. Class-filtered searches walk the
 * subtree in pre-order and can stop at given end types. clone deep-copies children and extension
 * properties and rebuilds owner links in the copy.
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
 * Cloneable lets clone start from Object.clone's field copy, which is then repaired for owner,
 * items and extendProps.
 */
public class BaseItem implements IBaseItem, Cloneable {
	//父节点
	private BaseItem owner;
	//所有子节点
	protected List<BaseItem> items;
	//是否展开
	protected boolean expanded;
	//是否选中
	protected boolean selected;
	//标记
	protected int tag;
	protected String tagID;
	//备注
	private String remark;
	//扩展属性
	protected JSONObject extendProps;

	/**
	 * Copies only flags, tag, remark and tagID, never owner or children; this node keeps its own
	 * extendProps when the source has none, and a non-BaseItem source changes nothing.
	 */
	public void assign(IBaseItem src) {
		if (src instanceof BaseItem){
			BaseItem srcData = (BaseItem) src;
			this.expanded = srcData.expanded;
			this.selected = srcData.selected;
			this.tag = srcData.tag;
			this.remark = srcData.remark;
			this.tagID = srcData.tagID;

			if(srcData.extendProps != null) {
				this.extendProps = JSONObjectUtil.deepClone(srcData.extendProps);
			}
		}
	}

	/** 获得根节点
	 * @return
	 */
	public IBaseItem getRoot() {
		BaseItem result = this;
		while(result.owner != null){
			result = result.owner;
		}
		return result;
	}

	/**
	 * 设置owner节点
	 *
	 * @param anOwner
	 */
	public void setOwner(IBaseItem anOwner) {
		// A null owner detaches the node; a non-BaseItem owner throws instead of being stored.
		if(anOwner != null){
			if(anOwner instanceof BaseItem){
				this.owner = (BaseItem)anOwner;
			} else {
				throw new RuntimeException("owner不是BaseItem.");
			}
		} else {
			this.owner = null;
		}
	}

	/** owner节点
	 * @return
	 */
	@Override
	public IBaseItem getOwner(){
		return owner;
	}

	/** 是否展开
	 * @return
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/** 展开节点
	 * @param recurse true 递归展开下级
	 */
	public void expand(boolean recurse) {
		this.expanded = true;
		// Passing recurse down expands the whole subtree, parents before children.
		if(recurse && items != null) {
			for(BaseItem item:items){
				item.expand(recurse);
			}
		}
	}

	/** 折叠节点
	 * @param recurse true 递归折叠下级
	 */
	public void collapse(boolean recurse) {
		this.expanded = false;
		if(recurse && items != null) {
			for(BaseItem item:items){
				item.collapse(recurse);
			}
		}
	}

	/** 是否存在子节点
	 * @return
	 */
	public boolean hasChildren() {
		if(items != null && items.size() > 0){
			return true;
		} else {
			return false;
		}
	}

	/** 是否存在关联的子节点
	 * @return
	 */
	public boolean hasRelatedChildren() {
		// Goes through getRelatedChildren, so a subclass overriding that method changes this
		// answer too.
		return !CollectionUtil.isEmpty(getRelatedChildren());
	}

	/**  是否选中
	 * @return
	 */
	public boolean isSelected() {
		return selected;
	}

	/**  设置选中
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** tag
	 * @return
	 */
	public int getTag() {
		return tag;
	}

	/** 设置tag
	 * @param tag
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/** 新增tag
	 * @param tag
	 */
	public void addTag(int tag){
		this.tag = this.tag | tag;
	}

	/** 移除tag
	 * @param tag
	 */
	public void removeTag(int tag) {
		this.tag = this.tag & ~tag;
	}

	/**添加子节点
	 * @param subItem
	 */
	public void add(BaseItem subItem) {
		// beforeInsert runs before the node is in the list or owned, while afterInsert sees both;
		// a null child throws here, unlike insert.
		if(subItem != null){
			if(this.items == null){
				this.items = new ArrayList<BaseItem>();
			}
			subItem.beforeInsert(this);
			this.items.add(subItem);
			subItem.setOwner(this);
			subItem.afterInsert(this);
			setChildZD(subItem);
		} else {
			throw new RuntimeException("传入的BaseItem为空.");
		}
	}

	/**添加子节点到集合选择位置
	 * @param index    位置
	 * @param subItem
	 */
	public void insert(int index, BaseItem subItem) {
		if(subItem != null){
			if(this.items == null){
				this.items = new ArrayList<>();
			}
			// An index outside 0..size appends instead of throwing: with 3 children, index -1 or 5
			// appends, and index 3 also lands at the end through add(index, item).
			if(index < 0 || index > items.size()){
				subItem.beforeInsert(this);
				subItem.setOwner(this);
				this.items.add(subItem);
				subItem.afterInsert(this);
			} else {
				subItem.beforeInsert(this);
				subItem.setOwner(this);
				this.items.add(index, subItem);
				subItem.afterInsert(this);
			}
			// Runs last so the child is fully attached before its "SL" props are written.
			setChildZD(subItem);
		}
	}

	/**
	 * 子项继承当前节点的ZD标记（仅限清单计算类型的顶层项）
	 *
	 * @param subItem
	 */
	private void setChildZD(BaseItem subItem) {
		// Only listing-calc items qualify, captions only at level 0, and only the five listed
		// types receive this node's ZD value via setZD.
		if (!CostItemUtil.isSListingCalcType(subItem)) {
			return;
		}
		if (subItem instanceof Caption) {
			final Caption caption = (Caption) subItem;
			if (caption.getLevel() != 0) {
				return;
			}
		}
		if (subItem instanceof UnitProject || subItem instanceof SpecListing || subItem instanceof GrpListing
			|| subItem instanceof StepCost || subItem instanceof Caption) {
			subItem.setZD(isZDItem());
		}
	}

	/**删除指定位置 item
	 * @param index 位置
	 */
	public void delete(int index){
		// Out-of-range indexes are ignored; beforeDelete runs while the child is still in the list
		// and still owned.
		if(items != null && index >= 0 && index < items.size()){
			BaseItem item = getItem(index);
			item.beforeDelete(this);
			item.setOwner(null);
			items.remove(index);
			// Nulling the emptied list keeps subSize and hasChildren at zero without a stale empty
			// list.
			if(items.size() == 0){
				items = null;
			}
		}
	}

	/** 删除指定 item
	 * @param subItem 子项
	 * @return
	 */
	public int delete(BaseItem subItem){
		// Returns the child's former index, or -1 when absent; indexOf and remove both match by
		// equals, so they find the same first element.
		int result = -1;
		if(items != null){
			result = indexOf(subItem);
			if(result >= 0){
				subItem.beforeDelete(this);
				subItem.setOwner(null);
				items.remove(subItem);
			}
			if(items.size() == 0){
				items = null;
			}
		}
		return result;
	}

	/**移动
	 * @param curIndex 取得位置
	 * @param newIndex	替换位置
	 * @return
	 */
	public boolean move(int curIndex, int newIndex) {
		// Both indexes must be valid in the current list; after the remove the list is one
		// shorter, so with 4 children move(1, 3) appends the item and it ends at index 3.
		if(items != null && (curIndex >= 0 && curIndex < items.size())
				&& (newIndex >= 0 && newIndex < items.size())){
			BaseItem item = items.remove(curIndex);
			if(newIndex < items.size()){
				items.add(newIndex, item);
			} else {
				items.add(item);
			}
			return true;
		}

		return false;
	}

	/**
	 *  清空
	 */
	public void clear() {
		if(items != null){
			// Walking from the end keeps remove(i) from shifting children not yet visited.
			for(int i = items.size() - 1; i >= 0; i--){
				items.get(i).beforeDelete(this);
				items.get(i).setOwner(null);
				items.remove(i);
			}
			items = null;
		}
	}

	//本级子对象集合数量
	public int subSize() {
		return (items == null ? 0 : items.size());
	}

	//返回子对象索引
	public int indexOf(BaseItem subItem){
		return (items == null ? -1 : items.indexOf(subItem));
	}

	//返回子对象
	public BaseItem getItem(int index) {
		BaseItem item = null;
		// Returns null rather than throwing for an out-of-range index or no children.
		if(items != null && (index >= 0 && index < items.size())){
			item = items.get(index);
		}

		return item;
	}

	/**
	 * 返回子对象数组
	 * @return
	 */
	public List<BaseItem> getChildren() {
		return items;
	}

	/**
	 * 返回关联子对象数组
	 * @return
	 */
	public List<BaseItem> getRelatedChildren() {
		// Returns the live list, not a copy, so edits through it bypass the insert and delete
		// hooks.
		return items;
	}

	/** 插入前执行
	 * @param sender 传入一般是 Item 的owner
	 */
	public void beforeInsert(BaseItem sender) {
	}

	/** 插入后执行
	 * @param sender 传入一般是 Item 的owner
	 */
	public void afterInsert(BaseItem sender) {
	}

	/** 删除前执行
	 * @param sender 传入一般是 Item 的owner
	 */
	public void beforeDelete(BaseItem sender) {
		// Recurses depth-first so each descendant's hook runs with its direct parent as sender.
		if(items == null) {
			return ;
		}
		for (BaseItem item : this.getChildren()) {
			item.beforeDelete(this);
		}
	}

	/**目标节点下对应类的所有子节点
	 * @param types
	 * @return
	 */
	public List<BaseItem> getChildItemByClass(Class<?>[] types) {
		// Empty or null types return the live child list, possibly null, instead of a filtered
		// copy.
		if(types == null || types.length == 0){
			return items;
		} else {
			return getChildItemByClass(this, types);
		}
	}

	/**目标节点下对应类的子节点集合
	 * @param type
	 * @return
	 */
	public <T> List<T> getChildrenByClass(final Class<T> type) {
		final List<T> list = new ArrayList<>();
		// A null type yields an empty list rather than null.
		if (type == null) {
			return list;
		}
		final Class<?>[] types = new Class<?>[]{type};
		// Passing the type as both match and end type stops descent at each match, so a matching
		// node's own descendants are left out.
		final List<BaseItem> items = getChildItemByClass(types, types);
		if (CollectionUtil.isEmpty(items)) {
			return list;
		}
		for (final BaseItem item : items) {
			// The isInstance check makes the unchecked cast hold for every added element.
			if (type.isInstance(item)) {
				list.add((T) item);
			}
		}
		return list;
	}

	/** 获取目标节点下符合类的所有子节点
	 * @param types
	 * @param endTypes 结束类
	 * @return
	 */
	public List<BaseItem> getChildItemByClass(Class<?>[] types, Class<?>[] endTypes) {
		if(types == null || types.length == 0){
			return items;
		}

		// Without end types the search descends into every child that has children.
		if(endTypes == null || endTypes.length == 0){
			return getChildItemByClass(this, types);
		} else{
			return getChildItemByClass(this, types, endTypes);
		}
	}

	/**
	 * 获取目标节点下符合类的所有子节点
	 *
	 * @param parent
	 * @param types
	 * @return
	 */
	private List<BaseItem> getChildItemByClass(BaseItem parent, Class<?>[] types) {
		// Pre-order: each match is added before its descendants, and matching nodes are still
		// searched below; no children yields an empty list.
		List<BaseItem> items;

		items = parent.getChildren();

		if(items != null){
			List<BaseItem> result = new ArrayList<BaseItem>();
			for(BaseItem item:items){
				if(isNeedClass(item, types)){
					result.add(item);
				}

				if(item.subSize() > 0){
					result.addAll(item.getChildItemByClass(types));
				}
			}

			return result;
		} else {
			return new ArrayList<BaseItem>();
		}
	}

	private boolean isEnd(BaseItem item, Class<?>[] endTypes){
		// Stops at end-type nodes and at leaves, which also keeps the null return of the
		// three-argument search from reaching addAll.
		if(isNeedClass(item, endTypes) || item.subSize() < 1){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取目标节点下符合类的所有子节点
	 *
	 * @param parent
	 * @param types    匹配的类
	 * @param endType  结束类
	 * @return
	 */
	private List<BaseItem> getChildItemByClass(BaseItem parent, Class<?>[] types, Class<?>[] endType) {
		// Same order as the two-argument search but no descent into end-type nodes; a parent
		// without children yields null here, not an empty list.
		List<BaseItem> items;

		items = parent.getChildren();

		if(items != null){
			List<BaseItem> result = new ArrayList<BaseItem>();
			for(BaseItem item:items){
				if(isNeedClass(item, types)){
					result.add(item);
				}

				if(!isEnd(item, endType)){
					result.addAll(item.getChildItemByClass(types, endType));
				}
			}

			return result;
		} else {
			return null;
		}
	}

	/**判定 item 类对应 类
	 * @param item
	 * @param types
	 * @return 是否为对应类
	 */
	private boolean isNeedClass(BaseItem item, Class<?>[] types){
		// isInstance also matches subclasses and implementors, and any one type in the array
		// suffices.
		for (Class<?> type : types) {
			if (type.isInstance(item)) {
				return true;
			}
		}
		return false;
	}

	/** 获取指定类的owner节点
	 * @param cls
	 * @return
	 */
	public BaseItem getOwnerItemByClass(Class<?> cls) {

		if(cls == null){
			return null;
		}

		// The node itself counts before any owner is checked.
		if (cls.isInstance(this)) {
			return this;
		}

		IBaseItem item = this;
		// Climbs one owner at a time and returns null on reaching the root without a match.
		do {
			if (item.getOwner() == null) {
				return null;
			}
			item = item.getOwner();
		} while (!cls.isInstance(item));
		return (BaseItem) item;
	}

	public <T> T getOwnerByClass(final Class<T> type) {
		final BaseItem parent = getOwnerItemByClass(type);
		return parent == null ? null : (T) parent;
	}

	@Override
	public BaseItem clone() throws CloneNotSupportedException
	{
		// The field copy shares items and extendProps with this node, so both are replaced below.
		BaseItem baseItem = (BaseItem) super.clone();
		baseItem.setSelected(false);// 重设选择
		if(this.extendProps != null) {
			baseItem.extendProps = JSONObjectUtil.deepClone(this.extendProps);
		}
		// 注意clone() 会浅复制，需要重置 owner
		baseItem.setOwner(null);

		// 深复制
		if (this.items != null) {
			// A null child list stays null in the copy, while an empty one becomes a new empty
			// list.
			baseItem.items = new ArrayList<>();
			if (!this.items.isEmpty()) {
				for (BaseItem item : this.items) {
					// Each child clone clears its own owner and is then re-owned by the copy.
					BaseItem child = item.clone();
					// Re-owning each cloned child rebuilds the parent links inside the copied
					// subtree.
					child.setOwner(baseItem);
					baseItem.items.add(child);
				}
			}
		}
		final JSONObject extendProps = baseItem.getExtendProps();
		if (extendProps != null) {
			// Removing the key after the deep clone affects only the copy.
			extendProps.remove("PPROGRESS_SETTLEMENT");
		}
		return baseItem;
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
	 * 获取子项数量
	 *
	 * @param klass
	 * @return
	 */
	public int getChildItemCount(final Class<?> klass) {
		// Counts a matching child once and does not look inside it: a match with two matching
		// grandchildren counts 1.
		return getChildItemCount(getChildren(), klass);
	}

	/**
	 * 递归获取子项中，符合的数量
	 *
	 * @param items
	 * @param klass
	 * @return
	 */
	private int getChildItemCount(final List<BaseItem> items, final Class<?> klass) {
		if (CollectionUtil.isEmpty(items)) {
			return 0;
		}
		int result = 0;
		for (int index = 0; index < items.size(); index++) {
			final BaseItem item = items.get(index);
			if (klass.isInstance(item)) {
				result++;
			} else {
				result += getChildItemCount(item.getChildren(), klass);
			}
		}
		return result;
	}

	/**
	 * 获取指定 key 的扩展属性值
	 *
	 * @param extendKey
	 * @return
	 */
	public JSONObject getExtendProp(String extendKey) {
		if (extendProps == null) {
			return null;
		}

		// Returns the stored nested object itself, so edits to it change this node.
		return extendProps.getJSONObject(extendKey);
	}

	/**
	 * 设置指定扩展属性key
	 *
	 * @param extend
	 * @param extendKey
	 */
	public void setExtendProp(JSONObject extend, String extendKey) {
		if (extendProps == null) {
			extendProps = new JSONObject();
		}

		// Replaces any value already stored under the key.
		extendProps.put(extendKey, extend);
	}

	public JSONObject getExtendProps() {
		return extendProps;
	}

	public void setExtendProps(JSONObject extendProps) {
		this.extendProps = extendProps;
	}


	/**
	 * 是否为ZD项
	 * @see #setChildZD
	 */
	public boolean isZDItem() {
		final JSONObject extendProp = getExtendProp("SL");
		if (extendProp != null && extendProp.containsKey("isZD")) {
			// A missing "SL" object or missing "isZD" key reads as false.
			return extendProp.getBoolean("isZD");
		}
		return false;
	}

	/**
	 * 设置是否为ZD项
	 */
	public void setZD(final boolean siZD) {
		// Edits the existing "SL" object in place when present; re-putting it also creates
		// extendProps when absent.
		JSONObject extendProp = getExtendProp("SL");
		if (extendProp == null) {
			extendProp = new JSONObject();
		}
		extendProp.put("isZD", siZD);
		setExtendProp(extendProp, "SL");
	}

	/**
	 * 项目内容
	 */
	public String getXMNR() {
		// Returns "" instead of null when no content is stored.
		return getEnterpriseAttr("SL", "XMNR");
	}

	public void setXMNR(String xmnr) {
		setEnterpriseAttr("SL", "XMNR", xmnr);
	}

	public String getExtendPropValue(String key) {
		return getEnterpriseAttr("SL", key);
	}

	public void setExtendPropValue(String key, String value) {
		setEnterpriseAttr("SL", key, value);
	}


	/**
	 * 是否为企业标准的项
	 */
	public boolean isEnterpriseData() {
		final JSONObject extendProp = getExtendProp("ENTERPRISE_KEY");
		if (extendProp != null && extendProp.containsKey("IS_ENTERPRISE")) {
			// Missing wrapper or key reads as false, as in isZDItem.
			return extendProp.getBoolean("IS_ENTERPRISE");
		}
		return false;
	}

	/**
	 * 设置是否为企业标准的项
	 */
	public void setEnterpriseData(final boolean isEnterprise) {
		JSONObject extendProp = getExtendProp("ENTERPRISE_KEY");
		if (extendProp == null) {
			extendProp = new JSONObject();
		}
		extendProp.put("IS_ENTERPRISE", isEnterprise);
		setExtendProp(extendProp, "ENTERPRISE_KEY");
	}

	/**
	 * 获取企业标准项的属性
	 */
	public String getEnterpriseAttr(final String wrapperKey, final String key) {
		final JSONObject extendProp = getExtendProp(wrapperKey);
		// Returns "" when either the wrapper object or the key is missing.
		if (extendProp != null && extendProp.containsKey(key)) {
			return extendProp.getString(key);
		}
		return "";
	}

	/**
	 * 设置企业标准项的属性
	 */
	public void setEnterpriseAttr(final String wrapperKey, final String key, final String value) {
		JSONObject extendProp = getExtendProp(wrapperKey);
		if (extendProp == null) {
			extendProp = new JSONObject();
		}
		// Other keys in the same wrapper object are kept; only this key is overwritten.
		extendProp.put(key, value);
		setExtendProp(extendProp, wrapperKey);
	}

}
