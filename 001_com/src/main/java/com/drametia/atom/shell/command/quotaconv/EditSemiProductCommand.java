/*
 * Wraps an edit of a quota's mix-ratio material as an undoable command. execute first calls
 * backup(), which makes deep copies of the current material and of the edited clone. For QUOTA
 * range it also saves a clone of this quota's adjustment list, and for UNITPROJECT range it saves
 * the lists of the quotas in the same unit project that use the material. It then hands a
 * MaterialConfig to the material handler's modifyRangeBCPMate. undo re-applies the backed-up
 * material for PROJECT range; for the other two ranges it puts each saved adjustment list back and
 * reruns the adjustment.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @className: EditSemiProductCommand
 * @description: 定额的配合比材料编辑
 */
public class EditSemiProductCommand extends UndoableCommand {

    /**
     * Chooses the path in backup and undo: QUOTA saves one adjustment list, UNITPROJECT saves
     * several, and PROJECT saves none and restores through the material instead.
     */
    private ApplyRange applyRange;
    /**
     * 保留当前适用范围内的所有的定额调差
     */
    private Tuples<Quota,QuotaAdjustList> backupQuotaAdjustLists =
            Tuples.create();
    /**
     * Passed to the handler as the cost item; it is also the only quota saved for QUOTA range, and
     * its owning UnitProject bounds the UNITPROJECT backup.
     */
    private Quota quota;
    //当前材料
    private Material mate;
    //克隆需要设置到material上的材料（编辑部分BCP字段的克隆材料）
    private Material cloneMate;
    //保留克隆材料
    private Material backupCloneMaterial;
    //备用材料
    private Material backupMaterial;

    /**
     * Its material handler does the modification and also the apply-range save and rollback used
     * around cloning.
     */
    private ModifyContentHandler contentHandler;

    /**
     * Starts as "编辑"; buildDescription appends the material name to it.
     */
    private String description = "编辑";
    /**
     * 构造方法（默认为修改BCP类字段 & 修改适用范围）
     */
    public EditSemiProductCommand(Material mate,
                                  Material cloneMate,
                                  Quota quota,
                                  ApplyRange applyRange) {
        this.mate = mate;
        this.quota = quota;
        this.cloneMate = cloneMate;
        this.applyRange = applyRange;
        contentHandler = new ModifyContentHandler();
        // Reads mate.getName(), so it must run after mate is assigned.
        buildDescription();
    }

    /**
     *  构建描述文本
     */
    private void buildDescription(){
        description += "定额的配合比材料["+mate.getName()+"]";
    }

    @Override
    public Result execute() {
        // Must come before modifyRangeBCPMate, because it copies the pre-edit material and
        // adjustment lists that the modification changes.
        backup();
        //仅仅为修改BCP类字段
        MaterialConfig config = new MaterialConfig();
        config.setRange(applyRange);
        config.setMate(mate);
        config.setNewMate(cloneMate);
        config.setCostItem(quota);
        contentHandler.getMateHandler().modifyRangeBCPMate(config);
        //添加reverse数据：
        cloneMate = backupCloneMaterial;
        return Result.ok();
    }

    /**
     * 做数据备份
     */
    private void backup(){
        //1. 添加reverse材料：
        backupMaterial = backup(mate);
        backupCloneMaterial = backup(cloneMate);

        //所有的调差的reverse
        if(applyRange == ApplyRange.QUOTA){
            // PROJECT range saves no adjustment lists here; undo restores that range from
            // backupMaterial.
            backUpCurrentQuota();
        }else if(applyRange == ApplyRange.UNITPROJECT){
            backUpAdjust(mate);
        }
    }

