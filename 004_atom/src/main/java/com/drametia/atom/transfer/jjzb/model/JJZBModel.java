/*
 * Serializable template entry whose id and name are public fields that callers set and read
 * directly.
 */
package com.drametia.atom.transfer.jjzb.model;

import java.io.Serializable;

/**
 * 经济指标模板信息：模板编号与名称
 */
public class JJZBModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;// 模板编号

	public String name;// 模板名称
}
