/*
 * Inserts a quota for a given item through ListingInsertAndReplaceUtil.forceInsertQuota, with undo
 * and redo. Construction records the item's owner and its index there. The first execute resolves
 * the item again from that position, inserts, and builds the description. Undo snapshots the
 * inserted item into a ListingQuotaBackupData and deletes it with CostItemDeleteCommand. Any later
 * execute restores from that snapshot through BaseItemDeleteUtil.rebuildListingQuotaRef instead of
 * inserting again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增定额命令
 */
public class FallEffectAddQuotaCommand extends UndoableCommand {

	/**
	 * A quota with this name, a null unit and an empty code is described as a blank quota.
	 */
	private static final String BC_QUOTA_NAME = "补充定额";
	
	private BaseItem item;
	private int insertPos;
	private BaseItem parentItem;
	private QuotaDataModel dataModel;
	private CostItem costItem;
	private OperateType operateType;
	private ListingQuotaBackupData memento;
	private String description;	

	/**
	 * 新增定额的命令
	 */
	public FallEffectAddQuotaCommand(BaseItem item, QuotaDataModel dataModel) {
		this.item = item;
		this.dataModel = dataModel;
		operateType = OperateType.ADD;
		backupOwner(item);
	}
	
	private void backupOwner(Object item) {
		if (item instanceof BaseItem) {
			parentItem = (BaseItem) ((BaseItem) item).getOwner();
			// The position within the owner's children, used by recoverOwner to fetch the item
			// again.
			insertPos = parentItem.getChildren().indexOf(item);
		}
	}

	@Override
	public Result execute() {
		// A non-null costItem means the insert already happened once, so this is a redo from the
		// undo snapshot.
		if (costItem != null) {
			return redo();
		}

		recoverOwner();

		// 更新清单或定额
		switch (operateType) {
		case ADD:
			costItem = ListingInsertAndReplaceUtil.forceInsertQuota(item, dataModel, -1);
			break;
		default:
			break;
		}
		// On failure the description stays unset and the message is empty.
		if (costItem == null) {
			return Result.fail("");
		}
		buildDescription();
		return Result.ok();
	}

	private void buildDescription() {
		if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			// Example: a quota named 补充定额 with a null unit and code "" is "插入空白定额"; otherwise its
			// display code appears in brackets.
			if (quota.getCalcUnit() == null && BC_QUOTA_NAME.equals(quota.getName()) && "".equals(quota.getCode())) {
				description = "插入空白定额";
			} else {
				description = "插入定额[" + ((Quota) costItem).getDispCode() + "]";
			}
		} else if (costItem instanceof Listing) {
			Listing listing = (Listing) costItem;
			if (listing.getCalcUnit() == null && "".equals(listing.getName()) && "".equals(listing.getCode())) {
				description = "插入空白清单";
			} else {
				description = "插入清单[" + ((Listing) costItem).getDispCode() + "]";
			}
		}
	}

	private Result redo() {

		ListingQuotaBackupData quotaBackupData = memento;
		BaseItemDeleteUtil.rebuildListingQuotaRef(quotaBackupData);
		return Result.ok();
	}

	private void recoverOwner() {
		if (item instanceof BaseItem) {
			// The item is fetched again by its recorded position, so the current occupant of that
			// slot is used. If the slot is empty, item becomes null and the insert still runs with
			// it.
			item = parentItem.getItem(insertPos);
			if (item == null) {
				return;
			}
			// A detached item at that slot is reattached to the recorded owner before the insert.
			if (item.getOwner() == null) {
				item.setOwner(parentItem);
			}
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		if (costItem != null) {
			// The snapshot is taken before deletion so that redo can rebuild the item's references
			// from it.
			memento = new ListingQuotaBackupData(costItem);
		}
		List<BaseItem> items = new ArrayList<BaseItem>();
		items.add(costItem);
		// The delete command's result is returned as the undo result.
		return new CostItemDeleteCommand(items).execute();
	}
	
	public CostItem getCostItem(){
		return costItem;
	}

	

}
