/*
 * Runs the same analyze-then-calculate pipeline as CalcObj, but can be created freely. Instances
 * hold no fields, so each one behaves the same, and only the static default environment is shared.
 */
package com.drametia.atom.core.costlib.script;

import com.drametia.atom.core.costintf.IScript;

/**
 * 该类的功能跟CalcObj的功能一样，都是算表达式值的入口函数，适用于需要实例化的场景
 */
public class CalcObjEx {
	public static IScript EMPTY_ENV = new EmptyEnv();
	private static IScript defaultEnv =  new EmptyEnv();

	public CalcObjEx() {

	}

    /**
     * 计算表达式的结果，表达式格式错误时返回0
     *
     * @param input
     * @return  The result of the expression
     */
    public double calc(String input, IScript env) {
        // A null env is replaced by an empty environment.
        if (env == null){
            env = defaultEnv;
        }
        
    	ExpressionAnalyzer ea = new ExpressionAnalyzer();
        FunctionInvoker fi = new FunctionInvoker();
        String rpn;
        try {
			rpn = ea.analyze(input, fi);
        } catch (ExpressionFormatException e) {
			// Malformed input returns 0 instead of raising the format error.
			return 0d;
		}
        ExpressionCalculator ec = new ExpressionCalculator();
        return ec.calc(rpn, fi, env);
    }
}
