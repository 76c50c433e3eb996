/*
 * Read-only serializable group entry with id, name and unit. With no setters, instances created in
 * code keep all three null.
 */
package com.drametia.atom.transfer.jjzb.model;

import java.io.Serializable;

/**
 * 经济指标分组信息（清单、措施费、材料分组）
 */
public class JJZBGrpModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String unit;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}
}
