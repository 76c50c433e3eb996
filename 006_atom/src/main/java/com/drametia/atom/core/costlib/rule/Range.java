/*
 * Parses and tests numeric intervals written as "[a,b]", "(a,b)" or with mixed brackets, where a
 * bound may be MAX or MIN for the infinities. valueOf is the only way to build one, and contains
 * then checks a numeric string against the bounds.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.support.tools.NumberUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Range {

    /**
     * Groups 1 and 2 hold the bounds; neither may contain a comma, and the whole string must
     * match.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("[\\[\\(]([^,]+),([^,]+)[\\]\\)]");

    private double start;

    private double end;

    private boolean includeStart;

    private boolean includeEnd;

    private Range() {}

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public boolean isIncludeStart() {
        return includeStart;
    }

    public boolean isIncludeEnd() {
        return includeEnd;
    }

    private void fromString(final String range) {
        if (range == null) return;
        Matcher matcher = RANGE_PATTERN.matcher(range);
        // A null or unmatched string leaves start and end at 0 with both ends open, so contains
        // returns false for every number.
        if (!matcher.matches()) return;
        this.start = parseNumber(matcher.group(1));
        this.end = parseNumber(matcher.group(2));
        // A square bracket makes that end inclusive.
        this.includeStart = range.startsWith("[");
        this.includeEnd = range.endsWith("]");
    }

    public String getRangeStr(){
        StringBuilder sb = new StringBuilder();
        sb.append(includeStart ? "[" : "(");
        // Bounds print in Double's text form, e.g. "[1.0,5.0)"; infinite bounds print as Infinity,
        // which Double.valueOf also reads back.
        sb.append(start).append(",").append(this.end);
        sb.append(includeEnd ? "]" : ")");
        return sb.toString();
    }

    private double parseNumber(final String str) {
        if ("MAX".equalsIgnoreCase(str)) return Double.POSITIVE_INFINITY;
        if ("MIN".equalsIgnoreCase(str)) return Double.NEGATIVE_INFINITY;
        double result=0;
        try {
            // Double.valueOf ignores surrounding spaces, so "[ 1, 5]" parses; any other
            // non-numeric bound throws IllegalArgumentException.
            result = Double.valueOf(str);
        }catch (NumberFormatException e){
            throw new IllegalArgumentException("无效的区间值");
        }
        return result;
    }

    public static Range valueOf(final String str) {
        Range range = new Range();
        range.fromString(str);
        return range;
    }

    public boolean contains(final String num) {
        // A string that NumberUtil.isDouble rejects is never inside. Example: "(0,10]" contains
        // "10" but not "0".
        if(!NumberUtil.isDouble(num)) return false;
        double value = Double.valueOf(num);
        boolean result = true;
        if (includeStart) {
            result &= (value >= this.start);
        } else {
            result &= (value > this.start);
        }
        if (includeEnd) {
            result &= (value <= this.end);
        } else {
            result &= (value < this.end);
        }
        return result;
    }
}
