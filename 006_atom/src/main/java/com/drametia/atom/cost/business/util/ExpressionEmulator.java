/*
 * Replays a rule expression against a set of quota codes without running it, so the caller can
 * tell whether the expression applies to a table. Expressions that start with "[" are tested
 * against the add, assign, delete and replace forms, in that order. A matching form changes the
 * caller's set (add, remove, or swap a code) and reports whether the code it needed was present.
 * Any other expression counts as applicable.
 */
package com.drametia.atom.cost.business.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEmulator {
	private static final Pattern MATERIAL_DELETE_PATTERN = Pattern
			.compile("^\\[(.+)\\]@");
	private static final Pattern MATERIAL_ASSIGN_PATTERN = Pattern
			.compile("^\\[(.+)\\]=");
	private static final Pattern MATERIAL_REPLACE_PATTERN = Pattern
			.compile("^\\[(.+)\\]\\|\\[(.+)\\]");
	private static final Pattern MATERIAL_ADD_PATTERN = Pattern
			.compile("^\\[(.+)\\]\\+");
	
	/**
	 * 有些时候定额编码会被拼接为 定额编码 + '_' + 序号
	 * 模拟执行表达式时，需要去除第一个'_'及其后的尾缀
	 * @param code
	 * @return 去除尾缀后的编码
	 */
	private static String codeTrans(String code){
		// index > 0 keeps a code that starts with '_' unchanged. For example, "0101_2" becomes
		// "0101", and "_0101" stays "_0101".
		int index = code.indexOf('_');
		return (index > 0) ? code.substring(0, index) : code;
	}

	/**
	 * 执行表达式
	 * 
	 * @param codes
	 *            当前明细表的定额编码的集合，循环所有明细表，都应该从原始数据中重新获取而不是随业务运算不断变化得到初值
	 * @param expr
	 *            表达式的值
	 * @return 运行表达式后，此明细表是否应该去除
	 */
	public static boolean runExpVirtually(Set<String> codes,String expr) {
		// A null expression, or one that does not start with "[" after trimming, falls through and
		// returns true.
		if (expr != null && expr.trim().startsWith("[")) {
			// The forms are tried in a fixed order and the first match wins. For example,
			// "[A]+..." is handled as an add even if a later part would match another form.
			Matcher m = MATERIAL_ADD_PATTERN.matcher(expr);
			if (m.find()) {
				return ExpressionEmulator.addMaterial(codes,codeTrans(m.group(1)));
			}
			m = MATERIAL_ASSIGN_PATTERN.matcher(expr);
			if (m.find()) {
				return ExpressionEmulator.adjustMaterial(codes,codeTrans(m.group(1)));
			}
			m = MATERIAL_DELETE_PATTERN.matcher(expr);
			if (m.find()) {
				return ExpressionEmulator.removeMaterial(codes,codeTrans(m.group(1)));
			}
			m = MATERIAL_REPLACE_PATTERN.matcher(expr);
			if (m.find()) {
				return ExpressionEmulator.replaceMaterial(codes,codeTrans(m.group(1)),codeTrans(m.group(2)));
			}
		}
		return true;
	}
	
	// ////////////////////////以下模拟表达式操作//////////////////////////////////////////

	private static boolean removeMaterial(Set<String> codes,String materialCode) {
		if(codes == null || codes.isEmpty() || !codes.contains(materialCode)){
			return false;
		}
		codes.remove(materialCode);
		return true;
	}

	private static boolean addMaterial(Set<String> codes,String materialCode) {
		if(codes == null){
			return false;
		}
		codes.add(materialCode);
		return true;
	}

	private static boolean adjustMaterial(Set<String> codes, String materialCode) {
		// The assign form only checks that the code is present and leaves the set unchanged.
		if(codes == null || codes.isEmpty() || !codes.contains(materialCode)){
			return false;
		}
		return true;
	}

	private static boolean replaceMaterial(Set<String> codes, String oldCode,
			String newCode) {
		if(codes == null || codes.isEmpty() || !codes.contains(oldCode)){
			return false;
		}
		codes.remove(oldCode);
		codes.add(newCode);
		return true;
	}

}
