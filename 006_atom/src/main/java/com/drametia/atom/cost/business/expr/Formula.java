/*
 * Holds a named calculation formula: an expression string plus a list of named numeric parameters,
 * and turns the expression into a computable string by putting each parameter's value in place of
 * its name. Parameters are keyed by name and searched in order, so setters either update the first
 * match or append a new entry. getCalcExpr and getCalcExprWithRemark share one tokenizing routine.
 * assign and clone build new parameter objects, so the copy and the source can then be edited
 * apart.
 */
package com.drametia.atom.cost.business.expr;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 清单项脚本（公式）
 * */
public class Formula implements Cloneable {
	
	/**
	 * Each character here splits the expression and is copied through as is; any text between them
	 * may be a parameter name.
	 */
	private static final String DELIM = "()[],+-*/^";
	
	private String imagePath;         // 清单图片名称 	
	private String name;              // 清单名称
	private String formulaExpr;       // 脚本表达式
	// 公式中的参数
	private List<FormulaParam> parameters;

	/**
	 * Starts with an empty list, which the setters grow one name at a time.
	 */
	public Formula(){
		this.parameters = new ArrayList<FormulaParam>();
	}

	/** 删除参数*/
	public void clearParams(){
		this.parameters.clear();
	}
	
	/**
	 * 根据参数计算脚本，获取计算用的脚本
	 * */
	public String getCalcExpr(){
		// Example: expression "a*h+2" with h=1.5 gives "a*1.5+2"; "a" has no parameter, so it
		// stays as written.
		return parseExprParams(formulaExpr,this.parameters);
	}
	
	private String parseExprParams(String expr,List<FormulaParam> parameters){
		return parseExprParams(expr,parameters,false);
	}
	
	/**
	 * A null or blank expression gives "", and an empty parameter list returns the expression
	 * untouched, spaces included; otherwise tokens are rebuilt without their surrounding spaces.
	 */
	private String parseExprParams(String expr,List<FormulaParam> parameters ,boolean withRemark){
		if(expr == null || "".equals(expr.trim()))
			return "";
		if(parameters == null || parameters.isEmpty()){
			return expr;
		}
		StringBuilder sb = new StringBuilder();
		// The true flag returns the delimiters as tokens, so operators and brackets stay in the
		// output.
		StringTokenizer st = new StringTokenizer(expr,DELIM,true);
		String paramName;
		while(st.hasMoreTokens()){
			paramName = st.nextToken().trim();
			if(paramName.length()==1 && DELIM.indexOf(paramName) >=0 ){
				sb.append(paramName);
				continue;
			}
			// The match is looked up in this formula's own list, and its position indexes the list
			// that was passed in.
			int index = this.findIndex(paramName);
			if(index>-1){
				FormulaParam param = parameters.get(index);
				// The double is appended in Java's default form, so a value of 2 appears as "2.0".
				sb.append(param.getValue());
				if(withRemark){
					String desc = param.getDesc();
					// With remarks, a non-empty description follows the value in braces, e.g.
					// "1.5{坑深}"; an empty one adds nothing.
					desc = StringUtil.isEmpty(desc) ? "" : "{"+desc+"}";
					sb.append(desc);
				}
			}else{
				sb.append(paramName);
			}
		}
		return sb.toString();
	}
	/** 获取公式中的参数*/
	public List<FormulaParam> getFormulaParamters(){
		// Read-only view of the live list: later changes show through, and the parameter objects
		// can still be changed.
		return Collections.unmodifiableList(this.parameters);
	}
	
