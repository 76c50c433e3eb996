/*
 * Records, in one static map shared across the dialog's classes, which target quotas are ticked to
 * take each source quota's price. addApplyQuota files a target under a source and then removes
 * that same target from every other source's list, so when entries are added only through it, a
 * target belongs to at most one source. Targets are matched by the wrapped Quota; clear empties
 * the map, and ApplyPriceToSameQuotaDialog calls it on close.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 
 * 关联的定额的通用处理类
 */
public class ApplyQuotaPriceManager {
    /**
     * 定额与关联定额的映射
     */
    private static Map<Quota, List<CheckQuota>> quota2CheckQuotasMap = new HashMap<>();

    /**
     * 添加关联的定额，并从其他定额的关联中移除该定额
     */
    public static void addApplyQuota(Quota quota, CheckQuota applyQuota) {

        // A null target is ignored.
        if (applyQuota == null) {
            return;
        }
        //相同的定额只添加一次

        List<CheckQuota> values = quota2CheckQuotasMap.get(quota);
        // The list for a source is created on first use and stored in the map.
        if (values == null) {
            values = new ArrayList<>();
            quota2CheckQuotasMap.put(quota, values);
        }

        List<Quota> quotas = values.stream().map(CheckQuota::getQuota).collect(Collectors.toList());

        // Duplicate detection uses List.contains, i.e. Quota.equals, on the wrapped quotas.
        if (!quotas.contains(applyQuota.getQuota())) {
            values.add(applyQuota);
        }

        //从其他定额的关联中移除该定额
        removeExist(quota, applyQuota);
    }

    /**
     * 将其他定额下关联的相同定额取消勾选并移除
     * 
     * @param quota
     * @param applyQuota
     */
    private static void removeExist(Quota quota, CheckQuota applyQuota) {
        if (CollectionUtil.isMapEmpty(quota2CheckQuotasMap)) {
            return;
        }

        for (Map.Entry<Quota, List<CheckQuota>> map : quota2CheckQuotasMap.entrySet()) {
            Quota key = map.getKey();
            // Keys are compared by identity so the source just added to is skipped.
            if (quota == key) {
                continue;
            }
            List<CheckQuota> values = map.getValue();
            if (CollectionUtil.isEmpty(values)) {
                continue;
            }
            // Only one matching entry is removed per other source.
            CheckQuota checkQ = values.stream().filter(checkQuota -> checkQuota.getQuota() == applyQuota.getQuota()).findAny().orElse(null);

            if (checkQ == null) {
                continue;
            }

            // The removed entry is also unticked, so a view still holding that CheckQuota shows it
            // cleared.
            checkQ.setCheck(false);
            //此处不会出现ConcurrentModificationException异常，values的流操作已结束，且不修改map本身
            values.remove(checkQ);

        }

    }

    /**
     * 移除关联的定额
     */
    public static void removeApplyQuotas(Quota quota, CheckQuota applyQuota) {
        // Removes every entry wrapping the same Quota object, without changing its check flag;
        // unknown sources are ignored.
        if (applyQuota == null) {
            return;
        }
        if (!quota2CheckQuotasMap.containsKey(quota)) {
            return;
        }
        List<CheckQuota> list = quota2CheckQuotasMap.get(quota);
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        Iterator<CheckQuota> iterator = list.iterator();
        while (iterator.hasNext()) {
            CheckQuota checkQuota = iterator.next();
            if (checkQuota.getQuota() == applyQuota.getQuota()) {
                iterator.remove();
            }
        }

    }

    /**
     * 判断添加的关联定额中是否包含
     */
    public static boolean hasCheckQuota(Quota quota, CheckQuota applyQuota) {
        // A null source or empty map means nothing is ticked; otherwise the target is matched by
        // identity of its wrapped Quota.
        if (CollectionUtil.isMapEmpty(quota2CheckQuotasMap) || quota == null) {
            return false;
        }

        List<CheckQuota> list = quota2CheckQuotasMap.get(quota);
        if (CollectionUtil.isEmpty(list)) {
            return false;
        }
        Iterator<CheckQuota> iterator = list.iterator();
        while (iterator.hasNext()) {
            CheckQuota checkQuota = iterator.next();
            if (checkQuota.getQuota() == applyQuota.getQuota()) {
                return true;
            }
        }
        return false;
    }

    public static Map<Quota, List<CheckQuota>> getQuota2CheckQuotasMap() {
        if (quota2CheckQuotasMap == null) {
            quota2CheckQuotasMap = new HashMap<>();
        }
        return quota2CheckQuotasMap;
    }

    /**
     * Empties the shared map in place; later lookups find no ticked targets.
     */
    public static void clear() {
        quota2CheckQuotasMap.clear();
    }
}
