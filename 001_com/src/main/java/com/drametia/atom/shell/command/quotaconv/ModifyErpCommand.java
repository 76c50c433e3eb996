/*
 * Edits one text field of a material as an undoable command. The field is the ERP code, the
 * price-source note or the ERP remark, chosen by the field name. execute writes newValue to that
 * field and undo writes oldValue back.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

/**
 * @Desc ：编辑修改材料的erp编码
 */
public class ModifyErpCommand extends UndoableCommand {

    private Material mate;
    //erp字段名称
    private String fieldName;

    private String oldValue;

    private String newValue;

    private String description;

    public ModifyErpCommand(Material mate, String fieldName, String oldValue, String newValue) {
        this.mate = mate;
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        setDescription();
    }
    /**
     * The local oldValue hides the field and is read from the material itself, so the description
     * shows the material's current value rather than the constructor argument. Any field name
     * other than the two checked gets the ERP-code label and value.
     */
    private void setDescription() {
        //名称
        String name = "物资编码";
        String oldValue = mate.getErpCode();
        //价格来源
        if(StringUtil.sameStrIgnoreCase("marketPriceInfo",fieldName)){
            name = "材料价格来源";
            oldValue = mate.getMarketPriceInfo();
        }
        //备注
        if(StringUtil.sameStrIgnoreCase("erpRemark",fieldName)){
            name = "物资备注";
            oldValue = mate.getErpRemark();
        }
        this.description = String.format("修改材料%s【%s】->【%s】",name,
                StringUtil.getStringWhetherNull(oldValue),
                StringUtil.getStringWhetherNull(newValue));
    }

    @Override
    public Result execute() {
        if(mate == null){
            return Result.fail("材料不存在或已被删除！");
        }
        // An unrecognised field name changes nothing and still returns ok.
        if(StringUtil.sameStrIgnoreCase("erpCode",fieldName)){
            mate.setErpCode(newValue);
        }else if(StringUtil.sameStrIgnoreCase("marketPriceInfo",fieldName)){
            mate.setMarketPriceInfo(newValue);
        }else if(StringUtil.sameStrIgnoreCase("erpRemark",fieldName)){
            mate.setErpRemark(newValue);
        }
       return Result.ok();
    }

    @Override
    public Result undo() {
        if(mate == null){
            return Result.fail("材料不存在或已被删除！");
        }
        if(StringUtil.sameStrIgnoreCase("erpCode",fieldName)){
            // Restores the oldValue supplied by the caller, not the value the description read
            // from the material.
            mate.setErpCode(oldValue);
        }else if(StringUtil.sameStrIgnoreCase("marketPriceInfo",fieldName)){
            mate.setMarketPriceInfo(oldValue);
        }else if(StringUtil.sameStrIgnoreCase("erpRemark",fieldName)){
            mate.setErpRemark(oldValue);
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
