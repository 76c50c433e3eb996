/*
 * Replaces a material across an apply range by handing the whole change to the material handler,
 * and on undo restores it from snapshots taken in the constructor. The constructor records the set
 * of quotas the change reaches and the old material's apply range. When BCP materials are
 * included, it also records the apply range of each material that contains the old one. Execute
 * rebuilds a config and calls changeMate; undo calls the reverse changeMate over the recorded
 * quotas and then rolls the ranges back. Because the snapshots describe the state at construction,
 * the command must be created before the change is made.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 材料新旧代换的命令对象
 */
public class ReplaceMateUnUnitPrjCommand extends UndoableCommand {

    //要替换的旧材料
    private Material oldMate;
    //新材料
    private Material newMate;
    //费用项
    private BaseItem curItem;

    private String description;

    private Set<Quota> orgCostItem;

    private Set<String> orgApplyRange;

    private Map<Material, Set<String>> orgBCPRange;

    private ModifyMaterialHandler handler;
    //是否同时修改包含此材料的BCP材料
    private boolean changeBCPContent;

    //应用范围
    private ApplyRange range;

    public ReplaceMateUnUnitPrjCommand(MaterialConfig config) {
        this.curItem = config.getCostItem();
        this.oldMate = config.getMate();
        this.newMate = config.getNewMate();

        this.handler = new ModifyMaterialHandler();

        this.range = config.getRange();
        this.changeBCPContent = config.isApplyToBCP();
        // The range and the BCP flag are assigned first, because backupChangeItem and backBCPRange
        // both read them.
        backupChangeItem();
        this.orgApplyRange = this.handler.cloneApplyRange(this.oldMate);
        this.orgBCPRange = backBCPRange();

        setDescription();
    }

    /**
     * Returns an empty map when BCP materials are excluded or nothing references the old material;
     * only content owners that are a Material are recorded, and an owner met twice keeps a single
     * entry.
     */
    private Map<Material, Set<String>> backBCPRange() {
        Map<Material, Set<String>> map = new HashMap<>();
        if (!this.changeBCPContent) return map;
        //获取旧材料的引用关系
        List<Content> contents = this.handler.getContents(this.oldMate.getObserverList());
        if (CollectionUtil.isEmpty(contents)) return map;
        //记录包含此旧材料的材料的应用范围
        for (Content content : contents) {
            if (content.getOwner() instanceof Material) {
                Material mate = (Material) content.getOwner();
                Set<String> backRange = handler.cloneApplyRange(mate);
                map.put(mate, backRange);
            }
        }
        return map;
    }

    /**
     * Resolves the range to a node path for the current item, then asks the handler for the set of
     * quotas holding the old material within it; undo later reverses the swap over exactly this
     * set.
     */
    private void backupChangeItem() {
        //获取费用项范围的节点路径
        String rangePath = this.handler.getApplyRange(this.range, curItem);
        this.orgCostItem = this.handler.genQuotaAdj(oldMate, rangePath, changeBCPContent);
    }

    private void setDescription() {
        this.description = new StringBuilder("替换材料").append(this.oldMate.getName()).append("为")
                .append(this.newMate.getName()).toString();
    }

    @Override
    public Result execute() {
        //校验数据合法性
        if (this.curItem == null || this.oldMate == null) {
            return Result.fail("材料不存在，修改失败！");
        }
        MaterialConfig config = new MaterialConfig();
        // The cast requires the current item to be a CostItem; a fresh config is built on every
        // execute, so redo repeats the same forward change.
        config.setCostItem((CostItem) curItem);
        config.setMate(this.oldMate);
        config.setNewMate(this.newMate);
        config.setRange(this.range);
        config.setApplyToBCP(this.changeBCPContent);
        this.handler.changeMate(config, true);
        return Result.ok();
    }


    @Override
    public String getDescription() {
        return this.description;
    }


    @Override
    public Result undo() {
        // Swaps the new material back to the old one over the quotas recorded at construction, and
        // only after that restores the old material's range and each recorded BCP range.
        this.handler.changeMate(this.newMate, this.oldMate, this.orgCostItem, this.changeBCPContent);
        this.handler.rollBackApplyRange(this.oldMate, this.orgApplyRange);
        if (!CollectionUtil.isMapEmpty(this.orgBCPRange)) {
            for (Material mate : this.orgBCPRange.keySet()) {
                this.handler.rollBackApplyRange(mate, this.orgBCPRange.get(mate));
            }
        }
        return Result.ok();
    }
}
