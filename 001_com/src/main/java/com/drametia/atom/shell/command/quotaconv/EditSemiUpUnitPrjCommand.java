/*
 * Applies an edit to a quota's mix-ratio material as an undoable command built from a caller's
 * MaterialConfig. The constructor decides isNeedAdjust and records the material source of the
 * material and of each material whose content observes it. execute deep-copies both materials,
 * saves the adjustment lists of the quotas observing the material when isNeedAdjust is set, and
 * then calls modifyRangeBCPMate with the caller's BCP-price flag. undo either restores those
 * adjustment lists or re-applies the backed-up material, and then writes back the recorded
 * material sources.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @Desc ：  配合比：修改工程用量，修改备用用量；或者修改BCP类型或者材料变量（非经典内置材料)
 */
public class EditSemiUpUnitPrjCommand extends UndoableCommand {

    private ApplyRange applyRange;
    private Quota quota;
    //当前材料
    private Material mate;
    //克隆需要设置到material上的材料（编辑部分BCP字段的克隆材料）
    private Material cloneMate;
    //保留克隆材料
    private Material backupCloneMaterial;
    //备用材料
    private Material backupMaterial;

    private ModifyContentHandler contentHandler;

    private String description = "编辑";

    /**
     * Kept for its BCP-price flag and range, which are read in getNeedAdjst, execute and undo.
     */
    private MaterialConfig config;

    /**
     * Pairs of quota and adjustment-list clone; backUpAdjust fills it only when isNeedAdjust is
     * true.
     */
    private Tuples<Quota, QuotaAdjustList> origQuotaAdjExprTuple;

    /**
     * Filled in the constructor rather than in execute, so it holds the sources as they were when
     * the command was created.
     */
    private Tuples<Material, MateSource> origMateSrcTuple;
    /**
     * 是否需要调整(即：局部在单位工程下生效)
     */
    private boolean isNeedAdjust = false;
    /**
     * 构造方法（默认为修改BCP类字段 & 修改适用范围）
     */
    public EditSemiUpUnitPrjCommand(MaterialConfig config) {
        this.mate = config.getMate();
        this.quota = (Quota) config.getCostItem();
        this.cloneMate = config.getNewMate();
        this.applyRange = config.getRange();
        this.origQuotaAdjExprTuple = Tuples.create();
        this.contentHandler =  new ModifyContentHandler();
        this.config = config;
        // getNeedAdjst reads applyRange and config, so it runs after both are assigned.
        isNeedAdjust = getNeedAdjst();
        backupMateSrc();
        buildDescription();
    }

    /**
     * PROJECT always yields false. Other ranges yield false only when all three checks hold:
     * isUpUnitPrj for the range, the BCP-price flag, and isSysCustomMate. Example: UNITPROJECT,
     * flag true, a custom material and isUpUnitPrj true gives false, so undo re-applies
     * backupMaterial.
     */
    private boolean getNeedAdjst(){
        //修改工程数量:项目范围内，不做调整
        if(applyRange == ApplyRange.PROJECT){
            return false;
        }
        return !(contentHandler.getMateHandler().isUpUnitPrj(config.getRange())
                && config.isModifyBCPPrice() &&  MaterialUtil.isSysCustomMate(config.getMate()));
    }

    private void backupMateSrc() {
        this.origMateSrcTuple =
                Tuples.create();
        //当前，可能是配合比
        this.origMateSrcTuple.add(mate, mate.getMateSrc());

        //所有的含量
        List<Content> contents = TypeCastUtil.filterAndCastToType(mate.getObserverList(), Content.class);
        // With no observing contents, only the material's own source is recorded.
        if(CollectionUtil.isEmpty(contents)){
           return;
        }
        for (Content content : contents) {
            // Only contents owned by a Material are used here; contents owned by quotas add
            // nothing to this list.
            if(content.getOwner() instanceof Material){
                Material mateOwn = (Material)content.getOwner();
                this.origMateSrcTuple.add(mateOwn,mateOwn.getMateSrc());
            }
        }
    }

    /**
     *  构建描述文本
     */
    private void buildDescription(){
        // Replaces the initial "编辑" with the full text.
        this.description = new StringBuilder().append("编辑定额的配合比材料[")
                .append(mate.getName()).append("]").toString();
    }

