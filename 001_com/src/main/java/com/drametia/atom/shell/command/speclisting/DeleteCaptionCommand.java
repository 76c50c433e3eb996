package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 删除分部、章节命令
 */
public class DeleteCaptionCommand extends UndoableCommand {

	/**
	 * When true, the captions' direct children are deleted as well, through nested commands.
	 */
	private boolean needDelChildren;
	private List<Caption> captionItems;
	/**
	 * Distinct logical owners of the deleted captions, checked after deletion for having become
	 * empty.
	 */
	private List<BaseItem> delOwner = new ArrayList<BaseItem>();
	private List<DeleteCaptionBackup> captionsBackup;
	private CostItemDeleteCommand delChildrenCommand;
	private MacroCommand addListingCommand;
	private MacroCommand delSubCaption;

	/**
	 * 删除子分部、章节
	 * @param needDelChildren true 连同子项一起删除
	 */
	public DeleteCaptionCommand(List<Caption> selectCaptions, boolean needDelChildren){
		this.needDelChildren = needDelChildren;
		captionItems = selectCaptions;
		// Filtering edits the caller's list in place, which is also captionItems, and runs before
		// backup, so nested captions get no backup entry.
		removeUnNeedCaption(selectCaptions);
		backup();	
	}
	/**
	 *  当父子分部一起选择时，可能子分部重复选择，
	 *  当删除父分部的时候，子分部会一起删除，当之后执行子分部的命令时，会null
	 *  为了避免子分部执行命令时null，把多选的子分部提取出来
	 * @param selectCaptions
	 */
	private void removeUnNeedCaption(
			List<Caption> selectCaptions) {
		
		if(CollectionUtil.isEmpty(selectCaptions)){
			return;
		}
		List<Caption> removeItems = new ArrayList<Caption>();
		// Example: selecting caption A and its sub caption B drops B, since B is in A's related
		// children and goes with A.
		for(Caption c : selectCaptions){//有分部下面直接套另一个直接的分部
			List<BaseItem> relatedChildren = c.getRelatedChildren();
			for(Caption baseItem : selectCaptions){
				if(relatedChildren.contains(baseItem)){
					removeItems.add(baseItem);
				}
			}
		}
		// Removal waits until the nested loops finish, so the list is not changed while it is
		// being iterated.
		if(!CollectionUtil.isEmpty(removeItems)){
			for(Caption caption : removeItems){
				selectCaptions.remove(caption);
			}
		}else{
			return;
		}
		
	}
	/**
	 * 删除单个分部、章节
	 */
	public DeleteCaptionCommand(Caption selectCaption, boolean needDelChildren){
		this.needDelChildren = needDelChildren;
		captionItems = new ArrayList<Caption>();
		captionItems.add(selectCaption);
		backup();
	}
	
	/**
	 * 备份被删除的分部章节
	 */
	private void backup(){
		// With nothing selected, captionsBackup stays null; execute and undo also return early on
		// an empty list, so it is never read.
		if(CollectionUtil.isEmpty(captionItems)){
			return;
		}
		captionsBackup = new ArrayList<DeleteCaptionBackup>();
		for(Caption caption : captionItems){
			captionsBackup.add(new DeleteCaptionBackup(caption));
		}
	}

