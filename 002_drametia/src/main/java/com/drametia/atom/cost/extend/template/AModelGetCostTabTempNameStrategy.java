/*
 * Keeps the template names that contain a square-bracketed segment, and turns round brackets in a
 * name into square ones. QuotaCostTabTmpStrategyFactory never returns this strategy, because its
 * key is fixed to "S".
 */
package com.drametia.atom.cost.extend.template;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模式A的获取定额模板名称的策略
 */
public class AModelGetCostTabTempNameStrategy implements IQuotaCostTabTempStrategy {

    /**
     * Matches "[", then one or more characters that are not square brackets, then "]". So "a[b]"
     * matches and "a[]" does not.
     */
    private String regexStr = "\\[[^\\[\\]]+\\]";

    @Override
    public List<String> filterCostTabTempName(IProjectParam param, List<String> names) {
        List<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile(regexStr);
        for (String name : names) {
            Matcher matcher = pattern.matcher(name);
            // find() accepts a match anywhere in the name, so "x[y]z" is kept; kept names stay in
            // input order.
            if (matcher.find()) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public String getCostTabTempName(IProjectParam param, String name) {
        // A name that StringUtil reports as empty or null is returned as it is.
        if (StringUtil.isStringEmptyOrNull(name)) {
            return name;
        }
        // Every '(' becomes '[' and every ')' becomes ']', so "a(b)" becomes "a[b]" and then
        // matches regexStr.
        return name.replace('(', '[').replace(')', ']');
    }

    /**
     * Runs the S strategy's pattern against a sample name and prints the name if it matches.
     */
    public static void main(String[] args) {
        String regexStr = "\\([^\\[\\]]+\\)";
        String name = "子目全费用(人工为基数)";
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            System.out.println(name);
        }
    }

}
