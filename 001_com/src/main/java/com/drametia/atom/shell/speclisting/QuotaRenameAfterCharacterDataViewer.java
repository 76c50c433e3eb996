/*
 * Maps grid fields to QuotaRenameData rows and keeps tick states consistent across the two-level
 * tree of listings and quotas. Each tick change goes through setDataChecked: it pushes the state
 * down to the direct children, recomputes the parent, and records ticked quota rows in the list
 * supplied by setCheckedItems. Typing a quota's new name ticks or unticks it depending on whether
 * the text is empty. setCheckedItems must run before any tick change, because collectCheckedItems
 * uses that list directly.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 清单特征作为定额名称的dataviewer
 *
 */
public class QuotaRenameAfterCharacterDataViewer extends EasyDataViewer {
	//选定定额
	private List<QuotaRenameData> checkedItems;

	@Override
	public Object getFieldValue(Object obj, String field) {
		if(field == null || "".equals(field)){
			return null;
		}
		if (!(obj instanceof QuotaRenameData)){
			return null;
		}
		QuotaRenameData data = (QuotaRenameData)obj;
		// Field names are compared ignoring case; any field not matched here goes to the
		// superclass.
		if("checked".equalsIgnoreCase(field)) {
			return data.isChecked();
		} else if("name".equalsIgnoreCase(field)) {
			return data.getCostItem().getDispName();
		} else if("code".equalsIgnoreCase(field)) {
			return data.getCostItem().getDispCode();
		} else if("newName".equalsIgnoreCase(field) && (data.getCostItem() instanceof Quota)) {
			return data.getNewName();
		}
		return super.getFieldValue(obj, field);
	}

	@Override
	public RefreshType setFieldValue(Object obj, String field, Object newValue) {
		if (!(obj instanceof  QuotaRenameData)){
			return RefreshType.NONE;
		}
		QuotaRenameData data = (QuotaRenameData)obj;
		//是否选中状态的设置
		if("checked".equalsIgnoreCase(field) && (newValue instanceof Boolean)) {
			return setDataChecked(data, (Boolean) newValue);
		}

		//定额新名称设置
		if ("newName".equalsIgnoreCase(field)){
			// An edit on a listing row is not stored; the table is only refreshed.
			if (data.getCostItem() instanceof Listing){
				return RefreshType.TABLE;
			} else if (data.getCostItem() instanceof Quota){
				// A null value is tested first, because String.valueOf would turn it into the
				// text "null", which is not empty.
				if (newValue == null || StringUtil.isStringEmptyOrNull(String.valueOf(newValue))){
					// Example: clearing a quota's name unticks it and its listing. Entering "Pile"
					// ticks it, and ticks the listing as well if every sibling quota is already
					// ticked.
					setDataChecked(data, false);
				} else {
					setDataChecked(data, true);
				}
			} else {
				return super.setFieldValue(obj, field, newValue);
			}
		}
		// For quota rows the value still reaches the superclass after the tick update.
		return super.setFieldValue(obj, field, newValue);
	}

	/**
	 * 选中变更
	 *
	 * @param data
	 * @param checked
	 * @return
	 */
	private RefreshType setDataChecked(QuotaRenameData data, boolean checked) {
		//当前节点的选中状态变更及其子项选中状态变更
		setChildrenChecked(data, checked);
		// Children are updated before the parent so that setParentSelect sees their new states.
		setParentCheckecd(data, checked);
		return RefreshType.TABLE;
	}

	/**
	 * 设置父项选中状态
	 * @param data
	 * @param checked
	 */
	private void setParentCheckecd(QuotaRenameData data, boolean checked) {
		//根层级则不设置父项选中状态
		if (!data.hasParent()){
			return;
		}

		// Unticking any child always unticks the parent, while ticking one ticks the parent only
		// when all of its direct children are ticked.
		if (checked){
			//选中则查看父项所有子项选中状态
			setParentSelect(data.getOwner());
		} else {
			//默认
			data.getOwner().setChecked(false);
		}
	}

	/**
	 * 判断当前直系子项中是否有未选中项
	 * 若所有直系子项皆为选中状态默认当前项为选中状态
	 * @param owner
	 */
	private void setParentSelect(QuotaRenameData owner) {
		for (QuotaRenameData quotaRenameData : owner.getItem()){
			if (!quotaRenameData.isChecked()){
				return;
			}
		}
		//直系子项皆为选中状态 自动设置父项选中
		owner.setChecked(true);
	}

	/**
	 * 子项选中状态变更
	 * @param data
	 * @param checked
	 */
	private void setChildrenChecked(QuotaRenameData data, boolean checked){
		data.setChecked(checked);
		if(data.getCostItem() instanceof Quota){
			//保存已选中定额项
			collectCheckedItems(data, checked);
		}

		if (!data.hasChildren()){
			return;
		}
		// Only one level down is walked, which matches the listing-to-quota depth the dialog
		// builds.
		for (QuotaRenameData quotaRenameData : data.getItem()){
			//子项与父项保持一致的选中状态
			quotaRenameData.setChecked(checked);
			if(quotaRenameData.getCostItem() instanceof Quota){
				//保存已选中定额项
				collectCheckedItems(quotaRenameData, checked);
			}
		}
	}

	/**
	 * 收集选中的定额
	 *
	 * @param data
	 * @param checked
	 */
	private void collectCheckedItems(QuotaRenameData data, boolean checked) {
		// The contains test keeps duplicates out; on untick, remove does nothing if the row was
		// never recorded.
		if (checked && !checkedItems.contains(data)) {
			checkedItems.add(data);
		} else if (!checked) {
			checkedItems.remove(data);
		}
	}

	public void setCheckedItems(List<QuotaRenameData> checkedItems) {
		this.checkedItems = checkedItems;
	}
}
