/*
 * Trims the whitespace around each CRLF-separated line of a feature text; empty or null input
 * gives "".
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.support.tools.StringUtil;

/**
 * 项目特征与工作内容工具类<br>
 * <br>
 * 
 */
public class ListingFeatureNWorkContentUtil {

    /**
     * <p> 去掉项目特征左右空格 </p><p> 
     * @param strFeature 项目特征String<p>
     * @return 去掉每行左右空格的项目特征String<p>
     * 
     * <p>
     */
    public static String getTrimFeature(String strFeature) {
        StringBuffer lstFeature = new StringBuffer();
        if (StringUtil.isStringEmptyOrNull(strFeature)) {
            return "";
        }
        // Text with no CRLF, including text that uses a bare "\n", is trimmed as a whole and
        // returned without a line break.
        if (strFeature.indexOf("\r\n") < 0) {
            return strFeature.trim();
        } else {
            // Each line is trimmed and followed by CRLF, so the result always ends with one. For
            // example, " a \r\n b" gives "a\r\nb\r\n". Trailing empty lines are dropped by split,
            // so "a\r\n\r\n" gives "a\r\n".
            String[] featureArray = strFeature.split("\r\n");
            for (String feature : featureArray) {
            	lstFeature.append(feature.trim());
            	lstFeature.append("\r\n");
            }
        }
        return lstFeature.toString();
    }
}
