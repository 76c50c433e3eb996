/*
 * Describes one named cost-table scheme: its spec (DEFAULT means generic), whether it is the
 * default choice, and a string-to-string map. CostQuota selects schemes by spec, name and the
 * default flag.
 */
package com.drametia.atom.cost.business.project;

import java.util.HashMap;
import java.util.Map;

public class CostTabScheme {
	
	private String spec; //专业类型  DEFAULT代表通用
	
	private String name;
	
	private boolean defScheme;
	
	private Map<String, String> scheme = new HashMap<>();

	public CostTabScheme() {
		this.defScheme = false;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Setting the map to null gives back a new empty map here.
	 */
	public Map<String, String> getScheme() {
		if (this.scheme == null) {
			this.scheme = new HashMap<>();
		}
		
		return this.scheme;
	}

	public void setScheme(Map<String, String> scheme) {
		this.scheme = scheme;
	}

	public boolean isDefScheme() {
		return defScheme;
	}

	public void setDefScheme(boolean defScheme) {
		this.defScheme = defScheme;
	}
}
