package com.drametia.atom.core.costlib.audit;

/**
 * @Description: 审核结果接口
 */

public interface ICostTabAudit {
    /**
     * 标记需要重新排序
     */
    void markResort();
}
