/*
 * Rewrites cost formula text by splitting it on operator characters, turning each operand into a
 * %s slot plus a looked-up argument, then rebuilding it with String.format. Each FormatType
 * constant decides which tokens count as operands, how an operand maps to a row of a FlatCostTab,
 * and what text replaces it. formatExpression and toCodeExpression run the whole parse, look-up
 * and format path, while genFormatExpressionStr only parses. Given a handler, CODE and
 * ROWNO_TO_CODE write generated codes back onto items.
 */
package com.drametia.atom.core.util;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 基于模板的字符串拼接格式化工具类
 */
public class ExpressionFormat {
	
	/**
	 * Returned as tokens by StringTokenizer, so each delimiter character stays as literal text in
	 * the pattern.
	 */
	public static final String TOKENSTR = "+-*/\u00d7\u00f7^(),";
	
	public static final String TOKEN_SPLIT_CHARS = "+-*/\u00d7\u00f7^)[]{},.";

	/**
	 * 数据显示类型
	 */
	public enum FormatType {
		
		ROWNO {
			@Override
			public String getName() {
				return "显示行号";
			}

			@Override
			public String getArgValue(CalcCostItem item, int index, ICodeExpressionHandle codeHandler) {
				// The shown value comes from the row index alone, not from the item.
				return IndexMaintainUtil.getRowNoStr(index);
			}
			
			@Override
			protected int getRowIndex(FlatCostTab tab,String code){
				return IndexMaintainUtil.getIndexFormCode(tab, code);
			}
			
			@Override
			protected String getArgValueWhenNotExist(String code){
				return super.getArgValueWhenNotExist(code);
			}			
		},
		SNO {
			@Override
			public String getName() {
				return "显示序号";
			}

			@Override
			public String getArgValue(CalcCostItem item, int index, ICodeExpressionHandle codeHandler) {
				// Falls back from sno to name to code, e.g. an empty sno and name "X" gives "X".
				if(StringUtil.isStringEmptyOrNull(item.getSno())){
					if(StringUtil.isStringEmptyOrNull(item.getName())){
						return item.getCode();
					}
					return item.getName();
				}
				return item.getSno();
			}
		},
		NAME {
			@Override
			public String getName() {
				return "显示名称";
			}

			@Override
			protected String getArgValueWhenNotExist(String code){
				return OuterCodeUtil.getOuterNameIfExist(code);
			}
			
			@Override
			public String getArgValue(CalcCostItem item, int index, ICodeExpressionHandle codeHandler) {
				if(StringUtil.isStringEmptyOrNull(item.getName())){
					return item.getCode();
				}
				return item.getName();
			}
		},
		ROWNO_TO_CODE {
			@Override
			public String getArgValue(CalcCostItem item, int index, ICodeExpressionHandle codeHandler) {
				// An empty code with a handler gets a code generated from the name and stored on
				// the item, so later calls reuse it; with no handler a null code passes on and
				// buildArgs turns it into "".
				String code = item.getCode();
				if(codeHandler!=null&&(code==null||"".equals(code))){
					code = codeHandler.genCode(item.getName());
					item.setCode(code);
				}
				return code;
			}
			
			@Override
			protected void beforeProcess(CalcCostItem item,
					ICodeExpressionHandle codeHandler, int index) {
				// Runs before buildArgs picks a branch, so a missing row is reported with the
				// index converted back to a row number.
				if(item==null&&codeHandler!=null){
					codeHandler.handleRowNONotExit(IndexMaintainUtil.convertIndexToRowIndex(index));
				}
			}
			
			@Override
			protected int getRowIndex(FlatCostTab tab, String code) {
				// Reads the token itself as a row index instead of looking it up by code.
				return IndexMaintainUtil.getIndexFromStr(code);
			}

			@Override
			public String getName() {
				return "行号转换为代码";
			}
			
			@Override
			public boolean isTokenArg(String token){
				// Only tokens IndexMaintainUtil accepts as index strings become operands; names
				// and other text stay literal.
				return IndexMaintainUtil.isValidIndexStr(token);
			}
		},
		CODE {
			@Override
			public String getName() {
				return "显示费用代码";
			}

			@Override
			public String getArgValue(CalcCostItem item, int index, ICodeExpressionHandle codeHandler) {
				String code = item.getCode();
				if(codeHandler!=null&&(code==null||"".equals(code))){
					code = codeHandler.genCode(item.getName());
					item.setCode(code);
				}
				return code;
			}
		};
		
		public abstract String getName();
		
		/**
		 * Any token not in TOKENSTR is an operand, numbers included; a blank piece trimmed to ""
		 * gives indexOf 0, so it stays literal and adds nothing.
		 */
		public boolean isTokenArg(String token){
			if(ExpressionFormat.TOKENSTR.indexOf(token)<0){
				return true;
			}
			return false;
		}

