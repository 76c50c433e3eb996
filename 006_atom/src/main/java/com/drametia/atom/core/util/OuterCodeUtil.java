/*
 * Translates short cost codes into Chinese display names using a fixed static table. The table is
 * filled once in the static initializer and only read afterwards. getOuterNameIfExist is the
 * public entry point and passes each lookup to getName. A dotted expression is handled piece by
 * piece, so a path of codes becomes a path of names. Any code without an entry passes through
 * unchanged, so the result is never null.
 */
package com.drametia.atom.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 外部名称映射工具类
 */
public class OuterCodeUtil {

    /**
     * Keys are case-sensitive codes, and several codes share one display name (JGSUM, JGCL and
     * JGCLHJ all give 甲供材料费), so a name cannot be mapped back to a single code. The capacity of 32
     * is only a starting size; the table holds more entries than that and the HashMap grows as
     * they are put.
     */
    private static final Map<String, String> MAPPING = new HashMap<>(32);

    static {
        MAPPING.put("FX", "分部分项");
        MAPPING.put("GK", "概况");
        MAPPING.put("SNYL", "水泥用量");
        MAPPING.put("ZJHZ", "造价汇总");
        MAPPING.put("HJ", "合计");
        MAPPING.put("CS", "措施分项");
        MAPPING.put("JG", "甲供材料合计");
        MAPPING.put("JGSUM", "甲供材料费");
        MAPPING.put("JGRG", "甲供人工费");
        MAPPING.put("JGJX", "甲供机械费");
        MAPPING.put("JGCL", "甲供材料费");
        MAPPING.put("QT", "其他");

        MAPPING.put("GF", "规费");
        MAPPING.put("RGF", "含量人工费");
        MAPPING.put("JXF", "含量机械费");
        MAPPING.put("CLF", "含量材料费");
        MAPPING.put("RGHJG", "人工含甲供");
        MAPPING.put("JXHJG", "机械含甲供");
        MAPPING.put("CLHJG", "材料含甲供");
        MAPPING.put("SBF", "设备费");
        MAPPING.put("FJGSBF", "非甲供设备费");
        MAPPING.put("JGSBHJ", "甲供设备费");
        MAPPING.put("RGFJC", "人工费价差");
        MAPPING.put("JGSBF", "甲供设备费");
        MAPPING.put("AQSGF", "安全施工费");
        MAPPING.put("WMSGF", "文明施工费");
        MAPPING.put("LSSSF", "临时设施费");
        // AQSGF is put a second time here, as are SNYL and LSSSF further down. A repeated put
        // replaces the earlier value, and each repeat carries the same name, so the lookup result
        // does not change.
        MAPPING.put("AQSGF", "安全施工费");
        MAPPING.put("HJBHF", "环境保护费");
        MAPPING.put("QTZJCSF", "其他总价措施费");
        MAPPING.put("ZLJE", "暂列金额");
        MAPPING.put("JRG", "计日工");
        MAPPING.put("ZCBFWF", "总承包服务费");

        MAPPING.put("JRGHJ", "计日工");
        MAPPING.put("ZCBFWFHJ", "总承包服务费");

            MAPPING.put("GR", "工日数");
            MAPPING.put("SNYL", "水泥用量");
            MAPPING.put("RGFHJ", "人工费合计");
            MAPPING.put("CLFHJ", "材料费合计");
            MAPPING.put("JXFHJ", "机械费合计");

            MAPPING.put("GCDBF", "工程担保费");
            MAPPING.put("DWGCALLBHDB", "单位工程费小计(劳保费按企业核定类别计取、不含担保费)");
            MAPPING.put("SJQY", "税金(劳保费按企业核定类别计取)");
            MAPPING.put("GFQY", "劳保费按企业核定类别计取的规费合计");
            MAPPING.put("LBFHDKLB", "劳保费(按企业核定类别计取)");
            MAPPING.put("OTHBHDB", "其他项目费小计(不含工程担保费、人工单价差)");
            MAPPING.put("OTHRGDJXMJC", "人工单价厦门地区价差");
            MAPPING.put("RGDJXMDQJC", "人工单价厦门地区价差");
            MAPPING.put("ZYGCJSJ", "专业工程结算价");

            MAPPING.put("SPYXCQZ", "索赔与现场签证");
            MAPPING.put("JGCLHJ", "甲供材料费");
            MAPPING.put("AQWMSGF", "安全文明施工费");

            MAPPING.put("CSQDHJ", "措施清单合计");
            MAPPING.put("ZYGCZGJ", "专业工程暂估价");
            MAPPING.put("ZYGCZGJHJ", "专业工程暂估价");

            // Prefixed keys such as JL_GF are matched whole; getName does not strip any prefix, so
            // JL_GF and GF are separate entries.
            MAPPING.put("JL_GF","劳保费按甲类计取的规费合计");
            MAPPING.put("YL_GF","劳保费按乙类计取的规费合计");
            MAPPING.put("BL_GF","劳保费按丙类计取的规费合计");
            MAPPING.put("DL_GF","劳保费按丁类计取的规费合计");

            MAPPING.put("LBF","劳保费(按招标规定)");
            MAPPING.put("JL_GCDBF","工程担保费(劳保费按甲类计取)");
            MAPPING.put("YL_GCDBF","工程担保费(劳保费按乙类计取)");
            MAPPING.put("BL_GCDBF","工程担保费(劳保费按丙类计取)");
            MAPPING.put("DL_GCDBF","工程担保费(劳保费按丁类计取)");

            MAPPING.put("JL_QTFY","合计(劳保费按甲类计取)");
            MAPPING.put("YL_QTFY","合计(劳保费按乙类计取)");
            MAPPING.put("BL_QTFY","合计(劳保费按丙类计取)");
            MAPPING.put("DL_QTFY","合计(劳保费按丁类计取)");


            MAPPING.put("JL_OTHGCDBF","工程担保费(劳保费按甲类计取)");
            MAPPING.put("YL_OTHGCDBF","工程担保费(劳保费按乙类计取)");
            MAPPING.put("BL_OTHGCDBF","工程担保费(劳保费按丙类计取)");
            MAPPING.put("DL_OTHGCDBF","工程担保费(劳保费按丁类计取)");

        MAPPING.put("JL_DWGCALLBHDB","单位工程费小计(劳保费按甲类计取、不含担保费)");
        MAPPING.put("YL_DWGCALLBHDB","单位工程费小计(劳保费按乙类计取、不含担保费)");
        MAPPING.put("BL_DWGCALLBHDB","单位工程费小计(劳保费按丙类计取、不含担保费)");
        MAPPING.put("DL_DWGCALLBHDB","单位工程费小计(劳保费按丁类计取、不含担保费)");

            MAPPING.put("RGHZ", "人工汇总");
            MAPPING.put("CLHZ", "材料汇总");
            MAPPING.put("JXHZ", "机械汇总");
            MAPPING.put("SBHZ", "设备汇总");
            MAPPING.put("YQHZ", "仪器汇总");

            MAPPING.put("JGHZ", "甲供汇总");
            MAPPING.put("JGFHZ", "甲供费汇总");
            MAPPING.put("JGRGHZ", "甲供人工汇总");
            MAPPING.put("JGCLHZ", "甲供材料汇总");
            MAPPING.put("JGJXHZ", "甲供机械汇总");
            MAPPING.put("JGSBHZ", "甲供设备汇总");
            MAPPING.put("JGYQHZ", "甲供仪器汇总");

            MAPPING.put("BJFJS", "不计费计税");
            MAPPING.put("BJFBJS", "不计费不计税");

        MAPPING.put("QGF", "企管费");
        MAPPING.put("YQF", "仪器费");
        MAPPING.put("YGSBF", "乙供设备费");
        MAPPING.put("CSFYHJ", "措施费用合计");
        MAPPING.put("YZGCZJF", "优质工程增加费");
        MAPPING.put("SDGCF", "缩短定额工期增加费");
        MAPPING.put("YCJKF", "远程监控系统租赁费");
        MAPPING.put("FBRJCF", "发包人检测费");
        MAPPING.put("ZYCBPWF", "工程噪音超标排污费");
        MAPPING.put("ZTSNF", "渣土收纳费");
        MAPPING.put("JGCLHS", "甲供材料费含税");
        MAPPING.put("YCPWF", "扬尘喷雾费");

        MAPPING.put("SL", "税率");

        MAPPING.put("ZCBF", "总承包费");
        MAPPING.put("ZCBHJ", "总承包费合计");
        MAPPING.put("KCSJHZ", "勘察设计汇总");
        MAPPING.put("KCSJFHJ", "勘察设计费合计");
        MAPPING.put("ZDKCFHJ", "暂定勘察费合计");
        MAPPING.put("JAGCFHJ", "建筑安装工程费");
        MAPPING.put("ZDJAGCFHJ", "暂定建安装工程费");
        MAPPING.put("SBGZF", "设备购置费");
        MAPPING.put("SBGQJFHJ", "设备及工器具购置费");
        MAPPING.put("GCQTF", "工程其他费");
        MAPPING.put("GCQTFHJ", "工程建设其他费");
        MAPPING.put("DJQTFHJ", "暂定工程建设其他费");
        MAPPING.put("ZDJE", "暂定金额");
        MAPPING.put("ZDHZ", "暂定合计");
        MAPPING.put("ZDJEHJ", "暂定金额合计");
        MAPPING.put("KCSJF", "勘察设计费");
        MAPPING.put("ZD", "暂定");
        MAPPING.put("ZDZYGC", "暂定专业工程");
        MAPPING.put("ZDZYGCHJ", "暂定专业工程合计");
        MAPPING.put("ZDSBGQJF", "暂定设备工器具费");
        MAPPING.put("ZDSBGQJFHJ", "暂定设备工器具费合计");
        MAPPING.put("QTZD", "其他暂定清单");
        MAPPING.put("KCF", "勘察费");
        MAPPING.put("SJF", "设计费");
        MAPPING.put("CBSJF", "初步设计费");
        MAPPING.put("SGTSJF", "施工图设计费");
        MAPPING.put("JGTSJF", "竣工图编制费");
        MAPPING.put("FBZSJF", "非标准设备设计费");
        MAPPING.put("BIMSJF", "BIM专项设计费");
        MAPPING.put("CDZBF", "场地准备费");
        MAPPING.put("LSSSF", "临时设施费");
        MAPPING.put("JAGCF", "建安工程费");
        MAPPING.put("DXWHJ", "单项（位）工程合计");
        MAPPING.put("QTZDJE", "其他暂定金额");
        MAPPING.put("JAHJ", "合计");
        MAPPING.put("GCQTHJ", "合计");
        MAPPING.put("KCQD", "勘察清单");
        MAPPING.put("RGJCHJ", "人工价差");
        MAPPING.put("CLJCHJ", "材料价差");
        MAPPING.put("FCCSF", "扬尘防治措施费");
        MAPPING.put("JZGRSMZCSF", "建筑工人实名制措施费");
        MAPPING.put("ZLJEHJ", "暂列金");
        MAPPING.put("JGGCJCF", "加固工程检测费");
    }

