/*
 * Defines relative directory and file names, mostly plain names or slash-separated subpaths, along
 * with two mutable static fields. Two entries are composed from SYSTEM_DATA_PATH.
 */
package com.drametia.atom.constants.file;

public class FilePath {

    // 月份信息路径
    public static final String MONTH_PATH = "报告期";

    // 品牌价路径
    public static final String BRAND_PATH = "品牌价";

    public static final String FEE_FIXED_PATH = "费用表";

    public static final String DESCRIPTION_PATH = "编制说明";

    public static final String USER_REPORT_PATH = "report/userReport";

    public static final String GRID_SCHEME_PATH = "表格配置";

    public static final String SYSTEM_DATA_PATH = "SystemData";

    public static final String CONCRETECONDFILE = "Materials/ConcreteCond.cnd";

    public static final String CONCRETEOPTIONFILE = "Materials/CondOptionlst.cml";

    /**
     * Concatenated at class load, giving "SystemData/FallEffecive.dat"; changing SYSTEM_DATA_PATH
     * in source moves this entry and FORMULA_IMAGE_PATH together.
     */
    public static final String FALLEFFECTDB4OFILE = SYSTEM_DATA_PATH + "/FallEffecive.dat";

    public static final String CONFIG_PATH = "系统参数";

    /**
     * Unlike most entries, this value and EXPAND_SERVICE_CONGFIG begin with a slash, which matters
     * when they are concatenated onto another path.
     */
    public static final String SERVER_CONFIG = "/Server.properties";

    public static final String COSTQUOTAFILE = "费用定额";

    public static final String FEE_RATE_SCHEME_FILE = "费率调整方案";

    /**
     * Nested under FEE_RATE_SCHEME_FILE as a literal string rather than built from it, so renaming
     * that constant does not rename these subpaths.
     */
    public static final String FEE_RATE_SCHEME_FILE_PERCENT_USER = "费率调整方案/百分比调整/用户";

    public static final String FEE_RATE_SCHEME_FILE_VALUE_USER = "费率调整方案/值调整/用户";

    public static final String COSTTABFILE = "费用模板";

    public static final String COSTTABFILE_QUOTA = "子目费用";

    public static final String COSTTABFILE_STEPCOST = "措施费用";

    public static final String COSTTABFILE_QT = "其他费用";

    public static final String COSTTABFILE_GF = "规费";

    public static final String COSTTABFILE_SPECLISTING = "造价汇总";

    public static final String TEMP_PATH = "Temp";

    public static final String QUOTA_REPLACE_SCHEME = "定额替换方案";

    public static final String IMPORT_EQD = "ImportEQD";

    /**
     * Not final: it starts empty and, like LISTING_KLASS, which starts null, can be reassigned by
     * any code at run time.
     */
    public static String LISTINGSCHEME_PATH = "";

    public static Class<?> LISTING_KLASS = null;

    public static final String USER_DATA_PATH = "UserData";

    public static final String ENTERPRISE_QUOTA_PATH = "企业数据/定额库";

    public static final String USER_DES_FILE = "默认说明.txt";

    public static final String EXCEL_CONFIG = "excel导入配置";

    public static final String XML_CONFIG = "xml导出配置";

    public static final String FBJ_PATH = "发包价";

    public static final String EXPAND_CONGFIG = "Expand";

    public static final String EXPAND_SERVICE_CONGFIG = "/SericeIp.properties";

    public static final String MATE_ERP_PATH = "ErpConfig.properties";

    /**
     * Resolves to "SystemData/FomulaPic".
     */
    public static final String FORMULA_IMAGE_PATH = SYSTEM_DATA_PATH + "/FomulaPic";

    // 默认工程文件存放目录
    public static final String PRJ_DEFAULT_SAVE_PATH = "defaultws.txt";

    public static final String FEE_RATE_OPTION_DICT = "feeRateOptionDict.xml";
}
