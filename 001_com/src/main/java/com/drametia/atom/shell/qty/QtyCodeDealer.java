/*
 * Validates reference codes and circular references among the expressions of one MultyFormula,
 * showing a message dialog whenever a check fails. isCodeValidate runs its checks in order: an
 * empty code passes, then come the first-letter check, the letters-and-digits check, the reserved
 * function names and duplicates among non-caption expressions. The last check is for cycles: it
 * assigns the new code to the expression, runs the check, and restores the old code. Cycle
 * detection is delegated to QtyExpSorter's checkCostTab.
 */
package com.drametia.atom.shell.qty;

import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpSorter;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 *  @{code 工程量引用代码处理器
 *
 */
public class QtyCodeDealer {

	/**
	 *  @{code 工程量计算界面
	 */
	private QtyCalcTableComposite composite;
	
	/**
	 *  @{code 多条结构模型
	 */
	private MultyFormula formula;
	
	/** 正则表达式模式*/
	private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");
	
	/**
	 *  @{code [constructor]代码处理器
	 * @param composite
	 * @param formula
	 */
	public QtyCodeDealer(QtyCalcTableComposite composite, MultyFormula formula){
		this.composite = composite;
		this.formula = formula;
	}
	
	/**
	 *  @{code 判断计算是否合法
	 * 
	 * @param expressions - 被检查的表达式列表
	 * @return true 合法；false 不合法
	 */
	public boolean isCalcValidate(List<QtyExpression> expressions) {
		// Whole-list check that reports failures with the message about an expression causing a
		// circular reference.
		return isCalcValidate(expressions, 
				"输入的表达式导致了循环引用问题，设置失败！");
	}
	
	/**
	 * @{code 判断引用代码合法性
	 * @param expression - 当前要设置为引用代码的对象
	 * @param newCode - 要输入的新的引用代码
	 * @return true - 合法；false - 非法
	 */
	public boolean isCodeValidate(QtyExpression expression, String newCode){
		// 引用代码允许为空
		if(StringUtil.isStringEmptyOrNull(newCode)){
			// Null or empty input passes without any further checks, so clearing a code is always
			// allowed.
			return true;
		}
		
		// 第一个字符必须为字母
		char c = newCode.toLowerCase().charAt(0);
		// The first character is lower-cased and then compared, so only an ASCII letter passes;
		// "1A" stops here while "a1" goes on.
		if(!(c >= 'a' && c <= 'z')){
			this.openInfo(MessageFormat.format("{0}为非法引用代码，请输入另一引用代码！", newCode));
			return false;
		}
		
		// 只能由字母和数字组成
		if(!CODE_PATTERN.matcher(newCode).matches()){
			this.openInfo(MessageFormat.format("{0}为非法引用代码，请输入另一引用代码！", newCode));
			return false;
		}
		
		// 引用代码不能为系统的KEY-WORD
		if(FunctionInvoker.isTokenFunc(newCode)){
			this.openInfo(MessageFormat.format("{0}为系统函数关键字，请输入另一引用代码！", newCode));
			return false;
		}
		
		String upperCode = newCode.toUpperCase();
		List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		// The new code is upper-cased and compared with each stored code as it is, so "ab1"
		// matches a stored "AB1". The expression being edited is not skipped, so entering its
		// current code again counts as a duplicate.
		for (QtyExpression qtyExpression : qtyExpressionList) {
			
			// 不处理标题表达式
			if(qtyExpression instanceof CaptionQtyExpression){
				continue;
			}
			
			// 检查相同项，大小写不敏感，一律转大写
			if(upperCode.equals(qtyExpression.getCode())){
				this.openInfo("存在相同的引用代码，请输入另一引用代码！");
				return false;
			}
		}
		
		// 检查是否会造成循环引用
		List<QtyExpression> expressions = this.formula.getQtyExpressionList();
		String origCode = expression.getCode();
		// The new code is set on the live expression so the sorter sees the references it would
		// create. The old code is restored right after, whether or not the check passed, and a
		// null or empty original comes back as "".
		expression.setCode(upperCode);
		String message = "输入的引用代码导致循环引用问题，设置失败";
		boolean isCalcValidate = this.isCalcValidate(expressions, message);
		if (StringUtil.isStringEmptyOrNull(origCode)) {
			expression.setCode("");
		} else {
			expression.setCode(origCode);
		}
		return isCalcValidate;
	}
	/**
	 * @{code 判断计算是否合法
	 * @param expressions - 被检查的表达式列表
	 * @param message - 错误时提示信息
	 * @return true 合法；false 不合法
	 */
	private boolean isCalcValidate(List<QtyExpression> expressions, String message){
		// The sorter is built over the whole list; checkCostTab returning false is reported with
		// the given message.
		AbstractSorter<QtyExpression> sorter = (AbstractSorter) new QtyExpSorter(expressions);
		boolean isValidate = sorter.checkCostTab();
		if (!isValidate ) {
			this.openInfo(message);
		}
		return isValidate;
	}
	
	/**
	 * @{code 打开信息窗口
	 * @param info 要打开消息框的信息
	 */
	private void openInfo(String info) {
		DialogAssistant.openInfomation(info);
	}
}
