/*
 * Builds a tree of named report entries in which each node keeps an ordered child list and a back
 * link to its parent. Adding or replacing a child through this class sets that link, while removal
 * leaves the removed node's link unchanged. Lookups cover one level (getChildrenByName) or the
 * whole subtree by exact class (getItems, getChildrenByClass), and clone or deepclone copy a node
 * alone or with its descendants.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportData implements Cloneable {
	protected String name;

	protected String remark;

	protected boolean checked;

	private String belong;

	/**
	 * May be null after setItemList(null); size and addItem recreate it through iniItemsList, and
	 * index and remove check for null first.
	 */
	protected List<ReportData> itemList;

	/**
	 * Marked transient, so default Java serialization skips the back link and a restored node
	 * starts with a null parent.
	 */
	protected transient ReportData parent;

	/**
	 * @return the belong
	 */
	public String getBelong() {
		return this.belong;
	}

	/**
	 * @param belong
	 *            the belong to set
	 */
	public void setBelong(String belong) {
		this.belong = belong;
	}

	public ReportData() {
		this.itemList = new ArrayList<ReportData>();
	}

	public ReportData(String name) {
		this.name = name;
		this.itemList = new ArrayList<ReportData>();
	}

	/**
	 * Returns -1 when the list is null or the child is absent; list equality decides, so the first
	 * equal entry is found.
	 */
	public int index(ReportData childItem) {
		if (this.itemList == null) {
			return -1;
		}
		return this.itemList.indexOf(childItem);
	}

	public int size() {
		iniItemsList();
		return this.itemList.size();
	}

	/**
	 * Searches direct children only and returns the first with an equal name; a blank name never
	 * matches.
	 */
	public ReportData getChildrenByName(String name) {
		if (CollectionUtil.isEmpty(this.itemList)) {
			return null;
		}
		if (StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		for (ReportData item : this.itemList) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Searches the whole subtree but matches classes exactly, so subclasses of findCls are never
	 * returned; the first match with an equal name wins.
	 */
	public <T extends ReportData> T getChildrenByClass(Class<T> findCls, String name) {
		if (StringUtil.isStringEmptyOrNull(name) || CollectionUtil.isEmpty(this.itemList)) {
			return null;
		}
		List<T> items = getItems(this, findCls);
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		for (T item : items) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	public void moveUp(ReportData childItem) {
		int index = index(childItem);
		// Covers both the first position and a child not in the list. Example: a child at index 2
		// is removed and reinserted at 1.
		if (index <= 0) {
			return;
		}
		this.itemList.remove(index);
		this.itemList.add(index - 1, childItem);
	}

	public void moveDown(ReportData childItem) {
		int index = index(childItem);
		// Skips a missing child (-1) and the last child; otherwise the child swaps places with its
		// next sibling.
		if (index >= 0 && index != this.itemList.size() - 1) {
			this.itemList.remove(index);
			this.itemList.add(index + 1, childItem);
		} else {
			return;
		}
	}

	@Deprecated
	public void delete() {
		if (this.parent == null) {
			return;
		}
		List<ReportData> children = this.parent.itemList;
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		// Removes this node from its parent's list but keeps its own parent field set.
		children.remove(this);
	}

	public void deleteItem(ReportData data) {
		if (CollectionUtil.isEmpty(this.itemList) || data == null) {
			return;
		}
		this.itemList.remove(data);
	}

	public void remove(ReportItem item) {
		if (item == null || this.itemList == null) {
			return;
		}
		this.itemList.remove(item);
	}

	public void replaceItem(int index, ReportData newData) {
		// An index past the end reaches List.remove, which throws IndexOutOfBoundsException; the
		// replaced node keeps its parent link while newData is adopted.
		if (index < 0 || CollectionUtil.isEmpty(this.itemList)) {
			return;
		}
		this.itemList.remove(index);
		this.itemList.add(index, newData);
		newData.setParent(this);
	}

	public void replaceItem(ReportData oldData, ReportData newData) {
		int index = index(oldData);
		replaceItem(index, newData);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return this.remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<ReportData> getItemList() {
		return this.itemList;
	}

	public ReportData getParent() {
		return this.parent;
	}

	public void setParent(ReportData parent) {
		this.parent = parent;
	}

	public ReportData getRoot() {
		ReportData result = this;
		while (result.parent != null) {
			result = result.parent;
		}
		return result;
	}

	@Override
	public ReportData clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares this node's itemList until deepclone
		// replaces it.
		ReportData cloneItem = (ReportData) super.clone();
		cloneItem.setName(this.name);
		cloneItem.setRemark(this.remark);
		cloneItem.setParent(this.parent);
		return cloneItem;
	}

	public ReportData deepclone() throws CloneNotSupportedException {
		ReportData cloneItem = clone();
		// Each child is deep cloned recursively, but the copies keep the parent copied from their
		// source node, not cloneItem.
		cloneItem.setItemList(new ArrayList<ReportData>());
		if (CollectionUtil.isEmpty(this.itemList)) {
			return cloneItem;
		}

		for (ReportData reportData : this.itemList) {
			cloneItem.itemList.add(reportData.deepclone());
		}
		return cloneItem;
	}

	public <T extends ReportData> List<T> getItems(ReportData owner, Class<T> findCls) {
		List<T> result = new ArrayList<T>();
		if (owner == null) {
			return result;
		}

		// The receiver's own class is tested, not owner's, so when it equals findCls the result is
		// just the receiver, whatever owner is passed.
		if (this.getClass() == findCls) {
			result.add((T) this);
			return result;
		}

		List<ReportData> children = owner.getItemList();
		if (CollectionUtil.isEmpty(children)) {
			return result;
		}
		// A matching child is collected without descending into it; other children are searched
		// recursively.
		for (ReportData child : children) {
			if (child.getClass() == findCls) {
				result.add((T) child);
			} else {
				List<T> findItems = getItems(child, findCls);
				if (!CollectionUtil.isEmpty(findItems)) {
					result.addAll(findItems);
				}
			}
		}

		return result;
	}

	public <T extends ReportData> List<T> getItems(ReportData owner, Class<T> findCls, String partname) {
		List<T> result = new ArrayList<T>();
		if (owner == null) {
			return result;
		}

		if (this.getClass() == findCls) {
			result.add((T) this);
			return result;
		}

		List<ReportData> children = owner.getItemList();
		if (CollectionUtil.isEmpty(children)) {
			return result;
		}
		for (ReportData child : children) {
			if (child.getClass() == findCls) {
				// Same walk as above, keeping only matches whose name contains partname.
				if (child.getName().contains(partname)) {
					result.add((T) child);
				}
			} else {
				List<T> findItems = getItems(child, findCls, partname);
				if (!CollectionUtil.isEmpty(findItems)) {
					result.addAll(findItems);
				}
			}
		}

		return result;
	}

	public void clear() {
		this.itemList.clear();
	}

	public boolean isEmpty() {
		return CollectionUtil.isEmpty(itemList);
	}

	public void addItem(ReportData reportData) {
		iniItemsList();
		this.itemList.add(reportData);
		reportData.setParent(this);
	}

	public void addItem(int index, ReportData reportData) {
		iniItemsList();
		// Out-of-range indexes are clamped: with three children, -2 inserts first and 7 appends.
		if (index < 0) {
			index = 0;
		}
		if (index > this.itemList.size()) {
			index = this.itemList.size();
		}
		this.itemList.add(index, reportData);
		reportData.setParent(this);
	}

	public void addItems(List<? extends ReportData> reportDatas) {
		if (CollectionUtil.isEmpty(reportDatas)) {
			return;
		}
		for (ReportData reportData : reportDatas) {
			addItem(reportData);
		}
	}

	protected void iniItemsList() {
		if (this.itemList == null) {
			this.itemList = new ArrayList<ReportData>();
		}
	}

	public void setItemList(List<ReportData> itemList) {
		this.itemList = itemList;
	}

	public boolean hasParent() {
		if (this.parent != null) {
			return true;
		}
		return false;
	}

}
