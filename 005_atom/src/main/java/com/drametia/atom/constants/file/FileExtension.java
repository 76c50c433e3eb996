/*
 * Holds file extensions plus the pattern and label strings built from them for file choosers. Many
 * are non-final static fields that can be reassigned. The main and EQD extension pairs have
 * setters, and their getter methods read the current values on every call.
 */
package com.drametia.atom.constants.file;

import java.util.ArrayList;
import java.util.List;

public class FileExtension {

    // 月份表
    public static final String MONTH_FILE = ".zhj";

    // 基础表
    public static final String JXTB_FILE = ".tbj";

    // 品牌表
    public static final String BRAND_FILE = ".ppj";

    public static final String FEE_RATE_SHCEME = ".frs";

    public static final String FEE_FILE = ".xml";

    // 发包价文件名扩展
    public static String FBJ_EXTEND = ".fbj";

    /** 临时文件扩展名 */
    public static String FILE_TEMP_EXTEND = ".mqt";

    // 大宗材料、综合工日询价文件
    public static String PRICE_FIX_FILE = ".xj";

    // 导入文件类型
    public static List<String> FILETER_NAMES = new ArrayList<String>();

    // 导入文件扩展名
    public static List<String> FILETER_EXTS = new ArrayList<String>();

    // 方案文件扩展名
    public static final String SCHEME_EXTEND = ".mrs";

    // 多组方案文件扩展名
    public static final String SCHEMES_EXTEND = ".schs";

    // 老版本方案文件扩展名
    public static final String OLD_SCHEMES_EXTEND = ".sch";

    // 导入导出表格文件格式
    public static final String MQD_ZB_XML_EQD = "*.mqd;*.ZB;*.xml;*.eqd";

    // Excel 97--2003工作簿后缀名
    public static String EXCEL_03EXTENSION = ".xls";

    // Excel 2007及以上版本工作簿名称
    public static String EXCEL_07EXTENSION = ".xlsx";

    // Excel 97-2003工作簿后缀过滤
    public static String EXCEL_03EXTENSION_FILTER_NAME = "Excel 97-2003工作簿(*" + EXCEL_03EXTENSION + ")";

    // Excel 2007工作簿后缀过滤
    public static String EXCEL_07EXTENSION_FILTER_NAME = "Excel 2007工作簿(*" + EXCEL_07EXTENSION + ")";

    // 用于excel读取导入时过滤
    public static String EXCEL_03N07_EXTENSIONS_FILTER = "*" + EXCEL_03EXTENSION + ";" + "*" + EXCEL_07EXTENSION;

    /**
     * These concatenated strings are fixed when the class loads, so reassigning EXCEL_03EXTENSION
     * or EXCEL_07EXTENSION later does not change them; this label lists its patterns with a comma,
     * while the combined pattern above uses a semicolon.
     */
    public static String EXCEL_03N07_EXTENSION_FILTER_NAME = "Excel 工作簿(*" + EXCEL_03EXTENSION + ",*" + EXCEL_07EXTENSION + ")";

    // excel导入包含0370文件的扩展名,用于文件选择
    public static String[] EXCEL_FILTER_EXTENSIONS = { "*" + EXCEL_03EXTENSION, "*" + EXCEL_07EXTENSION };

    // excel导入用扩展名过滤描述
    public static String[] EXCEL_FILTER_NAMES = { EXCEL_03EXTENSION_FILTER_NAME, EXCEL_07EXTENSION_FILTER_NAME };

    /**
     * The combined "*.xls;*.xlsx" pattern comes first, then each single pattern; index i here
     * matches index i of EXCEL_ALL_FILTER_NAMES, just as EXCEL_FILTER_EXTENSIONS pairs with
     * EXCEL_FILTER_NAMES.
     */
    public static String[] EXCEL_ALL_FILTER_EXTENSIONS = { EXCEL_03N07_EXTENSIONS_FILTER, "*" + EXCEL_03EXTENSION, "*" + EXCEL_07EXTENSION };

    public static String[] EXCEL_ALL_FILTER_NAMES = { EXCEL_03N07_EXTENSION_FILTER_NAME, EXCEL_03EXTENSION_FILTER_NAME, EXCEL_07EXTENSION_FILTER_NAME };

    // 文档后缀
    public static String DOC_03EXTENSION_FILTER = ".doc";

    // 文档后缀
    public static String DOC_07EXTENSION_FILTER = ".docx";

    public static String DOC_03N07_EXTENSIONS_FILTER = "*" + DOC_03EXTENSION_FILTER + ";" + "*" + DOC_07EXTENSION_FILTER;

    /**
     * Same layout as the Excel arrays: the combined "*.doc;*.docx" first, then each extension
     * alone.
     */
    public static String[] DOC_ALL_FILTER_EXTENSIONS = { DOC_03N07_EXTENSIONS_FILTER, "*" + DOC_03EXTENSION_FILTER, "*" + DOC_07EXTENSION_FILTER };

    public static String[] DOC_03EXTENSION_FILTER_EXTENSIONS = { "*" + DOC_03EXTENSION_FILTER };

    public static String[] DOC_07EXTENSION_FILTER_EXTENSIONS = { "*" + DOC_07EXTENSION_FILTER };

    // 文件默认扩展名
    public static String FILE_EXTENSION = ".mqd";

    public static String FILE_EXTENSION_NAME = "星河计价软件工程文件";

    public static String getFileFilter() {
        // Reads FILE_EXTENSION at call time, so it gives "*.mqd" by default and follows any later
        // setFileExtensionInfo call.
        return "*" + FILE_EXTENSION;
    }

    public static String getFileFilterName() {
        // The label is followed by the pattern in ASCII parentheses, so by default it ends in
        // "(*.mqd)".
        return FILE_EXTENSION_NAME + "(" + getFileFilter() + ")";
    }

    public static void setFileExtensionInfo(String extension, String extensionName) {
        // The extension should keep its leading dot, because the filters only prepend "*".
        FILE_EXTENSION = extension;
        FILE_EXTENSION_NAME = extensionName;
    }

    // eqd文件默认扩展名
    public static String EQDFILE_EXTENSION = ".eqd";

    public static String EQDFILE_EXTENSIONN_NAME = "星河08清单计价文件";

    public static String getEQDFileFilter() {
        return "*" + EQDFILE_EXTENSION;
    }

    public static String getEQDFileFilterName() {
        return EQDFILE_EXTENSIONN_NAME + "(" + getEQDFileFilter() + ")";
    }

    public static void setEQDFileExtensionInfo(String extension, String extensionName) {
        // Works like setFileExtensionInfo, but for the EQD pair read by getEQDFileFilter and
        // getEQDFileFilterName.
        EQDFILE_EXTENSION = extension;
        EQDFILE_EXTENSIONN_NAME = extensionName;
    }
}
