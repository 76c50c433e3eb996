/*
 * Sets the numeric rate of one flat cost item and drops any rate expression stored for it. The
 * constructor captures the old rate and the item's expression from the table's rate expression
 * map. execute records how to find the item again (by code, or by list index when the code is
 * empty), sets the rate, deletes the expression and recalculates the table's expressions. undo
 * puts back both the old rate and the old expression and recalculates again.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 修改费用费用项的费率
 */
public class ModifyCostTabItemRateCommand extends CommonCostTabCommand {

    /**
     * 修改的费用项
     */
    private FlatCalcCostItem item;

    /**
     * 用户输入的值
     */
    private Double input;

    /**
     * 原始值，用于回退操作
     */
    private Double orignValue;

    /**
     * 原始费率表达式，用于回退操作
     */
    private String orignRateExpr;

    /**
     * 当前费用项的所属费用表
     */
    private CostTab costTab;

    /**
     * 当前费用项的费用编码
     */
    private String code;

    /**
     * 当前费用项的索引
     */
    private int itemIndex;

    /**
     * 是否是第一次做操作
     */
    private boolean isFirst = true;

    /**
     * 构造一个修改费率的命令
     *
     * @param item  操作的费用项
     * @param input 所要设置的费率值
     */
    public ModifyCostTabItemRateCommand(FlatCalcCostItem item, Double input) {
        super((FlatCostTab) item.getOwner());
        this.item = item;
        this.input = input;
        this.orignValue = item.getRate();
        this.costTab = item.getOwnerCostTab();
        // A table without an expression map leaves orignRateExpr null, and undo then passes that
        // null to addRateExpr under the item's code.
        if (costTab != null && costTab.getRateExprs() != null) {
            this.orignRateExpr = costTab.getRateExprs().get(item.getCode());
        }
    }

    /**
     * 执行设置操作
     *
     * @return 返回操作结果
     */
    @Override
    public Result execute() {
        initNewItem();
        // Items without a code are tracked by their position in the table. For example, an uncoded
        // item at index 3 is fetched from index 3 on every later call.
        if (StringUtil.isStringEmptyOrNull(item.getCode())) {
            this.itemIndex = this.costTab.indexOf(item);
        } else {
            this.code = item.getCode();
        }
        isFirst = false;
        item.setRate(input);
        // This runs after setRate, so the recalculation sees the new value and no expression for
        // this code.
        clearItemRateInCostTab(costTab, item);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return new StringBuilder("修改费用项【")
                .append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的费率：").append(orignValue)
                .append("->")
                .append(input).toString();
    }

    @Override
    public Result undo() {
        initNewItem();
        // Undo restores the numeric rate and the rate expression captured at construction, then
        // recalculates the table's rate expressions.
        item.setRate(orignValue);
        if (costTab != null) {
            costTab.addRateExpr(item.getCode(), orignRateExpr);
            costTab.calcRateExpr(true);
        }
        return Result.ok();
    }

    /**
     * 删除费用项的费率表达式并重算该费用表的费率
     *
     * @param costTab 费用表
     * @param item    费用项
     */
    private void clearItemRateInCostTab(CostTab costTab, FlatCalcCostItem item) {
        if (costTab != null) {
            costTab.delRateExpr(item.getCode());
            costTab.calcRateExpr(true);
        }
    }


    private void initNewItem() {
        if (!isFirst) {
            // A code takes precedence over the stored index, so a coded item is found even if its
            // position in the table has changed.
            if (!StringUtil.isStringEmptyOrNull(code)) {
                itemIndex = this.costTab.getItemIndexByCode(code);
            }
            this.item = (FlatCalcCostItem) this.costTab.getItem(itemIndex);
        }
    }
}
