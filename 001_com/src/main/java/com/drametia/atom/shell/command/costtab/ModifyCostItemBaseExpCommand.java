/*
 * Sets the base expression of one cost item in a flat cost table; undo sets the previous
 * expression back. The item is found again on every call, by its code or, when the code is empty,
 * by the index recorded at construction. After setting the expression the whole table is
 * recalculated through calcNotify.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 费用清单表，设置费用项的基数表达式
 *
 */
public class ModifyCostItemBaseExpCommand extends CommonCostTabCommand {
    /**
     * 费用项编码
    */
    private String itemCode;
    /**
     * 新基数表达式
     */
    private String newExpr;
    /**
     * 原基数表达式
     */
    private String oldExpr;
    /**
     * 如果编码为空，则使用老的索引关联
     */
    private int index;

    public ModifyCostItemBaseExpCommand(FlatCalcCostItem item, String baseExpression, String  oldExpression, FlatCostTab costTab) {
        super(costTab);
        this.itemCode = item.getCode();
        // Index of the item at construction, used only when the item has no code.
        this.index = costTab.indexOf(item);
        this.newExpr = baseExpression;
        this.oldExpr = oldExpression;
    }

    /**
     * 执行命令
     */
    @Override
    public Result execute() {
        FlatCalcCostItem item = getItemByCode(itemCode);
        if (item != null) {
            item.setBaseExpression(newExpr);
        }
        // calcNotify runs even when no item was found and nothing changed.
        calcNotify(costTab);
        return ok();
    }

    /**
     * 命令描述
     * @return
     */
    @Override
    public String getDescription() {
        FlatCalcCostItem item = getItemByCode(itemCode);
        if (item != null) {
            return new StringBuilder("修改费用项【")
                    .append(item.getDispName() == null ? "" : item.getDispName())
                    .append("】的基数表达式【").append(oldExpr).append("】->")
                    .append("【").append(newExpr).append("】").toString();
        }
        // An empty description is returned when the item can no longer be found.
        return "";
    }

    /**
     * 撤销命令
     * @return
     */
    @Override
    public Result undo() {
        FlatCalcCostItem item = getItemByCode(itemCode);
        if (item != null) {
            item.setBaseExpression(oldExpr);
        }
        calcNotify(costTab);
        return ok();
    }

    /**
     * 通过编码找到对应的费用项，编码为空时通过索引来找到对应的费用项
     * @param code
     * @return
     */
    private FlatCalcCostItem getItemByCode(String code) {
        // The code lookup is used when the code is non-empty or the stored index is out of range;
        // otherwise the stored index is used. With an empty code, index 3 and 5 items, item 3 is
        // returned. With index 7, the lookup by the empty code runs and returns null on -1.
        if (!StringUtil.isStringEmptyOrNull(code) || this.index <= -1 || this.index >= costTab.subSize()) {
            int index = costTab.getItemIndexByCode(code);
            if (index == -1)
                return null;
            return (FlatCalcCostItem) costTab.getItem(index);
        } else {
            return (FlatCalcCostItem) costTab.getItem(this.index);
        }
    }
}
