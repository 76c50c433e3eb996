/*
 * Fills in a dynamic variable in an adjustment expression by asking the user for its value. Both
 * handleInput overloads skip models whose expr has no '{'. genExpr then takes the first braced
 * group, finds the variable name in it from the expression analyzer's '#'-separated token output,
 * and prompts with a validated number dialog. It evaluates the group with the value substituted
 * and writes the result back into expr, and the same raw value then replaces bare {param} in
 * dispAtQuota.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.window.Window;

public class StdAdjustInputUtil {
	
	/**
	 * 生成表达式，处理动态变量的替换
	 * 
	 * @param model
	 */
	public static boolean handleInput(StdAdjustDataModel model){
		String expr = model.getExpr();
		if(StringUtil.isStringEmptyOrNull(expr) || !(expr.contains("{"))){
			return true;//没有动态变量
		}
		return genExpr(model);
	}

	/**
	 * Unlike the single-model overload, the boolean from genExpr is dropped, so a cancelled prompt
	 * only leaves that model unchanged and the loop still prompts for the rest.
	 */
	public static void handleInput(List<StdAdjustDataModel> models) {
		if(CollectionUtil.isEmpty(models)){
			return;
		}
		for(StdAdjustDataModel model : models){
			String expr = model.getExpr();
			if(StringUtil.isStringEmptyOrNull(expr) || !(expr.contains("{"))){
				continue;//没有动态变量
			}
			genExpr(model);
		}
	}
	
	private static boolean genExpr(StdAdjustDataModel model){
		String expr = model.getExpr();
		//替换含量表达式中的变量
		Pattern p = Pattern.compile("(?<=\\{)(.+?)(?=\\})");//匹配大括号中间的表达式
		Matcher m = p.matcher(expr);
		String repExpr = null;
		if(m.find()) {
			repExpr = m.group();
		}
		if(repExpr == null){
			return true;//没有动态变量
		}
		
		String param = getParam(repExpr);
		if(param == null){
			return true;
		}
		String paramValue = getParamValue(param,model.getRange());
		if(StringUtil.isStringEmptyOrNull(paramValue)){// 无法获得值，取消换算
			DialogAssistant.openInfomation("没有设置"+param + "值，无法执行换算！");
			return false;
		}
		/******替换含量表达式中的变量********/
		String bExpr = "\\{"+Pattern.quote(repExpr)+"\\}";//生成替换表达式的条件	
		// Worked example: expr a*{h/0.1}, param h and input 2 give repExpr 2/0.1, which evaluates
		// to 20, so the whole {h/0.1} in expr is replaced by 20 after the roundFloatTo and format
		// steps; param is used here as a regex.
		repExpr = repExpr.replaceAll(param, paramValue);
		double value = FuncMath.roundFloatTo(CalcObj.getCalcObjInstance().calc(repExpr, null), -3);
		expr = expr.replaceAll(bExpr, StringUtil.formatDoubleValue(value));//表达式最终值
		model.setExpr(expr);
		
		//替换工料机参考消耗量表达式中的变量
		String dispAtQuota = model.getDispAtQuota();//有可能为空
		if(StringUtil.isStringEmptyOrNull(dispAtQuota)){
			return true;
		}
		// Here only the bare {param} form is matched, and param goes into the pattern unquoted,
		// unlike the group pattern built above.
		bExpr = "\\{"+param+"\\}";//生成替换消耗量表达式的条件
		dispAtQuota = dispAtQuota.replaceAll(bExpr, paramValue);//不要直接取value的值，有可能是个动态变量
		model.setDispAtQuota(dispAtQuota);
		return true;
	}
	
	/**
	 * 获得变量的值
	 * 
	 * @param param
	 * @param range
	 * @return
	 */
	private static String getParamValue(String param,String range) {
		InputCommonDialog input = new InputCommonDialog(ShellUtils.getActiveShell(), 
				"设置"+param + "值"+ getDisRage(param, range),
				"请输入"+param+":",
				"",
				new CommonNumberInputValidator(range));
		// A null result on cancel makes genExpr show the message and return false.
		if(input.open()==Window.OK){
			return input.getValue();
		}else{
			return null;
		}
	}
	
	private static String getDisRage(String param,String range) {
		if(StringUtil.isStringEmptyOrNull(range)){
			return "";
		}
		return ",取值范围:"+range;
	}
	
	/**
	 * 适合换算表达式中的变量要么是单独存在{h}，要么是容量{h/0.1}，不存在m/{h}的情况
	 * 
	 * @param expr
	 * @return
	 */
	private static String getParam(String expr) {
		String rpn = null;
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		try {
			rpn = ea.analyze(expr, fi);
		} catch (ExpressionFormatException e) {
		}
		if(rpn == null){
			return null;
		}
		StringTokenizer st = new StringTokenizer(rpn, "#");
		String token = null;
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			char start = token.charAt(0);
			if(!isDigit(start) && "+-*/^~()".indexOf(start) < 0) {
				break;
			}
		}
		return token;
	}
	
	private static boolean isDigit(char ch) {	
		if('0'<=ch && ch<='9'){
			return true;
		}
		return false;
	}
}
