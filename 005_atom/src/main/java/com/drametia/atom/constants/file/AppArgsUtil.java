/*
 * Parses a flat argument list into a JSON object of flag-to-value pairs, with the constants naming
 * the flags and the OPT values they may carry.
 */
package com.drametia.atom.constants.file;

import com.alibaba.fastjson.JSONObject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class AppArgsUtil {

    // 操作类型取值
    public static final String OPENTAG = "OPEN";

    public static final String NEWTAG = "NEW";

    // 文件路径
    public static final String FILEPATH = "-FILEPATH";

    // 临时文件路径
    public static final String TMPFILEPATH = "-TFILEPATH";

    // 操作类型
    public static final String OPT = "-OPT";

    // 应用类型
    public static final String APPTYPE = "-AT";

    // 应用服务端口号
    public static final String APPPORT = "-AP";

    // h2数据库端口号
    public static final String H2PORT = "-HP";

    public static final String AUDIT = "-AUDIT";

    public static JSONObject processCommandLine(List<String> args) {
        JSONObject result = new JSONObject();
        if (CollectionUtil.isEmpty(args)) {
            return result;
        }

        // 从前向后找一组一组的选项
        // 当选项后面的值仍是以「-」开头的字串时
        // 则前面一个选项不记录，该值作为一个新的选项
        for (int i = 1; i < args.size();) {
            // Pairs are read as (i-1, i), so the first element is already checked as a flag, and a
            // flag in the last position never gets a value.
            String flag = args.get(i - 1);
            if (flag.startsWith("-")) {
                String argValue = args.get(i);
                if (StringUtil.isStringEmptyOrNull(argValue) || !argValue.startsWith("-")) {
                    // 放入结果
                    result.put(flag, argValue);

                    // Example: "-OPT OPEN -AT -HP 8082" stores -OPT=OPEN, skips -AT because -HP
                    // follows it, then stores -HP=8082; a repeated flag overwrites the earlier
                    // value.
                    i += 2;
                } else {
                    // 该值是新的选项，跳过无值选项
                    i++;
                }

            } else {
                i++;
            }
        }
        return result;
    }
}
