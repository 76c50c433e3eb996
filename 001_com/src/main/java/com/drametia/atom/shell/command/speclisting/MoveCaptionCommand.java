/*
 * Moves a caption or cost item one place up or down among its logical siblings, carrying a
 * caption's related children along, then renumbers. execute picks moveUp or moveDown by direction,
 * and undo runs the other one on the same item. Both then regenerate serial numbers: genListingSno
 * on a caption's owner, or regenListingGSno on a cost item. Siblings come from the logical owner,
 * either the direct children of a Caption or the items CalcUtil.getItems returns for a GrpListing
 * or StepCost. The reordering itself is done by index moves on the physical owner.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 移动清单精灵上下移动命令
 */
public class MoveCaptionCommand extends UndoableCommand {
	/**
	 * This is the item being moved; it is cast to BaseItem, Caption or CostItem as each step
	 * needs.
	 */
	private IBaseItemLevelProvider levelProvider;
	private MoveUpAndDownCommand.Direction direction;

	public MoveCaptionCommand(IBaseItemLevelProvider caption, MoveUpAndDownCommand.Direction direction) {
		levelProvider = caption;
		this.direction = direction;
	}

	@Override
	public Result execute() {
		if (direction == MoveUpAndDownCommand.Direction.UP){
			moveUp(levelProvider);
		}else{
			moveDown(levelProvider);
		}
		
		// Renumbering runs after the move so the serial numbers follow the new order; for a
		// caption, its owner is cast to CostItem and renumbered.
		if (levelProvider instanceof Caption){
			Caption cap =(Caption)this.levelProvider;
			CalcUtil.genListingSno((CostItem) cap.getOwner());
		}
		if (levelProvider instanceof CostItem){
			CostItem item = (CostItem)this.levelProvider;
			CalcUtil.regenListingGSno(item);
		}
		
		return Result.ok();
	}

	private void moveUp(IBaseItemLevelProvider caption) {
		// The logical owner decides which sibling list applies, while the physical owner from
		// getOwner holds the indices that are moved.
		BaseItem logicOwner =caption.getLogicOwner();
		BaseItem preItem =null;
		if(logicOwner instanceof Caption){
			//如果是标题的orderno上移，则先取其orderno前一个同级标题，然后找出该标题的最后一个以内的成本项，进行整体移动
			List<BaseItem> directChildren = ((Caption)logicOwner).getDirectChildren();
			int indexOf = directChildren.indexOf(caption);
			// At index 0 there is no earlier sibling, so preItem stays null.
			if(indexOf>0){
				preItem = directChildren.get(indexOf-1);				
			}
		}else if(logicOwner instanceof GrpListing||logicOwner instanceof StepCost){
			//如果成本项往上移动，则先取成本项上一级的下属成本项
			int level = 1;
			// Unit cost items are looked up at level 0 of the owner, and other items at level 1.
			if(CostItemUtil.isUnitCost((BaseItem)caption)){
				level=0;
			}
			List<CostItem> items = CalcUtil.getItems((CostItem) logicOwner,level);
			int indexOf = items.indexOf(caption);
			if(indexOf>0){
				preItem = items.get(indexOf - 1);
			}
		}
		
		// preItem is null at the top, or when the logical owner is none of the handled types;
		// nothing moves in either case.
		if(preItem==null) {
			//说明到顶部
			return;
		}
			
	   BaseItem curItem = (BaseItem)caption;
	   BaseItem owner = (BaseItem) curItem.getOwner();
	   int curIndex = owner.indexOf(curItem);
	   // Both indices come from the physical owner, so the item is moved to the index where its
	   // previous sibling sits.
	   int newIndex = owner.indexOf(preItem);
	   
	   List<BaseItem> children =null;
	   if(curItem instanceof Caption){
		   //如果是标题，将标题下面的子节点也进行orderno调整
		   children = ((Caption) curItem).getRelatedChildren();
	   }
	   //先将成本项本身往上移动
	   owner.move(curIndex, newIndex);
	   if(CollectionUtil.isEmpty(children)){
		   return;
	   }
	   // With curIndex 5, newIndex 2 and two related children, the loop moves index 6 to 3 and
	   // then 7 to 4, each one slot after the one before.
	   for (int i=0;i<children.size();i++){
		   
		   owner.move(curIndex+1+i, newIndex+1+i);
	   }
	}
	
	/**
	 * Moving down is done by moving the next sibling up into the current item's place. A following
	 * caption brings its related children along, while the current item's own children are not
	 * moved here.
	 */
	private void moveDown(IBaseItemLevelProvider caption){
		BaseItem logicOwner =caption.getLogicOwner();
		BaseItem nextItem =null;
		if(logicOwner instanceof Caption){
			//如果是标题下移，则取其后一个同级项，把该项（连同其下属成本项）整体移到当前项之前
			List<BaseItem> directChildren = ((Caption)logicOwner).getDirectChildren();
			int indexOf = directChildren.indexOf(caption);
			// At the last index there is no later sibling, so nextItem stays null.
			if(indexOf<directChildren.size()-1){
				nextItem = directChildren.get(indexOf+1);				
			}
		}else if(logicOwner instanceof GrpListing||logicOwner instanceof StepCost){
			//如果成本项往下移动，则先取成本项上一级的下属成本项
			int level = 1;
			if(CostItemUtil.isUnitCost((BaseItem)caption)){
				level=0;
			}
			List<CostItem> items = CalcUtil.getItems((CostItem) logicOwner,level);
			int indexOf = items.indexOf(caption);
			if(indexOf<items.size()-1){
				nextItem = items.get(indexOf + 1);
			}
		}
		
		if(nextItem==null) {
			//说明到底部
			return;
		}
			
	   BaseItem curItem = (BaseItem)caption;
	   BaseItem owner = (BaseItem) curItem.getOwner();
	   // The names are reversed here: the next item moves from curIndex to newIndex, the current
	   // item's slot.
	   int newIndex = owner.indexOf(curItem);
	   int curIndex = owner.indexOf(nextItem);
	   
	   List<BaseItem> children =null;
	   if(nextItem instanceof Caption){
		   //如果后一项是标题，将标题下面的子节点也进行orderno调整
		   children = nextItem.getRelatedChildren();
	   }
	   //先将后一项往上移动到当前项的位置
	   owner.move(curIndex, newIndex);
	   if(CollectionUtil.isEmpty(children)){
		   return;
	   }
	   for (int i=0;i<children.size();i++){
		   
		   owner.move(curIndex+1+i, newIndex+1+i);
	   }
	}

	@Override
	public String getDescription() {
		String objType = "";
		if (levelProvider instanceof Caption){
			objType="章节";
		}else if (levelProvider instanceof Listing){
			objType="清单";
		}
		// The direction text fills %s and the type word is appended, so UP on a Caption gives
		// 上移章节; other types get no type word.
		return String.format("%s"+objType, MoveUpAndDownCommand.Direction.UP == direction ? "上移" : "下移");
	}

	@Override
	public Result undo() {
	   // Undo calls the opposite move on the same item, then renumbers exactly as execute does.
	   if (direction == MoveUpAndDownCommand.Direction.UP){
		   moveDown(levelProvider);
	   }else{
		   moveUp(levelProvider);
	   }
	   if (levelProvider instanceof Caption){
			Caption cap =(Caption)this.levelProvider;
			CalcUtil.genListingSno((CostItem) cap.getOwner());
		}
		if (levelProvider instanceof CostItem){
			CostItem item = (CostItem)this.levelProvider;
			CalcUtil.regenListingGSno(item);
		}
		return Result.ok();
	}

}