		/**
		 * Example: "A + B*2" yields the tokens "A ", "+", " B", "*" and "2", which trim to the
		 * pattern "%s+%s*%s" and the operand list [A, B, 2].
		 */
		public void parseArgs(String expression, List<String> argList, StringBuilder formatPattern){
			StringTokenizer token = new StringTokenizer(expression, ExpressionFormat.TOKENSTR, true);
			while(token.hasMoreTokens()){
				String part = token.nextToken().trim();
				if(isTokenArg(part)){
					argList.add(part);
					formatPattern.append("%s");
				}else{
					// Doubling % keeps String.format from reading it as a format specifier.
					formatPattern.append(part.replaceAll("%", "%%"));
				}
			}
		}
		
		private String formatExpression(FlatCostTab costTab, String expression, ICodeExpressionHandle handler){
			StringBuilder formatPattern = new StringBuilder();
			List<String> argList = new ArrayList<String>();
			// Arguments are built in list order, so each lines up with its %s slot by position.
			parseArgs(expression, argList, formatPattern);
			Object[] args = buildArgs(costTab, argList, handler);
			return String.format(formatPattern.toString(), args);
		}

		private StringBuilder parseExpression(String expression, List<String> argList){
			StringBuilder formatPattern = new StringBuilder();
			parseArgs(expression, argList, formatPattern);
			return formatPattern;
		}
		
		private Object[] buildArgs(FlatCostTab costTab, List<String> argList, ICodeExpressionHandle handler){
			Object[] args = new Object[argList.size()];
			for(int i = 0; i < argList.size(); i ++){
				String code = argList.get(i);
				// Order per operand: resolve the index, fetch the item, let beforeProcess react,
				// then choose the value.
				int index = this.getRowIndex(costTab, code);
				CalcCostItem item = (CalcCostItem)costTab.getItem(index);
				this.beforeProcess(item, handler, index);
				if(index == -1){
					// -1 means the code was not found, so the raw code is kept, or for NAME an
					// outer name.
					args[i] = this.getArgValueWhenNotExist(code);
				}else{
					if(item!=null){
						args[i] = this.getArgValue(item, index, handler);
					}else{
						// The row index resolved but there is no item, so the original token is
						// kept.
						args[i]=code;						
					}
					if(args[i] == null){
						// Avoids printing "null" when getArgValue has no value.
						args[i] = "";
					}					
				}
			}
			return args;
		}
		protected void beforeProcess(CalcCostItem item,ICodeExpressionHandle codeHandler,int index){
			
		}
		protected int getRowIndex(FlatCostTab tab,String code){
			return IndexMaintainUtil.getIndexFormCode(tab, code);
		}
		protected abstract String getArgValue(CalcCostItem item, int index,ICodeExpressionHandle codeHandler);
		protected String getArgValueWhenNotExist(String code){
			return code;
		}
	};
	
	
	/**
	 * Uses MessageFormat's {0}-style placeholders, not the %s patterns built above.
	 */
	public static String format(String format, Object... args) {
		return MessageFormat.format(format, args);
	}
	
	/**
	 * 格式化表达式为指定类型的结果
	 * @param costTab 费用表
	 * @param expression 表达式
	 * @param formatType 结果类型
	 * @return 格式化的结果
	 */
	public static String formatExpression(FlatCostTab costTab, String expression, FormatType formatType){
		// A null table gives null, while a blank expression or a null type returns the input
		// unchanged.
		if(costTab == null){
			return null;
		}
		if(expression == null||"".equals(expression.trim())||formatType == null){
			return expression;
		}
		// A null handler means no codes are generated and missing rows go unreported.
		return formatType.formatExpression(costTab, expression, null);
	}
	
	public static String genFormatExpressionStr(String expression,List<String> codes,FormatType formatType){
		if(expression == null||"".equals(expression.trim())){
			return expression;
		}
		// codes receives the operands in order, matching the %s slots of the returned pattern.
		StringBuilder parseExpression = formatType.parseExpression(expression,codes);
		return parseExpression.toString();		
	}
	
	/**
	 * 格式化表达式为指定类型的结果
	 * @param item 费用项
	 * @param formatType 结果类型
	 * @return 格式化的结果
	 */
	public static String formatExpression(FlatCalcCostItem item, FormatType formatType){
		if(item == null){
			return null;
		}
		String expression = item.getBaseExpression();
		// A null owner reaches the null-table check and yields null.
		FlatCostTab costTab = (FlatCostTab) item.getOwner();
		return formatExpression(costTab, expression, formatType);
	}
	
	public static String toCodeExpression(FlatCostTab costTab, String expression){
		return FormatType.ROWNO_TO_CODE.formatExpression(costTab, expression, null);
	}
	
	/**
	 * 将行号显示的计算式转换为费用代码显示
	 * @param costTab 费用表
	 * @param expression 采用行号显示的计算式
	 * @return 生成的计算式
	 */
	public static String toCodeExpression(FlatCostTab costTab, String expression, ICodeExpressionHandle codeHandle){
		// With a handler, generated codes are written onto the table's items as a side effect.
		return FormatType.ROWNO_TO_CODE.formatExpression(costTab, expression, codeHandle);
	}
}
