/*
 * Raises or lowers the outline level of a chapter item and its related children as one undoable
 * command. execute() takes the raise or lower path according to upPri. Raising can move a caption
 * and its related children past the last sibling under its owner, and can insert a default listing
 * into an owner caption left with no direct children. Lowering can delete the listings directly
 * under the new owner caption. The sub-commands built on these paths are kept in fields so undo()
 * can reverse them, while the level changes are reversed by recomputing them.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节升级/降级，同时调整关联子项的级别
 */
public class UpAndDownPriCommand extends UndoableCommand {

	/**
	 * The item being moved; the constructor's bound ensures it is also a BaseItem, which the casts
	 * to BaseItem rely on.
	 */
	private IBaseItemLevelProvider lvProvider;
	private boolean upPri;
	/**
	 * Set true only when lowering had to expand a collapsed logic owner, so undo() knows to
	 * collapse it again.
	 */
	private boolean changeStatus = false;

	/**
	 * Built only when a raised caption was not already the last child of its owner.
	 */
	private MacroCommand moveItemCommand;
	private InsertListingQuotaCommand addListingCommand;
	private CostItemDeleteCommand delDefListingCommand;

	public <E extends BaseItem & IBaseItemLevelProvider> UpAndDownPriCommand(E lvProvider, boolean upPri) {
		this.lvProvider = lvProvider;
		this.upPri = upPri;
	}

	/**
	 * Shifts each level-providing child by one: raising subtracts (level 3 becomes 2) and lowering
	 * adds. Other children are skipped, and a null or empty list does nothing.
	 */
	private void doPrivilegeChange(List<BaseItem> children, boolean upPri) {
		if (CollectionUtil.isEmpty(children))
			return;
		for (BaseItem baseItem : children) {
			if (baseItem instanceof IBaseItemLevelProvider) {
				IBaseItemLevelProvider cLProvider = (IBaseItemLevelProvider) baseItem;
				if (upPri) {
					cLProvider.setLevel(cLProvider.getLevel() - 1);
				} else {
					cLProvider.setLevel(cLProvider.getLevel() + 1);
				}
			}
		}
	}

	private void upPrivilege(IBaseItemLevelProvider lvProvider) {
		Caption ownerCaption = null;
		if (lvProvider instanceof Caption) {
			Caption caption = (Caption) lvProvider;
			ownerCaption = (Caption) caption.getLogicOwner();
			List<BaseItem> relateCaptions = ownerCaption.getDirectChildren();// 父节点下所有的子项，一级数
			List<BaseItem> relatedChildren = caption.getRelatedChildren();// 得到关联子项
			Caption lastCaption = (Caption) relateCaptions.get(relateCaptions.size() - 1);// 得到最后子项
			doPrivilegeChange(relatedChildren, true);// 关联子项升级
			// The move happens only when the caption is not already last among its siblings. The
			// caption is put at the front of the list so its move command comes first.
			if (relateCaptions.indexOf(caption) != relateCaptions.size() - 1) {// 不是父节点下的最后一项时
				if (relatedChildren == null) {
					relatedChildren = new ArrayList<BaseItem>();
				}
				relatedChildren.add(0, caption);
				CostItem cOwner = (CostItem) lastCaption.getOwner();// 得到最后子项的父项
				// The target is just past the last sibling's block, for example last sibling at
				// index 5 with 2 related children gives 7. Every move command receives this same
				// index.
				int insertIndex = cOwner.indexOf(lastCaption) + lastCaption.getRelatedChildren().size();
				moveItemCommand = new MacroCommand("");
				for (BaseItem baseItem : relatedChildren) {
					MoveCostItemCommand moveCommand = new MoveCostItemCommand(baseItem, insertIndex);
					moveItemCommand.addCommands(moveCommand);
				}
				moveItemCommand.execute();// 移动节点
			}
		}
		// The item's own level changes after its children's levels, whether or not it is a
		// Caption.
		lvProvider.setLevel(lvProvider.getLevel() - 1);
		// ownerCaption is non-null only on the Caption path. Under quota pricing, an owner left
		// with no direct children gets a default listing, recorded in addListingCommand for
		// undo().
		if (CostItemUtil.isQuotaPricingType((BaseItem) lvProvider) && ownerCaption != null) {// 定额计价方式下，原父章节没有子项时插入默认清单
			List<BaseItem> children = ownerCaption.getDirectChildren();
			if (CollectionUtil.isEmpty(children)) {
				insertQuotaPrinceDefListing(ownerCaption);
			}
		}
	}

