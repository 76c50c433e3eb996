package com.drametia.atom.shell.project.material;

/**
 * 材料过滤类型
 */
public enum MaterialFilterType {
    /**
     * 无过滤
     */
    NONE_FILTER,
    RCJ_FILTER, // 人材机类别过滤
    MAIN_FILTER, // 主材过滤
    JG_FILTER, // 调差过滤
    GROUP, // 材料组过滤
    ZERO_PRICE, // 零价材料
    /**
     * MaterialFilter.select has no case for this, so only the tag and quantity checks apply.
     */
    ZB_FILTER,
    SELECTED_FILTER, // 选中行，未选中材料过滤
    ERROR_MONPRICE, // 过滤错误材料价格
    UNUSE_MONPRICE, // 未使用的过滤款项且未使用的材料
    MATETAGFILTER, // 材料签过滤
    GJ_CONTAINS // 材料工机含量
}
