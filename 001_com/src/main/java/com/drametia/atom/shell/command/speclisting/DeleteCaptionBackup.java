/*
 * Records a caption's owner and its index within that owner at construction time, so undo can
 * reinsert it at the same place. It must be built while the caption is still attached.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;

/**
 * 分部/章节删除恢复
 */
public class DeleteCaptionBackup {
	
	private int pos;
	private BaseItem parent;
	private Caption target;
	
	public DeleteCaptionBackup(Caption target){
		parent = (BaseItem) target.getOwner();
		pos = parent.indexOf(target);
		this.target = target;
	}
	
	public int getPos(){
		return pos;
	}
	
	public BaseItem getParent(){
		return parent;
	}
	
	public Caption getTarget(){
		return target;
	}

}
