/*
 * Defines the string constants that name program settings, together with the fixed text that some
 * of those settings take as values. Most values are identifier-like keys; the others are Chinese
 * labels, default selections, display formats or report scheme names. The class is final and has
 * only public static final fields, so nothing is computed or changed at run time. Each String
 * field initialised from a literal or another constant is a compile-time constant that Java copies
 * into every class reading it, so a changed value reaches other classes only when they are
 * recompiled. A field's value often differs from its name (QUICK_INPUT holds "IS_QUICK_LISTING"),
 * so text must be matched by value, and two values, PRJINFO_ and SET_DEFAULT_PRECISION_, end in an
 * underscore, the first being documented as a key prefix.
 */
package com.drametia.atom.systemparam;

/**
 * 全局参数定义类
 */
public final class GlobalParamDefine {

    // ===============================================项目文件选项(设置====================================
    /** 主材字符 */
    public static final String MAINMATERIAL_CHARS            = "MainMaterialCHARS";
    /** 清单计算类型相关 */
    public static final String LISTING_CALCULATE_TYPE        = "listingCalType";
    /** 定额排序 */
    public static final String QUOTA_ORDER                   = "QUOTA_ORDER";
    /** 反算费率 */
    public static final String REVERSE_RATE                  = "reverseRate";
    /** 费率为0时, 是否反算费率 */
    public static final String REVERSE_WHEN_ZERO             = "reverseWhenZero";
    /** 低于时不反算费率 */
    public static final String NOT_REVERSE_WHEN_LOWER        = "notReverseWhenLower";
    /** 自动联网更新 */
    public static final String AUTO_ONLINEUPDATE             = "AUTO_ONLINEUPDATE";
    /** 自动重命名设备 */
    public static final String AUTO_RENAME_SB                = "IS_RENAME_SB";
    /**
     * Here the key text equals the constant name, whereas AUTO_RENAME_SB just above holds
     * "IS_RENAME_SB". Renaming a constant leaves its text unchanged; editing the value changes the
     * text that every recompiled reader uses.
     */
    public static final String AUTO_SYNC_SB_UNIT             = "AUTO_SYNC_SB_UNIT";
    /** 自动重命名主材 */
    public static final String AUTO_RENAME_ZC                = "IS_RENAME_ZC";
    /**
     * Shaped like AUTO_SYNC_SB_UNIT: the value equals the name. Its neighbour AUTO_RENAME_ZC holds
     * "IS_RENAME_ZC", so the two ZC keys differ in whether the text uses the IS_ form.
     */
    public static final String AUTO_SYNC_ZC_UNIT             = "AUTO_SYNC_ZC_UNIT";
    /** 工程信息键前缀 */
    public static final String PRJINFO                       = "PRJINFO_";
    /** 自动生成清单编码 */
    public static final String AUTO_LISTING_CODE             = "IS_GEN_LISTINGCODE";
    // ================================================================================================
    /** 自动弹出标准换算 */
    public static final String AUTO_POPUP_STD_ADJUST         = "AUTO_POPUP_STD_ADJUST";

    /** 快速输入清单 */
    public static final String QUICK_INPUT                   = "IS_QUICK_LISTING";

    /** 自动保存 */
    public static final String AUTO_SAVE_FLAG                = "IS_AUTO_SAVE";
    /** 自动保存间隔 */
    public static final String AUTO_SAVE_INTERVAL            = "AUTO_SAVE_INTERVAL";

    // ===============================================项目文件选项(设置)====================================
    /** 是否备份 */
    public static final String BACKUP_FLAG                   = "IS_BACKUP";
    /** 备份数 */
    public static final String BACKUP_COUNT                  = "BACKUP_COUNT";
    /** 程序运行时最大文档打开数量 */
    public static final String MAX_OPEN_COUNT                = "MAX_OPEN_COUNT";

    /** 历史备份 */
    public static final String BACKUP_HISTORY                = "IS_HISTORY_BACKUP";
    /** 备份循环类型 */
    public static final String BACKUP_TYPE                   = "BACKUP_TYPE";

    /** 备份路径 */
    public static final String BACKUP_USER_PATH              = "BACKUP_PATH";
    // ================================================================================================
    /** 撤销重做 */
    public static final String REDO_FLAG                     = "REDO_FLAG";
    /** 撤销重做步数 */
    public static final String REDO_STEP                     = "REDO_STEP";

    /** 清单编码自动补全前缀 */
    public static final String AUTO_COMPLETE_LISTING_PREFIX  = "AUTO_COMPLETE_LISTING_PREFIX";

    // ================================================================================================

    /** 清单项目特征填写风格 */
    public static final String LISTING_FEATURE_STYLE         = "LISTING_CHARACTER_STYLE";
    /** 清单项目特征编辑风格 */
    public static final String LISTING_FEATURE_EDIT_STYLE    = "LISTING__FEATURE_EDIT_STYLE";

    // ================================================================================================

    /** 调差风格 */
    public static final String FALL_ADJUST_STYLE             = "FALL_ADJUST_STYLE";
    // ================================================================================================
    /** 定额专业: 建筑 */
    public static final String QUOTA_SPEC_CONSTRUCT          = "QUOTA_SPEC_CONSTRUCT";
    /** 定额专业: 安装 */
    public static final String QUOTA_SPEC_INSTALL            = "QUOTA_SPEC_INSTALL";
    /** 定额专业: 市政 */
    public static final String QUOTA_SPEC_MUNICIPAL          = "QUOTA_SPEC_MUNICIPAL";
    /** 定额专业: 修缮 */
    public static final String QUOTA_SPEC_REPAIR             = "QUOTA_SPEC_REPAIR";
    /** 定额专业: 园林 */
    public static final String QUOTA_SPEC_GARDEN             = "QUOTA_SPEC_GARDEN";

    // ===============================================界面选项(设置)====================================
    /** 设置背景色 */
    public static final String SET_BACKGROUND_COLOR          = "SET_BACKGROUND_COLOR";

