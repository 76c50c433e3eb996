package com.drametia.atom.cost.business.util;

import com.drametia.atom.cost.business.listing.Quota;

import java.util.List;

/**
 * Applies a quota name to a list of quotas, or to one quota with extra text.
 */
public interface ISyncQuotaNameProc {

    /**
     * 使用定额名称运用到定额内容中
     * @param children
     * @param quotaName
     */
    void useQuotaNameToContents(List<Quota> children, String quotaName);

    /**
     * 使用定额名称运用到定额内容中
     * @param quota
     * @param quotaName
     * @param text
     */
    void useQuotaNameToContent(Quota quota, String quotaName, String text);
}
