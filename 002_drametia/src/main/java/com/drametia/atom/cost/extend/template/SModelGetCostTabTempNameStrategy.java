/*
 * Keeps the template names that contain a round-bracketed segment, and returns names unchanged;
 * this is the strategy that QuotaCostTabTmpStrategyFactory always uses.
 */
package com.drametia.atom.cost.extend.template;

import com.drametia.atom.core.costintf.IProjectParam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * S模式中的获取定额模板的策略
 */
public class SModelGetCostTabTempNameStrategy implements IQuotaCostTabTempStrategy {

    /**
     * Matches "(", then one or more characters other than "[" or "]", then ")". So "a(b)" matches,
     * while "a()" and "a([b])" do not.
     */
    private String regexStr = "\\([^\\[\\]]+\\)";

    @Override
    public List<String> filterCostTabTempName(IProjectParam param, List<String> names) {
        List<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile(regexStr);
        for (String name : names) {
            Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public String getCostTabTempName(IProjectParam param, String name) {
        // No mapping is done: the scheme's tab name is used exactly as given, null included.
        return name;
    }

    /**
     * Runs the A strategy's pattern on a sample square-bracketed name and prints the name if it
     * matches.
     */
    public static void main(String[] args) {
        String regexStr = "\\[[^\\[\\]]+\\]";
        String name = "子目全费用[人工为基数]";
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            System.out.println(name);
        }
    }

}
