package com.drametia.atom.cost.business.project;

import java.util.List;

/**
 * 定义与价格文件设置相关的方法，通过该接口所提供的方法，简化与价格相关的接口调用
 */
public interface IPriceFileSettingSupport
{
    /**
     * 获取绑定的定额mon文件路径
     * @return
     */
    public List<String> getMonList();

    /**
     * 设置定额指标文件集合到项目文件中
     */
    public void setMonList(List<String> list);

    /**
     * 获取绑定的经销商mon文件路径
     * @return
     */
    public List<String> getJxtbList();

    /**
     * 设置经销商指标文件集合到项目文件中
     * @param list
     */
    public void setJxtbList(List<String> list);

    /**
     * 是否使用不同的价格文件
     * @return
     */
    public boolean isDifferentPriceFileSetting();

    /**
     * 获取价格文件根目录路径
     * @return
     */
    public String getMonIDPath();

    /**
     * 是否使用材料未税价
     */
    public boolean isUseBeforeTaxPrice();
}
