/*
 * Adds, inserts or adds-sub a caption into the cost tree relative to a selected object, as one
 * undoable command chosen by operateType. The first execute places insertCaption through
 * ListingInsertAndReplaceUtil dialogs and may build side commands: priCommand runs
 * UpAndDownPriCommand over sibling listings, quotaPrinceAddCapCommand adds a default quota-pricing
 * listing, and cutNPasteCommand moves quotas into that listing. A SetYGTypeCommand is then applied
 * to the placed item. undo reverses the side commands and deletes the caption through a
 * DeleteCaptionCommand, which a later execute reverses to redo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddOrInsertCaptionCommand extends UndoableCommand {
    /**
     * The selected object the caption is placed against; the code handles a Caption, Listing,
     * Quota, ListingUnderCaptionGridItemCreator or GridItemCreator.
     */
    private Object item;
    private Caption insertCaption;
    private OperateType operateType;
    /**
     * The node returned by the placement path and the target of the YG type command;
     * getInsertCaption casts it to Caption.
     */
    private CostItem costItem;
    //删除分部项
    private DeleteCaptionCommand deleteCaptionCommand;
    //修改权限
    private MacroCommand priCommand;
    //添加定额计价
    private MacroCommand quotaPrinceAddCapCommand;
    //特殊处理，定额节点下插入章节时，需将清单下的定额移入新清单
    private CutNPasteCommand cutNPasteCommand;
    private CostItemDeleteCommand deleteCommand;
    private SetYGTypeCommand cmdYGType;
    /**
     * Only stores the arguments; all tree changes happen in execute.
     */
    public AddOrInsertCaptionCommand(Object data, Caption insertCaption, OperateType operateType) {
        this.insertCaption = insertCaption;
        this.item = data;
        this.operateType = operateType;
    }

    @Override
    public Result execute() {

        // All four side commands being null marks a first run; undo always sets
        // deleteCaptionCommand, so any execute after an undo takes the redo branch below.
        if(priCommand == null&& deleteCaptionCommand == null&&quotaPrinceAddCapCommand == null&&cutNPasteCommand == null){

            switch(operateType){
                case ADD:
                    costItem = (CostItem) addOneCaption();
                    break;
                case INSERT:
                    costItem = (CostItem) insertOneCaption();
                    break;
                case ADDSUB:
                    costItem = (CostItem) addSubCaption();
                    break;
                default:
                    break;
            }
            String ygInfo= SetYGTypeCommand.getYGTypeValue(costItem,true);
            cmdYGType = SetYGTypeCommand.buildCommmand(costItem,ygInfo);
            if(null!=cmdYGType) {
                cmdYGType.execute();
            }
            return Result.ok();
        }
        // Redo order: the caption is restored first so the quotas can be re-pasted and the
        // privilege moves re-applied to existing nodes.
        if(deleteCaptionCommand != null) {
            deleteCaptionCommand.undo();
        }
        if(cutNPasteCommand != null){
            cutNPasteCommand.execute();
        }

        if(priCommand != null) {
            priCommand.execute();
        }
        if(cmdYGType != null) {
            cmdYGType.execute();
        }
        return Result.ok();
    }

    /**
     * 用于调整分部工程量清单章节。
     */
    private Object addSubCaption() {
        // When the selected caption's last direct child is a Listing, placement goes through
        // addListing2NewSubCaption, which chooses a position among that listing's siblings;
        // otherwise the caption is appended under item.
        if(this.item instanceof  Caption){//调整分部工程量清单级别
            //如果有子项，则插入的分部章节添加到最后子项的后面
            List<BaseItem> directChildren = ((Caption) this.item).getDirectChildren();
            if(!CollectionUtil.isEmpty(directChildren)){
                BaseItem lastItem = directChildren.get(directChildren.size() - 1);
                if(lastItem instanceof Listing){
                    CostItem data = addListing2NewSubCaption(lastItem);
                    return data;
                }
            }
        }

        CostItem costItem = ListingInsertAndReplaceUtil.addDataViaDialog(this.item, insertCaption);
        // A newly added quota-pricing caption with no related listing gets the default listing.
        if(costItem instanceof Caption && CostItemUtil.isQuotaPricingType((Caption)costItem)) {
            if (CollectionUtil.isEmpty(((Caption) costItem).getRelatedListing())) {
                insertQuotaPrinceDefListing();
            }
        }
        return costItem;
    }

    /**
     * 用于添加分部/章节。
     */
    private Object addOneCaption() {
        // Same flow as addSubCaption, except the last-listing path only applies when the selected
        // caption uses quota pricing.
        if(this.item instanceof Caption && CostItemUtil.isQuotaPricingType((Caption)this.item)) {
            //如果有子项，则插入的分部章节添加到最后子项的后面
            List<BaseItem> directChildren = ((Caption) this.item).getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren)) {
                BaseItem lastItem = directChildren.get(directChildren.size() - 1);
                if (lastItem instanceof Listing) {
                    CostItem data = addListing2NewSubCaption(lastItem);
                    return data;
                }
            }
        }
       CostItem costItem = ListingInsertAndReplaceUtil.addDataViaDialog(this.item, insertCaption);
        if(costItem instanceof Caption && CostItemUtil.isQuotaPricingType((Caption)costItem)) {
            if (CollectionUtil.isEmpty(((Caption) costItem).getRelatedListing())) {
                insertQuotaPrinceDefListing();
            }
        }
        return costItem;
    }

    /**
     * Inserts insertCaption before the position chosen by getListingAdd2NewSubCaptionPos, then
     * runs any privilege command that call built.
     */
    private CostItem addListing2NewSubCaption(BaseItem lastItem) {
        Object selectItem = getListingAdd2NewSubCaptionPos(lastItem);
        CostItem data = ListingInsertAndReplaceUtil.insertDataViaDialog(selectItem, insertCaption);

        if(priCommand != null) {
            priCommand.execute();
        }
        return data;
    }

    /**
     * 插入章节或分部分项时的处理
     */
    private Object insertOneCaption(){
        Object selectItem = this.item;
        // A Listing is redirected to the first item of its level when its logical owner is a
        // group, a step cost or a level-0 caption.
        if(selectItem instanceof Listing) { //把清单移入到新的定额章节下
            selectItem = processListingAdd2NewCaption(selectItem);
        }
        else if(selectItem instanceof ListingUnderCaptionGridItemCreator){
            return insertCaption2CreatorUnderCaption(selectItem);
        }
        else if(selectItem instanceof GridItemCreator){
            selectItem = processGridItemCreatorInsertCaption(selectItem);
        }
        else if(selectItem instanceof Quota){
            return processQuotaPrinceInsertCaption(selectItem);
        }

        CostItem data = ListingInsertAndReplaceUtil.insertDataViaDialog(selectItem, insertCaption);
        Project prj = (Project)data.getRoot();
        // In quota-pricing projects, the first direct child of the inserted caption is deleted
        // through the caption's owner. If the caption is then empty and no privilege command was
        // built, the default listing is added.
        if(prj.isQuotaPricingType()&&data instanceof Caption){//针对定额计价，插入分部或者章节时，默认增加定额清单。
            List<BaseItem> directChildren = ((Caption)data).getDirectChildren();
            Iterator<BaseItem> iterator = directChildren.iterator();
            if(iterator.hasNext()){
                BaseItem baseItem = iterator.next();
                ((BaseItem)data.getOwner()).delete(baseItem);
            }
            directChildren = ((Caption)data).getDirectChildren();
            if(CollectionUtil.isEmpty(directChildren)&&priCommand==null){
                insertQuotaPrinceDefListing();
            }
        }
        // Privilege moves run only after the caption exists in the tree.
        if(priCommand != null) {
            priCommand.execute();
        }
        return data;
    }

    /**
     * Places the caption just after the caption that owns the creator. Example: with siblings [A,
     * B, C] and the creator under B, the caption is inserted before C; with the creator under C,
     * it is appended to the owner.
     */
    private Object insertCaption2CreatorUnderCaption(Object selectItem) {
        Caption belongCaption = ((ListingUnderCaptionGridItemCreator)selectItem).getCaption();
        BaseItem capOwner = belongCaption.getLogicOwner();
        if(capOwner instanceof Caption){
            List<BaseItem> directChildren = ((Caption) capOwner).getDirectChildren();
            int capIndex = directChildren.indexOf(belongCaption);
            if(capIndex == directChildren.size() -1){
                CostItem caption = ListingInsertAndReplaceUtil.addDataViaDialog(capOwner, insertCaption);
                return caption;
            }
            BaseItem item = directChildren.get(capIndex + 1);
            CostItem data = ListingInsertAndReplaceUtil.insertDataViaDialog(item, insertCaption);
            return data;
        }

        List<CostItem> items = null;
        // For non-Caption owners, siblings come from CalcUtil.getItems: level 0 for unit-cost
        // captions and level 1 otherwise.
        if(CostItemUtil.isUnitCost(belongCaption)){ //单价措施项取第0层，其余取第1层
            items = CalcUtil.getItems((CostItem)capOwner,0);
        }
        else{
            items = CalcUtil.getItems((CostItem)capOwner,1);
        }

        int capIndex = items.indexOf(belongCaption);
        if(capIndex == items.size() -1){
            CostItem caption = ListingInsertAndReplaceUtil.addDataViaDialog(capOwner, insertCaption);
            return caption;
        }
        BaseItem item = items.get(capIndex + 1);
        CostItem data = ListingInsertAndReplaceUtil.insertDataViaDialog(item, insertCaption);
        return data;
    }

    /**
     * For a listing creator, the owner's first child becomes the insertion point and privilege
     * commands are built over its listing children; for other creator types, selectItem is
     * returned unchanged.
     */
    private Object processGridItemCreatorInsertCaption(Object selectItem) {
        GridItemCreator gridItemCreator = (GridItemCreator)selectItem;
        Class<?> createType = gridItemCreator.getCreateType();
        CostItem owner = (CostItem) gridItemCreator.getOwner();
        if(createType == Listing.class){
            List<BaseItem> children = owner.getChildren();
            selectItem = buildPrivilegeCommand(selectItem, children);
        }
        else if(createType == Quota.class){
            Project prj = (Project)owner.getRoot();
            if(prj.isQuotaPricingType()) {
                if (owner instanceof Listing) {
                    Listing listing = (Listing) owner;
                }

            }
        }
        return selectItem;
    }

    /**
     * Outside quota pricing this inserts nothing and returns insertCaption.
     */
    private CostItem processQuotaPrinceInsertCaption(Object selectItem) {
        Quota quota = (Quota)selectItem;
        Project prj = (Project)quota.getRoot();
        if(!prj.isQuotaPricingType()){//只有定额计价才需要处理
            return insertCaption;
        }
        Listing listing = (Listing)quota.getOwner();
        BaseItem logicOwner = listing.getLogicOwner();
        // Under a group, a step cost or a level-0 caption, the caption is instead placed before
        // the first sibling of the listing.
        if(logicOwner instanceof GrpListing||logicOwner instanceof StepCost||
                (logicOwner instanceof Caption&&((Caption) logicOwner).getLevel()==0)) {//如果是工程结构节点下，第一个节点插入定额章节
           return addListing2NewSubCaption(listing);
        }
        // Otherwise the caption is appended to the listing's owner and a default listing is
        // created under it. Every sub item of the quota's listing is then cut and pasted into that
        // new listing, and cutNPasteCommand is kept for undo and redo.
        ListingInsertAndReplaceUtil.addDataViaDialog(logicOwner,insertCaption);
        CostItem createCostItem = insertQuotaPrinceDefListing();
        listing.indexOf(quota);
        Listing createListing = (Listing)createCostItem;
        List<BaseItem>  removeQuotas = new ArrayList<BaseItem>();
        for (int i = 0; i < listing.subSize(); i++) {
            BaseItem subItem = listing.getItem(i);
            removeQuotas.add(subItem);
        }
        // If the cut throws or no paste model is ready, the caption and default listing remain but
        // the quotas are not moved.
        try {
            CopyNPasteHandler.cut(removeQuotas);
        } catch (BusinessException e) {
            return insertCaption;
        }
        ClipModel model = CopyNPasteHandler.initForPaste(prj);
        if(model == null){
            return insertCaption;
        }
        cutNPasteCommand = new CutNPasteCommand(model,createListing,new StringBuffer(),-1);
        cutNPasteCommand.execute();
        return insertCaption;
    }

    /**
     * Adds the default listing under insertCaption inside a MacroCommand; undo checks whether that
     * macro exists and passes true to DeleteCaptionCommand when it does.
     */
    private CostItem insertQuotaPrinceDefListing() {
        //添加默认的定额计价清单
        ListingDataModel dataModel = new ListingDataModel();
        dataModel.setName("定额计价清单");
        dataModel.setNumber("CTQ");
        InsertListingQuotaCommand addListingCommand = new InsertListingQuotaCommand(insertCaption, dataModel, OperateType.ADD);
        quotaPrinceAddCapCommand = new MacroCommand("");
        quotaPrinceAddCapCommand.addCommands(new UndoableCommand[]{addListingCommand});
        quotaPrinceAddCapCommand.execute();
        return addListingCommand.getCostItem();
    }

    private Object processListingAdd2NewCaption(Object selectItem) {
        Listing listing = (Listing)selectItem;
        BaseItem logicOwner = listing.getLogicOwner();
        if(logicOwner instanceof GrpListing||logicOwner instanceof StepCost||
                (logicOwner instanceof Caption&&((Caption) logicOwner).getLevel()==0)) {//如果是工程结构节点下，第一个节点插入定额章节
            return getListingAdd2NewSubCaptionPos(selectItem);
        }
        return selectItem;
    }

    /**
     * Collects the listing's siblings: items at the listing's level from CalcUtil.getItems for a
     * group or step cost, or the direct children for a caption. A level-0 insertCaption keeps the
     * listing itself as the position and builds no privilege command.
     */
    private Object getListingAdd2NewSubCaptionPos(Object selectItem) {
        Listing listing = (Listing)selectItem;
        BaseItem logicOwner = listing.getLogicOwner();
        List<BaseItem> items = null;

        if(logicOwner instanceof GrpListing||logicOwner instanceof StepCost) {
            items = CollectionUtil.castUp(CalcUtil.getItems((CostItem)logicOwner,listing.getLevel()), BaseItem.class);
        }else if(logicOwner instanceof  Caption){
            items = ((Caption)logicOwner).getDirectChildren();
        }
        if(insertCaption.getLevel() == 0){
            return selectItem;
        }
        selectItem = buildPrivilegeCommand(selectItem, items);
        return selectItem;
    }

    /**
     * With a non-empty list, returns its first item as the insertion point and replaces priCommand
     * with a macro of UpAndDownPriCommand(listing, false) for each Listing in the list. With an
     * empty list, selectItem and priCommand are left as they were.
     */
    private Object buildPrivilegeCommand(Object selectItem, List<BaseItem> items) {
        if(!CollectionUtil.isEmpty(items)) {
            selectItem = items.get(0);
            List<UndoableCommand> priCmds = new ArrayList<UndoableCommand>();
            for (BaseItem ci : items) {
                if (ci instanceof Listing) {
                    Listing listing = (Listing) ci;
                    priCmds.add(new UpAndDownPriCommand(listing, false));
                }
            }
            priCommand = new MacroCommand("");
            priCommand.addCommands(priCmds);
            return selectItem;
        }
        return  selectItem;
    }

    @Override
    public Result undo() {
        // Reverses the steps in turn (YG type, privilege moves, quota move) and then deletes the
        // caption. The delete command is created once and reused, so redo can call its undo.
        if(cmdYGType != null) {
            cmdYGType.undo();
        }
        if(priCommand != null){
            priCommand.undo();
        }
        if(cutNPasteCommand != null){
            cutNPasteCommand.undo();
        }
        if(deleteCaptionCommand == null) {
            deleteCaptionCommand = new DeleteCaptionCommand(insertCaption,quotaPrinceAddCapCommand != null);
        }
        deleteCaptionCommand.execute();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        if(operateType == OperateType.INSERT) {
            return new StringBuilder("插入分部/章节[").append(StringUtil.getStringWhetherNull(insertCaption.getName())).append("]").toString();
        }
        return new StringBuilder("新增分部/章节[").append(StringUtil.getStringWhetherNull(insertCaption.getName())).append("]").toString();
    }

    /**
     * Returns the node placed by the first execute, which can differ from insertCaption, or null
     * before any execute.
     */
    public Caption getInsertCaption(){
        return (Caption) costItem;
    }

}