    /** 蓝色按钮 */
    public static final String BLUE_BUTTON_SELECTION         = "BLUE_BUTTON_SELECTION";
    /** 灰色按钮 */
    public static final String GRAY_BUTTON_SELECTION         = "GRAY_BUTTON_SELECTION";
    // =====================================================================================================
    public static final String ADJUST_QTY_BY_RATIO           = "ADJUST_QTY_BY_RATIO";
    // =====================================================================================================
    public static final String AUTO_RECALC_AUDIT             = "AUTO_RECALC_AUDIT";
    // =====================================================================================================
    public static final String AUTO_POPUP_MODIFY_ZCSB        = "AUTO_POPUP_MODIFY_ZCSB";
    /**
     * Another popup flag whose text matches its name. Most AUTO_POPUP_ constants in this class
     * hold identifier text, but AUTO_POPUP_BATCH_SET_QFLB holds a Chinese sentence, so the form of
     * a value cannot be inferred from the constant's prefix.
     */
    public static final String AUTO_POPUP_MATERIAL_SUMMARY   = "AUTO_POPUP_MATERIAL_SUMMARY";

    /**
     * The value equals the name. The grid auto-activation group that follows works differently:
     * each setting pairs a CHK key with a CMB key and usually a default text.
     */
    public static final String AUTO_POPUP_SAME_LISTING       = "AUTO_POPUP_SAME_LISTING";

    /** 表格自动激活, 清单配置 */
    public static final String GRID_ACTIVE_KEY_LISTING_CHK   = "GRID_ACTIVE_KEY_LISTING_CHK";
    /**
     * Combo key paired with GRID_ACTIVE_KEY_LISTING_CHK. Its default,
     * GRID_ACTIVE_DEFAULT_VALUE_LISTING_CMB, holds "项目特征描述", the same string as
     * GRID_ACTIVE_PROJECT_FEATURE below. That makes the default one of the right-side layout
     * names, and editing either string alone would break the match.
     */
    public static final String GRID_ACTIVE_KEY_LISTING_CMB   = "GRID_ACTIVE_KEY_LISTING_CMB";
    /** 表格自动激活, 清单配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE_LISTING_CMB = "项目特征描述";

    /** 表格自动激活, 空清单配置 */
    public static final String GRID_ACTIVE_KEY_LISTING_BLANK_CHK    = "GRID_ACTIVE_KEY_LISTING_BLANK_CHK";
    /**
     * Combo key for the blank-listing case. Its default,
     * GRID_ACTIVE_DEFAULT_VALUE__LISTING_BLANK_CMB (note the double underscore in the name), holds
     * "选择清单", which equals GRID_ACTIVE_SELECT_LISTING below.
     */
    public static final String GRID_ACTIVE_KEY_LISTING_BLANK_CMB    = "GRID_ACTIVE_KEY_LISTING_BLANK_CMB";
    /** 表格自动激活, 空清单配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE__LISTING_BLANK_CMB    = "选择清单";

    // =====================================================================================================
    /** 表格自动激活, 定额配置 */
    public static final String GRID_ACTIVE_KEY_QUOTA_CHK     = "GRID_ACTIVE_KEY_QUOTA_CHK";
    /**
     * Combo key paired with GRID_ACTIVE_KEY_QUOTA_CHK. Its default "定额含量" equals
     * GRID_ACTIVE_QUOTA_CONTENT, so the listing, blank-listing and quota defaults all reuse names
     * from the right-side layout list.
     */
    public static final String GRID_ACTIVE_KEY_QUOTA_CMB     = "GRID_ACTIVE_KEY_QUOTA_CMB";
    /** 表格自动激活, 定额配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE_QUOTA_CMB  = "定额含量";
    /** 表格自动激活, 空定额配置 */
    public static final String GRID_ACTIVE_KEY_QUOTA_BLANK_CHK      = "GRID_ACTIVE_KEY_QUOTA_BLANK_CHK";
    /**
     * Combo key for the blank-quota case. Its default "选择定额" matches GRID_ACTIVE_SELECT_QUOTA, and
     * in all four CHK/CMB pairs so far the key text equals the constant name.
     */
    public static final String GRID_ACTIVE_KEY_QUOTA_BLANK_CMB      = "GRID_ACTIVE_KEY_QUOTA_BLANK_CMB";
    /** 表格自动激活, 空定额配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE_QUOTA_BLANK_CMB  = "选择定额";

    // =====================================================================================================
    /** 表格自动激活, 换算配置 */
    public static final String GRID_ACTIVE_KEY_CHANGE_CHK    = "GRID_ACTIVE_KEY_CHANGE_CHK";
    /**
     * Unlike the listing and quota combos, this combo's default "右侧" is not a layout name. It
     * equals GRID_ACTIVE_RIGHT, one of the two position texts along with GRID_ACTIVE_DOWN.
     * GRID_ACTIVE_KEY_NAME_CHK, right after it, has no combo key and no default.
     */
    public static final String GRID_ACTIVE_KEY_CHANGE_CMB    = "GRID_ACTIVE_KEY_CHANGE_CMB";
    /** 表格自动激活, 换算配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE_CHANGE_CMB = "右侧";
    /** 表格自动激活, 名称配置 */
    public static final String GRID_ACTIVE_KEY_NAME_CHK             = "GRID_ACTIVE_KEY_NAME_CHK";
    // =====================================================================================================
    /** 表格自动激活, 计算选材配置 */
    public static final String GRID_ACTIVE_KEY_CALCSELECTMATE_CHK = "GRID_ACTIVE_KEY_CALCSELECTMATE_CHK";
    /** 表格自动激活, 是否显示材料价格来源 */
    public static final String GRID_ACTIVE_KEY_SHOW_MATE_XXJ_SOURCE = "GRIDGRID_ACTIVE_KEY_SHOW_MATE_MARKET_SOURCE";
    // =====================================================================================================
    /** 表格自动激活, 工程量配置 */
    public static final String GRID_ACTIVE_KEY_ENGINEER_CHK  = "GRID_ACTIVE_KEY_ENGINEER_CHK";
    /**
     * Combo key paired with GRID_ACTIVE_KEY_ENGINEER_CHK. Like the change combo, its default is
     * "右侧", equal to GRID_ACTIVE_RIGHT. So these two combos default to a position text (右侧 or 下方),
     * while the listing and quota combos default to a layout name.
     */
    public static final String GRID_ACTIVE_KEY_ENGINEER_CMB  = "GRID_ACTIVE_KEY_ENGINEER_CMB";
    /** 表格自动激活, 工程量配置 默认选择值 */
    public static final String GRID_ACTIVE_DEFAULT_VALUE_ENGINEER_CMB = "右侧";

