/*
 * Keeps an ordered list of brand details and supports append, positional insert, removal by index
 * or by reference, size and index lookup. The list itself is exposed through its getter and can be
 * replaced directly.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 品牌信息表
 * 
 */
public class BrandTable extends BaseItem {
	// 品牌信息表
	private List<BrandDetail> childItem = new ArrayList<BrandDetail>();
	
	/**
	 * 在列表尾部添加品牌信息
	 */
	public void add(BrandDetail brandDetail){
		childItem.add(brandDetail);
	}
	
	/**
	 * The index must be between 0 and size inclusive, because List.add throws for any other value.
	 */
	public void insert(int index, BrandDetail brandDetail){
		childItem.add(index, brandDetail);
	}
	
	/**
	 * 根据索引删除对应的品牌信息
	 * @param index 索引
	 */
	public void remove(int index){
		// The emptiness check returns quietly; when entries exist, an out-of-range index still
		// throws from List.remove.
		if(CollectionUtil.isEmpty(childItem)){
			return;
		}
		childItem.remove(index);
	}
	
	/**
	 * 通过品牌信息的对象引用移除品牌信息
	 * @param brandDetail 品牌信息对象
	 */
	public void remove(BrandDetail brandDetail){
		if(CollectionUtil.isEmpty(childItem)){
			return;
		}
		// Removes the first element equal to the argument; when nothing matches, the list is left
		// unchanged.
		childItem.remove(brandDetail);
	}
	
	public int size(){
		if(CollectionUtil.isEmpty(childItem)){
			return 0;
		}
		return childItem.size();
	}

	public List<BrandDetail> getChildItem() {
		return childItem;
	}

	public void setChildItem(List<BrandDetail> childItem){
		this.childItem = childItem;
	}
	
	/**
	 * 通过品牌信息对象，获取其在列表中的索引。
	 * @param brandDetail 品牌信息对象
	 * @return 索引
	 */
	public int indexOf(BrandDetail brandDetail){
		// Returns -1 when the detail is not in the list.
		return childItem.indexOf(brandDetail);
	}

}
