package com.drametia.atom.cost.business.project.fee;

public interface IRateTable {

    /**
     * 获得某费用对应费率
     * 
     * @param key
     * @param level
     */
    String getRate(String key, String level);

    /**
     * 设置某费用对应费率
     * 
     * @param key
     * @param level
     * @param rate
     */
    void setRate(String key, String level, String rate);

    /**
     * 清空费率表
     */
    void clear();

    /**
     * The argument is the target: LevelRateTable copies its own entries into it.
     */
    void assign(IRateTable rateTable);
}
