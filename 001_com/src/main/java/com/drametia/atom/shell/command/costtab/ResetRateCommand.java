/*
 * Resets the rates of all calculable items in one cost table to their standard values and can
 * restore the previous rates. The constructor builds two code-to-rate lists up front. The first
 * holds the old rate of each calculable child. The second holds the target rates, taken from the
 * quota standard where it names the code and from the item's own default rate otherwise. execute
 * and undo each apply one list through setRateBy, which finds each item by code and then sends a
 * single upward recalculation notice.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.shell.quota.rate.QuotaDefRateItem;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 重置所有费用项的费率命令
 */
public class ResetRateCommand extends UndoableCommand {

    /**
     * 费用费率原值对
     */
    private Tuples<String, Double> origRateTuples = Tuples.create();

    /**
     * 新费用费率值对
     */
    private Tuples<String, Double> newRateTuples = Tuples.create();

    /**
     * 费用表
     */
    private CostTab costTab;

    /**
     * 构造一个重置指定费用表中的费用费率
     *
     * @param costTab             费用表
     * @param quotaDefRateItems   单价定额规范中的费率列表
     */
    public ResetRateCommand(CostTab costTab,
                            List<QuotaDefRateItem> quotaDefRateItems) {
        this.costTab = costTab;

        // Holds the codes named by the standard, so that a child already covered by the standard
        // is not also given its default rate.
        Set<String> codeSet = new HashSet<>();
        if (quotaDefRateItems != null) {
            for (QuotaDefRateItem quotaDefRateItem : quotaDefRateItems) {
                CalcCostItem calcItem = quotaDefRateItem.getCalcItem();
                // Standard entries come first in the target list. An entry whose code is not in
                // the table is skipped later by setRateBy.
                newRateTuples.add(calcItem.getCode(), quotaDefRateItem.getDefRate());
                codeSet.add(calcItem.getCode());
            }
        }

        if (costTab.hasChildren()) {

            List<BaseItem> children = costTab.getChildren();
            for (BaseItem child : children) {

                if (child instanceof CalcCostItem) {
                    CalcCostItem item = (CalcCostItem) child;

                    String code = item.getCode();
                    origRateTuples.add(code, item.getRate());

                    // 规范中未给出费率的费用项使用其默认费率
                    if (!codeSet.contains(code)) {
                        // Example: if the standard lists A at 3.0 and the table holds A and B, the
                        // target list becomes (A, 3.0), (B, B's default rate).
                        newRateTuples.add(item.getCode(), item.getDefaultRate());
                    }
                }
            }
        }
    }

    @Override
    public Result execute() {
        setRateBy(newRateTuples);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "恢复系统默认费率";
    }

    @Override
    public Result undo() {
        setRateBy(origRateTuples);
        return Result.ok();
    }

    /**
     * 根据费用代码设置费率值
     *
     * @param tuples 值来源
     */
    private void setRateBy(Tuples<String, Double> tuples) {
        // Tuples are applied in order, so when a code appears twice the later rate is the one that
        // remains.
        for (Tuple<String, Double> tuple : tuples) {
            int index = costTab.getItemIndexByCode(tuple.left());
            if (index < 0) {
                continue;
            }

            BaseItem item = costTab.getItem(index);
            if (item instanceof CalcCostItem) {
                CalcCostItem calcCostItem = (CalcCostItem) item;
                calcCostItem.setRate(tuple.right());
            }
        }
        // One notice is sent after all rates are set, rather than one per item.
        costTab.calcNotify(costTab, IMessage.MsgType.UPMSG_TYPE);
    }
}