    /** 表格自动激活, 右侧布局项目特征名称 */
    public static final String GRID_ACTIVE_PROJECT_FEATURE = "项目特征描述";
    /** 表格自动激活, 右侧布局定额含量名称 */
    public static final String GRID_ACTIVE_QUOTA_CONTENT   = "定额含量";
    /** 表格自动激活, 右侧布局工作内容名称 */
    public static final String GRID_ACTIVE_QUOTA_WORKNAME  = "工作内容";
    /** 表格自动激活, 右侧布局费用组成表名称 */
    public static final String GRID_ACTIVE_FEE_TABLE       = "费用组成表";
    /** 表格自动激活, 右侧布局选择清单名称 */
    public static final String GRID_ACTIVE_SELECT_LISTING  = "选择清单";
    /** 表格自动激活, 右侧布局清单指引名称 */
    public static final String GRID_ACTIVE_LISTING_REF     = "清单指引";
    /** 表格自动激活, 右侧布局选择定额名称 */
    public static final String GRID_ACTIVE_SELECT_QUOTA    = "选择定额";
    /** 表格自动激活, 右侧布局选择材料名称 */
    public static final String GRID_ACTIVE_SELECT_MATERIAL = "选择材料";
    /** 表格自动激活, 右侧布局换算列表名称 */
    public static final String GRID_ACTIVE_SELECT_ADJUST   = "换算列表";
    /** 表格自动激活, 右侧布局工程量计算式名称 */
    public static final String GRID_ACTIVE_MULTYFOMULA = "工程量计算式";

    // =====================================================================================================
    /** 报表筛选设置(定额单价) */
    public static final String REPORT_FILTER_QUOTA_PRICE    = "REPORT_FILTER_QUOTA_PRICE";
    /** 报表筛选设置(定额含量) */
    public static final String REPORT_FILTER_QUOTA_QTY      = "REPORT_FILTER_QUOTA_QTY";
    /** 报表筛选设置(清单综合单价) */
    public static final String REPORT_FILTER_LISTING_PRICE  = "REPORT_FILTER_LISTING_PRICE";
    /** 报表筛选设置(单位工程总费用) */
    public static final String REPORT_FILTER_UNIT_TOTAL     = "REPORT_FILTER_UNIT_TOTAL";
    /** 报表筛选设置(清单工程量) */
    public static final String REPORT_FILTER_LISTING_QTY    = "REPORT_FILTER_LISTING_QTY";
    /** 报表筛选设置(分部总费用) */
    public static final String REPORT_FILTER_SPECLISTING_TOTAL = "REPORT_FILTER_SPECLISTING_TOTAL";
    /** 报表筛选设置(费用项合计) */
    public static final String REPORT_FILTER_COSTITEM_TOTAL    = "REPORT_FILTER_COSTITEM_TOTAL";
    /** 报表筛选设置(材料单价) */
    public static final String REPORT_FILTER_MATERIAL_PRICE    = "REPORT_FILTER_MATERIAL_PRICE";
    // =====================================================================================================
    /** 工程量清单表  预览/报表  是否按节点输出 */
    public static final String REPORT_PRINT_AS_LEVEL = "REPORT_PRINT_AS_LEVEL";

    /** 报表是否按项目输出 */
    public static final String REPORT_PRINT_AS_PROJECT = "REPORT_PRINT_AS_PROJECT";

    /** 工程量清单表  预览/报表是否不输出空值  */
    public static final String REPORT_PRINT_FILTER_EMPTY = "REPORT_PRINT_FILTER_EMPTY";

    /** 单表方式打印报表 */
    public static final String REPORT_SINGLE_TYPE        = "单表方式打印报表";
    /** 主要材料表 按人材机界面顺序 */
    public static final String REPORT_MATERIAL_SORT_AS_SORTINDEX = "按人材机界面顺序";
    /** 工程费用汇总费用代号自动生成 */
    public static final String REPORT_FEE_CODE_AUTO  = "REPORT_FEE_CODE_AUTO";

    /** 工程量清单表  预览/报表是否开启多级章节过滤  */
    public static final String REPORT_FILTER_CHAPTER = "REPORT_FILTER_CHAPTER";
    /** 工程量清单表  预览/报表是否开启多级章节过滤  */
    public static final String REPORT_FILTER_CHAPTER_NAME = "过滤多级章节";
    /**
     * The value equals the name. In this block some keys, such as REPORT_FILTER_CHAPTER, have a
     * companion *_NAME constant holding a Chinese label; this key has no such companion.
     */
    public static final String REPORT_PRINT_MAIN = "REPORT_PRINT_MAIN";
    // =====================================================================================================
    /** 项目关闭类型 */
    public static final String CLOSE_PROJECT_TYPE = "CLOSE_PROJECT_TYPE";
    // =====================================================================================================
    /** 编辑定额清单是否允许名称相同 */
    public static final String QUOTA_SAMENAME = "QUOTA_SAMENAME";
    // =====================================================================================================
    /** 导出是否包含标记 */
    public static final String EXPORT_INCLUDETAG_NAME            = "EXPORT_INCLUDETAG_NAME";
    /** 报表章节编码中含有[] */
    public static final String REPORT_CHAPTER_HAS_BRACKET        = "REPORT_CHAPTER_HAS_BRACKET";
    /**
     * Chinese label paired with the REPORT_CHAPTER_HAS_BRACKET key above, following the same
     * key-plus-_NAME pattern as REPORT_FILTER_CHAPTER and REPORT_FILTER_CHAPTER_NAME.
     * EXPORT_INCLUDETAG_NAME breaks that pattern: despite its suffix, its value is an identifier
     * key.
     */
    public static final String REPORT_CHAPTER_HAS_BRACKET_NAME        = "章节编码加[]";

