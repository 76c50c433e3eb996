/*
 * Extended-property handler for the pressure-sensitive process, stored under the entry key "YGTP"
 * in the shared region object.
 */
package com.drametia.atom.core.costlib.baseitem.extendprop;

/**
 * 压感工艺 扩展属性
 */
public class YGTypeProc implements IDefExtendPropProc {

	public static final String JOIN_STR = "~";
	
	public static final String PROP_KEY = "YGTP";
	
	@Override
	public String getPropKey() {
		return PROP_KEY;
	}
}