    @Override
    public Result execute() {
        backup();
        //仅仅为修改BCP类字段
        MaterialConfig config = new MaterialConfig();
        config.setRange(applyRange);
        config.setMate(mate);
        config.setNewMate(cloneMate);
        config.setCostItem(quota);
        // The fresh config carries only the range, the two materials, the quota and this flag
        // taken from the caller's config.
        config.setModifyBCPPrice(this.config.isModifyBCPPrice());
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
        if(isNeedAdjust){
            // Unlike a filtered walk, backUpAdjust saves every quota that has a content observing
            // the material, with no unit-project check.
            backUpAdjust(mate);
        }

    }

    /**
     *  备份材料
     *  即使非克隆材料，也需要深复制出来（无关卸载导致parent为空）
     */
    private Material backup(Material origin){
        MaterialList mateList = ProjectHelperManager.getInstance().getActiveProject().getMaterialList();
        Material target = null;
        //将产生引用关系的施工条件先备份
        //避免对新材料depathcopy过程中，产生不需要的相应的观察消息
        Set<String> applyRanges = contentHandler.getMateHandler().cloneApplyRange(origin);
        try {
            target = origin.clone();
            //克隆材料包含克隆检查汇总
            if(target.hasChildren()){
                // The copy's children are rebuilt from origin's contents, each cloned and linked
                // to the active material list.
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

    /**
     * 获取所有受影响的定额的调差的备用
     */
    private void backUpAdjust(Material mate){

        List<IMessage> observerList = mate.getObserverList();
        for(IMessage message : observerList){
            if(message instanceof Content){
                Content content = (Content)message;
                IBaseItem baseItem = content.getOwner();
                if(baseItem instanceof Quota){
                    Quota quota = (Quota)baseItem;
                    try {
                        // A quota whose list fails to clone is skipped after its stack trace is
                        // printed.
                        origQuotaAdjExprTuple.add(quota,
                                quota.getQuotaAdjustList().clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public Result undo() {
        //1、reverse调差
        if(isNeedAdjust){
            // An empty backup returns here, before setMateSrc runs, so the material sources are
            // left as they are.
            if(origQuotaAdjExprTuple.isEmpty()){
                return Result.ok();
            }
            for(Iterator iterator = origQuotaAdjExprTuple.iterator(); iterator.hasNext();){
                Tuple<Quota, QuotaAdjustList> backup = (Tuple<Quota, QuotaAdjustList>) iterator.next();
                Quota quota = backup.left();
                QuotaAdjustList adjList = backup.right();
                try {
                    //序号还原
                    if(quota.getQuotaAdjustList().getAdjustNo() > adjList.getAdjustNo()){
                        // Example: live number 5 and saved number 4 triggers recyleAdjNo; equal
                        // numbers skip it.
                        quota.recyleAdjNo();
                    }
                    // A fresh clone keeps the stored snapshot reusable; doAdjust recomputes the
                    // quota from it.
                    quota.setQuotaAdjustList(adjList.clone());
                    quota.doAdjust();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //2、恢复BCP字段及变量、
        }else {
            //1) 恢復工程用量、备用用量
            MaterialConfig config = new MaterialConfig();
            config.setRange(applyRange);
            config.setMate(mate);
            // backupMaterial is the deep copy taken in execute before the modification.
            config.setNewMate(backupMaterial);
            config.setCostItem(quota);
            config.setModifyBCPPrice(this.config.isModifyBCPPrice());
            contentHandler.getMateHandler().modifyRangeBCPMate(config);
        }
        //3、BCP类型
        //恢复材料的来源
        setMateSrc();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Writes each recorded source back in the order added, the edited material first and then each
     * owning material.
     */
    private void setMateSrc(){
        //无数据:不执行
        if(this.origMateSrcTuple.isEmpty()){
            return;
        }
        for(Iterator iterator = this.origMateSrcTuple.iterator(); iterator.hasNext();){
            Tuple<Material, MateSource> tuple = (Tuple<Material, MateSource>) iterator.next();
            Material mate = tuple.left();
            mate.setMateSrc(tuple.right());
        }
    }
}
