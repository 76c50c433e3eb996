/*
 * Replaces one material inside a quota by appending a replace-selected-content adjust expression
 * built from the old and new codes. The new material is either a project Material or an external
 * MaterialDataModel. An external model is first pre-added to the project's material list to obtain
 * its sub-code. Undo relies on the inherited doQuotaAdjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.Result;

/**
 * 替换选中含量的材料
 */
public class ReplaceSelectionContentCommand extends ContentCommonCommand {

    /**
     * Typed as Object because it holds either a MaterialDataModel or a Material; execute branches
     * on which of the two it is, and any other type fails.
     */
    private Object newMaterial;

    private Quota quota;

    private Material oldMaterial;

    /**
     * Set only by execute from the old and new names, so it is null until the first execute
     * reaches a replacement branch.
     */
    private String description;

    // 是否是在redo状态
    private boolean isRedo = false;

    public ReplaceSelectionContentCommand(Quota quota, Object newMaterial, Material oldMaterial) {
        super(quota);
        this.newMaterial = newMaterial;
        this.quota = quota;
        this.oldMaterial = oldMaterial;
    }

    @Override
    public Result execute() {

        if (!this.quota.hasChildren()) {
            return fail("未选择需要替换的含量");
        }
        if (this.oldMaterial == null) {
            return fail("未选择需要替换的含量");
        }

        // 如果是外部材料，需要转换为工料机项目材料
        if (this.newMaterial instanceof MaterialDataModel) {
            MaterialDataModel materialDataModel = (MaterialDataModel) this.newMaterial;
            // If the pre-add returns null, the sub-code stays null and the external number is
            // still used as the new code.
            Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(this.quota, materialDataModel);
            String subCode = null;
            if (preAddMate != null) {
                subCode = preAddMate.getSubCode();
            }
            this.description = new StringBuilder("替换材料【").append(this.oldMaterial.getName())
                    .append("】为【").append(materialDataModel.getName()).append("】").toString();
            return replaceMaterial(this.quota, materialDataModel.getNumber(), subCode, materialDataModel.getName(),
                    this.oldMaterial);
        } else if (this.newMaterial instanceof Material) {
            Material material = (Material) this.newMaterial;
            this.description = new StringBuilder("替换材料").append(this.oldMaterial.getName()).append("为")
                    .append(material.getName()).toString();
            // 执行换算
            return replaceMaterial(this.quota, material.getCode(), material.getSubCode(), material.getName(),
                    this.oldMaterial);
        } else {
            return fail("材料模型错误");
        }
    }

    /**
     * Builds the expression from the old code and sub-code plus the new code and sub-code; any
     * exception from addAdjust becomes a conversion failure, and isRedo is set only on success.
     */
    private Result replaceMaterial(Quota quota, String newMaterialNo,
                                   String subCode, String newMateName,
                                   Material oldMaterial) {
        Result result = new Result();

        String adjExpr = new AdjExprGenUtil().genReplaceSelectContent(oldMaterial.getCode(), oldMaterial.getSubCode(),
                newMaterialNo, subCode);
        try {
            quota.addAdjust(adjExpr, null, null);
        } catch (Exception e) {
            result = fail("换算出错");
            return result;
        }
        isRedo = true;
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }


    @Override
    public Result undo() {
        return doQuotaAdjust();
    }

    public void setRedo(boolean isRedo) {
        this.isRedo = isRedo;
    }
}
