/*
 * Changes the usage expression of a content's material inside a quota. It checks the new value and
 * strips bracket pairs, then generates a material-quantity adjustment expression and adds it to
 * the quota. undo is left to the inherited recycleAdjNoNDoQuotaAdjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;

/**
 * @Desc ：修改定额含量（工程量）
 */
public class ModifyContentQtyCommand extends ContentCommonCommand {

    private Material mate;

    private Quota quota;

    private Object value;

    private String qtyExp;

    private String description;


    /**
     * The material and its current quantity expression are captured here; execute compares the new
     * value against this captured expression.
     */
    public ModifyContentQtyCommand(Quota quota,Content content,Object value) {
        super(quota);
        this.mate = content.getMaterial();
        this.qtyExp = content.getCalcQtyExp();
        this.quota = quota;
        this.value = value;
    }

    @Override
    public Result execute() {
        if(mate == null){
            return fail("含量不含有材料");
        }
        // value must be a String; any other type throws ClassCastException here.
        String val = ((String)value).trim();
        if(!isExpok(val)){
            return fail("表达式无效");
        }
        //工程量表达式
         val = trimVal(val,"[","]");
         val = trimVal(val,"{","}");

         // description is set only after validation passes, so an earlier failure leaves it null.
         description = new StringBuilder().append("修改材料")
                 .append(mate.getName()).append("用量为")
                 .append(val).toString();

         //检查是否需要调整
        if(qtyExp != null && val.equals(qtyExp)){
            // The comparison uses the trimmed value; if the captured expression was null, any
            // value goes on.
            return fail("用量表达式未变化");
        }
        //调差表达式（反算返工执行表达式）//调差对象：定额
        String undoAdjExpr = new AdjExprGenUtil()
                .genModifyMateQtyExpr(mate.getCode(),mate.getSubCode(),val);
        // The expression is built from the material code, the sub code and the new value; any
        // exception from addAdjust opens an info dialog and fails the command.
        try {
            quota.addAdjust(undoAdjExpr,null,null);
        } catch (Exception e) {
            DialogAssistant.openInfomation("换算出错");
            return fail("换算出错");
        }
        return ok();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
       // Restoring the quota is left wholly to the inherited helper.
       return recycleAdjNoNDoQuotaAdjust();
    }
}
