/*
 * Holds one engineering feature of an economic indicator: name, type, value text, the class the
 * value should be read as, and a sync parameter. The value is always stored as a String, so
 * valueCls is what tells callers how to convert it. synParam can be set but has no getter, and
 * clone is shallow.
 */
package com.drametia.atom.cost.business.jjzb;

/**
 * 经济指标的工程特征：名称、类型、取值及取值的数据类型
 */
public class JJZBFeature implements Cloneable {

	/**
	 * 特征名称
	 */
	private String name;

	/**
	 * 同步参数
	 */
	private String synParam;

	/**
	 * 特征类型
	 */
	private String type;

	/**
	 * 特征值
	 */
	private String value;

	/**
	 * 特征值的数据类型(Integer、Double、String …)
	 */
	private Class<?> valueCls;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSynParam(String synParam) {
		this.synParam = synParam;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Class<?> getValueCls() {
		return valueCls;
	}

	public void setValueCls(Class<?> valueCls) {
		this.valueCls = valueCls;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
