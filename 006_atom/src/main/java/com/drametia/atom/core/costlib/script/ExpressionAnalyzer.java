/*
 * Parses an infix cost expression into a reverse Polish string in which each token is followed by
 * '#', using an operator stack. analyze maps full-width symbols to ASCII, uppercases the text and
 * walks it one character at a time. It hands numbers, brackets, commas, operators and names to the
 * proc methods. These append operands straight to rpnBuffer and hold operators, '(' markers and
 * '(NAME)' function markers on opStack. The flags nextMustBeOperator, nextMustBeToken and
 * lastOpStatus record what the previous token allows next and turn a bad sequence into an
 * ExpressionFormatException. Results are cached statically by raw input, and ExpressionCalculator
 * evaluates the output.
 */
package com.drametia.atom.core.costlib.script;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 
 * 表达式分析器，支持计算表达式中包含变量和函数，支持带括号的运算，将表达式转换为逆波兰式
 * 
 */
public class ExpressionAnalyzer {
    public final static String FORBIDDEN_CHARSET = "#<>|~!@&?:;=%";

    @SuppressWarnings("serial")
    private final static Map<String, Integer> priorMap = new HashMap<String, Integer>() {
        {
            put(",", 7);
            put("(", 6);
            put(")", 5);
            put("~", 4);
            put("^", 3);
            put("*", 2);
            put("/", 2);
            put("+", 1);
            put("-", 1);
            put("#", 0);
        }
    };

    /**
     * Maps the opening bracket of an inline comment to its closing bracket; procComment skips
     * everything between them.
     */
    private final static Map<Character, Character> COMMENT_CHARS_MAP = new HashMap<Character, Character>();
    /**
     * Closing comment brackets; meeting one outside a comment is an error.
     */
    private final static Set<Character> COMMENT_END_CHARS = new HashSet<Character>();
    static {
        Map<Character, Character> m = COMMENT_CHARS_MAP;
        m.put('[', ']');
        m.put('{', '}');
        m.put('【', '】');
        m.put('｛', '｝');

        Set<Character> s = COMMENT_END_CHARS;
        s.add(']');
        s.add('}');
        s.add('】');
        s.add('｝');
    }

    /**
     * Characters that end a variable name in procToken.
     */
    private static final String TOKEN_SPLIT_CHARS = "+-*/×÷^)[]{}【】｛｝,";

    private static final char LEFT_BRACKET = '(';
    private static final char RIGHT_BRACKET = ')';

    public static final String SPERATE_CHAR = "#";

    /**
     * Priority returned for anything not in priorMap, such as '(NAME)' function markers, so they
     * rank above 5 and are never popped by an operator.
     */
    private static int MAX_PRIOR = 9;

    /**
     * Static cache from the raw input, taken before the symbols are mapped, to its RPN; a hit
     * skips parsing entirely.
     */
    private static Map<String, String> EXPR_RPN_CACHE = new HashMap<String, String>();

    /**
     * 下一个操作数必须为操作符
     */
    private boolean nextMustBeOperator = false;
    /**
     * 下一个操作数必须为操作数</br>
     * 一元+/-后必须是操作数
     */
    private boolean nextMustBeToken = false;

    /**
     * 上一个操作符的当前状态 </br>
     * 0-数值型(包括变量和常量), 1-左括号, 2-逗号, 3-运算符或负号~
     */
    private int lastOpStatus = 0;

    private Stack<String> opStack;

    private StringBuffer rpnBuffer;

    public static int getOperatorPrior(String op) {
        Object obj = priorMap.get(op);
        if (obj == null) {
            return MAX_PRIOR;
        }
        Integer prior = (Integer) obj;
        return prior.intValue();
    }

    public ExpressionAnalyzer() {
        this.nextMustBeOperator = false;
        this.nextMustBeToken = false;
        opStack = new Stack<String>();
        // The '#' sentinel stays at the bottom of the stack: addOpToExperssion pops only while
        // more than one entry remains, and its priority 0 halts procOperation.
        opStack.push(SPERATE_CHAR);
        lastOpStatus = 0;
        rpnBuffer = new StringBuffer();
    }

