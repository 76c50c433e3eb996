/*
 * Splits a formula into tokens on operators, parentheses and commas, keeping each delimiter as its
 * own token. joinTokenList concatenates tokens back into text, and isSplitStr tests whether a
 * string is one of those delimiters.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TokenUtil {
    public static List<String> getTokenList(String expr) {
        List<String> tokenList = new ArrayList<String>();
        if(expr == null) {
            return tokenList;
        }

        //按运算符、括号和逗号拆分，分隔符也作为记号保留
        StringTokenizer st = new StringTokenizer(expr, "+-*/×÷^(),",true);

        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            tokenList.add(token);
        }
        
    
        return tokenList;
    }

    public static String joinTokenList(List<String> tokenList) {
        StringBuilder sb = new StringBuilder();
        for(String token : tokenList) {
            sb.append(token);
        }

        return sb.toString();
    }

    public static boolean isSplitStr(String str) {
        // The input is trimmed first, so " + " also counts as a delimiter; a null input gives
        // false.
        return str==null?false:"+-*/×÷^(),".indexOf(str.trim())>-1;
    }
}
