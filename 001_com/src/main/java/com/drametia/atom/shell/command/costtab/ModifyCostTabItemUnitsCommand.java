/*
 * Sets the units text of one flat cost item and restores the earlier units on undo. The first
 * execute writes to the item passed in and records its code, or its table index when it has no
 * code. Later calls fetch the item again from the inherited costTab. The description wording
 * depends on whether the old or new units are empty.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 修改费用项的单位属性
 */
public class ModifyCostTabItemUnitsCommand extends CommonCostTabCommand {

    /**
     * 操作的费用项
     */
    private FlatCalcCostItem item;

    /**
     * 输入值
     */
    private String input;

    /**
     * 原始值
     */
    private String orignValue;

    /**
     * 当前费用项的费用编码
     */
    private String code;

    /**
     * 当前费用项的索引
     */
    private int itemIndex;

    /**
     * 是否是第一次执行操作
     */
    private boolean isFirst = true;


    /**
     * 构造一个修改单位的命令
     *
     * @param item  操作的费用项
     * @param input 所要设置的单位值
     */
    public ModifyCostTabItemUnitsCommand(FlatCalcCostItem item, String input) {
        super((FlatCostTab) item.getOwner());
        this.item = item;
        this.input = input;
        this.orignValue = item.getUnits();
        // A missing original becomes an empty string, so undo writes "" rather than null and the
        // description treats it as empty.
        if (this.orignValue == null) {
            orignValue = "";
        }
    }

    @Override
    public Result execute() {
        initNewItem();
        if (StringUtil.isStringEmptyOrNull(item.getCode())) {
            this.itemIndex = this.costTab.indexOf(item);
        } else {
            this.code = item.getCode();
        }
        isFirst = false;
        this.item.setUnits(input);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        String name = StringUtil.getStringWhetherNull(item.getName());
        // The empty-original case is checked first, so if both values are empty the first form is
        // used. Examples: no original and input "m" reads "单位为m"; original "m" and empty input
        // reads "m->空"; otherwise the text is "m->input".
        if (StringUtil.isStringEmptyOrNull(orignValue)) {
            return new StringBuilder("修改费用项【")
                    .append(name)
                    .append("】的单位为")
                    .append(input)
                    .toString();
        } else if (StringUtil.isStringEmptyOrNull(input)) {
            return new StringBuilder("修改费用项【")
                    .append(name)
                    .append("】的单位：")
                    .append(orignValue)
                    .append("->空")
                    .toString();
        }
        return new StringBuilder("修改费用项【")
                .append(name)
                .append("】的单位：")
                .append(orignValue).append("->")
                .append(input)
                .toString();
    }

    @Override
    public Result undo() {
        initNewItem();
        this.item.setUnits(orignValue);
        return Result.ok();
    }

    private void initNewItem() {
        if (!isFirst) {
            if (!StringUtil.isStringEmptyOrNull(code)) {
                // A non-empty code takes precedence; otherwise the index recorded by the first
                // execute is used.
                itemIndex = this.costTab.getItemIndexByCode(code);
            }
            this.item = (FlatCalcCostItem) this.costTab.getItem(itemIndex);
        }
    }
}
