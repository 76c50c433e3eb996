package com.drametia.atom.cost.extend.template;

import com.drametia.atom.core.costintf.IProjectParam;

import java.util.List;

/**
 * 与模式有关的获取定额模板的策略
 */
public interface IQuotaCostTabTempStrategy {

    /**
     * 过滤获取定额模板名称
     */
    List<String> filterCostTabTempName(IProjectParam param, List<String> names);

    /**
     * 获取定额模板名称（对模板名称进行处理）
     */
    String getCostTabTempName(IProjectParam param, String name);

}
