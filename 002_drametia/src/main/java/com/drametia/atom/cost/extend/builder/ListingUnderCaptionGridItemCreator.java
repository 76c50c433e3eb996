/*
 * Creates a grid child under an owner and places it directly after a caption's block instead of at
 * the end of the owner. It uses the parent class's type table to choose the child class.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ListingUnderCaptionGridItemCreator extends GridItemCreator {

	private int  insertIndex;
	private int  level;
	private Caption caption;
	
	public ListingUnderCaptionGridItemCreator(BaseItem owner, Caption caption,int level) {
		super(owner);
		this.caption = caption;
		List<BaseItem> directChildren = caption.getRelatedChildren();
		int childCount = CollectionUtil.isEmpty(directChildren) ? 0 : directChildren.size();
		// Example: a caption at index 4 with 3 related children gives insertIndex 8, which is the
		// slot right after the caption's last related child. The index is fixed when the creator
		// is built, so rows added to the owner later can make it stale.
		this.insertIndex = owner.indexOf(caption) + childCount +1;
		this.level = level;
	}

	@Override
	public BaseItem createInstance() {
		try {
			this.instance = (BaseItem) createType.newInstance();
			addInstance();
			instance.setOwner(this.owner);
			return instance;
		} catch (Exception e) {
			return null;
		}
	}
	
	private void addInstance(){
        // Calling setInsertIndex(-1) makes the new row append to the end of the owner.
        if(this.insertIndex == -1){
        	owner.add(this.instance);
        }else {
        	owner.insert(this.insertIndex, this.instance);
        }
	}

	public int getInsertListingPos() {
		return insertIndex;
	}

	public void setInsertIndex(int insertIndex) {
		this.insertIndex = insertIndex;
	}

	public int getLevel() {
		return level;
	}

	public Caption getCaption() {
		return caption;
	}
}
