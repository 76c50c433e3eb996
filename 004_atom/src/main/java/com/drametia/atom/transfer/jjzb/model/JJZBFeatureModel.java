/*
 * Read-only serializable description of one project feature for economic indicators. With no
 * setters, all four fields stay null in instances created in code.
 */
package com.drametia.atom.transfer.jjzb.model;

import java.io.Serializable;

/**
 * 经济指标的工程特征项
 */
public class JJZBFeatureModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String synParam; // 同步的工程参数
	private String featureType; // 特征类型
	/**
	 * The Java type expected for the feature's value.
	 */
	private Class<?> cls; // 特征值的类型

	public String getName() {
		return name;
	}

	public String getSynParam() {
		return synParam;
	}

	public String getFeatureType() {
		return featureType;
	}

	public Class<?> getCls() {
		return cls;
	}
}
