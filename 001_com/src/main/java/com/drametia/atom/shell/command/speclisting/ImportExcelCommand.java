/*
 * Makes the result of an Excel import held in a CommonContext undoable and redoable, with progress
 * reporting. The first execute imports nothing itself. It copies the context's spec listings,
 * captions, added listings and quotas, and snapshots each spec listing in a BaseItemDeleteBackup.
 * It also prepares a DeleteCaptionCommand for the captions and a CostItemDeleteCommand for the
 * remaining items. Undo executes those delete commands and removes the spec listings from their
 * owners; redo rebuilds the spec listings from the snapshots and undoes the delete commands. The
 * work counts and progress updates rely on lists built during backup, and a progress tool must be
 * set before undo or redo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.excel.CommonContext;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 导入Excel文件
 *
 */
public class ImportExcelCommand extends UndoableCommand implements IProgressCommand {
    private IProgressTool progressTool;
    private CommonContext context;
    /**
     * 分部分项
     */
    private List<SpecListing> specListings;
    /**
     * 导入标题
     */
    private List<BaseItem> captions;
    /**
     * 导入清单(由清单导入或生成的清单)
     */
    private List<BaseItem> listings;
    /**
     * 导入定额
     */
    private List<BaseItem> quotas;

    private List<BaseItemDeleteBackup> specListingMememtos;
    
    /**
     * 是否已执行
     */
    private boolean executed = false;
    /**
     * 添加的对象列表，需要进行撤消操作的对象列表
     */
    private List<BaseItem> addItems;
    
    /**
     * 删除清单定额命令
     */
    private CostItemDeleteCommand delCostItemCommand;
    
    private DeleteCaptionCommand delCaptionCommand;

    public ImportExcelCommand(CommonContext context) {
        this.context = context;
    }

    public String getRedoTaskName() {
        return "重新导入中...";
    }

    /**
     * Valid only after the first execute, because the four lists are created in backup; the total
     * equals the sum of the progress updates that undo and redo report.
     */
    public int getRedoWorkCount() {
        return specListings.size() + captions.size() + listings.size() + quotas.size();
    }

    public String getUndoTaskName() {
        return "撤销导入中...";
    }

    public int getUndoWorkCount() {
        return specListings.size() + captions.size() + listings.size() + quotas.size();
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }

    @Override
    public Result execute() {
        // The first call only records the context's current state as what later undo and redo act
        // on.
        if(!executed) {
            backup();
            executed = true;
        }else {
            redo();
        }
        
        return Result.ok();
    }

    @Override
    public String getDescription() {
        StringBuilder build = new StringBuilder();
        build.append("导入Excel到单位工程[");
        build.append(context.getUnitProject().getName());
        build.append("]");
        return build.toString();
    }

    @Override
    public Result undo() {
    	// Undo order is captions, then listings and quotas, then the spec listings themselves;
    	// redo works in the reverse order.
    	if (this.delCaptionCommand != null) {
    		progressTool.startSubTask("撤消导入标题中...");
    		delCaptionCommand.execute();
    		progressTool.updateProgress(captions.size());
    	}
        if (this.delCostItemCommand != null) {
        	progressTool.startSubTask("撤消导入清单、定额中...");
        	delCostItemCommand.execute();
        	progressTool.updateProgress(listings.size() + quotas.size());
        }
       
        progressTool.startSubTask("撤销导入分部分项中...");
        for(SpecListing specListing : specListings){
            // Each spec listing is removed through its own owner, with one progress step per spec
            // listing.
            BaseItem owner = (BaseItem) specListing.getOwner();
            owner.delete(specListing);
            progressTool.updateProgress(1);
        }
        return Result.ok();
    }
    
