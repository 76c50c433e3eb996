/*
 * Static helpers for fall-effect sort conditions on quotas. They group quotas by spec code, look
 * up each spec's group sorts from the configured fall-effect file, and filter quotas or check a
 * single quota against a spec's sort filter. A further helper parses a semicolon-separated
 * condition string into an ordered map. Where a spec has no filter, quotas are treated as allowed.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.SpecFalleffectFilter;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FallEffectUtils {
    /**
     * 把基条下的定额，按规范分类放到Map返回
     *
     * @param lstBaseItems
     * @return Map<String,List<Quota>>
     */
    @Deprecated
    public static Map<String, List<Quota>> separateQuotaBySpecCode(List<BaseItem> lstBaseItems) {
        // Kept only as a pass-through to QuotaAssistantUtil.
        return QuotaAssistantUtil.separateQuotaBySpecCode(lstBaseItems);
    }

    /**
     * 根据规范分类后的定额集合，查询各自的排序条件集合
     *
     * @param specQuotas
     * @return Map<String, List<JXConGroupSort>>
     */
    public static Map<String, List<JXConGroupSort>> queryGroupSorts(Map<String, List<Quota>> specQuotas) {
        Map<String, List<JXConGroupSort>> mapGroupSorts = new HashMap<String, List<JXConGroupSort>>();
        // Empty input gives an empty mutable map rather than null.
        if (specQuotas.isEmpty()) {
            return mapGroupSorts;
        }
        String filePath = SystemPathInfo.getFallEffectFilePath();
        for (String specCode : specQuotas.keySet()) {
            // For this spec code the list is skipped when it is empty or when the first quota's
            // root is a Project flagged is17CostQuota; only the first quota is checked, so the
            // whole list follows it.
            if ("GJ16".equals(specCode)) { // 国家定额 16 清单规则的定额 不用排序
                List<Quota> listQuota = specQuotas.get(specCode);
                if (CollectionUtil.isEmpty(listQuota)) {
                    continue;
                }
                Quota quota = listQuota.get(0);
                if (quota.getRoot() instanceof Project && ((Project) quota.getRoot()).is17CostQuota()) {
                    continue;
                }
            }
            // Specs with a null or empty result are left out, so a key present in the map always
            // has at least one group sort.
            List<JXConGroupSort> lstGroupSorts = FallEffectService.getGroupSorts(specCode, filePath);
            if (lstGroupSorts != null && !lstGroupSorts.isEmpty()) {
                mapGroupSorts.put(specCode, lstGroupSorts);
            }
        }
        return mapGroupSorts;
    }

    /**
     * @param spec   规范
     * @param sort   排序名称
     * @param quotas 定额集合
     */
    public static List<Quota> filterQuotaBySortCon(String spec, String sort, List<Quota> quotas) {
        if (quotas == null || quotas.isEmpty()) {
            // Null or empty input is returned as the same reference.
            return quotas;
        }
        // The spec is normalised before lookup, so " gj16 " becomes "GJ16".
        spec = spec.trim().toUpperCase();
        SpecFalleffectFilter filter = FallEffectService.getFallEffectFilter(spec);
        if (filter == null) {
            // No filter for the spec means every quota passes and the original list is returned.
            return quotas;
        }
        // The new list keeps input order and holds only quotas whose code is allowed for the sort.
        List<Quota> filterList = new ArrayList<Quota>(quotas.size());
        for (Quota quota : quotas) {
            if (filter.isSortAvailable(sort, quota.getCode())) {
                filterList.add(quota);
            }
        }
        return filterList;
    }

    /**
     * 根据过滤条件,判断排序名称是否可用
     *
     * @param quota    定额
     * @param sortName 排序名称
     * @return 排序是否可用
     */
    public static boolean isSortAvailable(Quota quota, String sortName) {
        // Defaults to available: a null quota or a quota definition without a filter both give
        // true.
        boolean flag = true;
        if (quota != null) {
            SpecFalleffectFilter filter = FallEffectService.getFallEffectFilter(quota.getQuotaDef());
            if (filter == null) {
                return flag;
            }
            return filter.isSortAvailable(sortName, quota.getCode());
        }

        return flag;
    }

    /**
     * 转换条件字符串为Map
     */
    public static Map<String, String> convertConditions(String conditionString) {
        if (conditionString == null || conditionString.trim().equals("")) {
            return null;
        }

        // Entries are group:option pairs separated by semicolons, so "A:1;B:2" gives {A=1, B=2} in
        // that order.
        String[] conditions = conditionString.split(";");
        if (conditions == null || conditions.length <= 0) {
            return null;
        }

        Map<String, String> mapConditions = new LinkedHashMap<String, String>();
        for (String condition : conditions) {
            // Blank entries, such as " " between two semicolons, are skipped.
            if (condition.trim().equals("")) {
                continue;
            }

            // Splits at the first colon only, so "A:1:2" maps A to "1:2"; a repeated group name
            // keeps the later option.
            int index = condition.indexOf(":");
            String groupName = condition.substring(0, index);
            String optionName = condition.substring(index + 1);
            mapConditions.put(groupName, optionName);
        }

        return mapConditions;
    }
}
