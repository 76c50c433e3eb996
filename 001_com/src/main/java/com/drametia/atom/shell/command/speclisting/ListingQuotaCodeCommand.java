/*
 * Undoable command that applies a typed code to a grid row. On a row creator it inserts a new
 * caption, listing or quota, and on an existing listing or quota it replaces that item's content.
 * State captured in initialize (replacedData) and in execute (insertedObject, cmdYGType) decides
 * later behaviour. Undo either deletes the inserted rows or restores the replaced item from its
 * snapshot. A second execute after undo is treated as redo, so the expected order is execute,
 * undo, execute.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ListingQuotaCodeCommand  extends UndoableCommand implements IDataViewerCommand {
    /** 被选中的元素 可能是表格元素创建器、清单或定额 */
    private Object object;
    /** 插入的新对象 */
    private CostItem insertedObject;
    /** 修改的值  即 代码 */
    private Object value;

    private CostItemDeleteCommand deleCommand;

    private ListingQuotaBackupData memento;
    /** 被替换的数据 */
    private ListingQuotaBackupData replacedData;

    private SetYGTypeCommand cmdYGType;

    public ListingQuotaCodeCommand() {

    }

    public ListingQuotaCodeCommand(Object obj, String fieldName, Object value) {
        this.initialize(obj, fieldName, value);
    }

    public void initialize(Object obj, String fieldName, Object value) {
        this.object = obj;
        this.value = value;
        //backup object data
        this.backup(obj);
    }

    private void backup(Object obj){
        // Row creators are not BaseItems, so insert commands keep replacedData null, and undo uses
        // that null to choose deleting over restoring.
        if(!(obj instanceof BaseItem)){
            return;
        }
        replacedData = new ListingQuotaBackupData((BaseItem)obj);
        //对于清单 额外需要备份 main 的 featureList
        BaseItem target = replacedData.getTarget();
        BaseItem backupItem = replacedData.getBackupItem();
        // The clone's feature list is set to the target's current one, so restoring a listing also
        // brings back its features.
        if(target instanceof Listing){
            ((Listing)backupItem).setFeatureList(((Listing)target).getFeatureList());
        }
    }

    @Override
    public Result execute() {
        // A non-null insertedObject means execute already ran once and undo has been called since,
        // so this call replays the change instead of inserting again.
        if(insertedObject!=null){
            //之前执行过 插入新数据 说明现在重做
            return redo();
        }
        //表格元素创建器,即GridItemCreator<Caption>,GridItemCreator<Quota>
        if(object instanceof GridItemCreator){
            // The level passed to insertion is 0 when the creator makes captions. It is the
            // creator's own level for listings under a caption, and 1 otherwise.
            int level = 1;//表示在清单或定额上
            if(((GridItemCreator)object).getCreateType()==Caption.class){
                level = 0;//表示在标题上
            }else if(object instanceof ListingUnderCaptionGridItemCreator){
                level = ((ListingUnderCaptionGridItemCreator)object).getLevel();
            }
            insertedObject = ListingInsertAndReplaceUtil.insertDataViaInput(this.object,String.valueOf(value), level);
            // A failed insertion leaves insertedObject null, so a later execute tries to insert
            // afresh.
            if(insertedObject==null){
                return Result.fail("");
            }
            //处理YG类型
            procYGType(insertedObject);
        }else{
            //如果是定额 需要删除定额联动
            if(object instanceof Quota){
                // A quota's fall-effect options and its reverse-price flag are cleared before its
                // content is replaced by the new code.
                Quota quota = (Quota)object;
                BaseItemDeleteHelper.deleteMainQuotaFalleffectOptions(quota);
                quota.setReversePrice(false);
            }
            //（手动输入定额）
            ListingInsertAndReplaceUtil.replaceDataViaInput(this.object, String.valueOf(value));
            // The root of a replaced cost item is cast to Project without a check before the whole
            // project is recalculated.
            if(this.object instanceof CostItem){
                CostItem cItem = (CostItem)this.object;
                //处理YG类型
                procYGType(cItem);
                //计算工程
                ((Project)cItem.getRoot()).calc();
            }
        }
        //插入标题时添加默认清单
        addDefaultListingIfNeed();
        return Result.ok();
    }

    /**
     * The YG command is kept so redo can run it again. Each call replaces the one stored before.
     */
    private void procYGType(CostItem costItem) {
        String ygInfo = SetYGTypeCommand.getYGTypeValue(costItem,true);
        this.cmdYGType = SetYGTypeCommand.buildCommmand(costItem,ygInfo);
        if(this.cmdYGType!=null){
            this.cmdYGType.execute();
        }
    }

    /**
     * 重新进行插入或替换数据
     *
     * @return
     */
    private Result redo() {
        // Redo re-applies the YG type first. It then either undoes the deletion of an inserted
        // caption, or relinks an inserted listing or quota using the memento captured during undo.
        if(cmdYGType!=null){
            cmdYGType.execute();
        }
        if(insertedObject instanceof Caption&&deleCommand!=null){
            //Caption的重做
           deleCommand.undo();
           return Result.ok();
        }
        //恢复inserted对象引用关系，包括向上向下的
        BaseItemDeleteUtil.rebuildListingQuotaRef(this.memento);
        return Result.ok();
    }

    private void addDefaultListingIfNeed() {
        if(insertedObject instanceof Caption){
            QuotaCalcTypeListingUtil.insertDefaultListing((Caption) insertedObject);
        }
    }

    @Override
    public String getDescription() {
        // Example: inserting a listing whose display code is D gives 插入清单[D], and changing a quota
        // to code C gives 修改定额为[C]. Other replaced types get only 修改.
        StringBuilder description = new StringBuilder();
        if(insertedObject!=null){
            description.append("插入");
            if(insertedObject instanceof Quota){
                description.append("定额");
            }else if(insertedObject instanceof Listing){
                description.append("清单");
            }else if(insertedObject instanceof Caption){
                description.append("标题");
            }
            description.append(new StringBuilder("[").append(insertedObject.getDispCode()).append("]").toString());
        }else{
            description.append("修改");
            if(object instanceof Quota){
                description.append("定额为");
                description.append(new StringBuilder("[").append(value).append("]").toString());
            }else if(object instanceof Listing){
                description.append("清单为");
                description.append(new StringBuilder("[").append(value).append("]").toString());
            }
        }
        return description.toString();
    }

    @Override
    public Result undo() {
        // The inserted item is snapshotted before it is deleted, while it still has an owner and a
        // position, so redo can relink it.
        if(insertedObject!=null){
            //先备份插入项，在后面删除对象
            this.memento = new ListingQuotaBackupData(insertedObject);
        }
        if(this.replacedData==null){
            //删除插入项 （之前是插入相关操作）
            return deleteInsertedData();
        }
        // Only listings and quotas can be restored from replacedData.
        if(!(this.object instanceof Listing) && !(this.object instanceof Quota)){
            return Result.fail("对象非清单或定额，无法执行撤销");
        }
        //如果是清单的，释放清单编号序号
        if(this.object instanceof Listing){
            // The listing's code and sub-code are handed back to the project's sub-code creator
            // before the old state is restored.
            recycleListingNumber((Listing)this.object);
        }
        //恢复replacedData对象中已发生改变的引用关系
        CostItemReplaceUndoUtil.restore(replacedData);

        // Sends an upward notification so totals above the restored item are recalculated.
        if(this.object instanceof CostItem)
        {
            ((CostItem)this.object).calcNotify((CostItem)this.object,IMessage.MsgType.UPMSG_TYPE);
        }
        return Result.ok();
    }

    /**
     * 清单回收 code
     *
     * @param listing 清单
     */
    public void recycleListingNumber(Listing listing) {
        // Only listings whose root is a Project have their number recycled. Any other root is
        // skipped.
        if(listing.getRoot() instanceof Project){
            Project project = (Project)listing.getRoot();
            //注销清单号
            project.getListingSubCodeCreator().recyleNumber(listing.getCode(),listing.getSubCode());
        }
    }

    /**
     * 撤销过程/删除插入的数据
     *
     * @return 删除命令的执行结果
     */
    private Result deleteInsertedData() {
        List<BaseItem> deleItems = new ArrayList<>();
        deleItems.add(this.insertedObject);
        // Deleting a caption also deletes its related children.
        if(this.insertedObject instanceof Caption){
            List<BaseItem> relatedChildren = ((Caption)this.insertedObject).getRelatedChildren();
            if(!CollectionUtil.isEmpty(relatedChildren)){
                deleItems.addAll(relatedChildren);
            }
        }
        // The delete command is kept so a caption redo can undo it.
        deleCommand = new CostItemDeleteCommand<>(deleItems);
        return deleCommand.execute();
    }

    public Object getObject() {
        return object;
    }

    public Object getInsertedObject() {
        return insertedObject;
    }

}