    /** 单击直接进行预览 */
    public static final String SINGLE_CLICK_PREVIEW          = "SINGLE_CLICK_PREVIEW";

    /** 表格自动激活, 右侧 */
    public static final String GRID_ACTIVE_RIGHT        = "右侧";
    /** 表格自动激活, 下方 */
    public static final String GRID_ACTIVE_DOWN         = "下方";
    // =====================================================================================================
    /** 费用计算界面费率调整方案名称 */
    public static final String DEFAULT_FEE_REATE_SCHEME_NAME = "系统默认费率调整方案";
    /** 费用计算界面费率调整提示消息(系统) */
    public static final String FEE_REATE_MESSAGE_SYS = "取费费率 = 默认费率  × 百分比";
    /** 费用计算界面费率调整提示消息(用户) */
    public static final String FEE_REATE_MESSAGE_USER = "取费费率 = 当前费率  × 百分比";
    // =====================================================================================================
    /** 预打印报表定义 */
    public static final String PRE_PRINT_GCLQD_13QD    = "13工程量清单(福建)";
    /**
     * The 13-prefixed scheme names form a Fujian pair and a Xiamen pair, each with a 工程量清单 name
     * and a 计价 name. Of the four, only the text of PRE_PRINT_GCLQD_13QD appears in the
     * print-button arrays below.
     */
    public static final String PRE_PRINT_JJ_13QD       = "13计价(福建)";
    /**
     * Differs from PRE_PRINT_GCLQD_13QD only in the region inside the brackets, so any equals
     * check against these names must compare the whole string, brackets included.
     */
    public static final String PRE_PRINT_GCLQD_13QDXM  = "13工程量清单(厦门)";
    public static final String PRE_PRINT_JJ_13QDXM     = "13计价(厦门)";

    /**
     * The 工程量清单 row of PRE_PRINT_LISTING defaults to "13工程量清单(福建)", the text of
     * PRE_PRINT_GCLQD_13QD, not to this value.
     */
    public static final String PRE_PRINT_GCLQD         = "工程量清单(福建)";
    /**
     * Same text as the default in row 4 (招标控制价) of PRE_PRINT_LISTING. The array repeats the
     * literal rather than referring to this constant, so editing one does not change the other.
     */
    public static final String PRE_PRINT_ZBKZJ         = "招标控制价(福建)";
    /**
     * Its text is the default in four rows of PRE_PRINT_LISTING: 估算, 概算, 预算 and 投标报价, at indexes
     * 0, 1, 2 and 5. The array again writes it as a literal.
     */
    public static final String PRE_PRINT_TBBJ          = "投标报价(福建)";
    /**
     * Its text is the default of the last row (index 6, 竣工结算) in both PRE_PRINT_LISTING and
     * PRE_PRINT_QUOTA. It is the only Fujian scheme name that also appears in the quota array.
     */
    public static final String PRE_PRINT_JGJS          = "竣工结算(福建)";
    public static final String PRE_PRINT_SH            = "审核(福建)";