	/**
	 * Creates a listing with a fixed name and number under the caption and runs it at once; the
	 * command is kept for undo().
	 */
	private CostItem insertQuotaPrinceDefListing(Caption caption) {
		ListingDataModel dataModel = new ListingDataModel();
		dataModel.setName("定额计价清单");
		dataModel.setNumber("CTQ");
		addListingCommand = new InsertListingQuotaCommand(caption, dataModel, OperateType.ADD);
		addListingCommand.execute();
		return addListingCommand.getCostItem();
	}

	private void downPrivilege(IBaseItemLevelProvider lvProvider) {
		if (lvProvider instanceof Caption) {
			List<BaseItem> relatedChildren = ((Caption) lvProvider).getRelatedChildren();
			doPrivilegeChange(relatedChildren, false);
		}
		lvProvider.setLevel(lvProvider.getLevel() + 1);
		// Under quota pricing, the new logic owner's direct Listing children are collected and
		// deleted in one command kept for undo(). The method returns early if the owner is not a
		// Caption, has no children, or has no listings.
		if (CostItemUtil.isQuotaPricingType((BaseItem) lvProvider) && lvProvider instanceof Caption) {
			BaseItem logicOwner = ((Caption) lvProvider).getLogicOwner();
			if (!(logicOwner instanceof Caption)) {
				return;
			}
			Caption ownerCaption = (Caption) logicOwner;
			List<BaseItem> children = ownerCaption.getDirectChildren();
			if (CollectionUtil.isEmpty(children)) {
				return;
			}
			List<BaseItem> delItems = new ArrayList<BaseItem>();
			for (BaseItem baseItem : children) {
				if (baseItem instanceof Listing) {
					delItems.add(baseItem);
				}
			}
			if (CollectionUtil.isEmpty(delItems)) {
				return;
			}
			delDefListingCommand = new CostItemDeleteCommand(delItems);
			delDefListingCommand.execute();
		}
	}

	@Override
	public Result execute() {
		// Cleared so that undo() does not reverse sub-commands left from an earlier run.
		addListingCommand = null;
		delDefListingCommand = null;
		CostItem costItem = (CostItem) lvProvider;
		costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		if (upPri) {
			upPrivilege(this.lvProvider);
		} else {
			downPrivilege(this.lvProvider);
			// After lowering, the new logic owner is expanded if it was collapsed, and that fact
			// is recorded.
			BaseItem logicOwner = lvProvider.getLogicOwner();
			if (logicOwner != null && !logicOwner.isExpanded()) {
				changeStatus = true;
				logicOwner.expand(false);
			} else {
				changeStatus = false;
			}

		}

		if(lvProvider instanceof CostItem){
			costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
			costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		}

		return Result.ok();
	}

	@Override
	public String getDescription() {
		if (upPri) {
			return "章节升级";
		} else {
			return "章节降级";
		}
	}

	@Override
	public Result undo() {
		// On the raise path, undo runs the steps in reverse: it removes the inserted listing,
		// lowers the children and the item, then undoes the moves. On the lower path, it restores
		// the deleted listings, collapses the owner if execute() expanded it, and then runs the
		// raise logic again.
		CostItem costItem = (CostItem) lvProvider;
		costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		if (upPri) {
			if (addListingCommand != null)
				addListingCommand.undo();
			if (this.lvProvider instanceof Caption)
				doPrivilegeChange(((Caption) this.lvProvider).getRelatedChildren(), false);
			this.lvProvider.setLevel(this.lvProvider.getLevel() + 1);
			if (moveItemCommand != null)
				this.moveItemCommand.undo();
		} else {
			if (delDefListingCommand != null)
				delDefListingCommand.undo();

			if (changeStatus) {
				BaseItem logicOwner = lvProvider.getLogicOwner();
				if (logicOwner != null)
					logicOwner.collapse(false);
			}
			upPrivilege(this.lvProvider);
		}

		if(lvProvider instanceof CostItem){
			costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
			costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		}
		
		return Result.ok();
	}

}
