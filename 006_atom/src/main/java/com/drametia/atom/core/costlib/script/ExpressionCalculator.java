/*
 * Evaluates the '#'-separated reverse Polish strings produced by ExpressionAnalyzer on a stack of
 * doubles. calc dispatches each token by its first character: numbers are pushed, '~' negates the
 * top value, and '(NAME)' tokens call FunctionInvoker, which works on dataStack directly. Binary
 * operators pop two values, and any other token is looked up through IScript. A final NaN or
 * infinite result is returned as 0.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.support.tools.NumberUtil;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * 表达式RPN计算器 <br>
 * 仅仅将逆波兰式转换为结果，不考虑计算优先级
 * 
 */
public class ExpressionCalculator {
	/**
	 * Operand stack for calc. It is also handed to FunctionInvoker, which takes its arguments from
	 * it, and the function's result is pushed back.
	 */
	private Stack<Double> dataStack = new Stack<Double>();

	public double calc(String rpn, FunctionInvoker fi, IScript env) {
		if (rpn == null || "".equals(rpn.trim())) {
			return 0;
		}

		StringTokenizer st = new StringTokenizer(rpn, ExpressionAnalyzer.SPERATE_CHAR);
		String token;

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			char start = token.charAt(0);
			if (isDigit(start)) {
				procNumber(token);
			} else if (start == '~') {
				double data = dataStack.pop();
				dataStack.push(-data);
			} else if (start == '(') {
				invokeFunc(token, fi);
			} else if ("+-*/^~".indexOf(start) >= 0) {
				procNormalOp(start);
			} else {
				procToken(token, env);
			}
		}
		double result = dataStack.pop().doubleValue();
		if (Double.isNaN(result) || Double.isInfinite(result))
		    result = 0;
		return result;
	}
	
	/**
	 * Reports whether the RPN contains any token that calc would resolve through IScript, that is,
	 * anything other than a number, operator, '~' or function marker.
	 */
	public boolean containToken(String rpn, FunctionInvoker fi) {
	    if (rpn == null || "".equals(rpn.trim())) {
            return false;
        }

        StringTokenizer st = new StringTokenizer(rpn, ExpressionAnalyzer.SPERATE_CHAR);
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            char start = token.charAt(0);
            if (isDigit(start) || start == '~' || start == '(' || "+-*/^~".indexOf(start) >= 0) {
                // normal token
            } else {
                return true;
            }
        }
        return false;
	}

	private boolean isDigit(char ch) {
		return ('0' <= ch && ch <= '9') ? true : false;
	}

	private void invokeFunc(String token, FunctionInvoker fi) {
		String funcName = token.substring(1, token.length() - 1);
		double retValue = fi.invokeFuncToCalc(funcName, dataStack);
		dataStack.push(retValue);
	}

    private double getValueByName(IScript env, String name) {
        Double val = env.getValueByName(name);
        if (val == null) {
            return 0;
        }
        return val;
    }

	private void procToken(String token, IScript env) {
		// A token starting with '[' is looked up by its whole text.
		if (token.startsWith("[")) {
			dataStack.push(getValueByName(env, token));
		}
		else if (token.endsWith(".")) {
			dataStack.push(0D);
		}
		else {
			if (isPI(token)) {
				dataStack.push(Math.PI);
			} else {
				IScript envNow = env;
				double value = 0D;
				// Dotted names walk nested objects: "A.B.C" asks env for object A, then for B on
				// it, then for value C. A missing object or value leaves 0.
				String[] objs = token.split("\\.");
				int length = objs.length;
				for (int i = 0; i < length; ++i) {
					if (i == length - 1)
						value = getValueByName(envNow, objs[i]);
					else {
						envNow = envNow.getObjectByName(objs[i]);
						if (envNow == null)
							break;
					}
				}
				dataStack.push(value);
			}
		}
	}

	private boolean isPI(String token) {
		if ("∏".equalsIgnoreCase(token) || "π".equalsIgnoreCase(token) || "pi".equalsIgnoreCase(token))
			return true;
		return false;
	}

	/**
	 * Pops the right operand first, so "5#2#-#" gives 3. Results of + - * / go through
	 * FuncMath.roundFloatTo(…, 15), which first rounds half-up to 9 places, so 0.1+0.2 gives 0.3.
	 * NaN is pushed as is because BigDecimal cannot hold it.
	 */
	private void procNormalOp(char ch) {
		double op2 = dataStack.pop();
		double op1 = dataStack.pop();
		double result ;
		switch (ch) {
		case '+':
			result = op1 + op2;
			if (Double.isNaN(result)) {
                dataStack.push(Double.NaN);
            }
			else {
			    dataStack.push(FuncMath.roundFloatTo(result, 15));
			}
			break;
		case '-':
			result = op1 - op2;
            if (Double.isNaN(result)) {
                dataStack.push(Double.NaN);
            }
			else {
			    dataStack.push(FuncMath.roundFloatTo(result, 15));
			}
			break;
		case '*':
			result = op1 * op2;
            if (Double.isNaN(result)) {
                dataStack.push(Double.NaN);
            }
			else {
			    dataStack.push(FuncMath.roundFloatTo(result, 15));
			}
			break;
		case '/':
			// A zero divisor, as judged by NumberUtil.doubleIsZero, yields NaN, which calc turns
			// into 0 if it is the final result.
			if (NumberUtil.doubleIsZero(op2)) {
				dataStack.push(Double.NaN);
				break;
			}
			result = op1 / op2;
            if (Double.isNaN(result)) {
                dataStack.push(Double.NaN);
            }
			else {
			    dataStack.push(FuncMath.roundFloatTo(result, 15));
			}
			break;
		case '^':
			dataStack.push(Math.pow(op1, op2));
			break;
		default:
		}
	}

	/**
	 * A trailing '%' divides the value by 100, so "5%" pushes 0.05.
	 */
	private void procNumber(String token) {
		String toProc = token;
		boolean isPercent = token.endsWith("%");
		if (isPercent)
			toProc = token.substring(0, token.length() - 1);
		double value = Double.valueOf(toProc);
		if (isPercent)
			value = value / 100D;
		dataStack.push(value);
	}
}
