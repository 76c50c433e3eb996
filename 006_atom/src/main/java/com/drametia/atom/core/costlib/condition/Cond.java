/*
 * Represents a calculation condition as name, value and default value, plus an owner reference
 * used only for display. assign and clone both copy the three data fields but never the owner:
 * assign leaves the target's owner as it was, and clone clears it.
 */
package com.drametia.atom.core.costlib.condition;

/**
 * 计算条件：条件名、条件值、缺省值
 */
public class Cond implements Cloneable {

	private String name;
	private String value;
	private String defValue;

	/**
	 * 条件所属项(仅显示用：从上级继承来的条件记下其所属项，不复制、不保存)
	 */
	private transient Object condOwner;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public Object getCondOwner() {
		return condOwner;
	}

	public void setCondOwner(Object condOwner) {
		this.condOwner = condOwner;
	}

	/**
	 * 复制条件名、条件值和缺省值；src 为 null 或不是 Cond 时不变
	 */
	public void assign(Object src) {
		if (src instanceof Cond) {
			Cond cond = (Cond) src;
			this.name = cond.name;
			this.value = cond.value;
			this.defValue = cond.defValue;
		}
	}

	@Override
	public Cond clone() throws CloneNotSupportedException {
		// super.clone makes a shallow copy that shares the String references, which are immutable.
		Cond cond = (Cond) super.clone();
		cond.condOwner = null;
		return cond;
	}
}
