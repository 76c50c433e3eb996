/*
 * Sets an adjustment coefficient for one content of a quota as an undoable command. The
 * constructor records the content's code, the new coefficient, a description and the owning quota,
 * and keeps a clone of the quota's existing QuotaCoefAdjust. execute looks the content up again by
 * code and calls addCoefAdjust. undo resets the quota's coefficient map to the saved map, or to
 * null when nothing was saved.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaCoefAdjust;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * @className: ModifyContendCoefCommand
 * @description: 含量调整，系数命令
 */
public class ModifyContendCoefCommand extends UndoableCommand {
    /**
     *  定额对象
     */
    private Quota quota;
    /**
     *  材料系数
     */
    private double newCoef;
    /**
     * 定额含量系数对象
     */
    private QuotaCoefAdjust oldQuotaCoefAdjust;
    /**
     * 材料编码
     */
    private String code;
    /**
     *  描述
     */
    private String description;


    public ModifyContendCoefCommand(Content content,double coef){
        this.code = content.getCode();
        this.newCoef = coef;
        // Only the text is rounded, with FuncMath.roundFloatTo; newCoef keeps the exact value
        // passed in.
        this.description = String.format("调整材料【%s】的系数为：%s",
                StringUtil.getStringWetherNull(content.getName()),
                StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(coef,-7))));
        IBaseItem owner = content == null? null : content.getOwner();
        // For an owner that is not a Quota, quota stays null, and both execute and undo return a
        // failure.
        if(owner instanceof Quota ){
            this.quota = (Quota) owner;
            //备份
            backup(this.quota);
        }
    }

    @Override
    public Result execute() {
        if(this.quota == null){
            return Result.fail("调整系数失败！");
        }
        //检查含量
        Content content = findContent();
        // The content is found again by code rather than kept from the constructor, so one removed
        // from the quota since then produces this failure.
        if (content == null){
            return Result.fail("含量已删除，调整系数失败！");
        }
        //实施调整
        this.quota.addCoefAdjust(content,newCoef);
        return Result.ok();
    }

    /**
     * Returns the first Content child whose code matches; later duplicates are ignored, and an
     * empty child list gives null.
     */
    private Content findContent(){
        List<Content> children = this.quota.getChildrenByClass(Content.class);
        if(CollectionUtil.isEmpty(children)){
            return null;
        }
        for(Content ct : children){
            if (StringUtil.sameStr(this.code,ct.getCode())){
                return ct;
            }
        }
        return null;
    }

    /**
     * When the quota has no coefficient-adjust object, oldQuotaCoefAdjust stays null and undo
     * resets with a null map.
     */
    private void backup(Quota quota){
       QuotaCoefAdjust quotaCoefAdjust = quota.getQuotaCoefAdjust();
       if (quotaCoefAdjust == null){
           return;
       }
        try {
            this.oldQuotaCoefAdjust = quotaCoefAdjust.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Result undo() {
        if(quota == null){
            return Result.fail("调整系数失败！");
        }
        // Also null when the clone failed in backup.
        Map<String, Double> oldCoefMap = oldQuotaCoefAdjust == null?
                null : oldQuotaCoefAdjust.getCoefMap();
        QuotaCoefAdjust quotaCoefAdjust = this.quota.getQuotaCoefAdjust();
        // The reset goes through the quota's current adjust object and gives it the saved map.
        quotaCoefAdjust.resetCoefMap(quota,oldCoefMap);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
