package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.Project;

/**
 * @filename IProjectExtendBuilder.java
 * @description 工程扩展构建接口
 *  */
public interface IProjectExtendBuilder {
	/*
	 * 工程扩展构建
	 */
	public void buildExtend(Project project);
}
