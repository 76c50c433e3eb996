/*
 * Shared string keys for the economic-indicator export. It holds the relative paths of the
 * template spreadsheet and its data file, and the keys of the summary rows. It also holds the keys
 * of the labor, material, machine, management and profit fee items, and of the non-competitive
 * fees. It has only static constants and no behavior.
 */
package com.drametia.atom.shell.exportei;

/**
 * ITEM_NAMES collects exactly the seven summary-row keys, with TOTAL first. The fee-item keys and
 * the non-competitive fee keys are not part of any array here, so code that loops over ITEM_NAMES
 * never sees them.
 */
public class EIConstants {
    /** 经济指标模板文件路径 */
    public static final String EI_TEMPLATE_PATH = "SystemData/JJZB.xls";
    /** 经济指标模板db4o文件路径 */
    public static final String EI_DB4O_PATH = "SystemData/JJZB.dat";

    /** 合计项Name */
    public static final String ITEM_NAME_TOTAL = "TOTAL";
    /** 分部合计 */
    public static final String ITEM_NAME_DIVISION = "FXHJ";
    /** 措施项目合计 */
    public static final String ITEM_NAME_MEASURE = "CSHJ";
    /** 其他项目合计 */
    public static final String ITEM_NAME_OTHER = "QTHJ";
    /** 规费合计 */
    public static final String ITEM_NAME_FEE = "GFHJ";
    /** 税金 */
    public static final String ITEM_NAME_TAX = "SJ";
    /** 设备费合计 */
    public static final String ITEM_NAME_EQUIP = "SBFHJ";

    /** 合计项 */
    public static final String[] ITEM_NAMES = new String[] { //
    ITEM_NAME_TOTAL, ITEM_NAME_DIVISION, //
    ITEM_NAME_MEASURE, ITEM_NAME_OTHER, //
    ITEM_NAME_FEE, ITEM_NAME_TAX, ITEM_NAME_EQUIP//
    };

    /** 费用项Name */
    /** 人工费合计 */
    public static final String FEE_NAME_LABOR = "RGFHJ";
    /** 材料费合计 */
    public static final String FEE_NAME_MATERIAL = "CLFHJ";
    /** 机械费合计 */
    public static final String FEE_NAME_MACHINE = "JXFHJ";
    /** 企业管理费 */
    public static final String FEE_NAME_MANAGE = "QGF";
    /** 利润 */
    public static final String FEE_NAME_PROFIT = "LR";

    /** 不可竞争费:环境保护费 */
    public static final String NON_CMPT_FEE_ENVIR = "HJBHF";
    /** 不可竞争费:文明施工费 */
    public static final String NON_CMPT_FEE_CIVIL = "WMSGF";
    /** 不可竞争费:安全施工费 */
    public static final String NON_CMPT_FEE_SECUR = "AQSGF";
    /** 不可竞争费:临时设施费 */
    public static final String NON_CMPT_FEE_TEMP = "LSSSF";
    /** 不可竞争费:特殊工程质监费 */
    public static final String NON_CMPT_FEE_QUAL = "YZGCZJF";
    /** 不可竞争费:安全文明施工费 */
    public static final String NON_CMPT_FEE_AQWMSGF = "AQWMSGF";
    /** 不可竞争费:大型机械设备进出场费 */
    public static final String NON_CMPT_FEE_DXJXSBJCF = "DXJXJCF";
}
