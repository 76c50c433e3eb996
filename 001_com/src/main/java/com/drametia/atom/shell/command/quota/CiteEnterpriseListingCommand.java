/*
 * Inserts cost items built from an enterprise listing data model as an undoable command. The
 * constructor records the owner of a BaseItem target and the target's index in it. execute uses
 * that owner and index to look the target up again before handing it to
 * EnterpriseListingInsertAndReplaceUtil. The first undo wraps the produced items in a
 * CostItemDeleteCommand and keeps it, so later redo and undo calls replay that command instead of
 * rebuilding the items.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.speclisting.EnterpriseListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * @Description: 插入企业清单
 */

public class CiteEnterpriseListingCommand extends UndoableCommand {

    private Object item;
    private int insertPos;
    private BaseItem parentItem;
    
    private EnterpriseListingDataModel dataModel;
    /**
     * Filled only by an ADD or INSERT execute; for any other operate type it stays null, so both
     * execute and undo fail.
     */
    private List<CostItem> costItems;
    private OperateType operateType;

    private String description;
    
    private String sysUnit;//标准单位

	/**
	 * Set by the first undo; once set, execute undoes it and undo executes it again.
	 */
	private CostItemDeleteCommand deleteCommand;
    
    public CiteEnterpriseListingCommand(Object item, EnterpriseListingDataModel dataModel, OperateType operateType) {
        this.item = item;
        this.dataModel = dataModel;
        this.operateType = operateType;
        backupOwner(item);
        buildDescription();        
    }   
   
    public CiteEnterpriseListingCommand(Object item, EnterpriseListingDataModel dataModel , OperateType operateType, String sysUnit){
    	this.item = item;
        this.dataModel = dataModel;
        this.operateType = operateType;
        this.sysUnit = sysUnit;
        backupOwner(item);
        buildDescription();  
    }

	private void buildDescription() {
		
        description = new StringBuilder("插入企业清单["). 
                append(dataModel.getName()). 
                append("]").
                toString();
	}
	
	/**
	 * A BaseItem target must have an owner here, because that owner's children are searched for
	 * the target's index.
	 */
	private void backupOwner(Object item){
		if(item instanceof BaseItem){
			parentItem = (BaseItem)((BaseItem)item).getOwner();
			insertPos = parentItem.getChildren().indexOf(item);
		}
	}

	@Override
	public Result execute() {
		
		// After an undo the inserted items live only in the delete command, so redo brings them
		// back by undoing it.
		if(deleteCommand != null){
			return redo();
		}
		recoverOwner();
		
		switch(operateType){
		case ADD:
		case INSERT:
			costItems = EnterpriseListingInsertAndReplaceUtil.addEnterpriseListing(item, dataModel, operateType);
			break;
		default:
			break;
		}
		
		// A null or empty result fails with an empty message. Otherwise, a single Listing result
		// is given sysUnit as its standard unit when sysUnit is not empty.
		if (CollectionUtil.isEmpty(costItems)) {
			return Result.fail("");
		}
		
		//替换标准单位
		if (isAddListing() && !StringUtil.isStringEmptyOrNull(sysUnit)) {
			((Listing)costItems.get(0)).setSysUnit(sysUnit);
		}
		
		return Result.ok();
	}
	
	private boolean isAddListing(){
		if (CollectionUtil.isEmpty(costItems)) {
			return false;
		}
		
		if(costItems.size() == 1 && costItems.get(0) instanceof Listing) {
			return true;
		}
		return false;
	}
	
    private Result redo(){
    	deleteCommand.undo();
    	return Result.ok();
    }
    
	private void recoverOwner(){
		
		if(item instanceof BaseItem){
			// Acts on whatever now sits at the recorded index. If that slot is empty, item becomes
			// null and is passed on as is; an item found with no owner is reattached to
			// parentItem.
			item = parentItem.getItem(insertPos);
			if(item == null){
				return;
			}
			if(((BaseItem)item).getOwner() == null){
				((BaseItem)item).setOwner(parentItem);
			}
		}
	}


	@Override
	public Result undo() {
		if(deleteCommand != null){
			return deleteCommand.execute();
		}
		
		if (CollectionUtil.isEmpty(costItems)) {
			return Result.fail("");
		}

		List<BaseItem> items = CollectionUtil.castUp(costItems, BaseItem.class);

		deleteCommand = new CostItemDeleteCommand<BaseItem>(items);
			
		return deleteCommand.execute();

	}

	
	public CostItem getCostItem(){
		
		// Last produced item, or null when nothing was produced.
		return CollectionUtil.isEmpty(costItems) ? null : costItems.get(costItems.size() -1);
		
	}
	@Override
	public String getDescription() {
		
		return description;
	}
	
	public void setSysUnit(String sysUnit) {
		this.sysUnit = sysUnit;
	}
	
}
