/*
 * Inserts a listing or quota relative to a chosen item and makes that undoable. The constructor
 * records the item's parent and index. The first execute re-fetches the item from that position
 * and adds or inserts the new cost item through ListingInsertAndReplaceUtil. It also sets the
 * system unit when given and applies a SetYGTypeCommand. Undo reverses the YG setting, snapshots
 * the new item and deletes it; a later execute rebuilds it from that snapshot instead of inserting
 * again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 插入清单/定额
 * 
 */
public class InsertListingQuotaCommand extends UndoableCommand {
    private final static String BC_QUOTA_NAME = "补充定额";

    private Object item;

    private int insertPos;
    private BaseItem parentItem;
    private Object dataModel;
    private CostItem costItem;
    private OperateType operateType;
    /**
     * Snapshot of the inserted item taken by undo; redo rebuilds the item from it.
     */
    private ListingQuotaBackupData memento;
    
    /*描述*/
    private String description;
    
    /*系统子目单位*/
    private String sysUnit;
    
    /*设置YG类型命令*/
    private SetYGTypeCommand cmdYGType;

    public InsertListingQuotaCommand(Object item, Object dataModel, OperateType insert) {
        this.item = item;
        this.dataModel = dataModel;
        this.operateType = insert;
        backupOwner(item);
    }
    
    public InsertListingQuotaCommand(Object item, Object dataModel, OperateType insert, String sysUnit) {
        this.item = item;
        this.dataModel = dataModel;
        this.operateType = insert;
        this.sysUnit = sysUnit;
        backupOwner(item);
    }

    /**
     * 备份原来父项和位置
     * 
     * @param item
     */
    private void backupOwner(Object item) {
        if (item instanceof BaseItem) {
            BaseItem baseItem = (BaseItem) item;
            parentItem = (BaseItem) baseItem.getOwner();
            // The index is taken at construction so that execute can find the child at the same
            // position later.
            insertPos = parentItem.getChildren().indexOf(item);
        }
    }

    @Override
    public Result execute() {
        // costItem stays set after undo, so every execute after a successful first one is a redo.
        if (costItem != null) {
            return redo();
        }
        recoverOwner();  //恢复插入前子项的所有父项
        switch (operateType) {
            case ADD:
                costItem = ListingInsertAndReplaceUtil.addDataViaDialog(item, dataModel);
                break;
            case INSERT:
                costItem = ListingInsertAndReplaceUtil.insertDataViaDialog(item, dataModel);
                break;
            default:
                break;
        }
        if (costItem == null) {
            // Operation types other than ADD and INSERT, or a failed insert, return a failure and
            // leave costItem null, so a later execute tries the insert again.
            return Result.fail("");
        }
        
        // The system unit is applied only to listings and only when it is not blank.
        if(costItem instanceof Listing && !StringUtil.isStringEmptyOrNull(sysUnit)) {
        	((Listing) costItem).setSysUnit(sysUnit);
        }
       
        String ygInfo = SetYGTypeCommand.getYGTypeValue(costItem, true);
        cmdYGType = SetYGTypeCommand.buildCommmand(costItem, ygInfo);
        // The YG command may be null, in which case execute, redo and undo all skip it.
        if(cmdYGType != null)
        	cmdYGType.execute();
               
        buildDescription();
        return Result.ok();
    }
    
    private void buildDescription() {
        if (costItem instanceof Quota) {
            Quota quota = (Quota) costItem;
            // A quota counts as blank when it has no calculation unit, the supplementary-quota
            // name and an empty code; otherwise the description shows its display code.
            if(quota.getCalcUnit() == null 
            		&& BC_QUOTA_NAME.equals(quota.getName())
            		&& "".equals(quota.getCode())) {
            	description = "插入空白定额";
            }
            else {
	            StringBuilder builder = new StringBuilder();
	            builder.append("插入定额[");
	            builder.append(((Quota) costItem).getDispCode());
	            builder.append("]");
	            description = builder.toString();
            }
        } else if (costItem instanceof Listing) {
            Listing listing = (Listing) costItem;
            // A listing counts as blank when it has no calculation unit and an empty name and
            // code; for an item that is neither quota nor listing the description stays null.
            if (listing.getCalcUnit() == null
            		&& "".equals(listing.getName()) 
            		&& "".equals(listing.getCode())) {
            	description = "插入空白清单";
            }
            else {
            	StringBuilder builder = new StringBuilder();
            	builder.append("插入清单[");
            	builder.append(((Listing) costItem).getDispCode());
            	builder.append("]");
            	description = builder.toString();
            }
        }
    }

    private Result redo() {
        BaseItemDeleteUtil.rebuildListingQuotaRef(memento);
        
        if(cmdYGType != null)
        	cmdYGType.execute();
        return Result.ok();
    }

    /**
     * 恢复原来父项和位置
     */
    private void recoverOwner() {
        if (item instanceof BaseItem) {
            // Whatever child now sits at the recorded index replaces item, so the command works
            // with the current object at that position; if there is none, item becomes null.
            item = parentItem.getItem(insertPos);  //重新取原位置的子项
            if(item == null) {
                return;
            }
            // A child without an owner is reattached to the recorded parent before the insert uses
            // it.
            if (((BaseItem) item).getOwner() == null) {
                ((BaseItem) item).setOwner(parentItem);
            }
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Result undo() {
        // The YG setting is undone before the item is deleted, the reverse of the order in
        // execute.
        if(cmdYGType != null)
        	cmdYGType.undo();        
        
        if (this.costItem != null) {
            // The snapshot is taken before deletion so that redo can rebuild the item's references
            // from it.
            memento = new ListingQuotaBackupData(costItem);
        }
        List<BaseItem> items = new ArrayList<BaseItem>();
        items.add(costItem);
        return new CostItemDeleteCommand(items).execute();
    }

    /**
     * 返回插入的清单/定额项
     * 
     * @return
     */
    public CostItem getCostItem() {
        return this.costItem;
    }
    
    /**
     * 设置子目单位
     * @param sysUnit 子目单位
     */
    public void setSysUnit(String sysUnit) {
    	this.sysUnit = sysUnit;
    }
}
