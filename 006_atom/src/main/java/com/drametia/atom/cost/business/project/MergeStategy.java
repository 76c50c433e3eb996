/*
 * Decides whether two cost summary entries may be merged, with each constant supplying its own
 * canMerge rule.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 费用汇总项的合并逻辑
 *
 */
public enum MergeStategy
{
    /**
     * 常规合并，参数允许时直接合并，否则费率相等合并
     */
    COMMON()
    {
        @Override
        public boolean canMerge(CostTabSum left, CostTabSum right)
        {
            // The global MergeCosttabsum flag, default false, is read on every call; when true any
            // pair merges, otherwise only rates that NumberUtil.sameDouble finds equal.
            boolean isMerge = getIsMergeFromParams();
            if(isMerge)
            {
                return true;
            }

            return NumberUtil.sameDouble(left.getRate(), right.getRate());
        }

        /**
         * 读取参数获取是否合并
         * @return
         */
        private boolean getIsMergeFromParams()
        {
            return GlobalParams.getParams().getBoolParam("MergeCosttabsum", false);
        }
    },

    /**
     * 费率与基数一致才可以合并
     */
    RATE_AND_EXP
    {
        @Override
        public boolean canMerge(CostTabSum left, CostTabSum right)
        {
            // Rate and base expression must both match; equal rates with different expressions do
            // not merge.
            if (NumberUtil.sameDouble(left.getRate(), right.getRate())
                    && StringUtil.sameStr(left.getBaseExpression(), right.getBaseExpression()))
            {
                return true;
            }
            return false;
        }
    };
    
    public abstract boolean canMerge(CostTabSum left, CostTabSum right);
}
