/*
 * XML-mapped list of view items for one level, with a helper that changes a view's ID in place.
 */
package com.drametia.atom.shell.frame.views.config;

import java.util.List;

/**
 * ViewsArrange 
 * 描述: xml 反序列化对象 <br>
 */
public class ViewsArrange {

	private String level;

	private List<ViewItem> viewItems;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public List<ViewItem> getViewItems() {
		return viewItems;
	}

	public void setViewItems(List<ViewItem> viewItems) {
		this.viewItems = viewItems;
	}

	/**
	 * modifyItemViewID(描述)
	 * 在viewItems里修改oldViewID的值为newViewID <br>
	 * @param oldViewID
	 * @param newViewID
	 * <br>
	 */
	public void modifyItemViewID(String oldViewID,String newViewID) {
		if (viewItems == null || oldViewID == null || newViewID == null) {
			return;
		}
		if (oldViewID.equals(newViewID)) {
			return;			
		}
		// Only the first item whose view ID matches is changed; its secondary ID becomes the old
		// ID joined to the level, so old "A" on level "unit" gives "A_unit".
		for (ViewItem viewItem : viewItems) {
			if (oldViewID.equals(viewItem.getViewID())) {
				viewItem.setViewID(newViewID);
				viewItem.setSecondaryID(oldViewID + "_" + level);
				break;
			}
		}
	}
	
}
