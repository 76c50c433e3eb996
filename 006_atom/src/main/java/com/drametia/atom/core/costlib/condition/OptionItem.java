/*
 * An option's code and name. The fields are protected so that subclasses can reach them, and clone
 * makes a plain shallow copy.
 */
package com.drametia.atom.core.costlib.condition;

/**
 * 选项项：代码和名称
 */
public class OptionItem implements Cloneable {

	protected String code;
	protected String name;

	public OptionItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
