/*
 * Holds one rate option as a name, a code, a systemed flag, a current value and a lastValue, all
 * changeable through setters. The four-argument constructor leaves lastValue null, and the
 * five-argument one chains to it before setting lastValue.
 */
package com.drametia.atom.cost.business.priceFix;

public class FeeRateDictOption implements Cloneable{
	private String name;
	private String code;
	private boolean systemed;
	private Double value;
	private Double lastValue;

	public String getName() {
		return name;
	}

	public FeeRateDictOption(String name, String code, boolean systemed, Double value) {
		this.name = name;
		this.code = code;
		this.systemed = systemed;
		this.value = value;
	}

	public FeeRateDictOption(String name, String code, boolean systemed, Double value, Double lastValue) {
		this(name, code, systemed, value);
		this.lastValue = lastValue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSystemed() {
		return systemed;
	}

	public void setSystemed(boolean systemed) {
		this.systemed = systemed;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * Shallow copy from Object.clone. The String and Double fields are immutable, so later setter
	 * calls on the copy never show up in the original.
	 */
	@Override
	public FeeRateDictOption clone() throws CloneNotSupportedException {
		return (FeeRateDictOption) super.clone();
	}

	public Double getLastValue() {
		return lastValue;
	}

	public void setLastValue(Double lastValue) {
		this.lastValue = lastValue;
	}
}
