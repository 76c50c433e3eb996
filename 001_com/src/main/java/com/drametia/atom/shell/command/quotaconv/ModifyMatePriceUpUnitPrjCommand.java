/*
 * Changes one material's unit price over a caller-given ApplyRange as an undoable step. The
 * constructors snapshot the price text, the RCJ type, a brand clone and the apply range before
 * anything changes. execute reprices through the handler and, when a ChangeInfo was set, also
 * applies that info's trademark and factory through a nested brand command. undo reprices back,
 * undoes the nested command, restores the snapshots and sends up and down calculation notices on
 * the quota.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.Set;

public class ModifyMatePriceUpUnitPrjCommand extends UndoableCommand {
    private Material material;
    private Quota curQuota;
    private String origExpectValue;//修改前材料单价
    private String changedExpectValue;//修改后材料单价
    private Brand origBrand;
    private ApplyRange range;
    private ModifyContentHandler handler;
    private Set<String> orgApplyRange;
    private boolean appToBCP = true;
    /**
     * Optional; when set through setInfo before execute, execute also changes the brand.
     */
    private ModifyMaterialHandler.ChangeInfo info;
    /**
     * Created on the first execute that has info and reused on each redo, so undo reverts that
     * same nested command, bound to the material returned by that first execute.
     */
    private ModifyMaterialBrandCommand brandCommand;
    private String origRCJType;
    private boolean citySameMate = true; //是否地区相同材料

    public ModifyMatePriceUpUnitPrjCommand(Quota curQuota, Material newMate, String expectValue, ApplyRange range, boolean appToBCP) {
        this.curQuota = curQuota;
        this.material = newMate;
        this.handler = new ModifyContentHandler();
        this.range = range;
        this.appToBCP = appToBCP;
        backupExpectValue(expectValue);
        // The apply range is captured once here rather than in execute, so every undo rolls back
        // to the range held at construction time.
        orgApplyRange = handler.getMateHandler().cloneApplyRange(material);
    }

    public ModifyMatePriceUpUnitPrjCommand(Quota curQuota, Material newMate, String expectValue, ApplyRange range, boolean appToBCP, boolean citySameMate) {
        this.curQuota = curQuota;
        this.material = newMate;
        this.handler = new ModifyContentHandler();
        this.range = range;
        this.appToBCP = appToBCP;
        this.citySameMate = citySameMate;
        backupExpectValue(expectValue);
        orgApplyRange = handler.getMateHandler().cloneApplyRange(material);
    }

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
        MaterialConfig config = new MaterialConfig();
        config.setApplyToBCP(appToBCP);
        config.setMate(material);
        config.setCostItem(curQuota);
        config.setProp("jg");
        config.setValue(changedExpectValue);
        config.setRange(range);
        config.setCitySameMate(citySameMate);
        // The returned material replaces the field and is the object the nested brand command is
        // created for.
        material = handler.getMateHandler().modifyRangeUpUnitPrjMate(config);//只会改价唯一键为jg
        if (info != null) {
            // A fresh Brand copies only trademark and factory from the info, so the info's own
            // brand object is not handed to the brand command.
            Brand brand = new Brand();
            brand.setTradeMark(info.getBrand().getTradeMark());
            brand.setFactory(info.getBrand().getFactory());
            if (brandCommand == null) {
                brandCommand = new ModifyMaterialBrandCommand(material, brand);
            }
            brandCommand.execute();
        }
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
        config.setApplyToBCP(appToBCP);
        config.setMate(material);
        config.setCostItem(curQuota);
        config.setProp("jg");
        config.setValue(origExpectValue);
        config.setRange(range);
        config.setCitySameMate(citySameMate);
        material = handler.getMateHandler().modifyRangeUpUnitPrjMate(config);
        // The nested brand undo runs first and the snapshot brand is set after it, so the brand
        // saved at construction is what remains.
        if (brandCommand != null) {
            brandCommand.undo();
        }
        material.setBrand(origBrand);
        // Only an original "CB" type is restored here; any other type is left as the handler sets
        // it.
        if ("CB".equals(origRCJType)) {
            material.setRCJType("CB");
        }
        handler.getMateHandler().rollBackApplyRange(material, orgApplyRange);
        // undo recalculates upward and downward from the quota; execute sends no such notice
        // itself.
        calcNotify();
        return Result.ok();
    }

    private void calcNotify() {
        curQuota.calcNotify(curQuota, IMessage.MsgType.UPMSG_TYPE);
        curQuota.calcNotify(curQuota, IMessage.MsgType.DOWNMSG_TYPE);
    }

    public void setInfo(ModifyMaterialHandler.ChangeInfo info) {
        this.info = info;
    }
}
