/*
 * Unchecked exception that ExpressionAnalyzer throws, with a message, when an expression's syntax
 * is invalid.
 */
package com.drametia.atom.core.costlib.script;

/**
 * 表达式格式错误异常
 * 
 */
public class ExpressionFormatException extends RuntimeException {

	private static final long serialVersionUID = -8203760199449922693L;

	public ExpressionFormatException(String message) {
		super(message);
	}
}
