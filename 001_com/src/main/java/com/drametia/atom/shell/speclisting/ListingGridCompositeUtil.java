/*
 * Decides whether a listing-grid item may move up or down among its siblings, or be promoted or
 * demoted a level. Both checks find the siblings through the item's logical owner. For a Caption
 * owner they are its direct children. For a GrpListing or StepCost owner they come from
 * CalcUtil.getItems, at level 0 for a unit-cost owner and level 1 otherwise. canPrivilege shows an
 * information dialog for several of its refusals.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ListingGridCompositeUtil {

	/**  
	 * @param baseItem 要移动的项
	 * @param direction UP或DOWN
	 */
	public static boolean canMove(BaseItem baseItem, MoveUpAndDownCommand.Direction direction) {
		// Items without level information are never blocked.
		if(!(baseItem instanceof IBaseItemLevelProvider)){ return true; }
		IBaseItemLevelProvider lvItem = (IBaseItemLevelProvider)baseItem;
		BaseItem logicOwner = lvItem.getLogicOwner();
		int index = 0;
		int count = 0;
		List<BaseItem> directChildren;
		if(logicOwner instanceof GrpListing || logicOwner instanceof StepCost){
			int level = 1;
			if(CostItemUtil.isUnitCost(logicOwner)){
				level = 0;
			}
			List<CostItem> items = CalcUtil.getItems((CostItem)logicOwner, level);
			index = items.indexOf(baseItem);
			count = items.size();
		}else if(logicOwner instanceof Caption){
			directChildren = ((Caption)logicOwner).getDirectChildren();
			index = directChildren.indexOf(baseItem);
			count = directChildren.size();
		}
		// An owner of any other type leaves index and count at 0, which blocks both directions.
		// Example: with three siblings and the item last (index 2), UP is allowed but DOWN is not;
		// a direction other than UP or DOWN is allowed.
		if(direction == MoveUpAndDownCommand.Direction.UP){
			if(index > 0){
				return true;
			}else {
				return false;
			}
		}else if(direction == MoveUpAndDownCommand.Direction.DOWN){
			if(index < count - 1){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Judges by the first direct child only; an empty caption counts as containing a listing.
	 */
	private static boolean containListing(Caption caption) {
		List<BaseItem> directChildren = caption.getDirectChildren();
		if(CollectionUtil.isEmpty(directChildren)){
			return true;
		}
		if(directChildren.get(0) instanceof Listing){
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param item 要升级或降级的项
	 * @param upPri true 提权    false 降权
	 */
	public static <E extends BaseItem & IBaseItemLevelProvider> boolean canPrivilege(E item,boolean upPri) {
		BaseItem logicOwner = item.getLogicOwner();
		// Promotion needs a Caption owner that has children and whose first child is not a
		// Listing; an owner of another type is refused without a dialog.
		if(upPri){
			
			if(logicOwner instanceof GrpListing || logicOwner instanceof StepCost){
				DialogAssistant.openInfomation("最顶层章节无法执行升级。");
				return false;
			}else if(logicOwner instanceof Caption){
				Caption cap = (Caption)logicOwner;
				return !containListing(cap);
			}else{
				return false;
			}
		}else{
			List<BaseItem> directChildren = null;
			if(logicOwner instanceof Caption){
				directChildren = ((Caption)logicOwner).getDirectChildren();
			}else if(logicOwner instanceof GrpListing || logicOwner instanceof StepCost){
				// The level passed to getItems follows the unit-cost check on the owner here, as
				// in canMove.
				if(CostItemUtil.isUnitCost(logicOwner)){
					directChildren = CollectionUtil.castUp(CalcUtil.getItems((CostItem)logicOwner, 0), BaseItem.class);
				}else{
					directChildren = CollectionUtil.castUp(CalcUtil.getItems((CostItem)logicOwner, 1), BaseItem.class);
				}
			}
			// Demotion looks at the previous sibling. An empty sibling list refuses silently, and
			// an item that is first or not found gets the first-chapter dialog.
			if(CollectionUtil.isEmpty(directChildren)){ return false; }
			int indexOf = directChildren.indexOf(item);
			if(indexOf > 0){
				BaseItem preItem = directChildren.get(indexOf - 1);
				if(preItem instanceof Listing){
					DialogAssistant.openInfomation("章节无法执行降级。");
					return false;
				}else if(preItem instanceof Caption){
					List<BaseItem> preChildren = ((Caption)preItem).getDirectChildren();
					if(!CollectionUtil.isEmpty(preChildren)){ 
						if(preChildren.get(0) instanceof Listing){
							// Under quota pricing, a previous caption that starts with a listing
							// still accepts the item when that listing has no sub items, and
							// refuses silently otherwise; without quota pricing the dialog is
							// shown.
							if(CostItemUtil.isQuotaPricingType(preItem)){
								Listing listing = (Listing)preChildren.get(0);
								if(listing.subSize() == 0){
									return true;
								}else{
									return false;
								}
							}
									DialogAssistant.openInfomation("前一个章节包含清单无法执行降级。");
									return false;
						}
					}	
				}
			}else{
				DialogAssistant.openInfomation("各层次的首章节无法降级。");
				return false;
			}
		}
		return true;
	}
}
