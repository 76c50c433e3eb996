/*
 * Changes one material's unit price (the "jg" property) across the whole project as an undoable
 * step. The constructors snapshot the current market price as text, the RCJ type and a clone of
 * the brand. execute snapshots the apply range and asks the material handler to reprice with the
 * new value. undo reprices with the snapshot price and restores the brand, the apply range and,
 * for two types, the RCJ type. Both calls replace the material field with the object the handler
 * returns, so later steps act on that object.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.Set;

/**
 * 修改指定工程材料单价
 *
 */
public class ModifyMatePriceInPrjCommand extends UndoableCommand {
    private Material material;
    private Quota curQuota;
    private String origExpectValue;//修改前材料单价
    private String changedExpectValue;//修改后材料单价
    private String origRCJType;
    private Brand origBrand;

    private ModifyContentHandler handler;
    private Set<String> orgApplyRange;
    private boolean appToBCP = true;
    /**
     * Read only by execute; undo calls the handler overload that takes no such flag.
     */
    private boolean needAddRange = true;//是否需要添加适用范围信息
    private boolean citySameMate = true; //是否地区相同材料

    public ModifyMatePriceInPrjCommand(Quota curQuota, Material newMate, String expectValue, boolean appToBCP) {
        this.curQuota = curQuota;
        this.material = newMate;
        this.appToBCP = appToBCP;
        handler = new ModifyContentHandler();
        backupExpectValue(expectValue);
    }

    public ModifyMatePriceInPrjCommand(Quota curQuota, Material newMate, String expectValue, boolean appToBCP, boolean citySameMate) {
        this.curQuota = curQuota;
        this.material = newMate;
        this.appToBCP = appToBCP;
        this.citySameMate = citySameMate;
        handler = new ModifyContentHandler();
        backupExpectValue(expectValue);
    }

    /**
     * Runs in the constructors before any change, so the snapshots hold the pre-edit state; the
     * price is kept via String.valueOf, e.g. a market price of 12.5 becomes "12.5", which undo
     * sends back as the config value.
     */
    private void backupExpectValue(String expectValue) {
        this.origExpectValue = String.valueOf(material.getMarketPrice());
        this.changedExpectValue = expectValue;
        this.origRCJType = material.getRCJType();
        backupBrand();
    }

    private void backupBrand() {
        if (material.getBrand() == null) {
            return;
        }
        // If cloning fails the trace is printed and origBrand stays null, so undo then sets the
        // brand to null.
        try {
            this.origBrand = material.getBrand().clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Result execute() {
        if ((null == material) || (null == curQuota)) {
            return Result.fail("材料不存在，修改失败！");
        }
        // Taken on every execute, so after a redo the rollback target is the range as it was just
        // before the latest execute.
        orgApplyRange = handler.getMateHandler().cloneApplyRange(material);
        MaterialConfig config = new MaterialConfig();
        config.setMate(material);
        config.setCostItem(curQuota);
        config.setProp("jg");
        config.setValue(changedExpectValue);
        config.setRange(ApplyRange.PROJECT);
        config.setApplyToBCP(appToBCP);
        config.setCitySameMate(citySameMate);

        material = handler.getMateHandler().modifyRangeProjectMate(config, needAddRange);//只会改价唯一键为jg
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return new StringBuilder("修改材料单价【").append(origExpectValue).append("】->【").append(changedExpectValue).append("】").toString();
    }

    @Override
    public Result undo() {
        if ((null == material) || (null == curQuota)) {
            return Result.fail("定额不存在，修改失败！");
        }
        MaterialConfig config = new MaterialConfig();
        config.setMate(material);
        config.setCostItem(curQuota);
        config.setProp("jg");
        config.setValue(origExpectValue);
        config.setRange(ApplyRange.PROJECT);
        config.setApplyToBCP(appToBCP);
        config.setCitySameMate(citySameMate);
        material = handler.getMateHandler().modifyRangeProjectMate(config);
        // Brand and apply range are restored on the material the reprice call returned, after that
        // call has run.
        material.setBrand(origBrand);
        handler.getMateHandler().rollBackApplyRange(material, orgApplyRange);
        // Only "CB" (exact match) and "G" (case-insensitive match, written back as "G") are
        // restored; any other original type is left as the handler leaves it.
        if ("CB".equals(origRCJType)) {
            material.setRCJType("CB");
        } else if (StringUtil.sameStrIgnoreCase("G", origRCJType)) {
            material.setRCJType("G");
        }
        return Result.ok();
    }

    public void setNeedAddRange(boolean needAddRange) {
        this.needAddRange = needAddRange;
    }
}
