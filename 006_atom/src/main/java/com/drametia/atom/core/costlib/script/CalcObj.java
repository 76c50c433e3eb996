/*
 * Evaluates arithmetic expression strings through one shared instance. The input is analyzed into
 * an RPN string with a FunctionInvoker, and the calculator then evaluates that string using the
 * same invoker and the variable environment.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;

/**
 * 数学表达式计算的单例入口
 */
public class CalcObj {
	private static CalcObj instance = new CalcObj();
    public static IScript EMPTY_ENV = new EmptyEnv();
	private static IScript defaultEnv =  new EmptyEnv();

	private CalcObj() {

	}

    /**
     * 计算表达式的结果，表达式格式错误时返回0
     *
     * @param input
     * @return  The result of the expression
     */
    public double calc(String input, IScript env) {
        // A null environment falls back to an EmptyEnv that supplies no variable values.
        if (env == null){
            env = defaultEnv;
        }
        
    	// A new analyzer, invoker and calculator are made on every call, so the singleton keeps no
    	// state between calls.
    	ExpressionAnalyzer ea = new ExpressionAnalyzer();
        FunctionInvoker fi = new FunctionInvoker();
        String rpn;
        try {
			rpn = ea.analyze(input, fi);
        } catch (ExpressionFormatException e) {
			// A format error yields 0, which cannot be told apart from a genuine zero result.
			return 0d;
		}
        ExpressionCalculator ec = new ExpressionCalculator();
        return ec.calc(rpn, fi, env);
    }

	public static CalcObj getCalcObjInstance() {
		return instance;
	}
}
