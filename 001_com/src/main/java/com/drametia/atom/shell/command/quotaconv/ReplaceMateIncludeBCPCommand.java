/*
 * Adds replace-material adjust expressions to a single quota and re-runs its adjustment. One
 * expression swaps the old material for the new one. When BCP changes are requested, each CB-type
 * child material that directly contains the old material also gets an expression swapping it for a
 * clone with that child replaced. Undo relies on the inherited doQuotaAdjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.basic.ui.command.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * 把含量下子材料的替换信息添加到含量上
 */
public class ReplaceMateIncludeBCPCommand extends ContentCommonCommand {

    private Material newMate;

    private Quota quota;

    private Material oldMate;

    private boolean changeBCPMate;

    private String description;

    private ModifyMaterialHandler mateHandler;


    /**
     * The quota goes to the parent command as well as being kept here; the description is built
     * from both names at once, so neither material may be null.
     */
    public ReplaceMateIncludeBCPCommand(Quota quota, Material newMate, Material oldMate, boolean changeBCPMate) {
        super(quota);
        this.newMate = newMate;
        this.quota = quota;
        this.oldMate = oldMate;
        this.changeBCPMate = changeBCPMate;
        this.mateHandler = new ModifyMaterialHandler();
        this.description = new StringBuilder("替换材料").append(oldMate.getName()).append("为")
                .append(newMate.getName()).toString();
    }

    @Override
    public Result execute() {
        // The main replacement is added first, then at most one expression per matching BCP
        // material, in the order of the quota's children.
        List<String> adjList = new ArrayList<>();
        //生成新材料的替换表达式
        String adjExpr = new AdjExprGenUtil().genReplaceMateIncludeBCPExpr(this.oldMate, this.newMate);
        adjList.add(adjExpr);
        if (this.changeBCPMate) {
            fillBCPMateAdjExpr(quota, oldMate, newMate, adjList);
        }

        for (String expr : adjList) {
            this.quota.getQuotaAdjustList().addAdjust(expr, null, null);
        }
        // All collected expressions are appended before this single doAdjust; on a
        // BusinessException a generic failure is returned and the appended expressions stay in the
        // list.
        try {
            this.quota.doAdjust();
        } catch (BusinessException e) {
            return fail("修改含量属性失败");
        }
        return ok();
    }

    /**
     * Scans only the quota's direct Content children and skips materials whose type is not CB,
     * including a null type; each child of a CB material is cast to Content and compared with
     * oldMate by identity.
     */
    private void fillBCPMateAdjExpr(Quota quota, Material oldMate, Material newMate, List<String> adjList) {
        String adjExpr = null;
        List<Content> contentList = TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
        for (Content cont : contentList) {
            Material bcpMate = cont.getMaterial();
            if (!"CB".equals(bcpMate.getRCJType())) {
                continue;
            }
            if (bcpMate.hasChildren()) {
                for (BaseItem mCItem : bcpMate.getChildren()) {
                    if (oldMate == (((Content) mCItem).getMaterial())) {
                        //in fact, the bcp has changed when calling the last function,
                        //here we recall the function just return a new mate with replacement operation onto the old one
                        Material newBcpMate = this.mateHandler.cloneMaterialWithChildrenReplace(
                                (MaterialList) bcpMate.getOwner(), bcpMate, oldMate, newMate);
                        adjExpr = new AdjExprGenUtil().genReplaceMateIncludeBCPExpr(bcpMate, newBcpMate);
                        adjList.add(adjExpr);
                        // Stops at the first matching child, so each BCP material adds at most one
                        // expression.
                        break;
                    }
                }
            }

        }
    }


    @Override
    public String getDescription() {
        return this.description;
    }


    @Override
    public Result undo() {
        return doQuotaAdjust();
    }

}
