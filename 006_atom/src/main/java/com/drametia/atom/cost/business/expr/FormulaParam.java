/*
 * Describes one formula parameter: a name, a double value and a description. The value can be set
 * from text that must contain only digits, dots and minus signs, and getText joins name and
 * description for display.
 */
package com.drametia.atom.cost.business.expr;

import java.util.regex.Pattern;

/**
 * 公式中的参数
 * */
public class FormulaParam implements Cloneable {
	
	public static final String HEIGHT_PARAM = "h";
	public static final String HEIGHT_DESC= "坑深";
	
	/**
	 * Allows only digits, '.' and '-', so "1e5" or "+3" are rejected before parsing.
	 */
	private static Pattern DIGIT_PATTERN = Pattern.compile("[\\d\\.-]+");
	
	private String name;      // 参数名称
	private double value;     // 参数值
	private String desc;      // 参数描述
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getValue() {
		return value;
	}
	
	/** 根据文本设置参数值,内部解析*/
	public void setValue(String newValue){
		// Null, rejected or unparsable text leaves the value unchanged; "1.2.3" passes the pattern
		// but fails Double.valueOf and is ignored.
		if(newValue == null)
			return;
		if(!DIGIT_PATTERN.matcher(newValue).matches())
			return;
		try{
			this.value = Double.valueOf(newValue);
		}catch(NumberFormatException e){
		}
	}
	
	public void setValue(double newValue) {
		this.value = newValue;
	}
	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/** 根据参数赋值，深拷贝*/
	public void assign(FormulaParam src){
		if(src == null) return;
		this.name = src.name;
		this.value = src.value;
		this.desc = src.desc;
	}
	
	/** 获取参数的名称（包含描述）*/
	public String getText(){
		// Example: name "h" with description "坑深" gives "h(坑深)"; a blank description gives just
		// "h".
		String text = name == null ?"" : name;
		String pdesc = desc==null? "" : desc;
		if(!"".equals(pdesc.trim())){
			text = text + "("+pdesc+")";
		}
		return text;
	}
	
	@Override
	protected FormulaParam clone() throws CloneNotSupportedException {
		// A shallow copy is enough, since the fields are a double and strings.
		return (FormulaParam) super.clone();
	}
}