    /**
     * The result is never null: null input gives an empty string, blank input is returned as
     * given, and other input is trimmed and looked up, split into segments if it contains a dot.
     */
    public static String getOuterNameIfExist(String exp) {
        if (exp == null) {
            // An empty string rather than null, so even a null argument yields a usable string.
            return "";
        }
        String code = exp.trim();
        if ("".equals(code)) {
            // Whitespace-only input comes back untrimmed, so "  " returns "  ", whereas non-blank
            // input is trimmed before the lookup.
            return exp;
        }
        // 带点的表达式逐段转换，并以全角点连接
        if (code.indexOf(".") >= 0) {
            // split takes a regex, hence the escaped dot, and it drops trailing empty pieces, so
            // "FX." yields just 分部分项. Pieces are not trimmed, so "FX . HJ" keeps "FX " and " HJ"
            // unmapped.
            String[] pieces = code.split("\\.");
            StringBuilder sb = new StringBuilder();
            int length = pieces.length;
            int pos = 0;
            for (String piece : pieces) {
                sb.append(getName(piece));
                // The full-width separator goes only between pieces, tracked by pos: "FX.HJ" gives
                // 分部分项．合计, with no separator after the last piece.
                if (pos != (length - 1)) {
                    sb.append("．");
                }
                pos++;
            }
            return sb.toString();
        } else {
            // Without a dot the whole trimmed code is a single lookup, so " GK " gives 概况.
            return getName(code);
        }
    }

    /**
     * Falls back to the code itself when the code has no entry, so unknown or lower-case codes
     * such as "fx" pass through unchanged.
     */
    private static String getName(String code) {
        String name = MAPPING.get(code);
        return name == null ? code : name;
    }
}
