/*
 * Evaluates the script's built-in math functions against a stack of operand values. A caller asks
 * getParameterNum how many arguments a name takes, then calls invokeFuncToCalc, which pops that
 * many values and returns the result. Both methods first consult getExtendParameterNum, so a
 * subclass that returns a count other than -1 for a name takes that name over through
 * getParameters and invokeExtendFuncToCalc. isTokenFunc is a static check of a name against the
 * built-in set only.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.support.tools.CollectionUtil;

import java.util.Set;
import java.util.Stack;

/**
 * 功能说明：函数的定义及计算过程
 */
public class FunctionInvoker {


	// ******************************常用函数设定******************************
	private static final String SIN_FUNC = "SIN";
	private static final String COS_FUNC = "COS";
	private static final String TAN_FUNC = "TAN";
	private static final String MAX_FUNC = "MAX";
	private static final String MIN_FUNC = "MIN";
	private static final String SQR_FUNC = "SQR";
	private static final String SQRT_FUNC = "SQRT";
	private static final String CUBE_FUNC = "CUBE";
	private static final String LOG_FUNC = "LOG";
	private static final String LN_FUNC = "LN";
	private static final String DTOR_FUNC = "DTOR";
	private static final String INT = "INT";
	private static final String ROUND = "ROUND";

	/**
	 * Holds only the built-in names, and isTokenFunc looks names up here, so a name added by a
	 * subclass through getExtendParameterNum is not reported by it.
	 */
	private static final Set<String> FUNCTIONS = CollectionUtil.createSet(new String[] { SIN_FUNC, COS_FUNC, TAN_FUNC,
			MAX_FUNC, MIN_FUNC, SQR_FUNC, SQRT_FUNC, CUBE_FUNC, LOG_FUNC, LN_FUNC, DTOR_FUNC, INT, ROUND });

	/**
	 * 根据算式中的函数名取得参加计算的参数的数量
	 * 
	 * @param funcName 函数名
	 * @return 参数数量(未知函数返回-1)
	 */
	public int getParameterNum(String funcName) {
		//是否存在扩展的数据设置
		int num = getExtendParameterNum(funcName);
		// Any value other than -1 from the extension hook wins, even for a built-in name, so a
		// subclass can change a built-in's arity.
		if (num != -1) {
			return num;
		} else {

			int pn = -1;

			// Names are compared exactly, with no trimming or case folding, so lowercase "sqrt"
			// gets -1 here even though isTokenFunc accepts it.
			if (SQR_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (SQRT_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (MAX_FUNC.equals(funcName)) {
				pn = 2;
			}

			else if (MIN_FUNC.equals(funcName)) {
				pn = 2;
			}

			else if (SIN_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (COS_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (TAN_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (CUBE_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (LOG_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (LN_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (DTOR_FUNC.equals(funcName)) {
				pn = 1;
			}

			else if (INT.equals(funcName)) {
				pn = 1;
			}

			else if (ROUND.equals(funcName)) {
				pn = 2;
			}

			return pn;
		}
	}



	/**
	 * 执行运算
	 * 
	 * @param funcName  函数名称
	 * @param dataStack 数据栈
	 * @return 运算结果
	 */
	public double invokeFuncToCalc(String funcName, Stack<Double> dataStack) {
		//是否存在扩展的数据设置
		int num = getExtendParameterNum(funcName);
		if (num != -1) {
			double[] ops = getParameters(num, dataStack);//取得参数
			return invokeExtendFuncToCalc(funcName, ops);
		}

		double op1, op2;
		// An unknown name pops nothing and yields 0.
		double result = 0;

		if (SQR_FUNC.equals(funcName)) {
			// Each branch pops only its own arguments, and an empty stack throws
			// EmptyStackException.
			op1 = (dataStack.pop()).doubleValue();
			result = Math.pow(op1, 2);
		}

		else if (SQRT_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.sqrt(op1);
		}

		else if (MAX_FUNC.equals(funcName)) {
			// The last argument pushed is on top, so it is popped first: for MAX(3, 5), op2 = 5
			// and op1 = 3.
			op2 = (dataStack.pop()).doubleValue();
			op1 = (dataStack.pop()).doubleValue();
			result = Math.max(op1, op2);
		}

		else if (MIN_FUNC.equals(funcName)) {
			op2 = (dataStack.pop()).doubleValue();
			op1 = (dataStack.pop()).doubleValue();
			result = Math.min(op1, op2);
		}

		else if (SIN_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.sin(op1);
		}

		else if (COS_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.cos(op1);
		}

		else if (TAN_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.tan(op1);
		}

		else if (CUBE_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.pow(op1, 3);
		}

		else if (LOG_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.log10(op1);
		}

		else if (LN_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = Math.log(op1);
		}

		else if (DTOR_FUNC.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			result = dtor(op1);
		}

		else if (INT.equals(funcName)) {
			op1 = (dataStack.pop()).doubleValue();
			// INT takes the floor rather than truncating toward zero: INT(-2.5) gives -3.
			result = Math.floor(op1);
		}

		else if (ROUND.equals(funcName)) {
			op2 = (dataStack.pop()).doubleValue();
			op1 = (dataStack.pop()).doubleValue();
			// The digit count is cast to int, which drops any fraction: ROUND(x, 2.9) passes 2.
			result = FuncMath.roundFloatTo(op1, (int) op2);
		}
		return result;
	}

	/**
	 * 从数据栈中取得参数
	 * 
	 * @param num       参数数量
	 * @param dataStack 数据栈
	 * @return 参数
	 */
	private final double[] getParameters(int num, Stack<Double> dataStack) {
		// Pops num values, so ops[0] is the last argument pushed and ops[num-1] the first: with
		// arguments a, b, c the array is {c, b, a}.
		double[] ops = new double[num];
		for (int i = 0; i < num; i++) {
			ops[i] = dataStack.pop();
		}
		return ops;
	}

	/**
	 * 扩展脚本执行计算
	 * 
	 * @param funcName    函数名称
	 * @param parameteres 参数
	 * @return 运算结果
	 */
	public double invokeExtendFuncToCalc(String funcName, double[] parameteres) {
		// Returns 0 for every name here, so a subclass that reports an arity in
		// getExtendParameterNum needs to override this to get any other result.
		return 0;
	}


	/**
	 * 子类可继承此方法，取得扩展后的脚本参数
	 * 
	 * @param funcName 函数名
	 * @return -1是没有扩展数据设置
	 */
	public int getExtendParameterNum(String funcName) {
		return -1;
	}


	/**
	 * 是否是函数标识
	 */
	public static boolean isTokenFunc(String funcName) {
		if (funcName == null) {
			return false;
		}
		// Trimmed and upper-cased first, so " sin " is recognized, unlike the exact match used in
		// getParameterNum.
		funcName = funcName.trim().toUpperCase();
		return FUNCTIONS.contains(funcName);
	}

	/**
	 * 将角度换算成弧度
	 */
	public double dtor(double degree) {
		return degree * Math.PI / 180;
	}
}