	/** 根据参数名查询参数下标*/
	private int findIndex(String paramName){
		int index = -1;
		paramName = paramName==null ? "" : paramName;
		// Linear search; with duplicate names only the first match is found.
		for (int i = 0; i < this.parameters.size(); i++) {
			FormulaParam p = this.parameters.get(i);
			if(paramName.equals(p.getName())){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/** 根据参数名称获取参数值*/
	public double getParamValue(String paramName){
		// A missing name gives 0, the same result as a parameter stored with value 0.
		double result = 0;
		int index = getParamIndex(paramName);
		if(index>-1)
			result = this.parameters.get(index).getValue();
		return result;
	}
	
	/** 设置公式参数*/
	public void setFormulaParam(String name,double value,String desc){
		// Blank names are ignored; an existing name has its value and description overwritten, and
		// a new one is appended.
		if(name == null || "".equals(name.trim()))
			return;
		FormulaParam param = null;
		int index = this.getParamIndex(name);
		if(index<0){
			param = new FormulaParam();
			param.setName(name);
			this.parameters.add(param);
		}else{
			param = this.parameters.get(index);
		}
		param.setValue(value);
		param.setDesc(desc);
	}
	
	/** 根据参数下标获取参数的值*/
	public double getParamValue(int index){
		if(isIndexOutOfRange(index)) return 0;
		return this.parameters.get(index).getValue();
	}
	
	/** 根据参数下标获取参数的描述*/
	public String getParamDesc(int index){
		if(isIndexOutOfRange(index)) return "";
		return this.parameters.get(index).getDesc();
	}
	
	/** 根据参数下标获取参数*/
	public FormulaParam getParam(int index){
		if(isIndexOutOfRange(index)) return null;
		return this.parameters.get(index);
	}
	
	/** 根据参数名称获取参数的索引*/
	public int getParamIndex(String paramName){
		if(paramName == null || "".equals(paramName.trim()) || this.parameters.isEmpty())
			return -1;
		return findIndex(paramName);
	}
	
	/** 根据参数名称设置参数的值*/
	public void setParamValue(String name,double value){
		if(name ==null || "".equals(name.trim()))
			return;
		int index = getParamIndex(name);
		if(index>-1){
			this.parameters.get(index).setValue(value);
		}else{
			FormulaParam param = new FormulaParam();
			param.setName(name);
			param.setValue(value);
			this.parameters.add(param);
		}
	}
	
	/** 根据参数名称设置参数的描述*/
	public void setParamDesc(String name,String desc){
		if(name ==null || "".equals(name.trim()))
			return;
		int index = getParamIndex(name);
		if(index>-1){
			this.parameters.get(index).setDesc(desc);
		}else{
			FormulaParam param = new FormulaParam();
			param.setName(name);
			param.setDesc(desc);
			this.parameters.add(param);
		}
	}
	
	private boolean isIndexOutOfRange(int index){
		if(index <0 || index>=this.parameters.size())
			return true;
		return false;
	}
	
	/** 设置公式参数*/
	public void setParams(List<FormulaParam> params){
		// Merges by name and keeps any existing parameters not in the given list.
		if(params == null || params.isEmpty()) return;
		for(FormulaParam param:params){
			setFormulaParam(param.getName(),param.getValue(),param.getDesc());
		}
	}
	
	/** 属性赋值,深拷贝*/
	public void assign(Formula src){
		if(src == null) return;
		this.name = src.name;           // 清单名称
		this.formulaExpr = src.formulaExpr; // 脚本表达式
		// 清除参数后赋值参数
		this.parameters.clear();
		for (FormulaParam srcParam : src.parameters) {
			FormulaParam p = new FormulaParam();
			p.assign(srcParam);
			this.parameters.add(p);
		}
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormulaExpr() {
		return formulaExpr;
	}

	public void setFormulaExpr(String formulaExpr) {
		this.formulaExpr = formulaExpr;
	}

	public void setParameters(List<FormulaParam> parameters) {
		this.parameters = parameters;
	}

	// 获取默认公式
	public static Formula defaultFormula(){
		// Empty expression, so its computed expression is "" whatever h holds.
		Formula formula = new Formula();
		formula.setFormulaExpr("");
		formula.setName("手工计算");
		formula.setFormulaParam("h", 0, "坑深");
		formula.setImagePath("手工计算.jpg");
		return formula;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public Formula clone() throws CloneNotSupportedException {
		// super.clone shares the list, so it is replaced by one holding cloned parameters.
		Formula result = (Formula)super.clone();
		if(this.parameters != null){
			result.parameters = new ArrayList<FormulaParam>();
			for (FormulaParam param : this.parameters) {
				result.parameters.add(param.clone());
			}	
		}
		return result;
	}

	/** 获取解析后且带上说明的计算表达式*/
	public String getCalcExprWithRemark() {
		return parseExprParams(formulaExpr,this.parameters, true);
	}
	
	
}
