/*
 * Adds a main-material or equipment content line to a quota as one undoable command. execute acts
 * only when option is ADD and the quota's root is a Project. The first run creates a project
 * Material with a generated, registered code, adds it to the material list, and inserts a Content
 * referencing it at index 0 of the quota. Later runs reuse that material and only insert a new
 * Content. undo removes the first content of rcjType and the matching memento entry.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

    /**
     * 创建一个新的Command,用于添加主材
     */

public class AddcontentByOptionCommand extends UndoableCommand{

    private Quota quota;
    private ModifyZCOrSBUtil.UseOption option;
    /**
     * Created by the first execute and kept, so a redo links the same material instead of
     * registering another code.
     */
    private Material newMate;
    private String rcjType;

    public AddcontentByOptionCommand(Quota quota,ModifyZCOrSBUtil.UseOption option,String rcjType){

        this.quota=quota;
        this.option=option;
        this.rcjType=rcjType;


    }


    @Override
    public Result execute() {

        addContentByOption(quota,rcjType,option);

        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "添加主材含量的命令";
    }
    @Override
    public Result undo() {
       return delcontent(quota);
    }

    private void addContentByOption(Quota quota,String rcjType,ModifyZCOrSBUtil.UseOption option) {

        if (option != ModifyZCOrSBUtil.UseOption.ADD)
            return;

        IBaseItem root = quota.getRoot();
        if(!(root instanceof Project)){
            return;
        }
        Project project = (Project)root;

        if (newMate == null)// 非关联材料信息
            addContentWithoutCalc(quota, 0, rcjType, project);
        else
            // 关联材料新增
            linkConentWithMaterial();
    }

    /**
     * total becomes the market price, and execute passes 0. The extra code is registered on the
     * project and upper-cased for mateCode, while code and subCode are derived from the value as
     * returned.
     */
    private void addContentWithoutCalc(Quota quota,double total,String rcjType,Project project) {
        MaterialList list = project.getMaterialList();
        newMate = new Material();
        String mateCode = MateCodeUtil.getExtraMateCode(project, quota);
        MateCodeUtil.registerExtraNumber(project, mateCode);
        String upperMateCode = mateCode.toUpperCase();
        newMate.setMateCode(upperMateCode);
        String code = MateCodeUtil.genCodeByMateCode(mateCode);
        newMate.setCode(code);

        newMate.setSubCode(list.genSubCode(code));
        newMate.setName(quota.getName());
        newMate.setCalcUnit(quota.getCalcUnit());
        newMate.setRCJType(rcjType);
        newMate.setMateSrc(MateSource.ProjectMate);
        newMate.setMateProv(MateProvider.PARTY_B);
        newMate.setMarketPrice(total);
        list.addMate(newMate);
        Content newCont = new Content();
        int index = 0;
        quota.insert(index, newCont);
        newCont.setMaterial(newMate);
        newCont.setQtyExpr("1");
        // Percentage calculation is enabled for every rcjType except "Z".
        newCont.setCalcPercent(!StringUtil.sameStr(rcjType, "Z"));
        // The content is added to the adjust backup at the same index, and the quota re-adjusted,
        // only when the quota has a memento. The inserted content stays in place even if doAdjust
        // throws.
        if (!needsAddToMemoto(quota))
            return;
        quota.addZCSBContentToAdjustBackup(index, newCont);
        try {
            quota.doAdjust();
        } catch (BusinessException e) {

        }

    }

    /**
     * Same insertion at index 0 with the kept newMate, so undo finds the content at the same
     * position as after the first run.
     */
    private void linkConentWithMaterial(){
        Content newCont = new Content();
        int index = 0;
        quota.insert(index, newCont);
        newCont.setMaterial(newMate);
        newCont.setQtyExpr("1");
        newCont.setCalcPercent(!StringUtil.sameStr(rcjType, "Z"));
        if (!needsAddToMemoto(quota))
            return;
        quota.addZCSBContentToAdjustBackup(index, newCont);
        try {
            quota.doAdjust();
        } catch (BusinessException e) {

        }
    }

    private static boolean needsAddToMemoto(Quota quota) {
        if (quota.getQuotaMemoto() != null)
            return true;

        return false;
    }

    /**
     * Deletes the first content matching rcjType. For system quotas with a memento, the memento
     * entry at the same index is removed as well, keeping both lists aligned by position. Fails
     * with a message when no such content is found.
     */
    private Result delcontent(Quota quota) {
        List<BaseItem> items = ModifyZCOrSBUtil.getContentsByRcjType(quota, rcjType);
        if (CollectionUtils.isEmpty(items))
            return Result.fail("未找到新增的主材或设备含量,无法删除");
        Content content = (Content) items.get(0);
        int index = quota.indexOf(content);
        if (index > -1) {
            quota.delete(index);
            if (QuotaAdjustDealer.isSysQuota(quota) && quota.getQuotaMemoto() != null)
                quota.getQuotaMemoto().getContentMementoList().remove(index);
            return Result.ok();
        }
        return Result.fail("未找到新增的主材或设备含量,无法删除");
    }

}
