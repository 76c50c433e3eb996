/*
 * Sets the sequence number text of one flat cost item and restores the earlier value on undo. The
 * first execute works on the item passed in and records how to find it again: by code, or by its
 * index in the table when the item has no code. Every later execute or undo fetches the item again
 * from the inherited costTab before writing to it.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 修改费用项的序号属性
 */
public class ModifyCostTabItemSnoCommand extends CommonCostTabCommand {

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
     * 构造一个修改序号的命令
     *
     * @param item  操作的费用项
     * @param input 所要设置的序号值
     */
    public ModifyCostTabItemSnoCommand(FlatCalcCostItem item, String input) {
        super((FlatCostTab) item.getOwner());
        this.item = item;
        this.input = input;
        this.orignValue = item.getSno();
    }

    @Override
    public Result execute() {
        initNewItem();
        // An empty code rules out lookup by code, so the item's current index is stored instead.
        if (StringUtil.isStringEmptyOrNull(item.getCode())) {
            this.itemIndex = this.costTab.indexOf(item);
        } else {
            this.code = item.getCode();
        }
        isFirst = false;
        this.item.setSno(input);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return new StringBuilder("修改费用项【")
                .append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的序号：")
                .append(StringUtil.getStringWhetherNull(orignValue))
                .append("->")
                .append(StringUtil.getStringWhetherNull(input))
                .toString();
    }

    @Override
    public Result undo() {
        initNewItem();
        this.item.setSno(orignValue);
        return Result.ok();
    }

    private void initNewItem() {
        if (!isFirst) {
            if (!StringUtil.isStringEmptyOrNull(code)) {
                // For uncoded items, itemIndex keeps the value stored by the first execute.
                itemIndex = this.costTab.getItemIndexByCode(code);
            }
            this.item = (FlatCalcCostItem) this.costTab.getItem(itemIndex);
        }
    }
}
