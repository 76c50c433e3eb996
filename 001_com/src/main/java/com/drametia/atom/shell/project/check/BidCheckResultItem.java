/*
 * Holds one row of a bid check result: code, name, id path, quota id path, result text and a tree
 * level that starts at 1. Rows sit in a flat list inside an owning BidCheckResult, and the tree
 * shape comes only from their levels. Both getItemIndex and hasChildren cast the owner to
 * BidCheckResult, so a row must be added to one before either method is called.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class BidCheckResultItem extends BaseItem  implements IFlatTree {
	private String idPath;
	private String code;
	private String name;
	private String result;
	private int level = 1;
	private String quotaIdPath;
	
	public void setIdPath(String idPath) {
		this.idPath = idPath;
	}
	public String getIdPath() {
		return this.idPath;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return this.code;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return this.name;
	}
	
	public void setResult(String errorResult) {
		this.result = errorResult;
	}
	public String getResult() {
		return this.result;
	}
	
	/**
	 * Sets the five text fields at once and leaves level as it is.
	 */
	public void setValues(String code, String name,
			String idpath,String quotaIdPath, String errorResult) {
		this.code = code;
		this.name = name;
		this.idPath = idpath;
		this.result = errorResult;
		this.quotaIdPath=quotaIdPath;
	}

	@Override
	public int getLevel() {
		return this.level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public int getItemIndex() {
		BidCheckResult checkResult = (BidCheckResult)getOwner();
		return checkResult.indexOf(this);
	}
	
	/**
	 * A row has children when the next row in the owner's list has a greater level.
	 */
	@Override
	public boolean hasChildren() {
		boolean result = false;
		// Example: if this row is at index 2 with level 1 and the row at index 3 has level 2, the
		// result is true. If this row is last, subSize equals index and the result is false.
		int index = getItemIndex() + 1;
		BidCheckResult owner = (BidCheckResult)getOwner();
		if(owner.subSize() > index) {
			BidCheckResultItem item = (BidCheckResultItem)owner.getItem(index);
			if(item != null && item.getLevel() > getLevel()) {
				return true;
			}
		}
		return result;
	}
	public String getQuotaIdPath() {
		return quotaIdPath;
	}
	public void setQuotaIdPath(String quotaIdPath) {
		this.quotaIdPath = quotaIdPath;
	}
}
