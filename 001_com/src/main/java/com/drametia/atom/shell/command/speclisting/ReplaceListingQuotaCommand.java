/*
 * Undoable command that replaces a selected listing or quota with new data, or inserts data when
 * the selection is a GridItemCreator position. Execute picks the replacement path by the type of
 * replaceItem: enterprise quota model, enterprise listing model, or else a dialog. It keeps the
 * resulting cost item, recalculates the project and records the selected component materials. A
 * snapshot of the selection taken at construction drives undo: with one, the original is restored;
 * without one, the created item is deleted. A repeated execute of an insert is handled as redo
 * from a second snapshot.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.shell.speclisting.EnterpriseListingInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.EnterpriseQuotaInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 替换/插入清单、定额命令
 */
public class ReplaceListingQuotaCommand extends UndoableCommand {

    /**
     * For a Listing the display code is taken last, so it overrides getCode. A selection of
     * neither type leaves the code null.
     */
    public ReplaceListingQuotaCommand(Object selectItem, Object replaceItem) {
        this.selectItem = selectItem;
        this.replaceItem = replaceItem;
        if(selectItem instanceof CostItem) {
            this.beReplacedCode = ((CostItem)selectItem).getCode();
        }
        if(selectItem instanceof Listing) {
            this.beReplacedCode = ((Listing)selectItem).getDispCode();
        }
        // The snapshot is taken before anything changes, so undo can restore the original item.
        backup();
    }

    /**
     * Same as above, plus a system unit that execute applies to a created listing.
     */
    public ReplaceListingQuotaCommand(Object selectItem, Object replaceItem, String sysUnit) {
        this.selectItem = selectItem;
        this.replaceItem = replaceItem;
        this.sysUnit = sysUnit;
        if(selectItem instanceof CostItem) {
            this.beReplacedCode = ((CostItem)selectItem).getCode();
        }
        if(selectItem instanceof Listing) {
            this.beReplacedCode = ((Listing)selectItem).getDispCode();
        }
        backup();
    }

    /**
     * Runs only after success. For an insert the parameter is not used; the stored costItem's
     * display code is used instead. If costItem is neither a quota nor a listing, the description
     * is empty.
     */
    private void buildDescription(CostItem item) {
        StringBuilder description = new StringBuilder();
        String orgCode = beReplacedCode;
        if(beReplacedCode == null) {
            orgCode = "";
        }
        if(selectItem instanceof Quota) {
            description.append("替换定额");
            description.append("[" + orgCode + "]为");
            description.append("[" + item.getDispCode() + "]");
        }
        else if(selectItem instanceof Listing) {
            description.append("替换清单");
            description.append("[" + orgCode + "]为");
            description.append("[" + item.getDispCode() + "]");
        }
        else if(selectItem instanceof GridItemCreator) {
            if(costItem instanceof Quota) {
                description.append("插入定额");
                description.append("[" + ((Quota)costItem).getDispCode() + "]");
            }
            else if(costItem instanceof Listing) {
                description.append("插入清单");
                description.append("[" + ((Listing)costItem).getDispCode() + "]");
            }
        }
        desc = description.toString();
    }

