/*
 * Keeps one process-wide list of copied BrandDetail items for copy and paste. Items are cloned
 * when stored and cloned again when handed out, so callers and the stored list never hold the same
 * objects. Any item whose clone throws is printed and left out.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class BrandDetailClipBoardManager {
	
	/**
	 * 取得对象
	 * @return BrandDetailClipBoardManager
	 */
	public synchronized static BrandDetailClipBoardManager getInstance() {
		if (instance == null) {
			instance = new BrandDetailClipBoardManager();
		}
		return instance;
	}

	private static BrandDetailClipBoardManager instance;
	
	/**
	 * Replaced with a new list rather than emptied, both by clear and at the start of every copy.
	 */
	private List<BrandDetail> brandList = new ArrayList<BrandDetail>();
	
	/**
	 * 清空
	 */
	public void clear() {
		this.brandList = new ArrayList<BrandDetail>();
	}

	/**
	 * 把BrandDetail添加到粘贴板
	 * @param copyList
	 */
	public void addSrcsToClipBoard(List<BrandDetail> copyList) {
		// Each copy replaces the previous one, even when copyList is null or empty, which leaves
		// the board empty.
		this.clear();
		if(CollectionUtil.isEmpty(copyList)) {
			return;
		}
		for(BrandDetail copy:copyList) {
			try {
				BrandDetail clone=copy.clone();
				this.brandList.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 从粘贴板中获取BrandDetail
	 * @return List<BrandDetail>
	 */
	public List<BrandDetail> getDataFromClipBoard() {
		if(CollectionUtil.isEmpty(this.brandList)) {
			// Returns null, not an empty list, when nothing is stored. Callers must check for null
			// or call isEmpty first.
			return null;
		}
		List<BrandDetail> result=new ArrayList<BrandDetail>();
		for(BrandDetail src:this.brandList) {
			try {
				BrandDetail clone=src.clone();
				result.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 为空
	 * @return boolean
	 */
	public boolean isEmpty() {
		return CollectionUtil.isEmpty(this.brandList);
	}
}
