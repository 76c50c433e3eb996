package com.drametia.atom.cost.business.constant;

/**
 *
 * 计价扩展属性定义
 * */
public interface ICostExtendPropDefine {
    /** 计价扩展区域名称*/
    String COST_EXTEND_REGION = "COST_EXTEND";

    /** 扩展属性，清单项目特征*/
    String LISTING_FEATURES = "LISTING_FT";

    /** 扩展属性，子目编号*/
    String LISTING_SUBCODE = "SUBCODE";

    /** 扩展属性，BIM清单标识*/
    String BIM_LISTING_SUMID = "BIMSID";

    /**子目扩展属性, 内容工程量*/
    String CONTENT_QTY = "CNTQTY";

    /**子目扩展属性, 内容工程量表达式*/
    String CONTENT_QTYEXPR = "CNTQEXPR";

    /**子目扩展属性, 内容总工程量*/
    String CONTENT_ALLQTY = "CNTAQTY";
}