	@Override
	public Result execute() {
		if(CollectionUtil.isEmpty(captionItems)){
			return Result.ok();
		}
		List<BaseItem> delChildren = new ArrayList<>();
		
		// After the loop, owner holds only the last caption's owner, and that alone decides the
		// pricing-type check further down.
		BaseItem owner = null;
		for(Caption caption : captionItems) {
			if(!delOwner.contains(caption.getLogicOwner())) {
				delOwner.add(caption.getLogicOwner());
			}
			owner = (BaseItem) caption.getOwner();
			// Children are read before the caption is deleted from its owner.
			List<BaseItem> children = caption.getDirectChildren();
			owner.delete(caption);
			caption.calcNotify(caption, IMessage.MsgType.UPMSG_TYPE);
			if(!CollectionUtil.isEmpty(children)){
				delChildren.addAll(children);
			}
		}
		
		if(needDelChildren && !CollectionUtil.isEmpty(delChildren)){
			List<Caption> subCaptions = new ArrayList<Caption>();
			List<BaseItem> subChildren = new ArrayList<BaseItem>();
			for(BaseItem baseItem : delChildren) {
				// Children that no longer have an owner are skipped.
				if(baseItem.getOwner() == null){
					continue;
				}
				if(baseItem instanceof Caption) {
					subCaptions.add((Caption)baseItem);
				}else {
					subChildren.add(baseItem);
				}
			}
			if(!CollectionUtil.isEmpty(subCaptions)) {
				delSubCaption = new MacroCommand("");
				// The nested command also deletes its own children, so deletion reaches every
				// caption level; its constructor filters the nested selection again.
				delSubCaption.addCommands(new DeleteCaptionCommand(subCaptions, true));
				delSubCaption.execute();
			}
			// Created and run even when subChildren is empty.
			delChildrenCommand = new CostItemDeleteCommand(subChildren);
			delChildrenCommand.execute();
		}
		
		if(owner != null && owner instanceof CostItem) {
			CostItem curOwner = (CostItem) owner;
			// The blank listing is added only when the last owner uses quota pricing.
			if(CostItemUtil.isQuotaPricingType(curOwner) &&
				!CollectionUtil.isEmpty(delOwner)) {//分部子项删完后，插入空白清单定额
				List<UndoableCommand> addDefLstingCmds = new ArrayList<>(); 
				for(BaseItem dOwner : delOwner) {
					List<?> dirChildren = null;
					// Emptiness is judged by direct children for a caption, by CalcUtil.getItems
					// at level 1 for a cost item that is not a unit cost, and by plain children
					// for a unit cost.
					if(dOwner instanceof Caption) {
						dirChildren = ((Caption) dOwner).getDirectChildren();
					}else if(!CostItemUtil.isUnitCost(dOwner)) {
						dirChildren = CalcUtil.getItems((CostItem)dOwner, 1);
					}else {
						dirChildren = dOwner.getChildren();
					}
					
					if(CollectionUtil.isEmpty(dirChildren)) {
						ListingDataModel dataModel = new ListingDataModel();
						dataModel.setNumber("CTQ");
						dataModel.setName("定额计价清单");
						// Every owner left with no children gets a blank listing with a fixed
						// number and name, inserted as an ADD.
						addDefLstingCmds.add(new InsertListingQuotaCommand(dOwner, dataModel, OperateType.ADD));
					}
				}
				if(!CollectionUtil.isEmpty(addDefLstingCmds)) {
					addListingCommand = new MacroCommand("");
					addListingCommand.addCommands(addDefLstingCmds);
					addListingCommand.execute();
				}
			}
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		if(CollectionUtil.isEmpty(captionItems)){
			return Result.ok();
		}
		// Steps are undone in reverse order of execute: added blank listings first, then deleted
		// children, then sub captions, then the captions themselves. The field is cleared because
		// execute builds a new macro only when an owner is empty again.
		if(addListingCommand != null) {
			addListingCommand.undo();
			addListingCommand = null;
		}
		if(delChildrenCommand != null) {
			delChildrenCommand.undo();
		}
		if(delSubCaption != null) {
			delSubCaption.undo();
		}
		
		// Captions are reinserted in ascending position order at positions recorded before any deletion.
		Collections.sort(captionsBackup, new Comparator<DeleteCaptionBackup>() {
			@Override
			public int compare(DeleteCaptionBackup a, DeleteCaptionBackup b) {
				return Integer.compare(a.getPos(), b.getPos());
			}
		});
		for(DeleteCaptionBackup backup : captionsBackup){
			BaseItem parent = backup.getParent();
			Caption target = backup.getTarget();
			parent.insert(backup.getPos(), target);
			// The same upward message as in execute, now for the reinserted caption.
			target.calcNotify(target, IMessage.MsgType.UPMSG_TYPE);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		// One caption gives a description with its name, using getStringWhetherNull on a null
		// name; more than one gives the generic text.
		if(captionItems.size() == 1){
			String captionName = StringUtil.getStringWhetherNull(captionItems.get(0).getName());
			return "删除分部/章节["+captionName+"]";
		}
		return "删除分部/章节";
	}
}
