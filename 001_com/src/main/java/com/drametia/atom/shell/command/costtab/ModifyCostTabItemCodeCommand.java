/*
 * Changes the code of one flat cost item and can change it back. The constructor records the old
 * code and builds the description text. execute finds the item in its owning table by the old code
 * in upper case and asks CostItemCodeDealer to set the new code. undo finds the item by the new
 * code and sets the old one. Both directions fail when the lookup misses or the dealer returns a
 * refresh type of NONE.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.shell.costtab.dealer.CostItemCodeDealer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

/**
 * 修改费用表费用项的费用编码属性
 */
public class ModifyCostTabItemCodeCommand extends CommonCostTabCommand {

    private String desc = "修改费用项编码";

    /**
     * 修改后的编码值
     */
    private String value;

    /**
     * 缓存原始数值
     */
    private String oldValue;

    /**
     * 编码属性处理器
     */
    private CostItemCodeDealer costItemCodeDealer;

    /**
     * 当前修改的费用项所属的费用表
     */
    private CostTab costTab;

    /**
     * 构造方法
     *
     * @param costTab            所属费用表
     * @param costItemCodeDealer 编码编辑处理器
     * @param item               当前项
     * @param value              要修改后的值
     */
    public ModifyCostTabItemCodeCommand(FlatCostTab costTab,
                                        CostItemCodeDealer costItemCodeDealer,
                                        FlatCalcCostItem item, String value) {
        super(costTab);
        this.costItemCodeDealer = costItemCodeDealer;
        this.oldValue = item.getCode();
        // Lookups use the item's own owning table, not the table passed to the superclass
        // constructor.
        this.costTab = item.getOwnerCostTab();
        this.value = value;

        desc = new StringBuilder("修改费用项编码：")
                .append("【").append(oldValue)
                .append("】->")
                .append("【").append(value)
                .append("】")
                .toString();
    }

    @Override
    public Result execute() {
        // The item is found by code on each call instead of being held, so execute acts on
        // whatever item the table holds under the old code at that moment.
        int itemIndexByCode = costTab.getItemIndexByCode(oldValue.toUpperCase());
        if (itemIndexByCode < 0) {
            return Result.fail("无法获取费用项");
        }
        FlatCalcCostItem item =
                (FlatCalcCostItem) costTab.getItem(itemIndexByCode);
        // NONE from the dealer is treated as a rejected value, and the failure carries an empty
        // message.
        if (AbstractDataViewer.RefreshType.NONE == setCostTabItemCode(item, value)) {
            return Result.fail("");
        }
        return Result.ok();
    }

    /**
     * 设置费用项的编码属性
     *
     * @param item 所要修改编码属性的费用项
     * @param value  新编码属性的值
     * @return 返回刷新类型
     */
    private AbstractDataViewer.RefreshType setCostTabItemCode(FlatCalcCostItem item,
                                                              String value) {
        if (item != null) {
            return costItemCodeDealer.setCodeValue(item, value);
        }
        return AbstractDataViewer.RefreshType.NONE;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public Result undo() {
        // Lookup is by the new code, which matches only if the earlier execute applied it.
        // Upper-casing mirrors execute.
        int itemIndexByCode = costTab.getItemIndexByCode(value.toUpperCase());
        if (itemIndexByCode < 0) {
            return Result.fail("无法获取费用项");
        }
        FlatCalcCostItem item =
                (FlatCalcCostItem) costTab.getItem(itemIndexByCode);
        if (AbstractDataViewer.RefreshType.NONE == setCostTabItemCode(item, this.oldValue)) {
            return Result.fail("");
        }
        return Result.ok();
    }
}
