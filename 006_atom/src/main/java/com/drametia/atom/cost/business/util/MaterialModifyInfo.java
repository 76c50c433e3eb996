/*
 * Collects, by chained calls, the inputs for cloning an edited material: a system code, the new
 * material code, a range and property keys (mc, gg, dw, jg, rcj) with their new values.
 */
package com.drametia.atom.cost.business.util;

import java.util.HashMap;
import java.util.Map;

public class MaterialModifyInfo {
	private String sysCode;
	private String modifyCode;
	/**
	 * A repeated key overwrites its earlier value. getPropValue returns null for a missing key, so
	 * containsProp tells "absent" apart from "set to null". getPropertyMapping exposes this live
	 * map.
	 */
	private Map<String, String> propertyMapping = new HashMap<>(8);
	private ApplyRange range;
	
	public MaterialModifyInfo() {
	}
	
	public String getModifyCode() {
		return modifyCode;
	}

	public MaterialModifyInfo modifyCode(String modifyCode) {
		this.modifyCode = modifyCode;
		return this;
	}

	public ApplyRange getRange() {
		return range;
	}

	public MaterialModifyInfo range(ApplyRange range) {
		this.range = range;
		return this;
	}
	
	public MaterialModifyInfo property(String name, String value) {
		this.propertyMapping.put(name, value);
		return this;
	}
	
	public boolean containsProp(String name) {
		return this.propertyMapping.containsKey(name);
	}
	
	public String getPropValue(String name) {
		return this.propertyMapping.get(name);
	}

	public String getSysCode() {
		return sysCode;
	}

	public MaterialModifyInfo sysCode(String sysCode) {
		this.sysCode = sysCode;
		return this;
	}
	public Map<String, String> getPropertyMapping() {
		return propertyMapping;
	}
	
}
