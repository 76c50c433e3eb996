/*
 * One row of the rename grid. A listing row owns its quota rows through item, and each quota row
 * points back through owner, which setItem fills in. A quota row carries the feature text it was
 * paired with and its proposed name, and checked holds the row's tick state.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 清单修改定额名称数据源
 *
 */
public class QuotaRenameData {
	//是否选中
	private boolean checked = false;
	//父节点
	private QuotaRenameData owner;
	//关联清单项(定额)
	private CostItem costItem;
   //定额新名称
	private String newName;
	//子项
	private List<QuotaRenameData> item;
	//清单工程特征
	private String feature;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * 构造方法
	 *
	 * @param costItem
	 */
	public QuotaRenameData(CostItem costItem) {
		this.costItem = costItem;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	public String getNewName() {
		// Null is returned as "", so callers never receive a null name.
		if(newName == null){
			return "";
		}
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public List<QuotaRenameData> getItem() {
		return item;
	}

	public void setItem(List<QuotaRenameData> item) {
		// A null list is ignored, leaving any earlier children and their owners as they were.
		if(item == null) {
			return;
		}
		this.item = item;
		for (QuotaRenameData quotaRenameData : item){
			//设置父子关系
			quotaRenameData.setOwner(this);
		}
	}

	/**
	 * 数据源中是否含有子数据源
	 *
	 * @return
	 */
	public boolean hasChildren() {
		// False both for a null list and for an empty one.
		return !CollectionUtil.isEmpty(item);
	}

	public void setOwner(QuotaRenameData owner) {
		this.owner = owner;
	}

	public QuotaRenameData getOwner() {
		return owner;
	}

	/**
	 * 数据源中是否有父项
	 *
	 * @return
	 */
	public boolean hasParent() {
		// Only quota rows placed under a listing by setItem have an owner; listing rows are roots.
		if (owner != null){
			return true;
		}
		return false;
	}
}