    /**
     * 获取所有受影响的定额的调差的备用
     */
    private void backUpAdjust(Material mate){
        // The comparison below is by identity, so only quotas owned by this exact UnitProject
        // instance are backed up.
        UnitProject currentUnitProject = quota.getOwnerByClass(UnitProject.class);

        // Observers that are Content objects owned by a Quota identify the quotas that use this
        // material; other observers are ignored.
        List<IMessage> observerList = mate.getObserverList();
        for(IMessage message : observerList){
            if(message instanceof Content){
                Content content = (Content)message;
                IBaseItem baseItem = content.getOwner();
                if(baseItem instanceof Quota){
                    Quota quota = (Quota)baseItem;

                    UnitProject unitProject = quota.getOwnerByClass(
                            UnitProject.class);
                    //忽略其他单位工程下的定额
                    if(unitProject != currentUnitProject){
                        continue;
                    }
                    try {
                        // A clone is stored so that later changes to the live list leave the
                        // snapshot alone; if cloning fails, the stack trace is printed and that
                        // quota is not restored on undo.
                        backupQuotaAdjustLists.add(quota,
                                quota.getQuotaAdjustList().clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private void backUpCurrentQuota(){
        try {
            backupQuotaAdjustLists.add(quota,
                    quota.getQuotaAdjustList().clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     *  备份材料
     *  即使非克隆材料，也需要深复制出来（无关卸载导致parent为空）
     */
    private Material backup(Material origin){
        // Supplies the active project's material list, which buildContentRef uses to link each
        // cloned content.
        MaterialList mateList = ProjectHelperManager.getInstance().getActiveProject().getMaterialList();
        Material target = null;
        //将产生引用关系的施工条件先备份
        //避免对新材料depathcopy过程中，产生不需要的相应的观察消息
        Set<String> applyRanges = contentHandler.getMateHandler().cloneApplyRange(origin);
        try {
            // If clone throws, target stays null and null is returned.
            target = origin.clone();
            //克隆材料包含克隆检查汇总
            if(target.hasChildren()){
                // The children carried by the clone are dropped and rebuilt from origin, each
                // content cloned separately, so the backup holds its own Content objects.
                target.getChildren().clear();
                for(BaseItem item : origin.getChildren()){
                    Content content = (Content)item;
                    Content newCont = (Content)content.clone();
                    //包括添加引用和反引用
                    RefBuilder.buildContentRef(newCont,mateList);
                    target.add(newCont);
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        //再回滚被去除的施工条件信息
        contentHandler.getMateHandler().rollBackApplyRange(origin, applyRanges);
        return target;
    }

    @Override
    public String getDescription() {
        // description is already a String; toString returns it unchanged.
        return description.toString();
    }

    @Override
    public Result undo() {
        //reverse恢复material的属性数据
       MaterialConfig config = new MaterialConfig();
        config.setRange(applyRange);
        config.setMate(mate);
        config.setNewMate(backupMaterial);
        config.setCostItem(quota);

        // Restores the material by sending backupMaterial through the same handler call that
        // execute used.
        if(applyRange == ApplyRange.PROJECT){
            contentHandler.getMateHandler().modifyRangeBCPMate(config);
        }else if(applyRange == ApplyRange.UNITPROJECT ||
                applyRange == ApplyRange.QUOTA){
            // With nothing saved, undo changes nothing.
            if(backupQuotaAdjustLists.isEmpty()){
                return Result.ok();
            }
            for(Iterator iterator = backupQuotaAdjustLists.iterator(); iterator.hasNext();){
                Tuple<Quota, QuotaAdjustList> backup = (Tuple<Quota, QuotaAdjustList>) iterator.next();
                Quota quota = backup.left();
                QuotaAdjustList adjList = backup.right();
                try {
                    // Example: live adjust number 4 and saved number 3 gives 4 > 3, so recyleAdjNo
                    // runs before the old list is restored; when the numbers are equal the step is
                    // skipped.
                    if(quota.getQuotaAdjustList().getAdjustNo() > adjList.getAdjustNo()){
                        quota.recyleAdjNo();
                    }
                    // A fresh clone is set so the stored snapshot stays intact for a repeated
                    // undo; doAdjust then recomputes the quota.
                    quota.setQuotaAdjustList(adjList.clone());
                    quota.doAdjust();
                } catch (Exception e) {
                    // A failure on one quota is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
        }

        return Result.ok();
    }
}