    public String analyze(String input, FunctionInvoker fi) {
        if (input == null || "".equals(input.trim())) {
            return "";
        }
        String oldInput = input;
        if (EXPR_RPN_CACHE.containsKey(oldInput)) {
            return EXPR_RPN_CACHE.get(oldInput);
        }
        // Full-width brackets, operators and comma are mapped to ASCII before scanning, so the
        // switch only needs the ASCII forms.
        input = input.replaceAll("（", "(").replaceAll("）", ")").replaceAll("×", "*").replaceAll("÷", "/")
                .replaceAll("＋", "+").replaceAll("－", "-").replaceAll("％", "%").replaceAll("，", ",");

        // Uppercasing means function names reach FunctionInvoker, and variable names reach the
        // output, in upper case.
        char[] chs = input.trim().toUpperCase().toCharArray();
        for (int ip = 0; ip < chs.length; ip++) {
            char ch = chs[ip];
            // 为数字
            if (Character.isDigit(ch) || ch == '.') {
                // procDigit returns the index of the last character it consumed, and the loop's
                // ip++ then moves past it; procComment and procToken keep the same contract.
                ip = procDigit(chs, ip);
                continue;
            }
            // 注释符定位
            if (COMMENT_END_CHARS.contains(ch)) {
                throw new ExpressionFormatException("错误：注释缺少开始标记");
            }
            Character commentEnd = COMMENT_CHARS_MAP.get(ch);
            if (commentEnd != null) {
                ip = procComment(chs, ip, commentEnd);
                continue;
            }
            switch (ch) {
                case LEFT_BRACKET:
                    if (nextMustBeOperator) {
                        throw new ExpressionFormatException("错误：缺少运算符");
                    }
                    // 左括号同样作为功能符入栈
                    opStack.push(String.valueOf(LEFT_BRACKET));
                    lastOpStatus = 1;
                    nextMustBeOperator = false;
                    break;
                case RIGHT_BRACKET:
                    // Finds the nearest non-blank character before ')' so procRightBracket can
                    // reject an empty "()" that is not a function call.
                    char previous = ' ';
                    for (int i = ip - 1; i >= 0; i--) {
                        if (chs[i] != ' ') {
                            previous = chs[i];
                            break;
                        }
                    }
                    procRightBracket(fi, previous);
                    break;
                case ',':
                    procComma();
                    break;
                case '÷':
                    procOperation(chs, ip, '/');
                    break;
                case '×':
                    procOperation(chs, ip, '*');
                    break;
                case '/':
                case '*':
                case '^':
                    procOperation(chs, ip, ch);
                    break;
                case '-':
                case '－':
                case '+':
                case '＋':
                    // A '+' or '-' where an operand is expected is unary: '-' becomes '~' on the
                    // stack and '+' is dropped. nextMustBeToken then rejects a second sign, such
                    // as the one in "--1".
                    if (!nextMustBeOperator) {
                        if (nextMustBeToken) {
                            throw new ExpressionFormatException("错误：一元操作符+/-不能连续使用");
                        }
                        nextMustBeToken = true;
                        if (ch == '-') {
                            // 负号
                            lastOpStatus = 3;
                            opStack.push("~");
                        }
                        break;
                    }
                    procOperation(chs, ip, ch);
                    break;
                case '%':
                    throw new ExpressionFormatException("错误：百分号必须在紧跟于有效数字后");
                case ' ':
                    break;
                default:
                    ip = procToken(chs, ip);
                    break;
            }
        }
        // A trailing unary sign leaves nextMustBeToken set, as in "1*-".
        if (nextMustBeToken) {
            throw new ExpressionFormatException("错误：缺少操作数");
        }
        String rpn = addOpToExperssion();
        EXPR_RPN_CACHE.put(oldInput, rpn);
        return rpn;

    }

    /**
     * Flushes the remaining operators after the scan. A leftover '(' means an unclosed bracket,
     * and lastOpStatus 3 means the text ended on an operator, as in "1+".
     */
    private String addOpToExperssion() {
        if (lastOpStatus == 3) {
            throw new ExpressionFormatException("错误：缺少操作数");
        }
        while (opStack.size() > 1) {
            String op = opStack.pop();
            if (String.valueOf(LEFT_BRACKET).equals(op)) {
                throw new ExpressionFormatException("错误：括号不匹配（缺少右括号）");
            }
            rpnBuffer.append(op).append(SPERATE_CHAR);
        }
        return rpnBuffer.toString();
    }

