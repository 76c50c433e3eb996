/*
 * Holds shared string tags and integer precision defaults for the cost library; Rule.match uses
 * SEPA_RULECONDNAMEVAL to join a code and a name before comparing them with a condition.
 */
package com.drametia.atom.core.costlib.global;

public class CostConst {
    //条件设置中的 名称=变量引用表达式
    public static final String SEPA_RULECONDNAMEVAL = "=";
    public static final String CALC_ITEM_ALL = "CIAll";
    public static final String RATE_TAG = "RATE";
    public static final String HJ = "HJ";

    public static final int DEFAULT_PRECISION = -2;
    public static final int DEFAULT_BASE_PRECISION = -5;
    public static final int DEFAULT_RATE_PRECISION = 3;
    public static final int DEFAULT_MATE_PRICE_PRECISION = -5;
    public static final int ZZS_RATE_PRECISION = 0; //增值税税率计费精度

    public static final int DEFAULT_CONTENT_QTY_PRECISION = -6;
}