    /**
     * 备份导入的分部分项及添加的对象
     * 
     */
    private void backup() {
        addItems = new ArrayList<BaseItem>();
    	
    	// New lists are built so that later changes to the context's lists do not change what this
    	// command undoes.
    	specListings = new ArrayList<SpecListing>(this.context.getSpecListings());

        captions = new ArrayList<BaseItem>(this.context.getCaptions());
        // addItems holds the same elements in a separate list, so the caption filtering below
        // changes addItems without touching the captions field used for progress counts.
        addItems.addAll(captions);
        
        listings = new ArrayList<BaseItem>(this.context.getListingsAdded());
        addItems.addAll(listings);

        quotas = new ArrayList<BaseItem>(this.context.getQuotas());
        addItems.addAll(quotas);
        //备份分部分项
        specListingMememtos = CollectionUtil.createList(new BaseItemDeleteBackup[0]);
        // Snapshots are taken before anything is deleted, while each spec listing still has its
        // owner.
        for(SpecListing specListing : specListings){
            BaseItemDeleteBackup memento = new BaseItemDeleteBackup(specListing);
            specListingMememtos.add(memento);
        }
        backDelCommand();
    }
    
    /**
     * 备份删除命令，用于撤消和重做
     */
    private void backDelCommand() {
    	if(CollectionUtil.isEmpty(addItems)) {
    		return;
    	}
		// filterCaptions moves the captions out of addItems. buildDelChildren then drops items
		// that are related children of one of those captions, so those items are left to the
		// caption command rather than also passed to the cost-item delete command.
		List<Caption> captions = filterCaptions(addItems);
		addItems = buildDelChildren(addItems, captions);
		// Each command stays null when its list is empty, and undo and redo check for that.
		if (!CollectionUtil.isEmpty(captions)) {
			delCaptionCommand = new DeleteCaptionCommand(captions, true);
		}

		if (!CollectionUtil.isEmpty(addItems)) {
			delCostItemCommand = new CostItemDeleteCommand(addItems);
		}
    }
    
    /**
	 * 去掉Caption的子项，使得剔除的子项不再受Caption删除的影响<br>
	 * 不修改Caption的RelatedChildren，仅从待删除列表中移除这些子项
	 * 
	 * @param selectedItems
	 * @param captions
	 * @return
	 */
	private List<BaseItem> buildDelChildren(List<BaseItem> selectedItems, List<Caption> captions) {
		if (CollectionUtil.isEmpty(captions)) {
			return selectedItems;
		}
		List<BaseItem> deleteItems = new ArrayList<BaseItem>();
		for (BaseItem item : selectedItems) {
			for (Caption caption : captions) {
				List<BaseItem> children = caption.getRelatedChildren();
				if (CollectionUtil.isEmpty(children)) {
					continue;
				}
				// The deleteItems check keeps an item listed once even when several captions list
				// it as a related child.
				if (children.contains(item)) {
					if (!deleteItems.contains(item)) {
						deleteItems.add(item);
					}
				}
			}
		}
		if (!CollectionUtil.isEmpty(deleteItems)) {
			for (BaseItem baseItem : deleteItems) {
				selectedItems.remove(baseItem);
			}
			return selectedItems;
		}
		return selectedItems;
	}

	/**
	 * 获取Caption标题项
	 * 
	 * @param selectedItems
	 * @return
	 */
	private List<Caption> filterCaptions(List<BaseItem> selectedItems) {
		// Returns null for an empty input and otherwise a possibly empty list; the input list
		// itself loses its captions through the iterator.
		if (CollectionUtil.isEmpty(selectedItems)) {
			return null;
		}
		List<Caption> captions = new ArrayList<Caption>();
		Iterator<BaseItem> it = selectedItems.iterator();
		while (it.hasNext()) {
			BaseItem item = it.next();
			if (item instanceof Caption) {
				captions.add((Caption) item);
				it.remove();
			}
		}
		return captions;
	}
	
    private void redo(){
        progressTool.startSubTask("重新导入分部分项中...");
        for(BaseItemDeleteBackup memento : specListingMememtos){
            // Spec listings are rebuilt first, the reverse of undo, which removes them last.
            BaseItemDeleteUtil.rebuildBaseItemRef(memento);
            progressTool.updateProgress(1);
        }

        if (this.delCaptionCommand != null) {
        	progressTool.startSubTask("重新导入标题中...");
        	delCaptionCommand.undo();
        	progressTool.updateProgress(captions.size());
        }
        
        //重新导入清单定额
        if (this.delCostItemCommand != null) {
        	progressTool.startSubTask("重新导入清单、定额中...");
        	delCostItemCommand.undo();
        	progressTool.updateProgress(listings.size() + quotas.size());
        }
    }

}