    public Result execute() {
        // The memento is only set after an insert, so a replacement never takes this redo path.
        if(memento != null) { // 已存在备份数据,说明执行过,按'重做'处理
            return redo();
        }
        if(selectItem instanceof Quota) {
            // Fall-effect options are removed before replacing. On failure they are put back from
            // the snapshot below.
            BaseItemDeleteHelper.deleteMainQuotaFalleffectOptions((Quota)selectItem);
        }
        // On a later execute, the selection recorded the first time is pushed back to the service
        // so the replacement sees the same materials.
        if(curSelGJMateMap != null) {
            // 将记录的选中构件材料设置回去
            IGjService gjService = ServiceFactory.createService(IGjService.class);
            gjService.setGJContentMaterial(curSelGJMateMap);
        }
        if(this.replaceItem instanceof EnterpriseQuotaDataModel) {
            List<CostItem> costItems =
                EnterpriseQuotaInsertAndReplaceUtil.replaceEnterpriseListing(selectItem,
                                                                             (EnterpriseQuotaDataModel)replaceItem);
            // Only the first returned cost item is kept as the result.
            if(CollectionUtil.isEmpty(costItems)) {
                this.costItem = null;
            }
            else {
                this.costItem = costItems.get(0);
            }
        }
        else if(this.replaceItem instanceof EnterpriseListingDataModel) {
            this.costItem =
                EnterpriseListingInsertAndReplaceUtil.replaceEnterpriseListing(selectItem,
                                                                               (EnterpriseListingDataModel)replaceItem);
        }
        else {
            // 直接弹出对话框
            this.costItem = ListingInsertAndReplaceUtil.replaceDataViaDialog(selectItem, replaceItem);
        }
        // A null result means the dialog or util produced nothing. The command then fails with an
        // empty message.
        if(this.costItem == null) {
            if(selectItem instanceof Quota && replacedData != null) {
                // 恢复已删除的关联选项
                for(Map.Entry<Quota, String> option : replacedData.getOptionMaps().entrySet()) {
                    option.getKey().setFallEffectOptions(option.getValue());
                }
            }
            return Result.fail("");
        }
        // 记录当前选中的构件材料
        if(curSelGJMateMap == null) {
            // Captured only on the first successful execute and reused afterwards.
            IGjService gjService = ServiceFactory.createService(IGjService.class);
            curSelGJMateMap = gjService.getCurrentSelectGJContent();
        }
        // The system unit applies only to listings, and only when it is non-empty.
        if(this.costItem instanceof Listing && !StringUtil.isStringEmptyOrNull(this.sysUnit)) {
            ((Listing)this.costItem).setSysUnit(this.sysUnit);
        }
        if(this.costItem != null) {
            IBaseItem root = this.costItem.getRoot();
            if(root instanceof Project) {
                ((Project)root).calc();
            }
        }
        // 插入新项时备份,用于重做
        if(selectItem instanceof GridItemCreator) {
            backupForRedo();
        }
        boolean boo = (this.costItem instanceof Quota); // 这个boo毫无用处
        buildDescription(costItem);

        return Result.ok();
    }

    public void backupForRedo() {
        memento = new ListingQuotaBackupData(costItem);
    }

    /**
     * 重做:
     * <p>
     * 根据{@link #memento}中已备份的新对象,重建清单定额的引用关系.
     */
    public Result redo() {
        // Rebuilds the listing/quota references of the item saved in the memento instead of
        // creating it again.
        BaseItemDeleteUtil.rebuildListingQuotaRef(memento);
        return Result.ok();
    }

    private void backup() {
        // A selection that is not a BaseItem gets no snapshot, so undo deletes the created item
        // instead of restoring.
        if(selectItem instanceof BaseItem) {
            replacedData = new ListingQuotaBackupData((BaseItem)selectItem);
            BaseItem target = replacedData.getTarget();// 原来的对象
            BaseItem backupItem = replacedData.getBackupItem();// 新备份的对象
            // The backup copy gets the original listing's feature list so the restored listing
            // keeps its features.
            if(target instanceof Listing) {
                ((Listing)backupItem).setFeatureList(((Listing)target).getFeatureList());
            }
        }
    }

    public String getDescription() {
        return desc;
    }

    public Result undo() {
        // No snapshot means this was an insert, so undo removes what execute created.
        if(replacedData == null) {
            return deleteListingQuota();
        }
        // A new listing's sub-code is returned to the project's creator before restoring, and only
        // when its root is a Project.
        if(costItem instanceof Listing) {
            if(costItem.getRoot() instanceof Project) {
                Project project = (Project)costItem.getRoot();
                project.getListingSubCodeCreator()
                    .recyleNumber(((Listing)costItem).getCode(), ((Listing)costItem).getSubCode());
            }
        }
        // Restores the original item from the snapshot.
        CostItemReplaceUndoUtil.restore(replacedData);
        return Result.ok();
    }

    private Result deleteListingQuota() {
        List<BaseItem> deleItems = new ArrayList<BaseItem>();
        deleItems.add(costItem);
        // Runs a delete command directly and returns its result.
        CostItemDeleteCommand<BaseItem> delCmd = new CostItemDeleteCommand<BaseItem>(deleItems);
        return delCmd.execute();
    }

    public CostItem getCostItem() {
        return costItem;
    }

    public void setSysUnit(String sysUnit) {
        this.sysUnit = sysUnit;
    }

    private Object selectItem;// 被替换的清单定额,或插入位置
    private Object replaceItem;// 用于替换的数据
    /**
     * Snapshot of the replaced item taken at construction; null for inserts.
     */
    private ListingQuotaBackupData replacedData;
    private CostItem costItem;
    private String desc;
    private String beReplacedCode;
    /**
     * Set only after a successful insert, and it marks later executes as redo.
     */
    private ListingQuotaBackupData memento;
    private String sysUnit;// 清单系统单位
    private Map<String, GJContentDataModel> curSelGJMateMap; // 当前选中的构件材料
}