    /**
     * Pops operators into the output down to the matching '(' and counts the arguments as one plus
     * the commas met, or zero when ')' follows '(' directly. If a '(NAME)' marker sits under the
     * bracket, the count must equal fi.getParameterNum(NAME), where -1 means the function is
     * unknown. The marker is then emitted after its arguments, so "MAX(1,2)" gives "1#2#(MAX)#".
     */
    private void procRightBracket(FunctionInvoker fi, char previous) {
        if (lastOpStatus == 3) {
            throw new ExpressionFormatException("错误：缺少操作数");
        }
        if (lastOpStatus == 2) {
            throw new ExpressionFormatException("错误：参数格式错误");
        }
        boolean hasLeftBracket = false;
        int parameterNum = 1;

        while (opStack.size() > 0) {
            String lastOp = opStack.pop();
            if (String.valueOf(LEFT_BRACKET).equals(lastOp)) {
                hasLeftBracket = true;
                break;
            } else if (",".equals(lastOp)) {
                parameterNum++;
                continue;
            }
            rpnBuffer.append(lastOp).append(SPERATE_CHAR);
        }
        if (!hasLeftBracket) {
            throw new ExpressionFormatException("错误：括号不匹配（缺少左括号）");
        }
        if (lastOpStatus == 1) {
            parameterNum = 0;
        }
        // 栈顶可能为函数名
        String op = opStack.peek();
        if (isOpFunc(op)) {
            // Strips the surrounding brackets from "(NAME)" to get the name.
            String func = op.substring(1, op.length() - 1);
            int pn = fi.getParameterNum(func);
            if (pn == -1) {
                throw new ExpressionFormatException("错误： 函数\"" + func + "\"不存在");
            }
            if (pn != parameterNum) {
                throw new ExpressionFormatException("错误： " + func + "的参数个数不正确或格式错误");
            }
            rpnBuffer.append(opStack.pop()).append(SPERATE_CHAR);
        } else if (previous == '(') {
            throw new ExpressionFormatException("错误：左右括号中无表达式");
        }
        // A closed group counts as an operand, so an operator must follow it.
        nextMustBeOperator = true;
        lastOpStatus = 0;
    }

    /**
     * Returns the index of the closing bracket; nesting is not tracked, so the first matching
     * close ends the comment.
     */
    private int procComment(char[] chs, int index, char commentEnd) {
        for (int j = index + 1; j < chs.length; j++) {
            char ch = chs[j];
            if (ch == commentEnd) {
                return j;
            }
        }
        throw new ExpressionFormatException("错误：注释缺少结束标记" + commentEnd);
    }

    /**
     * Copies a number into the output and skips embedded whitespace, so "1 2" becomes "12". A
     * leading '.' gets a '0' prefix and a trailing '.' a '0' suffix (".5" gives "0.5", "5." gives
     * "5.0"). A '%' directly after the last digit is kept, so "5%" gives "5%#", which
     * ExpressionCalculator divides by 100.
     */
    private int procDigit(char[] chs, int index) {
        if (nextMustBeOperator) {
            throw new ExpressionFormatException("错误：缺少运算符");
        }
        boolean point = false;
        int result = index;
        if (chs[index] == '.') {
            rpnBuffer.append("0");
        }
        for (int j = index; j < chs.length; j++) {
            char ch = chs[j];
            if (Character.isWhitespace(ch)) {
                continue;
            }
            if (ch == '.' && point) {
                throw new ExpressionFormatException("错误：数字中不能同时有多个小数点");
            } else if (ch == '.') {
                rpnBuffer.append(ch);
                point = true;
            } else if (Character.isDigit(ch)) {
                rpnBuffer.append(Character.getNumericValue(ch));
            } else {
                break;
            }
            result = j;
        }
        // result is the last consumed character; a lone "." fails here.
        if (chs[result] == '.') {
            if (index == result) {
                throw new ExpressionFormatException("错误：小数点不能单独出现");
            }
            rpnBuffer.append("0");
        }
        if (result + 1 < chs.length && chs[result + 1] == '%') {
            rpnBuffer.append("%");
            result++;
        }
        rpnBuffer.append(SPERATE_CHAR);
        lastOpStatus = 0;
        nextMustBeOperator = true;
        if (nextMustBeToken) {
            nextMustBeToken = false;
        }
        return result;
    }

