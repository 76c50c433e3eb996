/*
 * Declares the callbacks a project parse reports through: before it starts, after it yields a
 * ProjectHelper, and when it throws.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.mole.project.projectmanager.ProjectHelper;

/**
 *
 * 工程解析拦截器
 *
 */
public interface IParseInterceptor {

	public void beforeParse();

	public void afterParse(ProjectHelper projectHelper);

	public void afterThrowing(Exception e);

}
