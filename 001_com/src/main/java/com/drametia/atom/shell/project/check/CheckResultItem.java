/*
 * Holds one check-result row with code, name, id path, result text and a tree level that starts at
 * 1, kept in a flat list inside an owning BaseItem. The tree shape comes from levels only:
 * hasChildren reports true when the next row in the owner has a greater level. The owner may be
 * any BaseItem. The next item, though, must be a CheckResultItem, or the cast fails.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class CheckResultItem extends BaseItem  implements IFlatTree {
	private String idPath;
	private String code;
	private String name;
	private String result;
	private int level = 1;
	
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
	
	public void setValues(String code, String name,
			String idpath, String errorResult) {
		this.code = code;
		this.name = name;
		this.idPath = idpath;
		this.result = errorResult;
	}

	@Override
	public int getLevel() {
		return this.level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public int getItemIndex() {
		BaseItem checkResult = (BaseItem)getOwner();
		return checkResult.indexOf(this);
	}
	
	@Override
	public boolean hasChildren() {
		boolean result = false;
		// Example: a row at index 0 with level 1, followed by a row of level 2, has children. As
		// the last row, subSize equals index, so the result is false.
		int index = getItemIndex() + 1;
		BaseItem owner = (BaseItem)getOwner();
		if(owner.subSize() > index) {
			CheckResultItem item = (CheckResultItem)owner.getItem(index);
			if(item != null && item.getLevel() > getLevel()) {
				return true;
			}
		}
		return result;
	}
}