    /**
     * Pops into the output every stacked operator of equal or higher priority, up to 5, then
     * pushes this one, so operators of equal rank bind left to right. For "1+2*3" the '*' stays
     * above '+' and the result is "1#2#3#*#+#". For "1-2+3" the '-' is output before '+' is
     * pushed.
     */
    private void procOperation(char[] chs, int index, char op) {
        if (!nextMustBeOperator) {
            throw new ExpressionFormatException("错误：缺少操作数");
        }
        String currentOp = String.valueOf(op);
        int currentPri = getOperatorPrior(currentOp);
        while (opStack.size() > 0) {
            String lastOp = opStack.peek();
            int lastPri = getOperatorPrior(lastOp);
            // 左括号、逗号和函数名(优先级大于5)不出栈
            if (lastPri <= 5 && lastPri >= currentPri) {
                rpnBuffer.append(lastOp).append(SPERATE_CHAR);
                opStack.pop();
            } else {
                opStack.push(currentOp);
                break;
            }
        }

        nextMustBeOperator = false;
        lastOpStatus = 3;
    }

    /**
     * Reads a name up to a split character. If '(' comes first, the name is a function and
     * procFunc pushes its marker instead of emitting a variable. Returns the name's last index, so
     * the '(' itself is handled on the next loop pass.
     */
    private int procToken(char[] chs, int index) {
        if (nextMustBeOperator) {
            throw new ExpressionFormatException("错误：缺少操作符");
        }
        if (nextMustBeToken) {
            nextMustBeToken = false;
        }
        lastOpStatus = 0;

        int start = index;
        int result = index;
        for (int i = index; i < chs.length; i++) {
            char ch = chs[i];
            if (TOKEN_SPLIT_CHARS.indexOf(ch) >= 0) {
                break;
            } else if (ch == '(') {
                return procFunc(chs, start, result);
            } else {
                result = i;
            }
        }
        procVariable(chs, start, result);
        return result;
    }

    private void procVariable(char[] chs, int start, int end) {
        for (int i = start; i <= end; i++) {
            rpnBuffer.append(chs[i]);
        }
        rpnBuffer.append(SPERATE_CHAR);
        nextMustBeOperator = true;
    }

    /**
     * Pushes "(NAME)" onto opStack, where isOpFunc later recognises it and procRightBracket emits
     * it once its arguments are complete.
     */
    private int procFunc(char[] chs, int start, int end) {
        StringBuffer sb = new StringBuffer();
        sb.append(LEFT_BRACKET);
        for (int i = start; i <= end; i++) {
            sb.append(chs[i]);
        }
        sb.append(RIGHT_BRACKET);
        opStack.push(sb.toString());
        sb = null;
        nextMustBeOperator = false;
        return end;
    }

    /**
     * Accepted only inside a function call: the nearest '(' must be at stack index 2 or more,
     * above the sentinel, with a '(NAME)' marker right below it. The finished argument's operators
     * are flushed down to the previous ',' or '(', and the ',' is pushed so procRightBracket can
     * count it.
     */
    private void procComma() {
        if (!nextMustBeOperator) {
            throw new ExpressionFormatException("错误：缺少操作数");
        }
        if (lastOpStatus != 0) {
            throw new ExpressionFormatException("错误：参数填写错误");
        }
        int pos = opStack.lastIndexOf(String.valueOf(LEFT_BRACKET));
        if (pos < 2 || !isOpFunc(opStack.get(pos - 1))) {
            throw new ExpressionFormatException("错误：,只能使用在函数中");
        }
        String op = opStack.peek();
        while (!(op.equals(",") || op.equals(String.valueOf(LEFT_BRACKET)))) {
            rpnBuffer.append(opStack.pop()).append(SPERATE_CHAR);
            op = opStack.peek();
        }
        opStack.push(",");
        lastOpStatus = 2;
        nextMustBeOperator = false;
    }

    /**
     * A plain '(' has length 1, so a length above 2 separates function markers from grouping
     * brackets.
     */
    private boolean isOpFunc(String op) {
        if (op.length() > 2 && op.startsWith(String.valueOf(LEFT_BRACKET))) {
            return true;
        }
        return false;
    }

}
