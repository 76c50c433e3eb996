/*
 * Holds key names for extended fields as static string constants: a set of SL_ keys and a set of
 * ENTERPRISE_ keys that other classes read when storing or looking up these fields.
 */
package com.drametia.atom.cost.business.constant;

public class ExtendFields {

    /**
     * SL_KEY holds "SL", the same value as Constants.SL, so the two compare equal.
     */
    public static final String SL_KEY = "SL";
    /**
     * The SL_FILED_ names are lowercase for isZD, xmtz and jsgz but uppercase for XMNR and GZNR,
     * and string matching is case-sensitive.
     */
    public static final String SL_FILED_ZD = "isZD";
    public static final String SL_ZDHJ = "ZD";
    public static final String SL_FILED_XMTZ = "xmtz";/** 项目特征字段名*/
    public static final String SL_FILED_JSGZ = "jsgz";/** 计算规则字段名*/
    public static final String SL_ZDJE = "ZDJE";
    public static final String SL_ZCBF = "ZCBF";
    public static final String SL_KCSJF = "KCSJF";
    public static final String SL_KCF = "KCF";
    public static final String SL_SJF = "SJF";
    public static final String SL_GCQTF = "GCQTF";
    public static final String SL_JAGCF = "JAGCF";
    public static final String SL_FIELD_BASEPRICE = "basePrice";

    public static final String SL_SBGZF = "SBGZF";
    public static final String SL_ZDSBGQJF = "ZDSBGQJF";
    public static final String SL_QTFY = "QTFY";
    public static final String SL_ZDZYGC = "ZDZYGC";

    public static final String SL_FILED_XMNR = "XMNR";/** 项目内容字段名*/

    public static final String SL_FILED_GZNR = "GZNR"; /** 工作内容字段名*/

    public static final String SL_MNQDBKYJF = "MNQDBKYJF";

    public static final String SL_KCQD = "KCQD";

    public static final String SL_DXWHJ = "DXWHJ";

    /**
     * Each ENTERPRISE_ and IS_ENTERPRISE value equals its own field name.
     */
    public static final String ENTERPRISE_KEY = "ENTERPRISE_KEY";
    public static final String ENTERPRISE_CALC_RULE = "ENTERPRISE_CALC_RULE";
    public static final String ENTERPRISE_SOURCE = "ENTERPRISE_SOURCE";
    public static final String ENTERPRISE_SIGN = "ENTERPRISE_SIGN";
    public static final String ENTERPRISE_SYSDBKEY = "ENTERPRISE_SYSDBKEY";

    public static final String IS_ENTERPRISE = "IS_ENTERPRISE";

    public static final String ENTERPRISE_TYPE = "ENTERPRISE_TYPE";
    /**
     * Both type values begin with ENTERPRISE_TYPE's value followed by an underscore.
     */
    public static final String ENTERPRISE_TYPE_LISTING_QUOTA = "ENTERPRISE_TYPE_LISTING_QUOTA";
    public static final String ENTERPRISE_TYPE_QUOTA = "ENTERPRISE_TYPE_QUOTA";

    public static final String ENTERPRISE_CHAPTER_CODE = "ENTERPRISE_CHAPTER_CODE";

}