    /**
     * Start of the 定额计价 scheme names. This one's text is the default of rows 3 and 4 (工程量清单 and
     * 招标控制价) in PRE_PRINT_QUOTA.
     */
    public static final String PRE_PRINT_ZB_DEJJ       = "招标(定额计价)";
    /**
     * Its text is the default of rows 0, 1, 2 and 5 in PRE_PRINT_QUOTA. In the listing array,
     * PRE_PRINT_TBBJ's text fills those same rows.
     */
    public static final String PRE_PRINT_TB_DEJJ       = "投标(定额计价)";
    public static final String PRE_PRINT_SH_DEJJ       = "审核(定额计价)";
    public static final String PRE_PRINT_AZ_DEJJ       = "安装(定额计价)";
    // =====================================================================================================
    /** 定额行号显示类型 */
    public static final String QUOTA_LINE_STYLE = "QUOTA_LINE_STYLE";
    /** 定额行号显示格式: 1.1, 1.2, 1.3, 2.1... */
    public static final String LINE_NUM_XY         = "1.1 , 1.2 , 1.3 , 2.1... ";
    /** 定额行号显示格式: (1), (2), (3), (4) ... */
    public static final String LINE_NUM_BRACKET    = "(1) , (2) , (3) , (4) ... ";
    /**
     * Each format text has spaces around every comma and a trailing space; this one runs to "5)"
     * where the other two stop at the fourth item. Any String.equals comparison must use exactly
     * these characters, so trimming or reformatting a text stops it from matching.
     */
    public static final String LINE_NUM_HALFBRACKET = "1) , 2) , 3) , 4) , 5) ... ";
    // =====================================================================================================
    /** 打印按钮 (清单界面) */
    public static final String PRE_PRINT_INIT_LISTING = "PRE_PRINT_INIT_LISTING";
    /**
     * Each row has four columns: a stage label, a checkbox key, a combo key and a default scheme
     * name. The keys follow PRE_PRINT_<code>_CHK_LISTING and PRE_PRINT_<code>_CMB_LISTING. For
     * example, row 3 gives label 工程量清单, keys PRE_PRINT_GCLQD_CHK_LISTING and
     * PRE_PRINT_GCLQD_CMB_LISTING, and default "13工程量清单(福建)". The defaults are literals equal to
     * PRE_PRINT_* constants above, so they must be kept in step by hand.
     */
    public static final String PRE_PRINT_LISTING[][]  = {
            { "估算", "PRE_PRINT_GS_CHK_LISTING", "PRE_PRINT_GS_CMB_LISTING", "投标报价(福建)" },
            { "概算", "PRE_PRINT_GAS_CHK_LISTING", "PRE_PRINT_GAS_CMB_LISTING", "投标报价(福建)" },
            { "预算", "PRE_PRINT_YS_CHK_LISTING", "PRE_PRINT_YS_CMB_LISTING", "投标报价(福建)" },
            { "工程量清单", "PRE_PRINT_GCLQD_CHK_LISTING", "PRE_PRINT_GCLQD_CMB_LISTING", "13工程量清单(福建)" },
            { "招标控制价", "PRE_PRINT_ZBKZJ_CHK_LISTING", "PRE_PRINT_ZBKZJ_CMB_LISTING", "招标控制价(福建)" },
            { "投标报价", "PRE_PRINT_TBBJ_CHK_LISTING",    "PRE_PRINT_TBBJ_CMB_LISTING",   "投标报价(福建)" },
            { "竣工结算", "PRE_PRINT_JGJS_CHK_LISTING",    "PRE_PRINT_JGJS_CMB_LISTING",   "竣工结算(福建)" } };
    // =====================================================================================================
    /** 打印按钮 (定额界面) */
    public static final String PRE_PRINT_INIT_QUOTA = "PRE_PRINT_INIT_QUOTA";
    /**
     * Same four-column layout as PRE_PRINT_LISTING, with the same seven labels in the same order,
     * so a given row index names the same stage in both arrays. Only the _QUOTA key suffix and the
     * defaults differ: PRE_PRINT_QUOTA[3][3] is "招标(定额计价)", where PRE_PRINT_LISTING[3][3] is
     * "13工程量清单(福建)". The last row keeps the Fujian 竣工结算 name.
     */
    public static final String PRE_PRINT_QUOTA[][]  = {
            { "估算", "PRE_PRINT_GS_CHK_QUOTA", "PRE_PRINT_GS_CMB_QUOTA", "投标(定额计价)" },
            { "概算", "PRE_PRINT_GAS_CHK_QUOTA", "PRE_PRINT_GAS_CMB_QUOTA", "投标(定额计价)" },
            { "预算", "PRE_PRINT_YS_CHK_QUOTA", "PRE_PRINT_YS_CMB_QUOTA", "投标(定额计价)" },
            { "工程量清单", "PRE_PRINT_GCLQD_CHK_QUOTA", "PRE_PRINT_GCLQD_CMB_QUOTA", "招标(定额计价)" },
            { "招标控制价", "PRE_PRINT_ZBKZJ_CHK_QUOTA", "PRE_PRINT_ZBKZJ_CMB_QUOTA", "招标(定额计价)" },
            { "投标报价", "PRE_PRINT_TBBJ_CHK_QUOTA",    "PRE_PRINT_TBBJ_CMB_QUOTA",   "投标(定额计价)" },
            { "竣工结算", "PRE_PRINT_JGJS_CHK_QUOTA",    "PRE_PRINT_JGJS_CMB_QUOTA",   "竣工结算(福建)" } };
    // =====================================================================================================
    /** 常用批注类型 */
    public static final String DEFAULT_COMMENT_TYPE     = "DEFAULT_COMMENT_TYPE";
    // =====================================================================================================
    /** 报表自定义专业的页眉页脚(标题) */
    public static final String REPORT_CUSTOM_PRO_HEADER  = "页眉";
    /** 报表自定义专业的页眉页脚(标题) */
    public static final String REPORT_CUSTOM_PRO_FOOTER  = "页脚";
    /** 报表自定义专业的页眉页脚(标题) */
    public static final String REPORT_CUSTOM_PRO_SUBHEAD = "副标题";
    // =====================================================================================================
    /** 打开工程文件记忆选项 */
    public static final String PROJECT_FILE_OPEN_STYLE_REMEBER = "PROJECT_FILE_OPEN_STYLE_REMEBER";
    /** 打开工程文件记忆默认 */
    public static final String PROJECT_FILE_OPEN_STYLE_REMEBER_DEFAULT = "false";
    /** 打开工程文件方式 */
    public static final String PROJECT_FILE_OPEN_STYLE_SELECT  = "PROJECT_FILE_OPEN_STYLE_SELECT";
    /** 打开工程文件新模式 */
    public static final String PROJECT_FILE_OPEN_STYLE_NEW     = "Windows资源管理器模式";
    /** 打开工程文件老模式 */
    public static final String PROJECT_FILE_OPEN_STYLE_OLD     = "台账记录模式（旧模式）";
    /** 打开工程文件默认模式 */
    public static final String PROJECT_FILE_OPEN_STYLE_DEFAULT = PROJECT_FILE_OPEN_STYLE_NEW;
    /** 打开工程文件界面 文件操作 */
    public static final String FILE_OPERATION_NEW              = "新建";
    /** 打开工程文件界面 文件操作 */
    public static final String FILE_OPERATION_DELETE           = "删除";
    // =====================================================================================================
    /** 不反算费率 */
    public static final String NOT_REVERSE_RATE                = "RevNo";
    /** 反算费率 */
    public static final String DO_REVERSE_RATE                 = "RevYes";
    /** 反算费率锁定到控制价 */
    public static final String REVERSE_RATE_LOCKTOCTRLPRICE    = "RevLock";
    // =====================================================================================================
    public static final String MERGE_DIF_RATE_COSTTABSUM       = "MergeCosttabsum";
    // =====================================================================================================
    /** 记住登陆密码 */
    public static final String REMEMBER_PASSWARD = "REMEMBER_PASSWARD";
    /** 自动登陆 */
    public static final String AUTO_LOGIN        = "AUTO_LOGIN";
    /** 云服务是否启动 */
    public static final String START_CLOUD_SERVICE = "START_CLOUD_SERVICE";
    /** 登陆方式 */
    public static final String LOGIN_STYLE = "ONLINE";
    /** 上次登录时使用的用户名 */
    public static final String REMEMBERED_USER_NAME = "REMEMBERED_USER_NAME";
    /** 上次登录时使用的密码 */
    public static final String REMEMBERED_PASSWORD = "REMEMBERED_PASSWORD";
    /** 使用HTTP代理 */
    public static final String USE_HTTP_AGENT     = "USE_HTTP_AGENT";
    /** HTTP代理地址 */
    public static final String HTTP_AGENT_ADDRESS  = "HTTP_AGENT_ADDRESS";
    /** HTTP代理端口 */
    public static final String HTTP_AGENT_PORT     = "HTTP_AGENT_PORT";
    /** HTTP代理用户名 */
    public static final String HTTP_AGENT_USER_NAME = "HTTP_AGENT_USER_NAME";
    /** HTTP代理密码 */
    public static final String HTTP_AGENT_PASSWORD = "HTTP_AGENT_PASSWORD";
    /** 登录超时时间 */
    public static final String loginTimeOut = "loginTimeOut";
    // =====================================================================================================
    /**OPM自动登录*/
    public static final String AUTO_OPM_LOGIN = "AUTO_OPM_LOGIN";
    /**保存OPM上次登录时使用的用户名*/
    public static final String REMEMBERED_OPM_USER_NAME = "REMEMBERED_OPM_USER_NAME";
    /**保存OPM用户登录的密码*/
    public static final String REMEMBERED_OPM_PASSWORD = "REMEMBERED_OPM_PASSWORD";
    /**保存OPM密码选项*/
    public static final String REMEMBER_OPM_PASSWARD = "REMEMBER_OPM_PASSWARD";
    // =====================================================================================================
    /** 显示全选框提示 */
    public static final String SHOW_GRID_SELECT_ALL_TIP = "SHOW_GRID_SELECT_ALL_TIP";
    /** 所有表格全选功能是否可用 */
    public static final String GRID_SELECT_ALL          = "GRID_SELECT_ALL";
    // =====================================================================================================
    public static final String QUOTE_FEATURE_ADD        = "ADD";
    /**
     * The value is the literal "ASSING", spelled exactly as in the name. Any comparison against it
     * must use these same letters.
     */
    public static final String QUOTE_FEATURE_ASSING     = "ASSING";
    /**
     * The option values ADD, ASSING and NONE are identical to APPLY_FEATURE_ADD,
     * APPLY_FEATURE_ASSING and APPLY_FEATURE_NONE further down. A value on its own therefore does
     * not show which of the two groups it belongs to.
     */
    public static final String QUOTE_FEATURE_NONE       = "NONE";
    /**
     * Key placed with the three option values above it. The matching group further down is keyed
     * by APPLY_FEATURE_TYPE.
     */
    public static final String QUOTE_FEATURE_TYPE       = "QUOTE_FEATURE_TYPE";
    // =====================================================================================================
    /**补充材料自动编码 */
    public static final String AUTO_CODE_BCMATE = "AUTO_CODE_BCMATE";
    // =====================================================================================================
    /**自动弹出修改定额单价*/
    public static final String AUTO_POPUP_MODIFY_QUOTA_PRICE = "AUTO_POPUP_MODIFY_QUOTA_PRICE";
    // =====================================================================================================
    /**修改定额单价风格*/
    public static final String MODIFY_QUOTA_PRICE_STYLE = "MODIFY_QUOTA_PRICE_STYLE";
    /**修改定额单价风格_议价模式*/
    public static final String QUOTA_CONSULTED_PRICE    = "议价模式";
    /**修改定额单价风格_反算材料费*/
    public static final String QUOTA_REVERSE_PRICE      = "反算材料费";
    /**修改含量单价应用范围*/
    public static final String MODIFY_CONTENT_PRICE_RANGE = "修改含量单价应用范围";
    /**自动弹出相似材料选择框 */
    public static final String AUTO_OPEN_SAME_MATE_DIALOG = "自动弹出相似材料选择框";
    /**
     * Several values in this block are Chinese sentences rather than identifier text: this one,
     * AUTO_OPEN_SAME_MATE_DIALOG, AUTO_POPUP_BATCH_SET_QFLB and AUTO_SWITCH_SNZL.
     * AUTO_SYNC_BT_AT_PRICE is an identifier. Rewording one of these sentences changes the string
     * itself, not just how it reads.
     */
    public static final String AUTO_OPEN_MATE_APPLY_DIALOG = "自动弹出修改含量应用范围选择框";
    /**自动弹出调整取费类别对话框*/
    public static final String AUTO_POPUP_BATCH_SET_QFLB = "自动弹出调整取费类别对话框";
    /** 砼强度C20及以上材料水泥种类自动切换为42.5*/
    public static final String AUTO_SWITCH_SNZL = "砼强度C20及以上材料水泥种类自动切换为42.5";
    /** 当修改暂估材料的市场价时,同步修改对应的暂估材料单价 */
    public static final String AUTO_SYNC_BT_AT_PRICE = "AUTO_SYNC_BT_AT_PRICE";
    // =====================================================================================================
    /**修改材料应用范围*/
    public static final String MODIFY_MATE_APPLY_RANGE = "修改材料应用范围";
    /**
     * First of three option values grouped after MODIFY_MATE_APPLY_RANGE, whose own value is
     * Chinese text. Each option's value equals its constant name.
     */
    public static final String APPLY_PROJECT_RANGE = "APPLY_PROJECT_RANGE";
    public static final String APPLY_CURRENT_ITEM = "APPLY_CURRENT_ITEM";
    public static final String APPLY_USER_DEFINE = "APPLY_USER_DEFINE";
    // =====================================================================================================
    /**表格多选风格*/
    public static final String GRID_MULTY_SELECTION_STYLE   = "GRID_MULTY_SELECTION_STYLE";
    /**表格连续选择风格*/
    public static final String GRID_SERIAL_SELECTION_STYLE  = "GRID_SERIAL_SELECTION_STYLE";
    /**
     * The value equals the name. It is grouped with the two grid selection style keys but has no
     * comment of its own.
     */
    public static final String REVERSE_LANDSCAPE            = "REVERSE_LANDSCAPE";
    // =====================================================================================================
    /** 应用项目特征方式 */
    public static final String APPLY_FEATURE_ADD        = "ADD";
    /**
     * Holds "ASSING", the same text as QUOTE_FEATURE_ASSING. Both are compile-time constants with
     * equal text, so APPLY_FEATURE_ASSING.equals(QUOTE_FEATURE_ASSING) is true, and == is true as
     * well, because Java interns constant strings.
     */
    public static final String APPLY_FEATURE_ASSING     = "ASSING";
    public static final String APPLY_FEATURE_NONE       = "NONE";
    /**
     * Key placed with the three APPLY_FEATURE values. It and QUOTE_FEATURE_TYPE are the only two
     * texts that differ between the two feature groups.
     */
    public static final String APPLY_FEATURE_TYPE       = "APPLY_FEATURE_TYPE";
    // =====================================================================================================
    /** 漳州XML */
    public static final String SPEC_XML_ZHANGZHOU       = "SPEC_XML_ZHANGZHOU";
    // =====================================================================================================
    public static final String MATE_ERP_VISIBLE      = "MATE_ERP_VISIBLE";
    /**
     * Paired by name with MATE_ERP_VISIBLE above. The value equals the name.
     */
    public static final String MATE_ERP_PATTERN      = "MATE_ERP_PATTERN";
    // =====================================================================================================
    public static final String MAINTAIN_ADJ_SPEC     = "MAINTAIN_ADJ_SPEC";
    // =====================================================================================================
    /** 表达式带注释 */
    public static final String EXPR_REMARK = "公式带注释";
    // =====================================================================================================
    /**
     * 不同计量单位调整定额(清单)含量 
     */
    public static final String ADJUST_DIF_UNIT_QUOTA_QTY          = "ADJUST_DIF_UNIT_QUOTA_QTY";
    /**
     * Option value placed after ADJUST_DIF_UNIT_QUOTA_QTY. Together with QDZ_WITH_SAME_UNIT and
     * NONE_WITH_SAME_UNIT it forms a group of three, each holding its own name as text.
     */
    public static final String QDL_WITH_SAME_UNIT                 = "QDL_WITH_SAME_UNIT";
    public static final String QDZ_WITH_SAME_UNIT                 = "QDZ_WITH_SAME_UNIT";
    /** 不调整含量 */
    public static final String NONE_WITH_SAME_UNIT                = "NONE_WITH_SAME_UNIT";
    // =====================================================================================================
    /** 审计报表筛选设置 */
    public static final String AUDIT_RPT_FILTER_JE                = "AUDIT_RPT_FILTER_JE";
    /** 审计报表合总筛选设置 */
    public static final String AUDIT_RPT_FILTER_JE_HZ             = "AUDIT_RPT_FILTER_JE_HZ";
    /** 审计报表合计筛选设置 */
    public static final String AUDIT_RPT_FILTER_JE_HJ             = "AUDIT_RPT_FILTER_JE_HJ";
    /** 审计报表合总比例筛选设置 */
    public static final String AUDIT_RPT_FILTER_RATIO_HZ          = "AUDIT_RPT_FILTER_RATIO_HZ";
    /** 审计报表合计比例筛选设置 */
    public static final String AUDIT_RPT_FILTER_RATIO_HJ          = "AUDIT_RPT_FILTER_RATIO_HJ";
    // =====================================================================================================
    /** 默认费用类别 */
    public static final String XML_DEF_COSTTYPE                   = "XML_DEF_COSTTYPE";
    /** 费用组成表类型 */
    public static final String COSTTAB_FORMAT_TYPE                = "COSTTAB_FORMAT_TYPE";
    /** 显示定额单价 */
    public static final String SHOW_QUOTA_PRICE                   = "SHOW_QUOTA_PRICE";
    // =====================================================================================================
    /** 定额单位不匹配红色标记 */
    public static final String QUOTA_DIFF_UNIT_RED                = "QUOTA_DIFF_UNIT_RED";
    /** 定额含量不匹配红色标记 */
    public static final String QUOTA_DIFF_QTY_RED                 = "QUOTA_DIFF_QTY_RED";
    /** 编码重复红色标记 */
    public static final String QUOTA_DUPE_CODE_RED                = "QUOTA_DUPE_CODE_RED";
    /** 记住是否关闭混凝土对话框 */
    public static final String REMENBER_CLOSE_CONCRETEDIALOG      = "REMENBER_CLOSE_CONCRETEDIALOG";
    /**
     * The value equals the name. It follows the concrete-dialog flag and has no comment of its
     * own.
     */
    public static final String IGNORE_STEPCOST_QUOTAS             = "IGNORE_STEPCOST_QUOTAS";
    // =====================================================================================================
    /** 设置文档小数位数参数 */        
    public static final String SET_DEFAULT_PRECISION              = "SET_DEFAULT_PRECISION_";
    // =====================================================================================================
    /** 材料查询界面材料编码显示方式 */
    public static final String MATERIAL_CODESHOW_STYLE            = "MATERIAL_CODESHOW_STYLE";
    /** 从1开始子级扩充 */
    public static final String MATERIAL_SUBCODE001_STYLE          = "MATERIAL_SUBCODE001_STYLE";
    /** 从原编码开始子级扩充 */
    public static final String MATERIAL_SUBCODE_1_STYLE           = "MATERIAL_SUBCODE_1_STYLE";
    /** 不显示系统材料子编码 */
    public static final String NOT_SHOW_SYSMATE_SUBCODE           = "NOT_SHOW_SYSMATE_SUBCODE";
    // =====================================================================================================
    /** yjba使用的组织机构 */
    public static final String YJBA_COMPANY_NAME                  = "YJBA_COMPANY_NAME";
    /** yjba上次登录时使用的用户名 */
    public static final String YJBA_USER_NAME                     = "YJBA_USER_NAME";
    /** yjba上次登录时使用的密码 */
    public static final String YJBA_USER_PWD                      = "YJBA_USER_PWD";
    /** 是否自动登录 */
    public static final String YJBA_AUTO_LOGIN                    = "YJBA_AUTO_LOGIN";
    // =====================================================================================================
    /** 滚轮鼠标选择控件焦点变化 */
    public static final String SCROLL_CHANGE_FOCUCE               = "SCROLL_CHANGE_FOCUCE";
    /** 仅套算定额 */
    public static final String ONLY_PUT_QUOTAS                    = "ONLY_PUT_QUOTAS";
    /** 含量中主材设备优先 */
    public static final String CONTENT_ZC_SB_FIRST                = "CONTENT_ZC_SB_FIRST";
    // =====================================================================================================    
    /** 生成清单序号风格 */
    public static final String LISTING_GEN_GSNO_STYLE             = "LISTING_GEN_GSNO_STYLE";
    /** 生成空清单序号(FALSE生成实际序号 , TRUE 清空)*/
    public static final String LISTING_GEN_EMPTY_GSNO             = "LISTING_GEN_EMPTY_GSNO";
    /** 控制中 */
    public static final String IN_CONTROLING                      = "IN_CONTROLING";
    // =====================================================================================================    
    /** 生成人材机信息 */
    public static final String GEN_RYJ_INFOMATION                 = "GEN_RYJ_INFOMATION";
    // =====================================================================================================
    public static final String REPORT_DUPLEX_REVERSE_TITLE         = "REPORT_DUPLEX_REVERSE_TITLE";
    // =====================================================================================================
    public static final String CONVERSION_SHOW_INFODIALOG         = "isShowInfoDialog";
    // =====================================================================================================
    public static final String OVERRIDE_MON_SHOW_DIALOG           = "OVERRIDE_MON_SHOW_DIALOG";
    // =====================================================================================================
    public static final String OVERRIDE_MON                       = "OVERRIDE_MON";
    // =========================================
    /** 导出是否包含项目名称 */
    public static final String EXPORT_INCLUDE_PROJECTNAME         = "EXPORT_INCLUDE_PROJECTNAME";
    // =========================================
    /** 打开xml文件时根据清单分类自动匹配专业 */
    public static final String AUTO_MATCH_SJCTYPE                 = "AUTO_MATCH_SJCTYPE";
    // =========================================
    /** 含量精度 */
    public static final String PRECISION_FORMAT_QTY               = "PRECISION_FORMAT_QTY";
    /** 单价精度 */
    public static final String PRECISION_FORMAT_PRICE             = "PRECISION_FORMAT_PRICE";
    /** 合计精度 */
    public static final String PRECISION_FORMAT_TOTAL             = "PRECISION_FORMAT_TOTAL";
    /** 汇总合计 */
    public static final String PRECISION_FORMAT_HZHJ              = "PRECISION_FORMAT_HZHJ";
    // =========================================================================================
    /** 是否使用文件定额跟xml对应 */
    public static final String LOCAL_QUOTA                        = "LOCAL_QUOTA";
    /** 导出xml时是否更新 */
    public static final String FJXML_EXP_QUOTA                    = "FJXML_EXP_QUOTA";
    // =========================================================================================
    /** 报表默认方案 */
    public static final String REPORT_DEF_SCHEME                  = "REPORT_DEF_SCHEME";
    // =========================================================================================
    public static final String orbLoginTimeOut                    = "orbLoginTimeOut";
    // =========================================================================================
    public static final String AUTO_LOGIN_TYPE                    = "AUTO_LOGIN_TYPE"; 
    // =========================================================================================
    public static final String ONLIN_LOGIN_TYPE                   = "ONLIN_LOGIN_TYPE";
    // =========================================================================================
    public static final String UNITPRJ_CONDSET_FILTER             = "UNITPRJ_CONDSET_FILTER";
    // =========================================================================================
    public static final String CLEAR_SELECT_AFTER_COPY            = "CLEAR_SELECT_AFTER_COPY";
    // =========================================================================================
    public static final String CONVER_SERVER_SOCKET               = "CONVER_SERVER_SOCKET";
    // =========================================================================================
    public static final String CHK_MONFILE_WHEN_OPENPRJ           = "CHK_MONFILE_WHEN_OPENPRJ";
    // =========================================================================================
    /** 打开项目检查选项 */
    public static final String PRJCHK_LISTING_OPTION              = "PRJCHK_LISTING_OPTION";
    /**
     * Listed under the project-check comment along with PRJCHK_LISTING_OPTION and
     * PRJCHK_MATE_OPTION, one key per item type. The value equals the name.
     */
    public static final String PRJCHK_QUOTA_OPTION                = "PRJCHK_QUOTA_OPTION";
    public static final String PRJCHK_MATE_OPTION                 = "PRJCHK_MATE_OPTION";
    /**
     * Sits in the project-check group but does not share the PRJCHK_ prefix. The value equals the
     * name.
     */
    public static final String PROJECT_PARSE_PORT                 = "PROJECT_PARSE_PORT";
    // =========================================================================================
    /** 隐藏人工费单价及含量 */
    public static final String HIDE_RGF_PRICE_QTY                 = "HIDE_RGF_PRICE_QTY";
    public static final String ON_WEB_SERVICE                     = "ON_WEB_SERVICE";
    // ================================================================================
    public static final String EXP_XML_CHK_XML                    = "EXP_XML_CHK_XML";
    /**
     * Paired by prefix with EXP_XML_CHK_XML above. The value equals the name.
     */
    public static final String EXP_XML_EXP_MQD                    = "EXP_XML_EXP_MQD";
    // ================================================================================
    public static final String SOCKET_COMM_INFO                   = "SOCKET_COMM_INFO";
    
    /**
     * The value "MAIN_PARAM_SETTING_STYLE" drops the _TABFOLDER ending of the constant's name, so
     * text matched against this key must leave out that ending.
     */
    public static final String MAIN_PARAM_SETTING_STYLE_TABFOLDER             = "MAIN_PARAM_SETTING_STYLE";

    /**粘贴时清空表格中存在的稽核结果*/
    public static final String PASTE_CLEAR_AUDIT             = "PASTE_CLEAR_AUDIT";

    /**材机小数位数设置*/
    public static final String MATE_DECIMAL             = "MATE_DECIMAL";

    /**背景模式*/
    public static final String BACKGROUND_MODE = "BACKGROUND_MODE";
    
    /**
     * The value equals the name. This is one of the constants in the class that carry no comment.
     */
    public static final String CAN_CHANGE_SLLISTINGTYPE = "CAN_CHANGE_SLLISTINGTYPE";
    
    /**人材机界面是否显示查询价字段*/
    public static final String SHOW_SEARCHPRICE = "SHOW_SEARCHPRICE";
}
